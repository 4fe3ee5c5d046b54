package com.altarel.IMP.activity.internetradio;

import java.net.HttpURLConnection;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altarel.IMP.GalleryAlbumArtAnimation;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.activity.core.IMPPlayerActivity;
import com.altarel.IMP.amazon.AmazonSearchObject;
import com.altarel.IMP.home.Home;
import com.altarel.IMP.slacker.SlackerHttpClient;
import com.altarel.IMP.slacker.SlackerIMP;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;
import com.altarel.widget.RealAlertDialog;

/**
 * Listens to gestures and touches in two places: onTouchEvent feeds touches on the activity itself
 * to the GestureDetector gd, while onTouch receives touches on the album art view.
 */
public class IRMediaPlayer extends IMPPlayerActivity implements GestureDetector.OnGestureListener, View.OnTouchListener {
	
	private static final String TAG	 = "IMP-SlackerPlayer";
	
	// intent commands
	public static final String STATION_ID = "station_id";
	public static final String CATEGORY_NAME = "category_name";

	// progress/update handleMessage defs
	static final private int NEXT_TRACK = 0;
	static final private int LOAD_NEW_IMAGES = 1;

	/**
	 * Preference keys for the current track and station; restoreState reads all of them, while
	 * initSlackerStation writes the station keys and the favorite button writes the two rating
	 * keys.
	 */
	public static final String PREF_IR_TRACK_ID	= "ir_track_id";
	public static final String PREF_IR_TITLE	= "ir_title";
	public static final String PREF_IR_ARTIST	= "ir_artist";
	public static final String PREF_IR_ALBUM	= "ir_album";
	public static final String PREF_IR_ARTIST_ID= "ir_artist_id";
	public static final String PREF_IR_ALBUM_ID = "ir_album_id";
	public static final String PREF_IR_UPNEXT   = "ir_upnext";
	public static final String PREF_IR_UPNEXT_ID= "ir_upnext_id";
	public static final String PREF_IR_PERFORMANCE_ID = "ir_pid";
	public static final String PREF_IR_ARTIST_RATING  = "ir_artist_rating";
	public static final String PREF_IR_TRACK_RATING	  = "ir_track_rating";
	public static final String PREF_IR_SKIPS   = "ir_skips";
	public static final String PREF_IR_STATION = "ir_station";
	public static final String PREF_IR_STATION_ID = "ir_station_id";

	// intent values
	public static final String VIDEO_URL = "URL";
	public static final String IS_AUDIO  = "IS_AUDIO";

	// helix resp
	private static final String HX_PLAY  = "HXPlay";
	private static final String HX_PAUSE = "HXPause";
	private static final String HX_STOP  = "HXStop";
	private static final String HX_SEEK  = "HXSeek";

	// progressDialog
	private ProgressDialog mProgressDialog = null;
	private ProgressDialog mInitStationDialog = null;

	/**
	 * Ids for showDialog; onCreateDialog builds each dialog once and it is reused afterwards, so a
	 * dialog whose text depends on current state must be removed with removeDialog before it is
	 * shown again.
	 */
	private static final int DIALOG_BAN	   = 1;
	private static final int DIALOG_NOT_LOGGED_IN = 2;
	private static final int DIALOG_ALBUM_MENU_FAVORITE = 3;
	private static final int DIALOG_AMAZON_FAILED = 4;
	private static final int DIALOG_SKIPS = 5;
	private static final int DIALOG_UPSELL = 6;
	private static final int DIALOG_NOT_LOGGED_IN_BAN = 7;
	private static final int DIALOG_ALBUM_MENU_UNFAVORITE = 8;

	// internal variables
	private long mDuration = 0;
	private long mPosition = 0;

	// slacker params
	private String mStationId;
	private String mStationName;
	/**
	 * Survives recreation as an extra on the activity's intent, written in onSaveInstanceState and
	 * read back in onStart; onNewIntent clears it so a new station is initialized in the next
	 * onStart.
	 */
	private boolean mStationInitialized = false;

	// station info
	private String mArtistId;
	private String mAlbumId;
	private String mSong;
	private String mArtist;
	private String mAlbum;
	private String mUpNext;
	private String mUpNextAlbumId;
	private String mPerformanceId;

	// UI elements
	private ImageButton mPlayButton;
	private ImageButton mNextButton;
	private ImageButton mFavoriteButton;
	private Button mUpgradeButton;
	private TextView mSongText;
	private TextView mArtistText;
	private TextView mNextText;
	private TextView mCategoryText;
	private TextView mPosText;
	private TextView mDurText;
	private ProgressBar mProgressBar;

	// slacker
	private static SlackerHttpClient mHttpClient = null;
	private boolean mIsFavorite = false;
	/**
	 * "-1" matches the default that restoreState uses when no track id is stored.
	 */
	private String mTrackId = "-1";
	private ImageButton mHomeButton = null;
	private boolean mIsScreenVisible = true;
	/**
	 * The favorite button shows as selected when either rating equals 100; that button sets both
	 * ratings to 100 or 0, and a ban sends -100 to the server.
	 */
	private int mArtistRating = 0;
	private int mTrackRating = 0;
	/**
	 * Skips left; 6 matches the preference default in restoreState, and processSlackerError sets
	 * it to -1 when the server answers 403.
	 */
	private int mSkips = 6;
	private Handler mProgressHandler;

	private NextTrackTask mNextTrackTask = null;
	private InitStationTask mInitStationTask = null;
	
	private boolean mWasFromIMP = false;
	private boolean mIsFavoriteStation = false;
	
	/**
	 * Set in onPause so that onResume repaints the track view only after a real pause, not on the
	 * first resume after onCreate.
	 */
	private boolean mOnPauseVisited = false;
	/**
	 * Static so it outlives a recreated activity: it is true while NextTrackTask is inside
	 * MediaUtils.next(), and onStart then shows the progress dialog instead of requesting another
	 * track.
	 */
	private static boolean mPendingNextTrack = false;

