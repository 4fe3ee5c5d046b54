/*
 * Runs a stack of child views inside a ViewAnimator, with a title bar, a search bar and a strip at
 * the bottom for an inline music player. Subclasses call pushViewStack, popViewStack and
 * restartViewStack to move between screens, and mCurrentView tracks the index of the top view.
 * Menus, context menus, activity results, resume and destroy callbacks are all passed to the last
 * child of the animator. While the activity is resumed, a broadcast receiver listens for
 * play-state changes and shows, refreshes or hides the inline player. A Handler inside that player
 * updates the elapsed time about once a second.
 */
package com.altarel.IMP.activity.core;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.altarel.IMP.GeneralSettings;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.RealMediaStore;
import com.altarel.IMP.activity.music.NowPlaying;
import com.altarel.IMP.activity.search.SearchActivity;
import com.altarel.RealPlayer.R;
import com.altarel.reporting.DLPStatsManager;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

public abstract class IMPTabActivity extends IMPActivity {
    private final static String TAG = "RP-TabActivity";

    protected ViewAnimator viewAnimator;
    /**
     * Index of the displayed child, and so the top of the view stack; -1 means the stack is empty.
     * It is only valid while children are added and removed through the stack methods.
     */
    protected int mCurrentView = -1;

    protected LayoutInflater layoutInflater;
    /**
     * Animator width, recorded on each push before the new view is added. It is 0 if the layout
     * has not been measured yet.
     */
    public int viewWidth;
	
    private View headView = null;
    private TextView tabTitle = null;
    private boolean searchEntryOn = false;
    private EditText searchText;
    private RelativeLayout searchLayout;
    protected String mSearch_key_words; //search key words
    /**
     * Static, so every instance shares it. -1 means no inline player, and 0 is the music player
     * type set through setInlinePlayer.
     */
    private static int inlinePlayer = -1; 

    protected String launchIntentAction;
    
