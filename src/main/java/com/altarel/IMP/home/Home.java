/*
 * Runs the app's home screen. It routes taps on the video, photo and music-category buttons to
 * their activities, recording a stats event for each tap. It also offers an options menu with
 * About, Open URL, download manager, settings, rescan and upgrade entries. onCreate reads version
 * info and screen size, inflates the layout, then runs setup only once the EULA is accepted;
 * otherwise setup waits for onActivityResult. setup assigns the button fields that homeScreenUi,
 * onResume and the broadcast receiver depend on. The Open URL dialog keeps its text field, spinner
 * and recent-URL list in shared fields, which onPrepareDialog refreshes before each showing.
 */
package com.altarel.IMP.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import com.altarel.IMP.BitmapUtils;
import com.altarel.IMP.DataStore;
import com.altarel.IMP.GeneralSettings;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.activity.NoSDCard;
import com.altarel.IMP.activity.core.IMPBase;
import com.altarel.IMP.activity.core.IMPTabSwitchActivity;
import com.altarel.IMP.activity.music.MusicMainActivity;
import com.altarel.IMP.activity.music.NowPlaying;
import com.altarel.IMP.activity.search.SearchActivity;
import com.altarel.IMP.activity.video.VideoMainActivity;
import com.altarel.IMP.activity.video.VideoPlayer;
import com.altarel.IMP.com.Constants;
import com.altarel.IMP.photo.PhotosBrowser;
import com.altarel.IMP.scanner.ScanningManager;
import com.altarel.RealPlayer.R;
import com.altarel.billing.BillingActivity;
import com.altarel.billing.BillingManager;
import com.altarel.reporting.DLPStatsManager;
import com.altarel.streaming.DownloadManagerUI;
import com.altarel.streaming.VideoStreamingActivity;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

import java.util.ArrayList;

/**
 * Implements OnItemSelectedListener so the recent-URL spinner in the Open URL dialog can report
 * picks back to this activity, which readRecentURLs registers as its listener.
 */
@SuppressWarnings({"deprecation", "rawtypes"})
public class Home extends Activity implements IMPBase, AdapterView.OnItemSelectedListener {

    private static String TAG = "RP-HOME";
    // Static, so every instance shares the values that onCreate fills from the package info. If
    // the lookup fails, the earlier or default values stay. mVersionName ends up in the About
    // dialog text.
    private static String mVersionName = "";
    private static int mVersionCode = 2;
    
    // Ids passed to showDialog; onCreateDialog builds each dialog once per id, and onPrepareDialog
    // runs before every showing.
    private static final int DIALOG_ABOUT = 1;
    private static final int DIALOG_OPEN_URL = 2;
    private static final int DIALOG_EMPTY_URL = 3;
    private static final int DIALOG_ERROR_URL = 4;

    // Kept as fields because homeScreenUi repositions these buttons after setup has looked them
    // up; they stay null until setup runs.
    private View mPlaylistsBtn;
    private View mSongsBtn;
    private View mAlbumsBtn;
    private View mArtistsBtn;
    private View mGenresBtn;

    // Null until setup runs, which may be delayed until the EULA result arrives, so every use
    // outside setup checks for null first.
    private ImageView mNowPlayingBtn;
    
