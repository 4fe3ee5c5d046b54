/*
 * Base activity for music list screens. It inflates a layout, wires a search bar that opens
 * SearchActivity, offers play-all actions that open NowPlaying, and keeps shuffle and repeat
 * settings tied to a playlist code. A broadcast receiver, registered in onResume and removed in
 * onPause, shows, refreshes or hides an inline strip for the current track as play state changes.
 * onCreate must run first, because the receiver, onResume, onNetworkDisconnected and onDestroy all
 * use the inline player and frame it creates. The static inlinePlayer field is shared by every
 * instance and records which inline player is showing.
 */
package com.altarel.IMP.activity.music;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.RealMediaStore;
import com.altarel.IMP.activity.core.IMPTabSwitchActivity;
import com.altarel.IMP.activity.search.SearchActivity;
import com.altarel.IMP.photo.MediaViewer;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

/**
 * Base class for all audio display activities.
 */
public abstract class MusicMediaViewer extends MediaViewer
{

	/**
	 * Tag for the log lines written by isCurrentPlaylist and saveShuffleRepeatInfo.
	 */
	private static String TAG = "RP-MusicMediaViewer";

	// audio browser intent actions and defaults
	public static final String TOP_STRING = "com.altarel.RealPlayer.musicmedia.topString";
	public static final String TITLE_STRING = "com.altarel.RealPlayer.musicmedia.titleString";

	// bundle keys for intent extras
	public static final String TRACKS = "com.altarel.RealPlayer.musicmedia.tracks";
	public static final String PLAYLIST_ID = "com.altarel.RealPlayer.musicmedia.playlistId";
	public static final String POS_IN_LIST = "com.altarel.RealPlayer.musicmedia.posinlist";
	public static final String AB_LIST_TO_UPDATE = "audioBrowser_list_to_update";

	// browse mode
	public static final int ALL_MUSIC = 0;
	public static final int ARTISTS = 1;
	public static final int ALBUMS = 2;
	public static final int GENRES = 3;
	public static final int PLAYLIST = 4;

	// used to check if this activity should update the list
	public static final String UPDATE_LIST = "com.altarel.RealPlayer.updatelist";

	// menu ids for audio lists
	protected static final int SONG_PLAY = 11;
	protected static final int SONG_ADD_TO_PLAYLIST = 12;
	protected static final int SONG_DELETE = 13;
	protected static final int SONG_SHARE = 14;
	protected static final int SONG_FM_TRANSMIT = 15;

	/**
	 * Repeat value used when the list is not the saved playlist, and the fallback when the
	 * "repeat" preference is absent.
	 */
	protected static final int REPEAT_DEFAULT = 0;
	protected static final int SHUFFLE_DEFAULT = 0;
	/**
	 * Preference key under which saveShuffleRepeatInfo stores mCurrentPlaylistCode;
	 * isCurrentPlaylist compares against the stored value.
	 */
	protected static String PREF_PLAYLIST_CODE = "prefPlayListCode";

	public static String INTENT_AUDIO_LIST = "com.altarel.RealPlayer.audioList";

	/**
	 * -1 means no inline player is shown; otherwise it holds MediaUtils.getPlayerType(), and only
	 * type 0 has a view here. Being static, a value set by one screen is seen by the next, so
	 * onResume recomputes it.
	 */
	private static int inlinePlayer = -1;
	protected int mRequestCodeForAudioSettings = -1;
	/**
	 * Filled by initShuffleRepeatUI and pushed to MediaUtils by saveShuffleRepeatInfo.
	 */
	protected boolean mShuffle = false;
	protected int mRepeat = REPEAT_DEFAULT;

	protected Button shuffleButton;
	protected TextView topText;
	protected TextView titleText;
	/**
	 * Chosen by the constructor and inflated in onCreate, so any layout used must hold every id
	 * looked up there, in loadSearch and in _inlineMusicPlayer.
	 */
	protected int mLayoutToInflate;
	