    private FrameLayout mInlinePlayers;
    private _inlineMusicPlayer iMusicPlayer = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A RuntimeException while inflating the layout is logged with both its messages and not
        // rethrown. The findViewById calls below then run against whatever content exists.
        try {
            setContentView(R.layout.common_view_animator);
        } catch (RuntimeException e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "Unknown runtime exception";
            }            
            Log.w(TAG, msg);
            if ((msg = e.getLocalizedMessage()) != null) {
                Log.w(TAG, msg);
            }              
        }
                
        launchIntentAction = getIntent().getAction();
        
        viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator); 
        layoutInflater = getLayoutInflater();

        headView = findViewById(R.id.htc_title);
        tabTitle = (TextView) findViewById(R.id.title_7_txt_1x1);
        
        mHomeBtn = (Button) findViewById(R.id.HomeButton);
        if (mHomeBtn != null) {
        	mHomeBtn.setOnClickListener(mHomeBtnListener);
        }
        
        loadSearch();    
        // The player's constructor looks up its views with findViewById, so it must run after
        // setContentView.
        iMusicPlayer  = new _inlineMusicPlayer(this);       
        mInlinePlayers = (FrameLayout) findViewById(R.id.inline_players);

        // Build.VERSION.SDK is a string, so it is parsed. On API 14 and later devices without a
        // hardware menu key, an on-screen menu button is shown instead.
        if (Integer.parseInt(Build.VERSION.SDK) >= 14 && !ViewConfiguration.get(this).hasPermanentMenuKey()) {
        	showMenuButton();
        }
    }
    
        
    @Override
    protected void onResume() {    	
        Log.v(TAG, "onResume");
        super.onResume();  

        // trigger onResume for special views
        View vc = null;
        // The last child is treated as the top of the stack, the same view that mCurrentView
        // points to when only the stack methods change the children.
        int count = viewAnimator.getChildCount();
        if (count > 0) {
            vc = viewAnimator.getChildAt(count - 1);
        }
        if (vc != null && vc instanceof ViewAnimatorChild.OnResumeListener) {
            ((ViewAnimatorChild.OnResumeListener)vc).onResume();
        }
        
        // trigger invalidateView for general views
        invalidateView(); 
         
        // update the inline players when view switches
        IntentFilter f = new IntentFilter();       
        f.addAction("com.altarel.RealPlayer.playstatechanged");
        f.addAction("com.altarel.RealPlayer.playbackcomplete");
        // Registered on every resume and unregistered in onPause, so the receiver only runs while
        // this activity is in the foreground.
        registerReceiver(mStatusListener , new IntentFilter(f));  

        int player_type = -1;
        if (MediaUtils.isPlaying()){
            player_type = MediaUtils.getPlayerType();
        } 
        
        // remove all visible inline players
        iMusicPlayer.hide();
        // The hide above clears mViewPopulated, so show() below always populates and starts the
        // timer and never toggles the player off. Player type -1 means nothing is playing, and the
        // whole strip is hidden. Type 0 shows the music player. Any other type leaves the strip
        // visible with no player shown.
        mInlinePlayers.setVisibility(View.VISIBLE);
        
        switch(player_type){                
            case -1:     
                mInlinePlayers.setVisibility(View.GONE);
                break;
            case 0:
                iMusicPlayer.show();
                break;
        }        
    }   

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
	        // Back first closes an open search bar. Otherwise it pops one view, and the activity
	        // finishes with RESULT_OK once the stack is empty. For example, mCurrentView 0 pops to
	        // -1 and finishes, while mCurrentView 2 pops to 1 and stays.
	        case KeyEvent.KEYCODE_BACK:
	            if (searchEntryOn) {
	                toggleSearch();
	            } else {     
                    Log.v(TAG, "mCurrentView " + mCurrentView);
                    if (mCurrentView >= 0) {
                        popViewStack();
                    }
                    
                    if (mCurrentView < 0) {
                        Log.v(TAG, " setResult(RESULT_OK) ");
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
	            }
	            handled = true;
	            break; 
       case KeyEvent.KEYCODE_SEARCH:
            toggleSearch();
            handled = true;
            break;
        }
        
        // Only back and search are consumed. Every other key returns false without calling
        // super.onKeyDown.
        return handled;
    }

    /**
     * Called from onResume after the top view's onResume, so subclasses can refresh their content
     * there.
     */
    public void invalidateView() {
    	// override this
    }
    
    public void setTitleBar(int resid) {
        tabTitle.setText(resid);
    }

    public void setTitleBar(CharSequence title) {
        setTitleBar(title, 0);
    }

    public void setTitleBar(int resid, int iconResid) {
        setTitleBar(getText(resid), iconResid);
    }

    /**
     * Every setTitleBar overload ends here. Only the text is applied, and iconResid is not used.
     */
    public void setTitleBar(CharSequence title, int iconResid) {
        tabTitle.setText(title);
    }

    /**
     * Pops down to the root view, removes the root, then pushes firstView as the new root. If
     * firstView does not implement ViewAnimatorChild, the stack is left unchanged.
     */
    public void restartViewStack(View firstView) {
        if (firstView != null && firstView instanceof ViewAnimatorChild) {
            // Remove views on stack
            while (mCurrentView > 0) {
                popViewStack();
            }
            // Remove the original screen view
            if (mCurrentView >= 0) {
                // The root is removed directly. No earlier view gets setTitleBar or onResume
                // before the push below.
                viewAnimator.removeViewAt(mCurrentView);
                --mCurrentView;        
            }
            // Create the new first view of the screen
            pushViewStack(firstView);
        } else {
            Log.e(TAG, "restartViewStack received a View w/o ViewAnimatorChild");
        }
    }

    public void pushViewStack(View next) {
        if (next != null && next instanceof ViewAnimatorChild) {
            viewWidth = viewAnimator.getWidth();
            // The pre-increment inserts the view just above the current top, and the animator then
            // shows it. A non-ViewAnimatorChild is only logged, so mCurrentView does not move.
            viewAnimator.addView(next, ++mCurrentView);
            viewAnimator.setDisplayedChild(mCurrentView);            
            
            ((ViewAnimatorChild) next).setTitleBar();
            if (next instanceof ViewAnimatorChild.OnResumeListener) {
                ((ViewAnimatorChild.OnResumeListener)next).onResume();
            }            
        } else {
            Log.e(TAG, "pushViewStack received a View w/o ViewAnimatorChild");
        }
    }

    /**
     * Precondition: mCurrentView >= 0, and the top child implements ViewAnimatorChild. The view is
     * removed from the animator before destroyView is called on it.
     */
    public void popViewStack() {
        ViewAnimatorChild current = (ViewAnimatorChild) viewAnimator.getChildAt(mCurrentView);
        viewAnimator.removeViewAt(mCurrentView);
        current.destroyView();

        --mCurrentView;
        // When the stack has just become empty, mCurrentView is -1, getChildAt returns null and no
        // title or resume is triggered.
        ViewAnimatorChild prior = (ViewAnimatorChild) viewAnimator.getChildAt(mCurrentView);
        if (prior != null) {
            prior.setTitleBar();
            // trigger onResume for special views
            if (prior instanceof ViewAnimatorChild.OnResumeListener) {
                ((ViewAnimatorChild.OnResumeListener)prior).onResume();
            }
        }

    }

    public ViewAnimatorChild getCurrentView() {
        // Returns null when the stack is empty.
        return (ViewAnimatorChild)viewAnimator.getChildAt(mCurrentView);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare, so it always matches the current top view. The
        // general settings menu is used only when no ViewAnimatorChild is on top.
        menu.clear();      
        MenuInflater inflater = getMenuInflater();
        View v = null;
        
        int count = viewAnimator.getChildCount();
        if (count > 0) {
            v = viewAnimator.getChildAt(viewAnimator.getChildCount() - 1);
        }
        if (v != null && v instanceof ViewAnimatorChild) {
            ((ViewAnimatorChild)v).onCreateOptionsMenu(inflater, menu);
        } else {
            inflater.inflate(R.menu.general_setting_menu, menu);
        }  

        return super.onPrepareOptionsMenu(menu);
    } 
    
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        // When a ViewAnimatorChild is on top, its boolean result is ignored and true is always
        // returned.
        boolean handled = true;
        
        View v = null;        
        int count = viewAnimator.getChildCount();
        if (count > 0) {
            v = viewAnimator.getChildAt(viewAnimator.getChildCount() - 1);
        }
        
        // process the current view's option menu
        if (v != null && v instanceof ViewAnimatorChild) {
            ((ViewAnimatorChild) v).onOptionsItemSelected(aItem);
        } else {
            // process general option menu
            switch (aItem.getItemId()) {
                case R.id.general_settings:
                    Intent intent = new Intent(getApplication(), GeneralSettings.class);
                    startActivity(intent);
                    handled = true;
                    break;            
                default:  
                    
                    handled = super.onOptionsItemSelected(aItem);
                    break;
            }              
        }    
        
        return handled;
    }
        
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        // The top view gets the context menu request with itself as the anchor, not the view that
        // was long-pressed.
        View viewChild = null;
        int count = viewAnimator.getChildCount();
        if (count > 0) {
            viewChild = viewAnimator.getChildAt(viewAnimator.getChildCount() - 1);
        }
        if (viewChild != null && viewChild instanceof ViewAnimatorChild) {
            ((ViewAnimatorChild)viewChild).onCreateContextMenu(menu, viewChild, menuInfo);
        } 
    } 

    /**
     * Click Handler should be overrided by sub-class
     */
    protected void clickHome() {
        Log.w(TAG, "clickHome: " + launchIntentAction);
        
        // A non-null launch action means the activity was started with an action, so it finishes
        // before going home. With a null action, goHome is called without finishing.
        if (launchIntentAction != null) {
            Log.i(TAG, "mHomeClickListener:NOT FROM HOME");
            finish();
        }
        IMPUtil.goHome(this);
    } 

    /**
     * Handler should be used by sub-class
     */
    protected Button mHomeBtn = null;
    private View.OnClickListener mHomeBtnListener = new View.OnClickListener(){
        public void onClick(View v) {
        	clickHome();
        }        
    };
    
    /**
     * Picks one of three cases from the play state and the strip's visibility. When nothing is
     * playing in play mode 3, nothing changes.
     */
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.altarel.RealPlayer.playbackcomplete") || action.equals("com.altarel.RealPlayer.playstatechanged")){
                // Stopped playback, outside play mode 3, clears the shared inlinePlayer flag and
                // hides the strip.
                if (!MediaUtils.isPlaying() && MediaUtils.getPlayMode() != 3){
                    inlinePlayer = -1;
                    iMusicPlayer.hide();
                    mInlinePlayers.setVisibility(View.GONE);
                } else if (MediaUtils.isPlaying() && mInlinePlayers.getVisibility() == View.VISIBLE){
                        if (MediaUtils.getPlayerType() == 0){
                            iMusicPlayer.populateView();
                            // Restarts the elapsed-time ticker only if updates are enabled and no
                            // tick is already queued, so there is never more than one timer chain.
                            if (iMusicPlayer.mUpdateProgress && !iMusicPlayer.mElapseUpdater.hasMessages(0)) {
                                iMusicPlayer.mElapseUpdater.sendEmptyMessage(0);
                            }
                        } 
                 
                } else if (MediaUtils.isPlaying() && mInlinePlayers.getVisibility() != View.VISIBLE ){
                    // Playback started while the strip was hidden, so it is shown again. The music
                    // player appears only for player type 0.
                    mInlinePlayers.setVisibility(View.VISIBLE);
                    if (MediaUtils.getPlayerType() == 0){
                        iMusicPlayer.show();
                    }
                }
            }
        }
    }; 
    
	protected void toggleSearch() {
		searchEntryOn = !searchEntryOn;
		// The text is cleared in both directions, and the text watcher copies the empty text into
		// mSearch_key_words.
		searchText.getEditableText().clear();
		if (searchEntryOn) {
			// Show the input search bar.
			searchLayout.setVisibility(View.VISIBLE);
			headView.setVisibility(View.GONE);

		} else {
			// Hide keyboard
			headView.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.GONE);
			// When the bar closes, the soft keyboard is dismissed through the search field's
			// window token.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchText.getApplicationWindowToken(),
					0);
		}
	}

	/**
	 * Wires up the search bar: one button opens it, a second starts the search, the X clears the
	 * text, and the enter key also starts the search.
	 */
	private void loadSearch() {
		// The Search button
		Button enter_search_btn = (Button) findViewById(R.id.btn_search);
		searchLayout = (RelativeLayout) findViewById(R.id.main_screen_search_layout);
		// The 'X' button that clears the search text
		Button cancel_search_btn = (Button) findViewById(R.id.title_13_btn_1x1);
		// The 'Go' button that starts the search
		Button start_search_btn = (Button) findViewById(R.id.title_13_imgbtn_1x2);
		// The search text field.
		searchText = (EditText) findViewById(R.id.title_13_inputfield_1x1);

		// Turn search textbox on.
		enter_search_btn.setVisibility(View.VISIBLE);
		enter_search_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				toggleSearch();
			}
		});

		start_search_btn.setVisibility(View.VISIBLE);
		start_search_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startSearchActivity();
			}
		});

		// clear all words.
		cancel_search_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchText.getEditableText().clear();
			}
		});

		// Either click on search button for enter key
		searchText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						return startSearchActivity();
					}
				}
				return false;
			}
		});

		searchText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// mSearch_key_words always mirrors the field, so startSearchActivity reads this copy
			// and not the EditText.
			public void afterTextChanged(Editable s) {
				mSearch_key_words = s.toString();
			}
		});

	}

	protected boolean startSearchActivity() {
		// Blank or whitespace-only input is ignored. For the enter key, returning false means the
		// key event is not consumed.
		if (mSearch_key_words == null || mSearch_key_words.trim().equals(""))
			return false;
		Intent i = new Intent();
		i.setClass(this, SearchActivity.class);
		i.putExtra(SearchManager.QUERY, mSearch_key_words);

		startActivity(i);
		// Clears the stored words before toggleSearch closes the bar. The toggle also empties the
		// field, so the words stay blank either way.
		mSearch_key_words = null;
		toggleSearch();
		
		DLPStatsManager.getInstance(this).trackEvent("sc", 1);
		// Always returns false, even after a search has started.
		return false;
	}

	/**
	 * Below is the inline player support
	 */
	private class _inlineMusicPlayer implements View.OnClickListener {
        
        /**
         * A view holder for the music player strip. mViewPopulated records whether the labels have
         * been filled, and mUpdateProgress controls whether the elapsed-time timer schedules
         * itself again.
         */
        private Activity mParentActivity;  
        private Handler mElapseUpdater = null;
        private boolean mUpdateProgress = false;
        private boolean mViewPopulated = false;
        private RelativeLayout inlinePlayerView;
        private TextView mSongTitle;
        private TextView mArtist;
        private TextView mElapsetime;
        private TextView mDuration;
        private Button mNowPlaying;   
        public _inlineMusicPlayer(Activity parent){
            mParentActivity = parent;         
            inlinePlayerView = (RelativeLayout) findViewById(R.id.inline_player_view);
            mSongTitle = (TextView) mParentActivity.findViewById(R.id.line1);
            mArtist = (TextView) mParentActivity.findViewById(R.id.line2);
            mElapsetime = (TextView) mParentActivity.findViewById(R.id.elapse);
            mDuration = (TextView) mParentActivity.findViewById(R.id.duration);
            mNowPlaying = (Button) mParentActivity.findViewById(R.id.NowPlayingButton);
            mNowPlaying.setOnClickListener(this);
            // Each message updates the position, then queues the next one 950 ms later while media
            // is playing and updates are on. Clearing mUpdateProgress lets the chain end after one
            // more tick.
            mElapseUpdater = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    updatePosition();                     
                    if (MediaUtils.isPlaying()){
                        if (mUpdateProgress && !mElapseUpdater.hasMessages(0)){
                            mElapseUpdater.sendEmptyMessageDelayed(0, 950);
                        } 
                    }
                    
                }
            };
        }
        
        public void onClick(View v) {
            Intent i = new Intent(mParentActivity, NowPlaying.class );
            i.putExtra("com.altarel.RealPlayer", true);
            mParentActivity.startActivity(i);
        }
        
        /**
         * Works as a toggle: an already populated player is hidden instead. onResume calls hide
         * first so this always shows.
         */
        public void show(){
            if (!mViewPopulated){     
                populateView();   
                mUpdateProgress = true;
                mElapseUpdater.sendEmptyMessage(0);
                inlinePlayerView.setVisibility(View.VISIBLE);
            } else {
                hide();
            }
        }
        
        /**
         * Does not remove queued messages. The next tick sees mUpdateProgress false and does not
         * schedule another.
         */
        public void hide(){               
            inlinePlayerView.setVisibility(View.GONE);  
            mViewPopulated = false;
            mUpdateProgress = false;
        }
        /**
         * With no current audio media, nothing changes, and mViewPopulated keeps its previous
         * value.
         */
        public void populateView(){
            RealMediaStore.MediaFile media = MediaUtils.getCurrentAudioMedia();
            if (media != null){
                String title = media.getTitle();
                // The literal placeholder "<unknown>" is replaced by a localized string. A null
                // title is passed to setText as it is.
                if (title != null && title.equals("<unknown>")) {
                    title = getString(R.string.unknown);
                }
                mSongTitle.setText(title);
                String artist = media.getArtist();
                if (artist != null && artist.equals("<unknown>")) {
                    artist = getString(R.string.unknown_artist_name);
                }
                mArtist.setText(artist);
                // The duration is shown after " / " so that it reads as elapsed / total next to
                // the elapsed-time field.
                StringBuffer d = new StringBuffer(" / ");
                d.append(MediaUtils.formatTime(media.getDuration()));
                mDuration.setText(d);
                updatePosition();
                mViewPopulated = true;
            }
        }
        
        public void sleep(){
            mUpdateProgress = false;
        }
        /**
         * Restarts the timer only if the player view is visible, so a hidden player does not tick.
         */
        public void wakeup(){
            mUpdateProgress = true;
            if (inlinePlayerView.getVisibility() == View.VISIBLE) {
                mElapseUpdater.sendEmptyMessage(0);
            }
        }
        private void updatePosition(){
            long pos = MediaUtils.getPosition();
            // A negative position is skipped, and the last elapsed time shown stays in place.
            if( pos >= 0 ) {    
                mElapsetime.setText(MediaUtils.formatTime(pos));
            }
        }
    }  

	/**
	 * Updates the shared static flag and the player type held by MediaUtils together.
	 */
	public static void setInlinePlayer(int player){
	    inlinePlayer = player;
	    Log.v(TAG, "setInlinePlayer: " + inlinePlayer);
	    MediaUtils.setPlayerType(inlinePlayer);
	}
	
    /**
     * turn off the MusicPlayer
     */
    private void turnoffMusic(){
        MediaUtils.stop();  
    }
    /**
     * check if the music is streaming
     */
    private boolean isStreaming(){
        return MediaUtils.isStreaming();
    }

    @Override
    protected void onNetworkDisconnected(){
        // When the network is lost, only streamed playback is stopped.
        if (inlinePlayer == 0) {
            if (isStreaming()) {
                turnoffMusic();
                inlinePlayer = -1;
                iMusicPlayer.hide();
                mInlinePlayers.setVisibility(View.GONE);
            }
        } 
    }
    
    @Override
    protected void onSDCardUnmounted() {
        if (inlinePlayer == 0) {
            // When the SD card is unmounted, only local (non-streamed) playback is stopped.
            if (!isStreaming()) {
                turnoffMusic();
                inlinePlayer = -1;
                iMusicPlayer.hide();
                mInlinePlayers.setVisibility(View.GONE);
            }
        } 
    }
    
    public void hideInlinePlayers() {
        iMusicPlayer.hide();
        mInlinePlayers.setVisibility(View.GONE);
    }
    
    @Override
    public void onPause(){
        // Pairs with the registration in onResume. sleep() stops the elapsed timer from scheduling
        // itself again while paused.
        unregisterReceiver(mStatusListener); 
        iMusicPlayer.sleep();    
        super.onPause();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only the top view gets the result, and only if it implements OnActivityResultListener.
        // super is not called.
        View v = null;
        int count = viewAnimator.getChildCount();
        if (count > 0) {
            v = viewAnimator.getChildAt(viewAnimator.getChildCount() - 1);
        }
        if (v!= null && v instanceof OnActivityResultListener) {
            ((OnActivityResultListener)v).onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected void onDestroy() {
        // Only the top view's onDestroy listener runs. Views lower in the stack get no destroy
        // callback here.
        View v = null;
        int count = viewAnimator.getChildCount();
        if (count > 0) {
            v = viewAnimator.getChildAt(viewAnimator.getChildCount() - 1);
        }
        if (v!= null && v instanceof onDestroyListener) {
            ((onDestroyListener)v).onDestroy();
        }
        super.onDestroy();
    }
    
    private void showMenuButton() {
    	Button menuButton = (Button) findViewById(R.id.btn_menu);
    	if (menuButton != null) {
    		menuButton.setVisibility(View.VISIBLE);
    		menuButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openOptionsMenu();
				}
			});
    	}
    	
    	Button searchButton = (Button) findViewById(R.id.btn_search);
    	if (searchButton != null) {
	    	RelativeLayout.LayoutParams searchButtonParam = (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
	    	// Moves the search button from the right edge to the left of the menu button. The
	    	// ALIGN_PARENT_RIGHT rule is cleared and the right margin is set to 0.
	    	searchButtonParam.rightMargin = 0;
			searchButtonParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
	    	searchButtonParam.addRule(RelativeLayout.LEFT_OF, R.id.btn_menu);
	    	searchButton.setLayoutParams(searchButtonParam);
    	}
    }
    
    
}