	// receiver that would update the playback status
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.altarel.RealPlayer.playingnext")) {
				Log.d(TAG, "SLACKER: Playing next ...");
				restoreState(true);
				MediaUtils.startPositionUpdate();
			} else if (action.equals("com.altarel.RealPlayer.playstatechanged")) {
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
				// showPlay(false) shows the pause image and also restarts the position tick.
				if (MediaUtils.isPlaying()) {
					showPlay(false);
				} else {
					showPlay(true);
				}
			}
		}
	};
	
	private OnClickListener mPlayListener = new OnClickListener() {
		public void onClick(View v) {
			togglePlayPause();
		}
	};

	private OnClickListener mNextListener = new OnClickListener() {
		public void onClick(View v) {
			nextTrack();
		}
	};
	
	private OnLongClickListener mImageLongListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// The favorites are read from the server, so off the UI thread.
			new FavoriteCheckTask().execute(new String[] { mStationId });
			// Returning true consumes the long press, so no click is delivered after it.
			return true;
		}
	};

	/**
	 * Asks the server whether the current station is a favorite and stores the answer in
	 * mIsFavoriteStation before opening the menu, so favoriteStation later knows whether to add or
	 * remove it.
	 */
	private class FavoriteCheckTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... stationIds) {
			return Boolean.valueOf(mHttpClient.isFavoriteStation(stationIds[0]));
		}

		protected void onPostExecute(Boolean isFavorite) {
			// Does no UI work once the task has been cancelled or the activity is finishing.
			if (isCancelled() || isFinishing()) {
				return;
			}
			mIsFavoriteStation = isFavorite.booleanValue();
			if (mIsFavoriteStation) {
				showDialog(DIALOG_ALBUM_MENU_UNFAVORITE);
			} else {
				showDialog(DIALOG_ALBUM_MENU_FAVORITE);
			}
		}
	}

	/**
	 * Calls setCredential(null) on a background thread; onStart starts it only for a client it has
	 * just created.
	 */
	private class CredentialTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... args) {
			mHttpClient.setCredential(null);
			return null;
		}
	}

	/** Sends the rating of the given performance or artist id to the server, off the UI thread. */
	private class RatingsTask extends AsyncTask<String, Integer, Integer> {
		private String mRatedStationId;
		private int mRating;
		private boolean mArtist;
		/**
		 * The station id and rating come through the constructor; the id being rated comes through
		 * execute(), a performance id when artist is false and an artist id when it is true.
		 */
		public RatingsTask(String stationId, int rating, boolean artist) {
			mRatedStationId = stationId;
			mRating = rating;
			mArtist = artist;
		}

		@Override
		protected Integer doInBackground(String... ids) {
			mHttpClient.ratings(mRatedStationId, ids[0], mRating, mArtist);
			return null;
		}
	}

	private GalleryAlbumArtAnimation mAlbumAnimation;

	@Override
	protected void onNetworkDisconnected() {
		helixCall(HX_PAUSE, "");
		IMPUtil.networkLostAlert(this, getResources().getString(R.string.lost_network_connection_confirmation));
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "MEDIA: onDestroy " + getPlayerHandle());
		if (mInitStationDialog != null) {
			mInitStationDialog.cancel();
		}
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}
		if (mInitStationTask != null) {
			mInitStationTask.cancel(true);
		}
		if (mNextTrackTask != null) {
			mNextTrackTask.cancel(true);
		}
		unregisterReceiver(mSlackerServiceErrorListener);
		super.onDestroy();
	}

	@Override 
    public boolean onTouchEvent(MotionEvent event){ 
    	gd.onTouchEvent(event);
    	return true; 
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "MEDIA onSaveInstanceState: " + mPendingNextTrack);
		getIntent().putExtra("mStationInitialized", mStationInitialized);
		if (mInitStationDialog != null) {
			mInitStationDialog.cancel();
		}
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private GestureDetector gd;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "MEDIA onCreate " + getPlayerHandle());
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// get the station id
		mStationId = getIntent().getStringExtra(STATION_ID);
		mStationName = getIntent().getStringExtra(CATEGORY_NAME);

		// go full screen if landscape mode
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.ir_player);
		gd = new GestureDetector(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.altarel.IMP.slacker.ServiceERROR");
		// Paired with unregisterReceiver in onDestroy, so server errors are handled for the
		// activity's whole life, including while it is stopped.
		registerReceiver(mSlackerServiceErrorListener, new IntentFilter(filter));

		// find the UI elements
		mCategoryText = (TextView) findViewById(R.id.top_title);
		mSongText = (TextView) findViewById(R.id.song_text);
		mArtistText = (TextView) findViewById(R.id.artist_text);
		mNextText = (TextView) findViewById(R.id.next_text);
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		mPlayButton = (ImageButton) findViewById(R.id.play);
		mPlayButton.setOnClickListener(mPlayListener);
		mPlayButton.setImageResource(R.drawable.play_av);
		mNextButton = (ImageButton) findViewById(R.id.next);
		mNextButton.setOnClickListener(mNextListener);
		mPosText = (TextView) findViewById(R.id.currentposition);
		mDurText = (TextView) findViewById(R.id.duration);

		// init station message
		mInitStationDialog = new ProgressDialog(this);
		mInitStationDialog.setTitle("Initializing Station");
		mInitStationDialog.setMessage("Preparing station: " + mStationName);
		mInitStationDialog.setIndeterminate(true);
		mInitStationDialog.setCancelable(true);

		// get ready to play message
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Getting ready to rock....");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);

		// back button
		mHomeButton = (ImageButton) findViewById(R.id.IRHomeButton);
		// The home button may be absent from some layouts, hence the null check.
		if (mHomeButton != null) {
			mHomeButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent listIntent = new Intent(IRMediaPlayer.this, Home.class);
					// The activity finishes before Home is started; CLEAR_TOP removes any
					// activities stacked above an existing Home.
					finish();
					listIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(listIntent);
				}
			});
		}

		ImageButton infoButton = (ImageButton) findViewById(R.id.info_button);
		infoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfo();
			}
		});
		
		mUpgradeButton = (Button) findViewById(R.id.upgrade_button);
		if (mUpgradeButton != null) {
			mUpgradeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					IRMainActivity.upgrade(IRMediaPlayer.this);
				}
			});
			// The upgrade button is hidden for subscribed users; onResume repeats this check so
			// the button stays current after the user returns from an upgrade.
			mUpgradeButton.setVisibility(IRMainActivity.mSlackerPlus ? View.GONE : View.VISIBLE);
		}

		mFavoriteButton = (ImageButton) findViewById(R.id.favorite_button);
		setFavorite(mIsFavorite);
		mFavoriteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rating needs a signed-in user; otherwise the sign-in dialog is shown and nothing
				// changes.
				if (!IRMainActivity.mLoggedIn) {
					showDialog(DIALOG_NOT_LOGGED_IN);
				} else {
					setFavorite(!mIsFavorite);

					// Marking as favorite sets both ratings to 100 and clearing sets both to 0, so
					// loadCurrentView keeps showing the same state after a reload from
					// preferences.
					mArtistRating = (mIsFavorite ? 100 : 0);
					mTrackRating = (mIsFavorite ? 100 : 0);

					IMPUtil.setPref(IRMediaPlayer.this, PREF_IR_ARTIST_RATING, mArtistRating);
					IMPUtil.setPref(IRMediaPlayer.this, PREF_IR_TRACK_RATING, mTrackRating);

					if (mHttpClient != null) {
						// Two requests go out: the track rating keyed by the performance id and
						// the artist rating keyed by the artist id, both with the same value.
						new RatingsTask(mStationId, (mIsFavorite ? 100 : 0), false).execute(new String[] { mPerformanceId });
						new RatingsTask(mStationId, (mIsFavorite ? 100 : 0), true).execute(new String[] { mArtistId });
					} else {
						// Without a client the flag is reset, so the next press tries to favorite
						// again.
						mIsFavorite = false;
					}
				}
			}
		});

		ImageButton banButton = (ImageButton) findViewById(R.id.ban_button);
		banButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!IRMainActivity.mLoggedIn) {
					showDialog(DIALOG_NOT_LOGGED_IN_BAN);
				} else {
					showDialog(DIALOG_BAN);
				}
			}
		});
		
		// handle album images
		mAlbumAnimation = new GalleryAlbumArtAnimation(this, R.drawable.search_default_slacker);
		// onTouch returns false, so the view still handles the touch itself and the long-click
		// listener set on the next line can fire.
		mAlbumAnimation.setOnTouchListener(this);
		mAlbumAnimation.setOnLongClickListener(mImageLongListener);
		mAlbumAnimation.hideImage(1);
		mAlbumAnimation.resetImage(0);
		mAlbumAnimation.resetImage(5);
		
		// handle next position scheduling
		mProgressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				updatePosition();
				if (MediaUtils.isPlaying() && mIsScreenVisible && !mProgressHandler.hasMessages(NEXT_TRACK)) {
					mProgressHandler.sendEmptyMessageDelayed(NEXT_TRACK, 950);
				}
			}
		};

		mWasFromIMP = getIntent().getBooleanExtra("com.altarel.RealPlayer", false);
	}

	/**
	 * Clears the ready flag and starts InitStationTask, which sets the flag and calls nextTrack
	 * only when the server answers 200.
	 */
	private void initStation() {
		mStationInitialized = false;
		if (mInitStationDialog != null) {
			mInitStationDialog.show();
		}
		mInitStationTask = new InitStationTask();
		mInitStationTask.execute(new String[0]);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");
		if (intent != null) {
			mStationId = intent.getStringExtra(STATION_ID);
			mStationName = intent.getStringExtra(CATEGORY_NAME);
			getIntent().putExtra("mStationInitialized", false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "MEDIA onStart");
		
		IRMainActivity.setInlinePlayer(1);

		// A shared client from SlackerIMP is reused when there is one; otherwise a new one is
		// created and given a credential in the background.
		mHttpClient = SlackerIMP.getHttpClient();
		if (mHttpClient == null) {
			mHttpClient = new SlackerHttpClient();
			// The credential may be asked of the server, so off the UI thread. Since Android 3.0
			// execute() runs tasks one at a time in order, so the station below is initialized
			// after it.
			new CredentialTask().execute(new String[0]);
		}
		
		// The current field value is the default, so a missing extra keeps whatever was already
		// set.
		mStationInitialized = getIntent().getBooleanExtra("mStationInitialized", mStationInitialized);
		if (mStationName != null) {
			mCategoryText.setText(mStationName);
		}

		// see if there is music playing or paused already
		boolean bMusicPlaying = isPlaying(true);
		
		// Decision order: an uninitialized station with an id is initialized, stopping any current
		// audio first; otherwise a playing or paused track is restored; otherwise the next track
		// is requested unless a request is still running, in which case only the wait dialog is
		// shown.
		if (!mStationInitialized && mStationId != null) {
			if (bMusicPlaying) MediaUtils.stop();
			initStation();
		} else if (bMusicPlaying) {
			restoreState(false);
		} else if (!mPendingNextTrack){
			Log.w(TAG, "SLACKER: Station initialized and next track has not been fetched...");
			nextTrack();			
		} else {
			Log.w(TAG, "SLACKER: Pending next track...");
			mProgressDialog.show();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.altarel.RealPlayer.playstatechanged");
		filter.addAction("com.altarel.RealPlayer.playingnext");
		// Registered here and unregistered in onStop, so the pair stays balanced across every
		// start and stop.
		registerReceiver(mStatusListener, new IntentFilter(filter));
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "MEDIA onResume");
		checkNetworkConnectivityWithChangeActions();
		mIsScreenVisible = true;
		if (MediaUtils.isPlaying() || MediaUtils.isPaused()) {
			restoreState(false);
		}
		showPlay(!MediaUtils.isPlaying());
		if (mUpgradeButton != null) {
			mUpgradeButton.setVisibility(IRMainActivity.mSlackerPlus ? View.GONE : View.VISIBLE);
		}
		if (mOnPauseVisited) {
			mOnPauseVisited = false;
			loadCurrentView(false);
		}
		mAlbumAnimation.onResume();
	}

	@Override
	public void onPause() {
		// Clearing the visible flag stops the position-refresh chain and makes restoreState skip
		// painting the view.
		mIsScreenVisible = false;
		Log.d(TAG, "MEDIA onPause");
		mAlbumAnimation.onPause();
		mOnPauseVisited = true;
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "MEDIA onStop");
		unregisterReceiver(mStatusListener);
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.ir_player_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		menu.findItem(R.id.upgrade).setVisible(!IRMainActivity.mSlackerPlus);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		Intent i;
		switch (item.getItemId()) {
		case R.id.settings:
			i = new Intent(this, IRSettings.class);
			startActivity(i);
			handled = true;
			break;
		case R.id.purchase_song:
			purchaseSong();
			handled = true;
			break;
		case R.id.add_custom_station:
			createCustomStation();
			handled = true;
			break;
		case R.id.upgrade:
			IRMainActivity.upgrade(this);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Only user drags seek. Example: progress 25 with mDuration 200000 gives (25 / 100) × 200000 =
	 * 50000, sent as the string "50000" to HX_SEEK.
	 */
	public void onProgressChanged(ProgressBar bar, int progress, boolean fromUser) {
		if (fromUser == false) {
			return;
		}
		if (bar == mProgressBar) {
			int nPos = (int) (((float) progress / 100) * mDuration);
			Log.d(TAG, "Seeking to : " + nPos);
			helixCall(HX_SEEK, Integer.toString(nPos));
		}
	}

	/**
	 * Converts the position to a 0 to 100 value for the bar. Example: position 30000 and duration
	 * 120000 give 0.25 × 100 = 25.
	 */
	private void updatePosition() {
		mPosition = MediaUtils.getPosition();
		mPosText.setText(MediaUtils.formatTime(mPosition));
		int pos = (int) (((float) mPosition / mDuration) * 100.0);
		mProgressBar.setProgress(pos);
	}

	/**
	 * After any command the position text and bar are refreshed. Play and pause set the button
	 * image before acting; stop pauses and then stops; seek parses its argument with Long.decode;
	 * any other command is only logged.
	 */
	private void helixCall(String helixCommand, String args) {
		Log.d(TAG, "MEDIA HelixCommand: " + helixCommand);
		if (HX_PLAY == helixCommand) {
			showPlay(false);
			MediaUtils.play();
		} else if (HX_PAUSE == helixCommand) {
			showPlay(true);
			MediaUtils.pause();
		} else if (HX_STOP == helixCommand) {
			showPlay(true);
			MediaUtils.pause();
			MediaUtils.stop();
		} else if (HX_SEEK == helixCommand) {
			MediaUtils.seek(Long.decode(args));
		} else {
			Log.d(TAG, helixCommand + " is not implemented yet.");
		}
		updatePosition();
	}

	/**
	 * true shows the play image for a stopped or paused player; false shows the pause image and
	 * restarts the tick at once, removing any queued tick so only one chain runs.
	 */
	private void showPlay(Boolean bShow) {
		if (bShow) {
			mPlayButton.setImageResource(R.drawable.play_av);
		} else {
			mProgressHandler.removeMessages(NEXT_TRACK);
			mProgressHandler.sendEmptyMessage(NEXT_TRACK);
			mPlayButton.setImageResource(R.drawable.pause);
		}
	}

	/**
	 * With bOrPaused false only active playback counts; with true a paused track counts as well.
	 */
	private boolean isPlaying(boolean bOrPaused) {
		boolean bPlaying = false;
		if (MediaUtils.isPlaying()
			|| (bOrPaused && MediaUtils.isPaused())) {
			bPlaying = true;
		}
		return bPlaying;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		togglePlayPause();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,	float distanceX, float distanceY) {
		
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Log.d(TAG, "onFling.");
		// Horizontal
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
			if (velocityX > 150 || velocityX < -150) {

				if (velocityX > 150) {
					fling(false);
				} else if (velocityX < -150) {
					fling(true);
				}
			}
		}

		// Vertical
		if (Math.abs(velocityY) > Math.abs(velocityX)) {
			if (velocityY > 200) {
			} else {
			}
		}
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}
	
	/**
	 * Only a forward fling changes the track; a backward fling has no effect.
	 */
	private void fling(boolean bForward) {
		if (bForward) {
			nextTrack();
		}
	}

	/**
	 * A paused track counts as not playing here, so it resumes.
	 */
	private void togglePlayPause() {
		if (isPlaying(false)) {
			helixCall(HX_PAUSE, "");
		} else {
			helixCall(HX_PLAY, "");
		}
	}

	/**
	 * Does nothing unless audio is actually playing, so it is safe to call before finishing or
	 * after an error.
	 */
	private void pause() {
		if (isPlaying(false)) {
			helixCall(HX_PAUSE, "");
		}
	}

	private void stop() {
		if (isPlaying(false)) {
			helixCall(HX_STOP, "");
		}
	}

	/**
	 * The duration is cast to int before being stored.
	 */
	private void getDuration() {
		// a negative duration is not shown
		mDuration = (int) MediaUtils.getDuration();
		if (mDuration >= 0) {
			mDurText.setText(MediaUtils.formatTime(mDuration));
		}
		Log.d(TAG, "MEDIA getDuration: " + mDuration);
	}
	
	/**
	 * Keeps the flag and the button image in step; every change to mIsFavorite that the button
	 * should show goes through here.
	 */
	private void setFavorite(boolean isFav) {
		mIsFavorite = isFav;
		if (mIsFavorite) {
			mFavoriteButton.setImageResource(R.drawable.slacker_favorite_select);
		} else {
			mFavoriteButton.setImageResource(R.drawable.slacker_favorite_off);
		}		
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		RealAlertDialog.Builder builder;
		RealAlertDialog alert;
		String msg;
		switch(id) {
		// The ban dialog cannot be cancelled with back; its Cancel button, banSong and banArtist
		// all call removeDialog so the next ban dialog shows the current song and artist.
		case DIALOG_BAN:
			LayoutInflater factory = LayoutInflater.from(this);
			View dialogView = factory.inflate(R.layout.ir_ban_dialog, null);
			builder = new RealAlertDialog.Builder(this);
			alert = builder.setView(dialogView)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						removeDialog(DIALOG_BAN);
					}
				}).create();
			Button bt = (Button)dialogView.findViewById(R.id.ban_song_text);
			bt.setClickable(true);
			bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					banSong();
				}
			});
			bt = (Button)dialogView.findViewById(R.id.ban_artist_text);
			bt.setClickable(true);
			bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					banArtist();
				}
			});
			TextView tv = (TextView) dialogView.findViewById(R.id.song_text);
			tv.setText(mSong);
			tv = (TextView) dialogView.findViewById(R.id.artist_text);
			tv.setText(mArtist);
			alert.setCancelable(false);
			result = alert.getDialog();
			break;
		case DIALOG_NOT_LOGGED_IN: 
		// Both ids share one dialog that differs only in its message; signing in pauses playback
		// and closes the player.
		case DIALOG_NOT_LOGGED_IN_BAN:
			msg = getResources().getString(R.string.ir_must_signin_rate);
			if (id == DIALOG_NOT_LOGGED_IN_BAN) {
				msg = getResources().getString(R.string.ir_must_signin_ban);
			}
			result = new RealAlertDialog.Builder(this)
			.setTitle(R.string.internetRadio)
			.setMessage(msg)
			.setIcon(android.R.drawable.stat_sys_warning)
			.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(IRMediaPlayer.this, IRLogin.class));
					pause();
					finish();
				} })
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				} })
			.create().getDialog();
			break;
		case DIALOG_AMAZON_FAILED:
			result = new RealAlertDialog.Builder(this)
			.setTitle(R.string.mall_not_found_title)
			.setMessage(R.string.mall_not_found_message)
			.setIcon(android.R.drawable.stat_sys_warning)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				} })
			.create().getDialog();
			break;
		case DIALOG_ALBUM_MENU_FAVORITE:
		case DIALOG_ALBUM_MENU_UNFAVORITE:
			result = switchFavoriteDialog(id); 
			break;
		case DIALOG_SKIPS:
			// Signed-out users are told to sign in and signed-in users to upgrade, with the
			// current skip count in the title and message.
			Resources res = getResources();
			if (!IRMainActivity.mLoggedIn) {
				msg = res.getString(R.string.ir_skips_pre)+mSkips+res.getString(R.string.ir_skips_post);
			} else {
				msg = res.getString(R.string.ir_skips_loggedin_pre)+mSkips+res.getString(R.string.ir_skips_loggedin_post);
			}
			result = new RealAlertDialog.Builder(this)
			.setTitle(res.getString(R.string.ir_skips_title)+mSkips)
			.setMessage(msg)
			.setIcon(android.R.drawable.stat_sys_warning)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				} })
			.setPositiveButton(!IRMainActivity.mLoggedIn ? R.string.sign_in : R.string.upgrade, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!IRMainActivity.mLoggedIn) {
						startActivity(new Intent(IRMediaPlayer.this, IRLogin.class));
					} else {
						startActivity(new Intent(IRMediaPlayer.this, IRUpgrade.class));
					}
				} })
			.create().getDialog();
			break;
		case DIALOG_UPSELL:
			// The upsell flag is set when this dialog is built. Cancel, new account and
			// sign-in/upgrade all finish the player, and the dialog cannot be dismissed without
			// choosing one of them.
			IRMainActivity.mUpsell = true;
			result = new RealAlertDialog.Builder(this)
			.setTitle(R.string.internetRadio)
			.setCancelable(false)
			.setMessage(R.string.ir_trial_ended)
			.setIcon(android.R.drawable.stat_sys_warning)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				} })
			.setNeutralButton(R.string.new_account, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(IRMediaPlayer.this, IRNewAccount.class));
					finish();
				} })
			.setPositiveButton(!IRMainActivity.mLoggedIn ? R.string.sign_in : R.string.upgrade, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!IRMainActivity.mLoggedIn) {
						startActivity(new Intent(IRMediaPlayer.this, IRLogin.class));
					} else {
						startActivity(new Intent(IRMediaPlayer.this, IRUpgrade.class));
					}
					finish();
				} })
			.create().getDialog();
			break;
		default:
			result = null;
			break;
		}
		return result;
	}
	
	/**
	 * Sends a -100 rating for the current performance and moves to the next track even when there
	 * is no client.
	 */
	private void banSong() {
		removeDialog(DIALOG_BAN);
		// post the ban song
		if (mHttpClient != null)
			new RatingsTask(mStationId, -100, false).execute(new String[] { mPerformanceId });
		nextTrack();
	}
	
	/**
	 * Same as banSong, but the -100 rating is keyed by the artist id with the artist flag set.
	 */
	private void banArtist() {
		removeDialog(DIALOG_BAN);
		if (mHttpClient != null)
			new RatingsTask(mStationId, -100, true).execute(new String[] { mArtistId });
		nextTrack();
	}
	
	/**
	 * Closes the station dialog, shows the wait dialog and starts NextTrackTask; the wait dialog
	 * stays up until a "playingnext" or "playstatechanged" broadcast or the task's onPostExecute
	 * closes it.
	 */
	private void nextTrack() {
		Log.d(TAG, "MEDIA: nextTrack...");
		if (mInitStationDialog != null) {
			mInitStationDialog.cancel();
		}
		if (mProgressDialog != null) {
			mProgressDialog.show();
		}
		mNextTrackTask = new NextTrackTask();
		mNextTrackTask.execute(new String[0]);
	}
	
	/**
	 * Status 200 loads the new track details; any other status pauses. Error dialogs come
	 * separately through the error broadcast.
	 */
	private boolean loadNextTrack(int status) {
		boolean success;
		if (status == 200) {
			restoreState(false);
			success = true;
		} else {
			pause();
			success = false;
		}
		return success;
	}

	private BroadcastReceiver mSlackerServiceErrorListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 is the default when the broadcast carries no "error" extra.
			int what = intent.getIntExtra("error", -1);
			if (what == -1) {
				Log.e(TAG, "Program logic error");
			} else {
				processSlackerError(what);
			}
		}
	};
		
	private void processSlackerError(int status) {
		// NO MORE TRACKS VIA SKIPS, ERROR 403
		String title = "Playback Error", msg = "Could not get the next track. ";
		// The media source's last error text, if any, is appended after the fixed prefix.
		if (SlackerMediaSource.getLastError() != null) {
			msg += SlackerMediaSource.getLastError();
		} 
		// 403 sets the skip count to -1 and shows the upsell dialog instead of the message dialog
		// built below.
		if (status == 403) {
			mSkips = -1;
			msg += "Skip limits have been reached.";
			if (!IRMainActivity.mLoggedIn) {
				msg += " Please sign in.";
			} else {
				msg += " Upgrade to get unlimited skips.";
			}
			showDialog(DIALOG_UPSELL);
			pause(); // stop player
		} else {
			// 401 and 444 also log the client out; 404 and 445 to 447 only add text; any other
			// code keeps the generic message.
			if (status == 401) {
				msg += " Session expired. Please sign in again.";
				mHttpClient.logout();
			} else if (status == 404) {
				msg += " Station exhausted, no playable tracks.";
			} else if (status == 444) {
				msg += " User bumped, multiple logins on the same account detected.";
				mHttpClient.logout();
			} else if (status == 445 || status == 446 || status == 447) {
				msg += " Anonymous account track limit reached, please create a new account.";
			}
			pause(); // stop player
			Log.e("IMP-SlackerPlayer", "Error getting next track: status=" + status + " msg=" + msg);
			RealAlertDialog.Builder option = new RealAlertDialog.Builder(this);
			option.setTitle(title);
			option.setMessage(msg);		
			option.setCancelable(false);
			option.setIcon(android.R.drawable.stat_sys_warning);
			// The positive button offers upgrade when signed in and sign-in otherwise; both
			// buttons finish the player.
			option.setPositiveButton(IRMainActivity.mLoggedIn ? R.string.upgrade : R.string.sign_in, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!IRMainActivity.mLoggedIn) {
						startActivity(new Intent(IRMediaPlayer.this, IRLogin.class));
					} else {
						startActivity(new Intent(IRMediaPlayer.this, IRUpgrade.class));
					}
					finish();
				}
			});
			option.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			// Only the anonymous-limit codes offer creating a new account.
			if (status == 445 || status == 446 || status == 447) {
				option.setNeutralButton(R.string.new_account, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(IRMediaPlayer.this, IRNewAccount.class));
						finish();
					}
				});
			}
			option.show();
		}
	}
	
	/**
	 * Runs on the InitStationTask thread. The station id and name are written to preferences first
	 * because restoreState overwrites the fields from them. It returns 200 on success, the
	 * server's code on failure, or -1 when there is no result.
	 */
	private int initSlackerStation() {
		// Get new station
		IMPUtil.setPref(this, PREF_IR_STATION_ID, mStationId);
		IMPUtil.setPref(this, PREF_IR_STATION, mStationName);
		int status;
		SlackerHttpClient.RequestResult res = mHttpClient.initServer(mStationId);
		if (res != null && res.responseCode == HttpURLConnection.HTTP_OK) {
			status = res.responseCode;
		} else {
			Log.e(TAG, "Could not initialize the station: " + mStationId + " msg=" + (res != null ? res.responseMessage : "null"));
			status = res != null ? res.responseCode : -1;
		}
		return status;
	}

	/*
	 * Update UI
	 */
	private void restoreState(boolean bRotateAlbumArt) {
		// Closes the wait dialog, then reloads the track fields from preferences only when the
		// stored title differs from the loaded one; the play/pause image is set in both cases.
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}
		String nextSong = IMPUtil.getPref(this, PREF_IR_TITLE, "");
		// Two different tracks with the same title count as already loaded, so their details are
		// not reloaded.
		if (mSong != null && nextSong.equals(mSong)) {
			Log.d(TAG, "MEDIA: restoreState: no need to restore state, already loaded. " + nextSong);
		} else {
			mSong = nextSong;
			mTrackId = IMPUtil.getPref(this, PREF_IR_TRACK_ID, "-1");
			mArtist  = IMPUtil.getPref(this, PREF_IR_ARTIST, "");
			mArtistId = IMPUtil.getPref(this, PREF_IR_ARTIST_ID, "");
			mAlbum   = IMPUtil.getPref(this, PREF_IR_ALBUM, "");
			mAlbumId = IMPUtil.getPref(this, PREF_IR_ALBUM_ID, "");
			mUpNext  = IMPUtil.getPref(this, PREF_IR_UPNEXT, "");
			mUpNextAlbumId = IMPUtil.getPref(this, PREF_IR_UPNEXT_ID, "");
			// A null default means the performance id is missing until a track has been stored.
			mPerformanceId = IMPUtil.getPref(this, PREF_IR_PERFORMANCE_ID, null);
			mArtistRating = (int) IMPUtil.getPref(this, PREF_IR_ARTIST_RATING, 0L);
			mTrackRating = (int) IMPUtil.getPref(this, PREF_IR_TRACK_RATING, 0L);
			// The skip dialog shows only when the count drops to 1 or less. Example: 2 to 1
			// removes and rebuilds the dialog so the new count is shown; 5 to 4 only logs; an
			// unchanged count does neither.
			int oldSkips = mSkips;
			mSkips = (int) IMPUtil.getPref(this, PREF_IR_SKIPS, 6L); // default is 6
			mStationName = IMPUtil.getPref(this, PREF_IR_STATION, "");
			mStationId = IMPUtil.getPref(this, PREF_IR_STATION_ID, "");

			Log.d(TAG, "MEDIA: restoreState: " + mArtist + " skips=" + mSkips);

			// While the activity is hidden only the fields change; onResume repaints later.
			if (mIsScreenVisible) {
				loadCurrentView(bRotateAlbumArt);
			}
			getDuration();

			if (oldSkips > mSkips && mSkips <= 1) {
				removeDialog(DIALOG_SKIPS);
				showDialog(DIALOG_SKIPS);
			} else if (oldSkips > mSkips && mSkips < 6){
				Log.w(TAG, "Skips left: " + mSkips);
			}
		}
		showPlay(!MediaUtils.isPlaying());
	}
	
	/**
	 * With rotation, the current album art goes to slot 5 and the next album to slot 4 before
	 * nextSlacker runs; without it, they go to slots 0 and 5, slot 1 is hidden and the albums are
	 * reloaded.
	 */
	private void loadCurrentView(boolean bRotateAlbumArt) {
		if (mStationName != null) {
			mCategoryText.setText(mStationName);
		}
		mSongText.setText(mSong);
		mArtistText.setText("by: " + mArtist);
		mNextText.setText("Next: " + mUpNext);
		// The favorite state shown comes from the stored ratings, so it follows each track.
		setFavorite(mTrackRating == 100 || mArtistRating == 100);
		
		if (bRotateAlbumArt) {
			if (mAlbumId != null && mAlbumId.length() > 0) {
				mAlbumAnimation.setImage(getSlackerAlbumPath(mAlbumId, false), 5);
			}
			if (mUpNextAlbumId != null && mUpNextAlbumId.length() > 0) {
				mAlbumAnimation.setImage(getSlackerAlbumPath(mUpNextAlbumId, false), 4);
			}
			stationAnimation(0);
		} else {
			if (mAlbumId != null && mAlbumId.length() > 0) {
				mAlbumAnimation.setImage(getSlackerAlbumPath(mAlbumId, false), 0);
			}
			if (mUpNextAlbumId != null && mUpNextAlbumId.length() > 0) {
				mAlbumAnimation.setImage(getSlackerAlbumPath(mUpNextAlbumId, false), 5);
			}
			mAlbumAnimation.hideImage(1);
			stationAnimation(1);
		}
		
	}

	/**
	 * bThumb picks the "75/" or "383/" folder. Example: albumId "123" with bThumb false ends in
	 * "covers/383/123".
	 */
	public static String getSlackerAlbumPath(String albumId, boolean bThumb) {
		String path = "http://images.slacker.com/covers/";
		path += bThumb ? "75/" : "383/";
		path += albumId;
		return path;
	}
	
	/**
	 * The artist id is appended directly to a fixed portrait path.
	 */
	public static String getSlackerArtistPath(String artistId) {
		return "http://images.slacker.com/portraits/200xy/" + artistId;
	}
	
	/**
	 * Passes the current track's fields as extras; any of them may still be empty before a track
	 * loads.
	 */
	private void showInfo() {
		Intent intent = new Intent(getApplication(), IRInfo.class);
		intent.putExtra("artist", mArtist);
		intent.putExtra("album", mAlbum);
		intent.putExtra("artistid", mArtistId);
		intent.putExtra("albumid", mAlbumId);
		intent.putExtra("title", mSong);
		intent.putExtra("tid", mTrackId);
		startActivity(intent);
	}
	
	private void purchaseSong() {
		// The search text is the artist and song each in single quotes, such as 'A' 'B'; the last
		// argument is 0 here and 1 for albums, and a false return shows the failure dialog.
		if (!AmazonSearchObject.launchAmazonSearch(this, "'" + mArtist + "' '" + mSong + "'", 0)) {
			showDialog(DIALOG_AMAZON_FAILED);
		}
	}
	
	private void purchaseAlbum() {
		if (!AmazonSearchObject.launchAmazonSearch(this, "'" + mArtist + "' '" + mAlbum + "'", 1)) {
			showDialog(DIALOG_AMAZON_FAILED);
		}
	}
	
	private void favoriteStation() {
		// Flags the main screen's station list for refresh; mIsFavoriteStation, set by
		// FavoriteCheckTask, is passed as the remove flag, so a favorite station is removed and
		// any other is added.
		IRMainActivity.mRefreshTop = true;
		new FavoriteStationTask(mIsFavoriteStation).execute(new String[] { mStationId });
	}

	private class FavoriteStationTask extends AsyncTask<String, Integer, Integer> {
		private boolean mRemove;
		public FavoriteStationTask(boolean remove) {
			mRemove = remove;
		}

		@Override
		protected Integer doInBackground(String... stationIds) {
			mHttpClient.favoriteStation(stationIds[0], mRemove);
			return null;
		}
	}
	
	private void createCustomStation() {
		// The artist id must parse as an int; an empty or non-numeric id is logged and no station
		// is built.
		int artistId;
		try {
			artistId = Integer.parseInt(mArtistId);
		} catch (Exception e) {
			Log.e(TAG, "createCustomStation:" + e.getMessage());
			return;
		}
		// The station is built by a server request, so it runs off the UI thread.
		new CustomStationTask(artistId).execute(new String[0]);
	}

	private class CustomStationTask extends AsyncTask<String, Integer, SlackerHttpClient.RequestResult> {
		private int mArtistIdNumber;
		public CustomStationTask(int artistId) {
			mArtistIdNumber = artistId;
		}

		@Override
		protected SlackerHttpClient.RequestResult doInBackground(String... args) {
			return mHttpClient.stationBuilder("artistid", mArtistIdNumber);
		}

		/**
		 * A result with outputData holds the new station's id; a null result or null outputData
		 * shows nothing.
		 */
		protected void onPostExecute(SlackerHttpClient.RequestResult res) {
			if (isCancelled() || isFinishing()) {
				return;
			}
			if (res != null && res.outputData != null) {
				final String sid = res.outputData;
				RealAlertDialog.Builder option = new RealAlertDialog.Builder(IRMediaPlayer.this);
				option.setTitle("Custom Station");
				option.setMessage("Created custom artist station. Play it now to save it in your recently played stations. Play custom station?");	
				option.setPositiveButton(R.string.play, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Playing the new station pauses the current track, switches the ids,
						// writes them into the intent so a recreated activity uses them, and
						// reinitializes.
						pause();
						mStationId = sid;
						mStationName = mArtist;
						getIntent().putExtra(STATION_ID, mStationId);
						getIntent().putExtra(CATEGORY_NAME, mStationName);
						IRMainActivity.mRefreshTop = true;
						initStation();
					}
				});
				option.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				option.show();
			}
		}
	}
	
	private class InitStationTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... args) {
			// Runs on a background thread; the status is the int returned by initSlackerStation.
			return new Integer(initSlackerStation());
		}

		protected void onPostExecute(final Integer status) {
			Log.d(TAG, "MEDIA: Finished initializing station task: " + mStationName);
			// The dialog is closed before the cancel check, so it never stays up after the task
			// ends.
			if (mInitStationDialog != null) {
				mInitStationDialog.cancel();
			}
			if (isCancelled() || isFinishing()) {
				Log.w(TAG, "Init station finished during shutdown.");
				return;
			}
			if (status != HttpURLConnection.HTTP_OK) {
				//
				// Failed to initalize the station, quit.
				//
				if (!IRMainActivity.mLoggedIn || status == 403) {
					showDialog(DIALOG_UPSELL);
				} else {
					RealAlertDialog.Builder option = new RealAlertDialog.Builder(IRMediaPlayer.this);
					option.setTitle("Server Error " + status);
					option.setMessage("Could not initialize the station. ");		
					option.setIcon(android.R.drawable.stat_sys_warning);
					option.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(IRMediaPlayer.this, IRLogin.class));
							finish();
						}
					});
					option.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					option.show();
				}
			} else {
				// Success marks the station ready and fetches the first track.
				mStationInitialized = true;
				nextTrack();
			}
		}
	}
	
	private class NextTrackTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... args) {
			Log.d(TAG, "SLACKER: Started NextTrackTask...");
			// The flag brackets the blocking MediaUtils.next() call; its result code is then read
			// from SlackerMediaSource.
			mPendingNextTrack = true;
			MediaUtils.next();					
			mPendingNextTrack = false;
			return new Integer(SlackerMediaSource.getLastErrorCode());
		}
		
		protected void onPostExecute(final Integer status) {
			Log.d(TAG, "SLACKER: Finished NextTrackTask...");
			// Cleared again on the UI thread before the cancel check, so it is false even when the
			// task is abandoned.
			mPendingNextTrack = false;
			// Check if user has exited the player view and if so simply return.
			if (isCancelled() || isFinishing()) {
				Log.e(TAG, "SLACKER: NextTrackTask: cancelled.");
				return;
			}
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
			}
			loadNextTrack(status);
			// Position updates restart whether or not loading the track succeeded.
			MediaUtils.startPositionUpdate();
		}
	}
	
	/**
	 * Id 0 runs nextSlacker and id 1 runs reloadAlbums on a background thread; any other id does
	 * nothing.
	 */
	private void stationAnimation(int id) {
		mStationAnimationTask = new StationAnimationTask(id);
		mStationAnimationTask.execute(new String[0]);
	}

	private class StationAnimationTask extends AsyncTask<String, Integer, Integer> {
		private int mId;
		public StationAnimationTask(int id) {
			mId = id;
		}
		@Override
		protected Integer doInBackground(String... args) {
			if (mId == 0) {
				mAlbumAnimation.nextSlacker();
			} else if (mId == 1) {
				mAlbumAnimation.reloadAlbums();
			}
			return null;
		}
		
	}
	private  StationAnimationTask mStationAnimationTask = null;
	
	/**
	 * X coordinate of the last touch-down on the album art, compared on touch-up.
	 */
	private float mLastX = 0;
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		float x = e.getX();
		switch(e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = x;
				break;
			case MotionEvent.ACTION_UP:
				if (x - mLastX < -75) {
					mLastX = x;
					nextTrack();
				} else {
					mLastX = x;
				}
				break;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			togglePlayPause();
			handled = true;
			break;

		case KeyEvent.KEYCODE_MEDIA_NEXT:
				nextTrack();
			handled = true;
			break;

		case KeyEvent.KEYCODE_MEDIA_STOP:
			stop();
			handled = true;
			break;

		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		
		return handled;
	}

    /**
     * The dialog id is replaced by the string resource for the first item, so the same menu serves
     * both states: item 0 adds or removes the favorite, item 1 opens song info and item 2 searches
     * for the album.
     */
    private Dialog switchFavoriteDialog(int favoriteID) {
        if (favoriteID == DIALOG_ALBUM_MENU_FAVORITE) {
            favoriteID = R.string.favorite_station;
        } else if (favoriteID == DIALOG_ALBUM_MENU_UNFAVORITE) {
            favoriteID = R.string.remove_favorite_station;
        }
        return new RealAlertDialog.Builder(IRMediaPlayer.this)
            .setTitle(
                R.string.internetRadio)
            .setItems(
                new String[] {
                        getResources().getString(favoriteID),
                        getResources().getString(R.string.song_info_short),
                        "Purchase Album"
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        	case 0:
                        		favoriteStation();
                        		break;
                        	case 1: 
                        		showInfo();
                        		break;
                        	case 2:
                        		purchaseAlbum();
                        		break;
                        	default:
                        		break;
                        }
                    }
                }
            )
            .create()
            .getDialog();
    }
}