	/**
	 * Mirrors the search field through the TextWatcher; reset to null once a search is launched.
	 */
	private String search_key_words;
	private EditText searchText;
	private RelativeLayout searchLayout;
	private View headView = null;
	/**
	 * True while the search bar replaces the title header; onKeyDown reads it to decide what Back
	 * does.
	 */
	private boolean searchEntryOn = false;

	/**
	 * Not assigned in this class; while it is null or empty, isCurrentPlaylist returns false and
	 * saveShuffleRepeatInfo only logs.
	 */
	protected String mCurrentPlaylistCode;
	private _inlineMusicPlayer iMusicPlayer = null;
	private FrameLayout mInlinePlayers;

	/**
	 * Three cases: playback stopped hides the strip; playing with the strip visible refreshes its
	 * text; playing with the strip hidden shows it.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (action.equals("com.altarel.RealPlayer.playbackcomplete") || action.equals("com.altarel.RealPlayer.playstatechanged"))
			{
				// When nothing is playing but play mode is 3, no branch matches and the strip is
				// left as it is.
				if (!MediaUtils.isPlaying() && MediaUtils.getPlayMode() != 3)
				{
					// Player has been stopped
					inlinePlayer = -1;
					iMusicPlayer.hide();
					mInlinePlayers.setVisibility(View.GONE);
				}
				// Update versus show logic
				else if (MediaUtils.isPlaying() && mInlinePlayers.getVisibility() == View.VISIBLE)
				{
					switch (MediaUtils.getPlayerType())
					{
						case 0:
						{
							iMusicPlayer.populateView();
							// Restarts the tick chain only if show() enabled updates and no tick
							// is pending, so two chains never run at once.
							if (iMusicPlayer.mUpdateProgress && !iMusicPlayer.mElapseUpdater.hasMessages(0))
								iMusicPlayer.mElapseUpdater.sendEmptyMessage(0);
						}
							break;
						
					}
				}
				else if (MediaUtils.isPlaying() && mInlinePlayers.getVisibility() != View.VISIBLE)
				{
					// For player types other than 0, the frame becomes visible but nothing inside
					// it is shown here.
					mInlinePlayers.setVisibility(View.VISIBLE);

					switch (MediaUtils.getPlayerType())
					{
						case 0:
						{
							// show() toggles: if the view is already populated, it hides it
							// instead.
							iMusicPlayer.show();
						}
							break;
					}
				}
			}
		}
	};

	/**
	 * Contruct the subclass, using its default layout.
	 */
	protected MusicMediaViewer()
	{
		mLayoutToInflate = R.layout.tracks_browser;
	}