    // Registered in onCreate and unregistered in onDestroy. Playback broadcasts refresh the now
    // playing button; storage-removal broadcasts are handed to DataStore.cleanUp.
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
            if (intent != null) {
            	String action = intent.getAction();
            	// Both playback broadcasts re-read the current state instead of trusting the
            	// action, so a completed track hides the button unless something else is paused or
            	// playing.
            	if (action.equals("com.altarel.RealPlayer.playstatechanged") || 
            	    action.equals("com.altarel.RealPlayer.playbackcomplete")) {
                    if (mNowPlayingBtn != null) {
                    	// INVISIBLE rather than GONE keeps the button's space, so the banner
                    	// layout does not shift when playback starts or stops.
                    	mNowPlayingBtn.setVisibility(MediaUtils.isPlaying() || MediaUtils.isPaused() ? View.VISIBLE : View.INVISIBLE);   
                    }
            	} else if (action.equals("com.altarel.RealPlayer.sdcardejected") || 
                        action.equals(Intent.ACTION_MEDIA_EJECT) || 
                        action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            		// Only logs and calls DataStore.cleanUp; the now playing button is left as it
            		// is on this path.
            		Log.i(TAG, "HOME: SDCARD ejected event received");
          		    DataStore.cleanUp(); 
            	}
            }
    	}
    };   
    
    // Because this is true, onCreate checks for EULA acceptance on every create, including
    // recreation after a rotation.
    private final boolean FORCE_CHECK_EULA = true;
    
    // Unlike the photo and music buttons, this one does not check for an SD card before launching.
    // The tab tag is set before startActivity so the tab state already reads "video" when the new
    // activity starts.
    private OnClickListener mVideosBtnListener = new OnClickListener() {
        public void onClick(View v) {
        	/* StatsReporting */
        	DLPStatsManager.getInstance(Home.this).trackEvent("vtb", 1);
        	/* StatsReporting */
        	
    		IMPTabSwitchActivity.setCurrentTabTag("video");
            Intent intent = new Intent(Home.this, VideoMainActivity.class);
            startActivity(intent);
        }
    };
    
    private OnClickListener mPhotosBtnListener = new OnClickListener() {
        public void onClick(View v) {
            // hasSDCard has already opened the NoSDCard screen when it returns false, so the
            // listener only has to stop here.
            if (!hasSDCard())            	
            	return;

        	/* StatsReporting */
        	DLPStatsManager.getInstance(Home.this).trackEvent("phtb", 1);
        	/* StatsReporting */
        	
    		IMPTabSwitchActivity.setCurrentTabTag("irRadio");
            Intent intent = new Intent(Home.this, PhotosBrowser.class);
            startActivity(intent);
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
        // Order matters here. Version info and screen size are read before setContentView, the
        // EULA decision then runs setup or defers it, and the receiver, search button and menu
        // button are wired whatever that decision was.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        try {
			// Flag 0 asks only for basic package info, which is enough for versionName and
			// versionCode.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			mVersionName = info.versionName;
			mVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Could not get versioning info. "+e.getMessage());
		}    	
        // If the lookup failed, this logs the previous static values, which start as the empty
        // name and code 2.
        Log.d(TAG, "**** VERSION INFO: versionCode="+mVersionCode+", versionName="+mVersionName+" package="+getPackageName());
        
        // Get the parameters of the screen
        getSystemInfo();
       
        // Must precede setup and loadSearch, since both look up views from this layout.
        setContentView(R.layout.home);
        
        // In non-debug mode, force onCreate to check for EULA
        if (!FORCE_CHECK_EULA && 
            savedInstanceState != null &&
            savedInstanceState.getBoolean("configchange", false)) {
            setup();
        }
        else if (!EULAScreen.checkForEULATermsAccepted(this)) {
            // setup is deferred: onActivityResult for request 11 either runs it or finishes the
            // activity, so until then the home buttons have no click listeners.
            Intent intent = new Intent(this, EULAScreen.class);
            startActivityForResult(intent, 11);
            Log.d(TAG, "onCreate:EULA SHOWN");
        }
        else {            
            setup();
        }
        
        IntentFilter f = new IntentFilter();
        f.addAction("com.altarel.RealPlayer.playstatechanged");
        f.addAction("com.altarel.RealPlayer.playbackcomplete");        
        f.addAction("com.altarel.RealPlayer.sdcardejected");
        f.addAction(Intent.ACTION_MEDIA_EJECT);
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);        
        // With a data scheme set, the filter matches only intents whose data uses the file:
        // scheme. The media eject and unmount broadcasts carry the storage path as such a URI.
        f.addDataScheme("file");
        // Registers a copy of the filter; the same receiver object is unregistered in onDestroy.
        registerReceiver(mStatusListener, new IntentFilter(f));
        
        // setup search
        loadSearch();
        
        // Add menu button on 4.0+ if no permanent menu key 
        if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
            if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
                // Without a hardware menu key there is no way to open the options menu, so an
                // on-screen button is shown instead.
                showMenuButton();
            }
        }
        // Paired with doStopSession in onDestroy, so a stats session spans this activity's
        // lifetime.
        DLPStatsManager.getInstance(this).doStartSession();
    }
    
    @Override
    protected void onStart() {
        super.onStart();  
    }

    @Override
    protected void onStop() {  
    	Log.d(TAG, "onStop");
        super.onStop();        
    }
    
    @Override
    protected void onPause() {
    	Log.d(TAG, "onPause");
    	super.onPause();    	
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Remember whether this is a configuration change
        outState.putBoolean("configchange", getChangingConfigurations() != 0);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onDestroy() {
        // Clears the "appLaunch" preference, unregisters the receiver, dismisses the scanning
        // dialog and ends the stats session before the base class tears down.
        Log.d(TAG, "onDestroy");
        
    	// reset the app launch flag
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("appLaunch", false);
		// commit writes synchronously; its boolean success result is ignored here.
		editor.commit();
		
		// clean up
	    if (MediaUtils.isPlaying()) {
	    }
        if (mStatusListener != null)
            unregisterReceiver(mStatusListener);       
        
        // Called with the same arguments used in setup, so it reaches the ScanningManager instance
        // whose dialog setup may have shown.
        ScanningManager.getInstance(this, true).dismissDialog();
       
        DLPStatsManager.getInstance(this).doStopSession();
        
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        // Playback may have stopped while another activity was in front, so the button visibility
        // is recomputed on every resume. Before setup has run, the button is null and neither
        // branch touches it.
        super.onResume();
        Log.d(TAG, "HOME onResume ");
        // Update the tab the app is on
        IMPTabSwitchActivity.setCurrentTabTag("home");
        
        // Set the visibility of the now playing button after a song completes/stops         
        if ((MediaUtils.isPlaying() || MediaUtils.isPaused()) && mNowPlayingBtn != null) {
            mNowPlayingBtn.setVisibility(View.VISIBLE);
        } else if (mNowPlayingBtn != null) {
            mNowPlayingBtn.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * This function is used for getting the actual screen size
     */
    private void getSystemInfo() {
        // Get the size of the screen
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        
        // Put this information into the singleton
        BitmapUtils.setScreenSize(width, height);
    }

     
    // Runs only after setContentView and EULA acceptance, from onCreate or onActivityResult. It
    // must assign the music button fields before homeScreenUi uses them.
    private void setup() {    	
        /* init buttons */
        View mVideosBtn = findViewById(R.id.videos_button);
        View mPhotosBtn = findViewById(R.id.pictures_button);
        mVideosBtn.setOnClickListener(mVideosBtnListener);
        mPhotosBtn.setOnClickListener(mPhotosBtnListener);
        
        mPlaylistsBtn = findViewById(R.id.playlists_button);
        // Each music button follows the same pattern: check the card, log its own stats code, set
        // the "music" tab tag, and open MusicMainActivity with a different SELECT_VIEW value.
        mPlaylistsBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	if (!hasSDCard())            	
            		return;
            	
            	/* StatsReporting */
            	DLPStatsManager.getInstance(Home.this).trackEvent("ptb", 1);
            	/* StatsReporting */
            	
        		IMPTabSwitchActivity.setCurrentTabTag("music");
                Intent intent = new Intent(Home.this, MusicMainActivity.class);
                // SELECT_VIEW picks the first view in MusicMainActivity.
                intent.putExtra(MusicMainActivity.SELECT_VIEW, MUSIC_PLAYLISTS);
                startActivity(intent);
            }
        });
        
        mSongsBtn = findViewById(R.id.songs_button);
        mSongsBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	if (!hasSDCard())            	
            		return;
            	
            	/* StatsReporting */
            	DLPStatsManager.getInstance(Home.this).trackEvent("stb", 1);
            	/* StatsReporting */
            	
        		IMPTabSwitchActivity.setCurrentTabTag("music");
                Intent intent = new Intent(Home.this, MusicMainActivity.class);
                intent.putExtra(MusicMainActivity.SELECT_VIEW, MUSIC_SONGS);
                startActivity(intent);
            }
        });

        mAlbumsBtn = findViewById(R.id.albums_button);
        mAlbumsBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	if (!hasSDCard())            	
            		return;

            	/* StatsReporting */
            	DLPStatsManager.getInstance(Home.this).trackEvent("atb", 1);
            	/* StatsReporting */
            	
        		IMPTabSwitchActivity.setCurrentTabTag("music");
                Intent intent = new Intent(Home.this, MusicMainActivity.class);
                intent.putExtra(MusicMainActivity.SELECT_VIEW, MUSIC_ALBUMS);
                startActivity(intent);
            }
        });

        mArtistsBtn = findViewById(R.id.artists_button);
        mArtistsBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	if (!hasSDCard())            	
            		return;
            	
            	/* StatsReporting */
            	DLPStatsManager.getInstance(Home.this).trackEvent("artb", 1);
            	/* StatsReporting */
            	
        		IMPTabSwitchActivity.setCurrentTabTag("music");
                Intent intent = new Intent(Home.this, MusicMainActivity.class);
                intent.putExtra(MusicMainActivity.SELECT_VIEW, MUSIC_ARTISTS);
                startActivity(intent);
            }
        });
        
        mGenresBtn = findViewById(R.id.genres_button);
        mGenresBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	if (!hasSDCard())            	
            		return;
            	
            	/* StatsReporting */
            	DLPStatsManager.getInstance(Home.this).trackEvent("gtb", 1);
            	/* StatsReporting */
            	
        		IMPTabSwitchActivity.setCurrentTabTag("music");
                Intent intent = new Intent(Home.this, MusicMainActivity.class);
                intent.putExtra(MusicMainActivity.SELECT_VIEW, MUSIC_GENRES);
                startActivity(intent);
            }
        });       

        /* init banner buttons */
        mNowPlayingBtn = (ImageView) findViewById(R.id.btn_now_playing);
        // Taps are logged even when nowPlaying ends up opening nothing, for example when the
        // active player is not the audio player.
        mNowPlayingBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	/* StatsReporting */
            	DLPStatsManager.getInstance(Home.this).trackEvent("pt", 1);
            	/* StatsReporting */
            	
                nowPlaying();
            }
        });

        // Sets the initial state; after this, the receiver and onResume keep the button in step
        // with playback.
        if (MediaUtils.isPlaying() || MediaUtils.isPaused())
    		mNowPlayingBtn.setVisibility(View.VISIBLE);
        else
        	mNowPlayingBtn.setVisibility(View.INVISIBLE);
        
        // Must follow the findViewById calls above, because it reads the layout params of the
        // music button fields.
        homeScreenUi();
        
        // On the first run, scanning starts straight away so the music views have content. Later
        // runs rescan only when the user picks refresh from the menu.
        if (BillingManager.getInstance(this).isFirstRunInSDcard()) {
        	ScanningManager.getInstance(this, true).execScanning();
        }
        
        ScanningManager.getInstance(this, true).reShowDialog();
        
        // Anti Piracy
        IMPUtil.checkAppIllegal(this);
    }
    
    // Sizes the circular menu to 90% of the shorter screen side and places the five music buttons
    // with margins given as percentages of that size. On a 480x800 screen, size is 432. Playlists
    // then gets a top margin of 17. Artists and albums get a top of 108 and side margins of 34.
    // Genres and songs get a top of 280 and side margins of 86. Integer division truncates each
    // value.
    private void homeScreenUi(){
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int oneMargin = 4;
		int twoMargin = 25;
		int threeMargin = 65;
		int oneHorizMargin = 8;
		int twoHorizMargin = 20;
		int size = Math.min(dm.widthPixels, dm.heightPixels) * 9 /10;
		View circle = findViewById(R.id.home_circle_layout);
		ViewGroup.LayoutParams lp = circle.getLayoutParams();
		lp.width = size;
		lp.height = size;
		circle.setLayoutParams(lp);
		
		// LayoutParams here is RelativeLayout.LayoutParams. The cast only holds while these
		// buttons sit directly inside a RelativeLayout in the layout.
		LayoutParams lp1 = (LayoutParams) mPlaylistsBtn.getLayoutParams();
		lp1.topMargin = size * oneMargin /100;
		mPlaylistsBtn.setLayoutParams(lp1);
				
		LayoutParams lp2 = (LayoutParams) mArtistsBtn.getLayoutParams();
		lp2.topMargin = size * twoMargin /100;
		lp2.leftMargin = size * oneHorizMargin /100;
		mArtistsBtn.setLayoutParams(lp2);
		
		// Sets the artist label to the intrinsic width of the artist icon drawable, so the label
		// is exactly as wide as that icon.
		TextView tv = (TextView) mArtistsBtn.findViewById(R.id.home_icon_text_artist);
		LayoutParams tvlp = (LayoutParams) tv.getLayoutParams();
		int width = getResources().getDrawable(R.drawable.ic_artists).getIntrinsicWidth();
		tvlp.width = width;
		tv.setLayoutParams(tvlp);
		
		LayoutParams lp3 = (LayoutParams) mAlbumsBtn.getLayoutParams();
		lp3.topMargin = size * twoMargin /100;
		lp3.rightMargin = size * oneHorizMargin /100;
		mAlbumsBtn.setLayoutParams(lp3);
		
		LayoutParams lp4 = (LayoutParams) mGenresBtn.getLayoutParams();
		lp4.topMargin = size * threeMargin /100;
		lp4.rightMargin = size * twoHorizMargin /100;
		mGenresBtn.setLayoutParams(lp4);
		
		LayoutParams lp5 = (LayoutParams) mSongsBtn.getLayoutParams();
		lp5.topMargin = size * threeMargin /100;
		lp5.leftMargin = size * twoHorizMargin /100;
		mSongsBtn.setLayoutParams(lp5);

    }
    
    /**
     * Checks for an SD card and shows the "no SD card" screen if there is none
     */
    private boolean hasSDCard() {
        // Opens the NoSDCard screen as a side effect when no card exists, so callers only need to
        // return on false.
        boolean hasSD = true;
        if (!IMPUtil.sdcardExists()) {
            hasSD = false;
            startActivity(new Intent(this, NoSDCard.class));
        }
        return hasSD;
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused. The Open URL dialog therefore
        // keeps its typed text between showings, and onPrepareDialog is where its contents are
        // refreshed.
        Dialog dialog = null;
        AlertDialog.Builder builder;
        
        LayoutInflater factory = LayoutInflater.from(this);
        
        switch (id) {
            case DIALOG_ABOUT:
                View main = factory.inflate(R.layout.main, null);
                TextView knowledgebase = (TextView) main.findViewById(R.id.knowledgebase);
                String knowledgebaseLink = getResources().getString(R.string.help);
                // The help and feedback strings are rendered as HTML; LinkMovementMethod makes
                // their links tappable inside the dialog.
                knowledgebase.setText(Html.fromHtml(knowledgebaseLink));
                knowledgebase.setMovementMethod(LinkMovementMethod.getInstance());
                
                TextView feedback = (TextView) main.findViewById(R.id.feedback);
                String feedbackLink = getResources().getString(R.string.feedback);
                feedback.setText(Html.fromHtml(feedbackLink));
                feedback.setMovementMethod(LinkMovementMethod.getInstance());
                
                TextView version = (TextView) main.findViewById(R.id.realplayer);                
                // Reuses the string variable to build the version line as the product name, a
                // comma, and mVersionName.
                knowledgebaseLink = getResources().getString(R.string.realPlayerForAndroid);
                knowledgebaseLink += ", "+mVersionName;
                version.setText(knowledgebaseLink);
                
        	    builder = new AlertDialog.Builder(Home.this)
    				.setTitle(getResources().getString(R.string.aboutRealPlayer))
    				.setView(main);
        	    dialog = builder.create();                
                break;
            case DIALOG_OPEN_URL:
                RealDialog real = new RealDialog(this);
                dialog = real;
                final View mUrlLayout = factory.inflate(R.layout.open_url, null);

                // These fields are bound to this one inflated layout. Because the dialog is
                // cached, the fields keep pointing at the same views for the rest of the
                // activity's life.
                mURLText = (EditText) mUrlLayout.findViewById(R.id.url_edit);
                mRecentSpinner = (Spinner) mUrlLayout.findViewById(R.id.recent_spinner);
                real.setTitle(R.string.open_url);
                real.setView(mUrlLayout);

                real.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), 
                		new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // See if they entered a URL
                                if (mURLText != null) {
                                    String strURL = mURLText.getText().toString();
                                    // A blank entry opens the empty-URL dialog, whose OK button
                                    // shows this dialog again.
                                    if (strURL != null && !strURL.equals("")) {
                                        // check if the url represents a media file
                                        boolean encryptedFile = IMPUtil.checkFileIsPlayed(strURL);
                                        // A false result from IMPUtil.checkFileIsPlayed sends the
                                        // user to the error dialog, which also returns them here
                                        // on OK.
                                        if (!encryptedFile) {
                                            showDialog(DIALOG_ERROR_URL);
                                        } else { 	                     
                                    		// Per-URL choices are stored in "ECPREFS_PLAYER",
                                    		// keyed by the URL string itself.
                                    		SharedPreferences prefsPlayer = getSharedPreferences("ECPREFS_PLAYER", 0);
                        		    		Intent intent = new Intent(getApplication(), VideoPlayer.class);                        		    		
                        		    		intent.putExtra("VideoFile", strURL);
                        		    		intent.putExtra("playURL", true);
                        		            
                        		            // 0 = audio, 1 = video, otherwise decided by the URL
                        		            int extras = prefsPlayer.getInt(strURL, 2);
                        		            Intent mediaIntent = null;
                        		            
                        		            if (extras == 0) {
                        		                mediaIntent = new Intent(getApplication(), NowPlaying.class);
                        		                mediaIntent.setData(Uri.parse(strURL));
                        	        		}
                        		            else if (extras == 1) {
                        		                if (strURL.startsWith("http://") || strURL.startsWith("https://") ||
                        		                        strURL.startsWith("rtsp://")) {
                        		                    mediaIntent = new Intent(getApplication(), VideoStreamingActivity.class);
                        		                    mediaIntent.setData(Uri.parse(strURL));
                        		                } 
                        		                else {
                        		                    // The VideoPlayer intent built above, with its
                        		                    // VideoFile and playURL extras, is used only in
                        		                    // these fall-back branches for URLs without a
                        		                    // streaming scheme.
                        		                    mediaIntent = intent;    
                        		                }                    
                        	        		}
                        		            else {
                        		            	if (MediaUtils.isAudio(strURL)) {
                        		            		mediaIntent = new Intent(getApplication(), NowPlaying.class);
                        		            		mediaIntent.setData(Uri.parse(strURL));
                        		            	} else if (strURL.startsWith("http://") || strURL.startsWith("https://") ||
                        		            			   strURL.startsWith("rtsp://")) {
                                                mediaIntent = new Intent(getApplication(), VideoStreamingActivity.class);
                                                mediaIntent.setData(Uri.parse(strURL));
                        		            	}
                        		            	else {
                        		            		mediaIntent = intent;   
                        		            	}
                        		            }
                        		            startActivity(mediaIntent);
                                        }
                                    } 
                                    else {
                                        showDialog(DIALOG_EMPTY_URL);
                                    }
                                }
                            }
                        }
                );
                real.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),	
                        new DialogInterface.OnClickListener() {
                            // Empty on purpose: AlertDialog dismisses itself after a button press,
                            // which still routes through RealDialog.dismiss.
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        }
                );
                break;
                
            case DIALOG_EMPTY_URL:
                builder = new AlertDialog.Builder(Home.this)
                    .setTitle(R.string.open_url)
                    .setMessage(R.string.empty_url)
                    .setPositiveButton(R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Reopens the cached Open URL dialog so the user can try again
                                // with the previous text still in place.
                                showDialog(DIALOG_OPEN_URL);
                            }
                        }
                    );
                dialog = builder.create();
                break;
            case DIALOG_ERROR_URL:
                builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.open_url)
                    .setMessage(R.string.error_url)
                    .setPositiveButton(R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showDialog(DIALOG_OPEN_URL);
                            }
                        }
                );
                dialog = builder.create();
                break;    
                
            default:
                break;    
        }
        return dialog;
    }
    
    // AlertDialog subclass used only for the Open URL dialog. Its dismiss relies on
    // mRecentSpinner, which is assigned in the same case that creates this dialog.
    class RealDialog extends AlertDialog {
        protected RealDialog(Context context) {
            super(context);
        }

        @Override
        public void dismiss() {
            // Before the normal dismiss, this shows an empty AlertDialog and passes it to the
            // spinner's onClick with position -1.
            AlertDialog dia = new AlertDialog.Builder(Home.this).create();
            dia.show();
            mRecentSpinner.onClick(dia, -1);
            super.dismiss();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 11 = EULA request, result 2 = EULA rejected
        if (requestCode == 11) {        	
        	// Any other result for this request, including a cancel, runs setup. Results for other
        	// request codes are ignored.
        	if (resultCode == 2) {
        		Log.i(TAG, "onActivityResult:EULA reject, exiting...");
        	    this.finish();
        	}
        	else  {
        	    setup();
        	}
        }
    }
    
    private void loadSearch() {
        // Wired from onCreate instead of setup, so search works even while the EULA screen is
        // still pending.
        ImageView searchButton = (ImageView) findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearchActivity();
            }
        });
    }
    
    private boolean startSearchActivity() {   
        Intent intent = new Intent(this, SearchActivity.class);        
        startActivity(intent);
        
        /* StatsReporting */
        DLPStatsManager.getInstance(Home.this).trackEvent("sc", 1);
        /* StatsReporting */
        
        return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Switch between which key was pressed
        switch (keyCode) {
        	// Back finishes the activity directly. KEYCODE_GUIDE is matched but does nothing, and
        	// false is returned for every key.
        	case KeyEvent.KEYCODE_BACK:
        	    // If they press the back button call the finish to kill the program
        		this.finish();
        		break;
        		
        	case KeyEvent.KEYCODE_GUIDE:
        		break;
        }
		return false;
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Defines the menu items once; their visibility is adjusted later in onPrepareOptionsMenu.
        inflater.inflate(R.menu.home_menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.now_playing);
        // Runs each time the menu opens, so the now playing item tracks the current playback
        // state.
        menuItem.setVisible(MediaUtils.isPlaying() || MediaUtils.isPaused());
        
        // When premium features are disabled, the upgrade item stays hidden.
        if (Constants.DisablePremiumFeatures) {
            MenuItem upgrade = menu.findItem(R.id.setting_upgrade);
            upgrade.setVisible(false);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.about:
                showDialog(DIALOG_ABOUT);
                break;
                
            case R.id.dmanager:
                // Both the download manager and the refresh action need the card; hasSDCard shows
                // NoSDCard when it is missing.
                if (hasSDCard()) {
                    // start download manager activity
                    Intent intent = new Intent(Home.this, DownloadManagerUI.class);
                    startActivity(intent);
                }
                break;
                
            case R.id.open_url:
                showDialog(DIALOG_OPEN_URL);
                break;
                
            case R.id.now_playing:
                nowPlaying();
                break;
                
            case R.id.setting_home:
                // open the general settings
                Intent intent = new Intent(Home.this, GeneralSettings.class);
                startActivity(intent);
                break;    
                
            case R.id.setting_refresh:
                // refresh data
                 if (hasSDCard()) {
                     ScanningManager.getInstance(this, true).execScanning();
                 }
                break;     
                
            case R.id.setting_upgrade:
                // A switch shares one scope across its cases, so this assigns the Intent variable
                // declared under setting_home.
                intent = new Intent(this, BillingActivity.class);
                startActivity(intent);
                break;     
                
            default:
                // Returning false lets the framework handle items not matched here.
                result = false;
                break;        
        }
        return result;
    }
    
    // Bound when the Open URL dialog is first created; the null checks elsewhere cover the time
    // before that.
    private EditText mURLText = null;
    private Spinner mRecentSpinner = null;
    // The same list object backs the spinner's ArrayAdapter, so readRecentURLs clears and refills
    // it rather than replacing it.
    private ArrayList<String> mRecentURLs;
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
            case DIALOG_OPEN_URL:
                // Reloads the recent URLs each time the dialog is about to be shown, not just when
                // it is first created.
                readRecentURLs();
                break;
            default:
                break;    
        }
        super.onPrepareDialog(id, dialog);
    }
    
    public void onItemSelected(android.widget.AdapterView parent, View v, int position, long id) {
        if (mURLText != null) {
            // position indexes mRecentURLs, which backs the spinner's adapter; the chosen URL
            // replaces whatever was typed.
            mURLText.setText(mRecentURLs.get(position));
        } 
    }

    public void onNothingSelected(android.widget.AdapterView parent) {
    }
    
    // Reads keys "recent0" to "recent4" from "ECPREFS" and stops at the first missing key, so the
    // list holds at most 5 entries. If recent0 and recent1 exist but recent2 does not, a value
    // under recent3 is never read.
    private void readRecentURLs() {
        if (mRecentURLs == null) {
            mRecentURLs = new ArrayList<String>();
        } else {
            mRecentURLs.clear();
        }
        SharedPreferences prefs = getSharedPreferences("ECPREFS", 0);
        for (int i = 0; i < 5; i++) {
            String key = "recent" + Integer.toString(i);
            String value = prefs.getString(key, null);
            if (value == null) {
                break;
            }
            mRecentURLs.add(value);
        }
        // The adapter is created only once, on the first load that finds any URL. Later loads
        // refill the same list that the adapter already holds.
        if (!mRecentURLs.isEmpty() && mRecentSpinner != null && mRecentSpinner.getAdapter() == null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mRecentURLs);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mRecentSpinner.setAdapter(adapter);
            mRecentSpinner.setOnItemSelectedListener(this);
        }
        if (mRecentSpinner != null) {
            // With no saved URLs, the spinner stays disabled so it cannot report a selection.
            mRecentSpinner.setEnabled(!mRecentURLs.isEmpty());
        }
    }
    
    private void nowPlaying() {
        int source = MediaUtils.getPlayerType();
        // player type 0 is the audio player
        if ((MediaUtils.isPaused() || MediaUtils.isPlaying()) && source == 0) {
            Intent intent = new Intent(this, NowPlaying.class);
            startActivity(intent);
        }
    }
    
    // Shows an on-screen menu button that opens the options menu. It also moves the search button
    // from the right edge to just left of that menu button.
    private void showMenuButton() {
        ImageView menuButton = (ImageView)findViewById(R.id.btn_menu);
        if (menuButton != null) {
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                openOptionsMenu();
                }
            });
        }
        
        ImageView searchButton = (ImageView)findViewById(R.id.btn_search);
        if (searchButton != null) {
            RelativeLayout.LayoutParams params = 
                (RelativeLayout.LayoutParams)searchButton.getLayoutParams();
            // For RelativeLayout verb rules, an anchor of 0 removes the rule, which frees the
            // search button from the right edge so LEFT_OF can place it.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.LEFT_OF, R.id.btn_menu);
            searchButton.setLayoutParams(params);
        }        
    }
}