	/**
	 * Contruct the subclass using the specified layout.
	 * @param layoutID layout resource to inflate
	 */
	protected MusicMediaViewer(int layoutID)
	{
		mLayoutToInflate = layoutID;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Views are found only after the layout is set, and loadSearch and the inline player
		// constructor depend on them.
		setContentView(mLayoutToInflate);

		// copy relevant elements
		mMediaView = (ListView) findViewById(R.id.MediaItemListView);
		shuffleButton = (Button) findViewById(R.id.shuffleButtonView);
		// Starts hidden; initShuffleRepeatUI sets only its background and enabled state, not its
		// visibility.
		shuffleButton.setVisibility(View.INVISIBLE);
		topText = (TextView) findViewById(R.id.TopText);
		titleText = (TextView) findViewById(R.id.TitleText);
		

		headView = findViewById(R.id.secondLevelActivityTitle);
		
		loadSearch();
		
		// Created here so it exists before the first onResume or broadcast dereferences it.
		iMusicPlayer = new _inlineMusicPlayer(this);
		
		mInlinePlayers = (FrameLayout) findViewById(R.id.inline_players);

		// we default to Music tab
		IMPTabSwitchActivity.setCurrentTabTag("music");
		
		// show menu button
        if (Integer.parseInt(Build.VERSION.SDK) >= 14)
        {
        	// On API 14 and above, devices without a hardware menu key get an on-screen menu
        	// button.
        	ViewConfiguration config = ViewConfiguration.get(this);
        	if(config.hasPermanentMenuKey() == false)
        	{
        		showMenuButton();
        	}
        }
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.altarel.RealPlayer.playstatechanged");
		filter.addAction("com.altarel.RealPlayer.playbackcomplete");
		// The receiver is unregistered in onPause.
		registerReceiver(mStatusListener, new IntentFilter(filter));

		// The static inlinePlayer records the shown inline player and selects the case in the
		// switch below.
		inlinePlayer = -1;
		// Set only when something is playing, so a paused or stopped player leaves it at -1.
		if (MediaUtils.isPlaying())
			inlinePlayer = MediaUtils.getPlayerType();
		
		// hide() clears mViewPopulated, so the show() below populates the view rather than
		// toggling it off.
		iMusicPlayer.hide();
		// The frame is made visible first; case -1 hides it again, and any type other than 0
		// leaves it visible with nothing shown.
		mInlinePlayers.setVisibility(View.VISIBLE);
		switch (inlinePlayer)
		{		
			case -1:
				mInlinePlayers.setVisibility(View.GONE);
				break;
			case 0:
				iMusicPlayer.show();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Pairs with the registerReceiver in onResume, so broadcasts are handled only while the
		// activity is in front.
		unregisterReceiver(mStatusListener);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Removes pending ticks so updatePosition no longer runs after destruction, then drops the
		// handler.
		iMusicPlayer.destoryHandler();
	}

	/**
	 * Empty hooks for the service connection callbacks.
	 */
	@Override
	public void doOnServiceConnectedWork()
	{

	}
	
	public void doOnServiceDisconnectedWork()
	{

	}

	// for option menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.music_default_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only playAll is handled; every other item returns false.
		boolean handled = false;

		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.playAll:
				playAllSongs();
				handled = true;
				break;
		}

		return handled;
	}
	
	public void playAllSongs()
	{
		// Only _ID is read by getIdsFromCursor; sorting by TITLE_KEY makes the play order follow
		// the titles.
		String[] mCursorCols = new String[] {
				/*	0*/      MediaStore.Audio.Media._ID,
				/*	1*/   	 MediaStore.Audio.Media.TITLE,
				/*	2*/      MediaStore.Audio.Media.TITLE_KEY				
				};	
		
		int[] ids = null;
		Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursorCols, null, null, MediaStore.Audio.Media.TITLE_KEY);
		if (null != c)
		{
			ids =  DataStore.getInstance().getIdsFromCursor(MediaStore.Audio.Media._ID, c);
			c.close();
		}
		
		// Playback starts at index 0, and NowPlaying opens only when playAll reports success.
		if (MediaUtils.playAll(this, ids, 0))
		{
			Intent intent = new Intent(this, NowPlaying.class);
			intent.putExtra("com.altarel.RealPlayer", true);
			startActivity(intent);
		}	
	}
	
	/**
	 * Takes a cursor from the caller and closes it here, so the caller must not use it afterwards.
	 */
	public void playAllSongs(Cursor c)
	{
		int[] ids = null;
		if (null != c)
		{
			ids =  DataStore.getInstance().getIdsFromCursor(MediaStore.Audio.Media._ID, c);
			c.close();
		}
		
		if (MediaUtils.playAll(this, ids, 0))
		{
			Intent intent = new Intent(this, NowPlaying.class);
			intent.putExtra("com.altarel.RealPlayer", true);
			startActivity(intent);
		}	
	}
	
	public void playAllPlaylistSongs(int playlistId)
	{
		// Plays a playlist's tracks, looked up by id in DataStore, from the first one.
		int [] IDs = DataStore.getInstance().getAudioIDsByPlaylistID(playlistId);
		if (MediaUtils.playAll(this, IDs, 0))
		{
			Intent intent = new Intent(this, NowPlaying.class);
			intent.putExtra("com.altarel.RealPlayer", true);
			startActivity(intent);
		}	
	}
	
	/**
	 * Flips the search bar, clears its text both ways, and hides the soft keyboard only when
	 * closing it.
	 */
	private void toggleSearch()
	{
		searchEntryOn = !searchEntryOn;
		searchText.getEditableText().clear();
		if (searchEntryOn)
		{
			searchLayout.setVisibility(View.VISIBLE);
			headView.setVisibility(View.GONE);
		}
		else
		{
			headView.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), 0);
		}

	}

	/**
	 * The search button toggles the bar, the query button and Enter launch a search, cancel clears
	 * the text, and the watcher keeps search_key_words current.
	 */
	private void loadSearch()
	{
		Button searchButton = (Button) findViewById(R.id.btn_search);
		searchLayout = (RelativeLayout) findViewById(R.id.screen_search_layout_tb2);
		Button searchCancelButton = (Button) findViewById(R.id.title_13_btn_1x1);
		Button searchQueryButton = (Button) findViewById(R.id.title_13_imgbtn_1x2);
		searchText = (EditText) findViewById(R.id.title_13_inputfield_1x1);

		searchButton.setVisibility(View.VISIBLE);
		searchButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				toggleSearch();
			}
		});
		
		searchQueryButton.setVisibility(View.VISIBLE);
		searchQueryButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				startSearchActivity();
			}	
		});
		
		searchCancelButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				searchText.getEditableText().clear();
			}
		});
		
		searchText.setOnKeyListener(new OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only on key-down, so Enter launches one search and not a second one on
				// key-up; startSearchActivity returns false, so the key still goes on to the
				// field.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						// Perform action on enter key press
						return startSearchActivity();
					}
				}
				return false;
			}
		});
		
		searchText.addTextChangedListener(new TextWatcher()
		{
			 public void onTextChanged(CharSequence s, int start, int before, int count) {}
			 public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
			 public void  afterTextChanged(Editable s)
			 {
				     search_key_words = s.toString();
			 }
			});

		
	}
	
	/**
	 * Blank input such as "   " does nothing, but the untrimmed text is sent as
	 * SearchManager.QUERY; afterwards the bar closes. It always returns false.
	 */
	private boolean startSearchActivity()
	{
		
		if (search_key_words != null && !search_key_words.trim().equals(""))
		{
			Intent intent = new Intent();
			intent.setClass(this, SearchActivity.class);
			intent.putExtra(SearchManager.QUERY, search_key_words);
			startActivity(intent);
			search_key_words = null;
			toggleSearch();
		}
		return false;

	}
	
	/**
	 * True only when both codes are non-empty and equal: current "7" and saved "7" give true, a
	 * saved null gives false.
	 */
	protected boolean isCurrentPlaylist()
	{
		boolean bRet = false;
		
		Log.v(TAG, "isCurrentPlaylist:mCurrentPlaylistCode:" + mCurrentPlaylistCode);
		
		if ((null != mCurrentPlaylistCode) && (mCurrentPlaylistCode.length() != 0))
		{
			String savedPlayListCode = IMPUtil.getPref(this, PREF_PLAYLIST_CODE, null);
			
			if ((null != savedPlayListCode)
				&& (savedPlayListCode.length() != 0)
				&& (mCurrentPlaylistCode.equals(savedPlayListCode)))
			{
				bRet = true;
			}
		}
		
		return bRet;
	}
	
	/**
	 * Saved shuffle and repeat apply only to the current playlist; other lists fall back to off
	 * and REPEAT_DEFAULT. Repeat is stored as a long and narrowed to int.
	 */
	protected void initShuffleRepeatUI(boolean enableShuffleButton)
	{
		if (isCurrentPlaylist() == false)
		{
			mShuffle = false;
			mRepeat = REPEAT_DEFAULT;
		}
		else
		{
			mShuffle = IMPUtil.getPref(getApplicationContext(), "shuffle", false);
			mRepeat = (int) IMPUtil.getPref(getApplicationContext(), "repeat", (long)REPEAT_DEFAULT);
		}
		
		if (mShuffle)
			shuffleButton.setBackgroundResource(R.drawable.shuffle_on);
		else
			shuffleButton.setBackgroundResource(R.drawable.shuffle_off);
		
		if (enableShuffleButton)
		{
			shuffleButton.setEnabled(true);
		}
		else
		{
			shuffleButton.setEnabled(false);
		}
	}
	
	/**
	 * Sends shuffle to MediaUtils as 1 or 0, sends the repeat mode, and records the playlist code
	 * so isCurrentPlaylist later matches this list. The "shuffle" and "repeat" preferences are not
	 * written here.
	 */
	protected void saveShuffleRepeatInfo()
	{
		if ((null != mCurrentPlaylistCode) && (mCurrentPlaylistCode.length() != 0))
		{
			if (mShuffle)
				MediaUtils.setShuffleMode(1);
			else
				MediaUtils.setShuffleMode(0);
			MediaUtils.setRepeatMode(mRepeat);
		
			IMPUtil.setPref(getApplicationContext(), PREF_PLAYLIST_CODE, mCurrentPlaylistCode);
		}
		else
		{
			Log.v(TAG, "saveShuffleRepeatInfo:mCurrentPlaylistCode:" + mCurrentPlaylistCode);
		}
	}
	
	/**
	 * Back closes an open search bar before it finishes the activity; the search key toggles the
	 * bar. Other keys return false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev)
	{
		boolean bRet = false;

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				if (searchEntryOn)
				{
					toggleSearch();
					Log.e("tester", "toggleSearch");
				}
				else
				{
					finish();	
				}
				
				bRet = true;
				break;
			case KeyEvent.KEYCODE_SEARCH:
				toggleSearch();
				bRet = true;
				break;
				
			default:
				bRet = false;
				break;
		}
		
		return bRet;
	}
	
	/**
	 * Acts only when the music inline player (type 0) is showing a stream; it stops playback and
	 * hides the strip as a stop broadcast would.
	 */
	@Override
	protected void onNetworkDisconnected()
	{
		if ((inlinePlayer == 0) && (MediaUtils.isStreaming()))
		{
			turnoffMusic();
			inlinePlayer = -1;
			iMusicPlayer.hide();
			mInlinePlayers.setVisibility(View.GONE);
		}
	}
	
	private void turnoffMusic()
	{
		MediaUtils.stop();
	}
	
	/**
	 * Shows the menu button, which opens the options menu, and moves the search button to its
	 * left. Setting ALIGN_PARENT_RIGHT to 0 removes that rule.
	 */
	private void showMenuButton()
    {
    	Button menuButton = (Button)findViewById(R.id.btn_menu);
    	if(menuButton != null)
    	{
    		menuButton.setVisibility(View.VISIBLE);
    		menuButton.setOnClickListener(new OnClickListener() {

    			@Override
    			public void onClick(View v) 
    			{
    				openOptionsMenu();
    			}
    		});
    	}
    	
    	Button searchButton = (Button)findViewById(R.id.btn_search);
    	if(searchButton != null)
    	{
    		LayoutParams params = (LayoutParams) searchButton.getLayoutParams();
            params.rightMargin = 0;
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.LEFT_OF, R.id.btn_menu);
            searchButton.setLayoutParams(params); 
    	}
    }

	/**
	 * Shared by all instances and decoded once, by the first _inlineMusicPlayer.
	 */
	private static BitmapDrawable mDefaultAlbumIcon = null;

	/**
	 * Drives the inline strip inside the activity's layout: the title, artist, elapsed time,
	 * duration and a Now Playing button.
	 */
	private class _inlineMusicPlayer implements OnClickListener
	{
		private static final int ALBUM_ART_ICON_WIDTH = 64;
		private static final int ALBUM_ART_ICON_HEIGHT = 64;
		private Activity mParentActivity;
		private RelativeLayout inlinePlayerView;
		private Handler mElapseUpdater = null;
		private boolean mUpdateProgress = false;
		private boolean mViewPopulated = false;

		private TextView mSongTitle;
		private TextView mArtist;
		private TextView mElapsetime;
		private TextView mDuration;
		private Button mNowPlaying;

		public _inlineMusicPlayer(Activity parent)
		{
			mParentActivity = parent;
			
			inlinePlayerView = (RelativeLayout) MusicMediaViewer.this.findViewById(R.id.inline_player_view);
			mSongTitle = (TextView) mParentActivity.findViewById(R.id.line1);
			mArtist = (TextView) mParentActivity.findViewById(R.id.line2);
			mElapsetime = (TextView) mParentActivity.findViewById(R.id.elapse);
			mDuration = (TextView) mParentActivity.findViewById(R.id.duration);
			mNowPlaying = (Button) mParentActivity.findViewById(R.id.NowPlayingButton);
			mNowPlaying.setOnClickListener(this);
			
			if (mDefaultAlbumIcon == null)
			{
				Bitmap tmp = BitmapFactory.decodeResource(mParentActivity.getResources(), R.drawable.missing_music);
				Bitmap scaledIcon = Bitmap.createScaledBitmap(tmp, ALBUM_ART_ICON_WIDTH, ALBUM_ART_ICON_HEIGHT, true);
				// createScaledBitmap may return the source bitmap when the size already matches,
				// so the source is recycled only when a new bitmap was made.
				if (tmp != scaledIcon)
				{
					tmp.recycle();
				}
				mDefaultAlbumIcon = new BitmapDrawable(mParentActivity.getResources(), scaledIcon);
			}

			// Ticks refresh the elapsed time about every 950 ms while playing; the chain ends when
			// playback stops or hide() clears mUpdateProgress, and show() or a play-state change
			// while shown starts a new one.
			mElapseUpdater = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					updatePosition();
					if (MediaUtils.isPlaying())
					{
						if (mUpdateProgress && !mElapseUpdater.hasMessages(0))
						{
							mElapseUpdater.sendEmptyMessageDelayed(0, 950);
						}
					}
				}
			};
		}

		/**
		 * Opens NowPlaying with the same extra the play-all methods use.
		 */
		public void onClick(View v)
		{
			Intent intent = new Intent(mParentActivity, NowPlaying.class);
			intent.putExtra("com.altarel.RealPlayer", true);
			mParentActivity.startActivity(intent);
		}

		public void destoryHandler()
		{	
			mElapseUpdater.removeMessages(0);
			mElapseUpdater = null;
		}
		
		/**
		 * A second call hides the strip, because mViewPopulated is true after populateView
		 * succeeds.
		 */
		public void show()
		{
			if (!mViewPopulated)
			{
				populateView();
				mUpdateProgress = true;
				mElapseUpdater.sendEmptyMessage(0);
				inlinePlayerView.setVisibility(View.VISIBLE);
			}
			else
			{
				hide();
			}
		}

		public void hide()
		{
			inlinePlayerView.setVisibility(View.GONE);
			mViewPopulated = false;
			mUpdateProgress = false;
		}

		/**
		 * When there is no current media, the old text stays and mViewPopulated is unchanged.
		 * "<unknown>" is replaced with localized strings, and the duration is shown as " / "
		 * followed by the formatted time.
		 */
		public void populateView()
		{
			RealMediaStore.MediaFile media = MediaUtils.getCurrentAudioMedia();
			if (media != null)
			{
				String title = media.getTitle();
				if (title != null && title.equals("<unknown>"))
					title = MusicMediaViewer.this.getString(R.string.unknown);
				mSongTitle.setText(title);
				String artist = media.getArtist();
				if (artist != null && artist.equals("<unknown>"))
					artist = MusicMediaViewer.this.getString(R.string.unknown_artist_name);

				mArtist.setText(artist);

				StringBuffer d = new StringBuffer(" / ");
				d.append(MediaUtils.formatTime(media.getDuration()));
				mDuration.setText(d);

				updatePosition();
				mViewPopulated = true;
			}
		}

		private void updatePosition()
		{
			// A negative position leaves the previous elapsed text in place.
			long pos = MediaUtils.getPosition();
			if (pos >= 0)
				mElapsetime.setText(MediaUtils.formatTime(pos));
		}
	}

}
