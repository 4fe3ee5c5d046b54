/*
 * Streams an audio URL taken from the launching intent, after the EULA check and a choice among
 * playback, download, or playback followed by download. Control runs from doOnServiceConnectedWork
 * (or onActivityResult after the EULA) to checkStreamingSettings, which applies a saved choice or
 * shows the options dialog, and then to initStreamingDownloadAction. That method either starts
 * streaming through initStreaming or queues a download and handles the result in
 * checkForFileDownloadCode. initStreaming creates the handlers and calls setDataSource, which
 * prepares a MediaPlayer asynchronously while serverHitResponseHandler polls once a second and
 * gives up after ten seconds. The player callbacks then drive playback, progress polling and the
 * play button image, sharing mMediaPlayer, mInitialized and static flags on RealMediaStore.
 */
package com.altarel.streaming;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.RealMediaStore;
import com.altarel.IMP.home.EULAScreen;
import com.altarel.IMP.photo.MediaViewer;
import com.altarel.RealPlayer.R;
import com.altarel.reporting.ReportingManager;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

import java.io.IOException;

/**
 * This activity is responsible for streaming a audio track from network.
 */
@Deprecated
public class AudioStreamingActivity extends MediaViewer {

	/**
	 * Log tag used for every message from this activity.
	 */
	private final String TAG = "RP-AudioStreaming";

	/**
	 * Track length in milliseconds, or -1 until updatePosition first reads it during playback; it
	 * is the full scale for seek-bar math and the upper bound for fast-forward.
	 */
	private int mDuration = -1;
	private SeekBar mProgress;
	private TextView mPositionText;
	private TextView mDurationText;
	private TextView mBufferedText;
	private TextView mTitleBarText;
	private TextView mTopTitleBarText;
	private Button mPlayPause;
	private Button mPrevious;
	private Button mNext;
	/**
	 * elapsedRealtime of the last seek issued from the seek bar, used to allow at most one seek
	 * per 250 ms while dragging.
	 */
	private long mLastSeekEventTime;
	private String mStreamingUrl;
	/**
	 * Latest buffering percentage (0..100) reported by buffUpdateListener, shown as the seek bar's
	 * secondary progress.
	 */
	private int mBuffered;
	private MediaPlayer mMediaPlayer;
	private ProgressDialog progressDialog;

	/**
	 * Created in setup; each message redraws the position and reposts itself, so removeMessages(0)
	 * is the only way the loop stops.
	 */
	private Handler mProgressUpdater;
	/**
	 * Created in initStreaming; polls while the player prepares and abandons the connection once
	 * SERVER_MIN_WAIT_TIME has passed.
	 */
	private Handler serverHitResponseHandler;
	private boolean mEulaShown;

	private final long SERVER_MIN_WAIT_TIME = 10_000L; //10 SEC
	/**
	 * Wall-clock time stamped by setDataSource just before prepareAsync; the timeout poller
	 * measures from it.
	 */
	private long SERVER_FIRST_HIT_TIME = 0L;

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private final int STREAMING_OPTIONS_DIALOG = 1;
	private final int FILE_OVERWRITE_DIALOG = 2;
	private Dialog optionsDialog;
	private Dialog fileOverwriteDialog;
	/**
	 * Set by initStreaming; onPause and onDestroy touch the handlers and player only when it is
	 * true, because those objects exist only after streaming starts.
	 */
	private boolean streamingStarted = false;
	/**
	 * Result code from DMUtils.checkToEnqueueDownload, read by checkForFileDownloadCode.
	 */
	private int fileDownloadResultCode = -1;

	/**
	 * Partial wake lock acquired in onResume; it is not reference counted, so one release in
	 * onPause clears any number of acquires.
	 */
	private WakeLock mWakeLock;

	/**
	 * True between onPrepared and an error; playing-state checks and start/pause on the player are
	 * guarded by it.
	 */
	private boolean mInitialized = false;

	/**
	 * The play/pause button pauses and stops the progress loop when playing. Otherwise it either
	 * rebuilds the player with setDataSource and restarts the timeout poll (never prepared, or
	 * reset after an error) or resumes and restarts the progress loop. Any other button only shows
	 * a toast with its tag.
	 */
	private OnClickListener mTransportControlClickedListener = new OnClickListener() {
		@Override
		public void onClick(final View vBtn) {
			if (mMediaPlayer == null) {
				return;
			}

			int id = vBtn.getId();
			if (R.id.PlayPauseButton == id) {
				if (mInitialized && mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					updatePlayPauseButtonImage();
					mProgressUpdater.removeMessages(0);
				} else {
					if (!mInitialized) {
						setDataSource(mStreamingUrl);
						serverHitResponseHandler.sendEmptyMessage(0);
					} else {
						mMediaPlayer.start();
						mProgressUpdater.sendEmptyMessage(0);
					}
					updatePlayPauseButtonImage();
				}
			} else {
				Toast.makeText(vBtn.getContext(), "You clicked: " + vBtn.getTag(), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Set by a long press and cleared when the finger lifts; each handler below keeps reposting
	 * only while its flag is true.
	 */
	private boolean mFastforwarding = false;
	private boolean mRewinding = false;

	/**
	 * Each message jumps 10 s ahead and reposts itself after 500 ms while mFastforwarding holds.
	 * For example, starting at 20 s, the first message and two reposts reach 50 s, provided each
	 * target stays below mDuration.
	 */
	private Handler mFastforwarder = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			fastforward();
			if (mFastforwarding) {
				mFastforwarder.sendEmptyMessageDelayed(0, 500);
			}
		}
	};

	/**
	 * Rewind counterpart of mFastforwarder, stepping back 10 s every 500 ms while mRewinding
	 * holds.
	 */
	private Handler mRewinder = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			rewind();
			if (mRewinding) {
				mRewinder.sendEmptyMessageDelayed(0, 500);
			}
		}
	};

	/**
	 * A long press on Next or Previous starts the matching repeat loop; returning true consumes
	 * the long press.
	 */
	private OnLongClickListener mTransportControlLongClickedListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(final View vBtn) {
			int id = vBtn.getId();
			if (R.id.NextTrackButton == id) {
				mFastforwarding = true;
				mFastforwarder.sendEmptyMessage(0);
			} else if (R.id.PreviousTrackButton == id) {
				mRewinding = true;
				mRewinder.sendEmptyMessage(0);
			}
			return true;
		}
	};

	/**
	 * On finger lift, clears the flag so the running loop ends after its next tick. It returns
	 * false so the button still processes the touch itself, which long-press detection relies on.
	 */
	private OnTouchListener mTransportControlTouchedListener = new OnTouchListener() {
		@Override
		public boolean onTouch(final View vBtn, final MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				int id = vBtn.getId();
				if (R.id.NextTrackButton == id) {
					mFastforwarding = false;
				} else if (R.id.PreviousTrackButton == id) {
					mRewinding = false;
				}
			}
			return false;
		}
	};


	/**
	 * The seek bar works in percent (0..100), which is converted to milliseconds against
	 * mDuration.
	 */
	private OnSeekBarChangeListener mProgressTouched = new OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(final SeekBar sb, final int progress, final boolean fromTouch) {
			if (fromTouch) {
				long now = SystemClock.elapsedRealtime();
				if (now - mLastSeekEventTime > 250) {
					mLastSeekEventTime = now;
					// With mDuration 200000 ms and progress 25, this seeks to 50000 ms.
					mMediaPlayer.seekTo((mDuration * progress) / 100);
				}
				// Refreshes the labels at once instead of waiting for the next 950 ms tick.
				updatePosition();
			}
		}

		@Override
		public void onStopTrackingTouch(final SeekBar sb) {}

		@Override
		public void onStartTrackingTouch(final SeekBar sb) {}
	};

	public AudioStreamingActivity() {
	}

	/**
	 * Sets up the screen with the home button disabled and registers for call-state changes, which
	 * onDestroy unregisters. Playback does not start here; it waits for the service-connected
	 * hook.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.audio_streaming);

		Button homeImage = (Button)findViewById(R.id.HomeButton);
		homeImage.setBackgroundResource(R.drawable.home_btn_disabled);
		homeImage.setEnabled(false);

      TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The partial wake lock is tagged with this class's name.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		mWakeLock.setReferenceCounted(false);

      // The intent must carry a data URI; its string form is the address used for both streaming
      // and downloading.
      mStreamingUrl = getIntent().getData().toString();
      mTopTitleBarText = (TextView)findViewById(R.id.TopText);
      mTitleBarText = (TextView)findViewById(R.id.TitleText);
      mTopTitleBarText.setText(getResources().getString(R.string.streaming));
      mTitleBarText.setText(mStreamingUrl);
      mTitleBarText.setMarqueeRepeatLimit(Integer.MAX_VALUE);
      // Focus lets the long URL scroll as a repeating marquee.
      mTitleBarText.requestFocus();
	}

	@Override
	public void doOnServiceConnectedWork() {

		// If the EULA is not yet accepted, the EULA screen is launched with request code 11 and
		// the flow resumes in onActivityResult. mEulaShown keeps onUserLeaveHint from finishing
		// this activity meanwhile.
		if(!EULAScreen.checkForEULATermsAccepted(this)) {
			mEulaShown = true;
			Intent intent = new Intent(this, com.altarel.IMP.home.EULAScreen.class);
			startActivityForResult(intent, 11);
			Log.d(TAG, "onCreate:EULA SHOWN");
		} else {
			checkStreamingSettings();
		}
	}

	private void checkStreamingSettings() {
		// A stored option of 0, 1 or 2 is applied directly without saving again; -1 means no
		// default was saved, so the user is asked.
		int option = (int)IMPUtil.getPref(this, "streaming_pref", -1l);
		if(option == -1) {
			showDialog(STREAMING_OPTIONS_DIALOG);
		} else {
			initStreamingDownloadAction(false,option);
		}
	}

	/**
	 * Shows a cancelable spinner while connecting; cancelling it, for example with Back, finishes
	 * the activity. Volume keys adjust the music stream while it is shown.
	 */
	private void loadProgressBar()  {
		 progressDialog = new ProgressDialog(this);
		 progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		 progressDialog.setMessage("Connecting to Streaming Server");
		 progressDialog.setCancelable(true);

		 progressDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		 progressDialog.setOnCancelListener(new OnCancelListener()
		 {
			 @Override
			 public void onCancel(final DialogInterface dialog)
			 {
				 AudioStreamingActivity.this.finish();
			 }
		 });

		 progressDialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reacquired on every resume because onPause always releases it.
		mWakeLock.acquire();
		Log.d(TAG, "onResume: acquired wakelock");
      // onPause removed the progress messages, so the loop is restarted when returning to active
      // playback.
      if (streamingStarted && mMediaPlayer != null && mMediaPlayer.isPlaying())
      {
         mProgressUpdater.sendEmptyMessage(0);
      }
	}

	@Override
	public void invalidateView() {
		// do nothing
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");

		// The handlers exist only after initStreaming, so they are cleared only when streaming has
		// started. The spinner is dismissed only when the activity is finishing.
		if(mWakeLock.isHeld())
		{
			mWakeLock.release();
			Log.d(TAG, "onPause: released wakelock");
		}

		if(!streamingStarted) {
			super.onPause();
		}
		else
		{
			if (isFinishing() && progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			serverHitResponseHandler.removeMessages(0);
			mProgressUpdater.removeMessages(0);
			super.onPause();
		}
	}

	// Called when the User Leave the activity either caused by user action or OS
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		Log.d(TAG, "onUserLeaveHint:mEulaShown:" + mEulaShown);
		// Leaving the activity ends it, except while mEulaShown is set, so the activity survives
		// until the EULA result arrives.
		if( !mEulaShown )
		{
			finish();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy");

      TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // Matches the listen call in onCreate so the call-state listener stops firing after
      // destruction.
      tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

		ReportingManager.onStopAppSession(getApplicationContext());

		// The player is created only once streaming starts, so it is released only then.
		if (streamingStarted)
		{
			mMediaPlayer.release();
		}
	}

	/**
	 * Order matters here: mark streaming started, lock portrait, stop other in-app playback, show
	 * the spinner, and wire the UI (setup creates mProgressUpdater). Then create the timeout
	 * handler, and only then call setDataSource, because the player callbacks use both handlers.
	 */
	private void initStreaming() {
		Log.d(TAG, "initStreaming");
		streamingStarted = true;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if( MediaUtils.isPlaying()) {
			MediaUtils.stop();
		}

		loadProgressBar();

		setup();

		serverHitResponseHandler = new Handler() {
			@Override
			public void handleMessage(final android.os.Message msg) {
				super.handleMessage(msg);
				// For example, if preparation began at time T, checks at T+1000 through T+9999
				// repost themselves, and the first check at or after T+10000 gives up.
				long current_time = System.currentTimeMillis();
				if(current_time - SERVER_FIRST_HIT_TIME >= SERVER_MIN_WAIT_TIME) {
					// On timeout the player is replaced with a fresh, unconfigured one.
					// mInitialized is still false at this point, so a later play press goes
					// through setDataSource again.
					if (mMediaPlayer != null) {
						mMediaPlayer.release();
						mMediaPlayer = new MediaPlayer();
					}

					serverHitResponseHandler.removeMessages(0);
					updatePlayPauseButtonImage();

					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					Toast.makeText(AudioStreamingActivity.this, "Cannot connect to Server", Toast.LENGTH_SHORT).show();
				}else {
					serverHitResponseHandler.sendEmptyMessageDelayed(0, 1000);
				}
			};
		};

		setDataSource(mStreamingUrl);
		serverHitResponseHandler.sendEmptyMessage(0);
	}

	/**
	 * Looks up the transport views and attaches listeners. Play/pause gets a click listener, while
	 * Previous and Next get only touch and long-press listeners, so a short tap on them does
	 * nothing.
	 */
	private void setup() {
		mPositionText = (TextView) findViewById(R.id.PositionTextView);
		mDurationText = (TextView) findViewById(R.id.DurationTextView);
		mProgress = (SeekBar) findViewById(R.id.TimeSeekBar);
		mPlayPause = (Button) findViewById(R.id.PlayPauseButton);
		mPrevious = (Button) findViewById(R.id.PreviousTrackButton);
		mNext = (Button) findViewById(R.id.NextTrackButton);

		mBufferedText = (TextView) findViewById(R.id.BufferedTextView);
		mBufferedText.setVisibility( View.VISIBLE );

		mPlayPause.setOnClickListener(mTransportControlClickedListener);

		mPrevious.setOnTouchListener(mTransportControlTouchedListener);
		mPrevious.setOnLongClickListener(mTransportControlLongClickedListener);

		mNext.setOnTouchListener(mTransportControlTouchedListener);
		mNext.setOnLongClickListener(mTransportControlLongClickedListener);

		mProgress.setSecondaryProgress(0);
		mProgress.setOnSeekBarChangeListener(mProgressTouched);

		mProgressUpdater = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				super.handleMessage(msg);

				updatePosition();

				// Reposts unconditionally, so the loop runs until someone removes its messages.
				mProgressUpdater.sendEmptyMessageDelayed(0, 950);
			}
		};

		updatePlayPauseButtonImage();


	}

	private void rewind() {
		// Steps back 10 s only when the result stays above zero; at 7 s no seek happens at all,
		// rather than jumping to 0.
		int nextPos = mMediaPlayer.getCurrentPosition();
		nextPos -= 10 * 1000;
		if (nextPos > 0) {
			mMediaPlayer.seekTo(nextPos);
		}
	}

	private void fastforward() {
		// Steps forward 10 s only when the result is below mDuration; while mDuration is still -1,
		// no seek happens.
		int nextPos = mMediaPlayer.getCurrentPosition();
		nextPos += 10 * 1000;
		if (nextPos < mDuration) {
			mMediaPlayer.seekTo(nextPos);
		}
	}

	/**
	 * Shows the pause icon only when prepared and playing; leaves the button unchanged when there
	 * is no player.
	 */
	private void updatePlayPauseButtonImage() {
		if (mMediaPlayer != null) {
			if (mInitialized && mMediaPlayer.isPlaying()) {
				mPlayPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.pause));
			} else {
				mPlayPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.play_av));
			}
		}
	}

	/**
	 * Reads the duration once, on the first call during playback. Position becomes a percentage,
	 * for example 45000 ms of 180000 ms gives 25. A zero duration gives 0 instead of dividing by
	 * zero.
	 */
	private void updatePosition() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			if (mDuration == -1) {
				mDuration = mMediaPlayer.getDuration();
				mDurationText.setText(MediaUtils.formatTime(mDuration));
			}
			long pos = mMediaPlayer.getCurrentPosition();
			mProgress.setProgress(mDuration == 0 ? 0 : (int) (100 * pos / mDuration));
			mPositionText.setText(MediaUtils.formatTime(pos));
		}

		// Buffer and duration labels are refreshed even when the player is not playing.
		mProgress.setSecondaryProgress(mBuffered);

		mDurationText.setText(MediaUtils.formatTime(mDuration));
		mBufferedText.setText("Buffered : " + String.valueOf(mBuffered) + " %");
	}

	/**
	 * Releases any previous player and builds a new one with this activity's four listeners, then
	 * starts an asynchronous prepare. The outcome arrives through onPrepared or onError, or the
	 * timeout poller gives up first. IOException and IllegalArgumentException are logged;
	 * IllegalStateException is ignored.
	 */
	public void setDataSource(final String path) {
		try {
			Log.v(TAG, "MultiPlayer:setDataSource:path:" + path);

			if (mMediaPlayer != null) {
				mMediaPlayer.release();
			}
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnPreparedListener(preparedlistener);
			mMediaPlayer.setOnCompletionListener(listener);
			mMediaPlayer.setOnErrorListener(errorListener);
			mMediaPlayer.setOnBufferingUpdateListener(buffUpdateListener);
			// Stamped right before prepareAsync so the timeout measures from here; callers send
			// the first poll message after this returns.
			SERVER_FIRST_HIT_TIME = System.currentTimeMillis();
			mMediaPlayer.prepareAsync();

		} catch (IOException ex) {
			Log.e(TAG, "Exception:" + (ex != null ? ex.getMessage() : "null"));
		} catch (IllegalArgumentException ex) {
			Log.e(TAG, "Exception:" + (ex != null ? ex.getMessage() : "null"));
		}
		catch (IllegalStateException e) {
		}
	}

	/**
	 * Only stores the percentage; updatePosition shows it on its next tick.
	 */
	MediaPlayer.OnBufferingUpdateListener buffUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
			mBuffered = percent;
		}
	};

	MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(final MediaPlayer mp) {
			// When playback-and-download was chosen, finishing the track clears the flag and
			// queues the download of the same URL, and checkForFileDownloadCode then finishes the
			// activity or asks about overwriting. Otherwise the activity simply closes.
			if(RealMediaStore.isAudioDownloadingQueued) {
				RealMediaStore.isAudioDownloadingQueued = false;
				fileDownloadResultCode = DMUtils.checkToEnqueueDownload(AudioStreamingActivity.this, mStreamingUrl, null, Download.MEDIA_AUDIO);
				checkForFileDownloadCode();
			} else {
				AudioStreamingActivity.this.finish();
			}
		};
	};

	MediaPlayer.OnPreparedListener preparedlistener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(final MediaPlayer mp)
		{
			// Preparation succeeded: stop the timeout poll, dismiss the spinner, start playing at
			// once, and begin the progress loop.
			mInitialized = true;
			serverHitResponseHandler.removeMessages(0);

			if( progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}

			mMediaPlayer.start();
			mProgressUpdater.sendEmptyMessage(0);

			updatePlayPauseButtonImage();
		}
	};

	MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(final MediaPlayer mp, final int what, final int extra) {
			Log.e(TAG, "errorListener:what:" + what);

			Log.e(TAG, "errorListener:MEDIA_ERROR_SERVER_DIED");
			// On any error the player is released, the poll stops, and the user is told. A fresh
			// player with only a wake mode set replaces it, and clearing mInitialized makes the
			// next play press rerun setDataSource.
			mMediaPlayer.release();

			serverHitResponseHandler.removeMessages(0);

			if( progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}

			Toast.makeText(AudioStreamingActivity.this, "Cannot connect to Server", Toast.LENGTH_SHORT).show();

			mInitialized = false;
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setWakeMode(AudioStreamingActivity.this, PowerManager.PARTIAL_WAKE_LOCK);

			updatePlayPauseButtonImage();
			// Returning true marks the error as handled, so MediaPlayer does not go on to call the
			// completion listener.
			return true;
		}
	};

	@Override
	public Dialog onCreateDialog(final int id) {
		// This local shadows the field of the same name; the case branches assign both, and the
		// local is what gets returned.
		Dialog optionsDialog = null;
		LayoutInflater factory = LayoutInflater.from(this);
		switch (id) {
			case STREAMING_OPTIONS_DIALOG:
				View dialogView = factory.inflate(R.layout.browser_streaming, null);
				final ListView listView = (ListView)dialogView.findViewById(R.id.optionListView);

				BaseAdapter options = new BaseAdapter()
				{

					@Override
					public int getCount()
					{
						// Always three rows; their positions 0, 1 and 2 are the same option codes
						// initStreamingDownloadAction takes.
						return 3;
					}

					@Override
					public Object getItem(final int position)
					{
						return null;
					}

					@Override
					public long getItemId(final int position)
					{
						return 0;
					}

					class ViewHolder{
						ImageView icon;
						TextView optionText;
					}

					@Override
					public View getView(final int pos, View convertView, final ViewGroup parent)
					{
						ViewHolder vh;
						// The holder is reused only when a recycled row carries one in its tag;
						// otherwise the row layout is inflated and looked up again.
						if(convertView != null && convertView.getTag() != null)
						{
							vh = (ViewHolder) convertView.getTag();
						}else
						{
							convertView = factory.inflate(R.layout.browser_streaming_item, null);
							vh = new ViewHolder();
							vh.icon = (ImageView) convertView.findViewById(R.id.icon);
							vh.optionText = (TextView) convertView.findViewById(R.id.optionText);
						}

						// Row 0 is playback, row 1 is download, and any later row is playback plus
						// download.
						if(pos == 0)
						{
							vh.icon.setBackgroundResource(R.drawable.icn_lg_play);
							vh.optionText.setText(R.string.playback);
						}else if(pos == 1)
						{
							vh.icon.setBackgroundResource(R.drawable.icn_lg_download);
							vh.optionText.setText(R.string.download);
						}else
						{
							vh.icon.setBackgroundResource(R.drawable.icn_lg_play_download);
							vh.optionText.setText(R.string.playbackDownload);
						}

						return convertView;
					}

				};

				listView.setAdapter(options);


				final CheckBox defOption = (CheckBox)dialogView.findViewById(R.id.st_defaultOption);

				// Also kept in the field so the key and item listeners below can dismiss it.
				optionsDialog = (this.optionsDialog = new AlertDialog.Builder(
						this).setTitle("Complete action using")
						.setView(dialogView).setOnKeyListener( new DialogInterface.OnKeyListener()
						{
							public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
							{
								// Back closes both the dialog and the activity, so no empty player
								// screen is left behind.
								if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
								{
									AudioStreamingActivity.this.optionsDialog.dismiss();
                           // call finish to mimic the HW Back button functionality of
                           // finish()'ing the media viewer activity
									AudioStreamingActivity.this.finish();
									return true;
								}
								return false;
							}
						}).create());

				listView.setOnItemClickListener( new OnItemClickListener() {

					@Override
					public void onItemClick(
							final AdapterView<?> parent, final View view,
							final int pos, final long id)
					{
						AudioStreamingActivity.this.optionsDialog.dismiss();
						// The tapped row position becomes the option, and the checkbox decides
						// whether it is saved as the default.
						initStreamingDownloadAction(defOption.isChecked() , pos);
					}
				});
				break;

			case FILE_OVERWRITE_DIALOG:
				// OK deletes the existing file, queues a fresh download, starts the download
				// service and finishes. Cancel may close the database and finishes.
				optionsDialog = (fileOverwriteDialog = new AlertDialog.Builder(
						this)
						.setTitle("File Overwrite Prompt")
						.setMessage(
								"The file \"" + DMUtils.getFileNameFromUrl(mStreamingUrl)
										+ "\" already exists?"
										+ " Continue to overwrite")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										DMUtils.deleteDownloadedFile(DMUtils.getFileNameFromUrl(mStreamingUrl));
										int id = DMUtils.enqueueDownload(AudioStreamingActivity.this, mStreamingUrl, null, Download.MEDIA_AUDIO);
										DMUtils.startDMService(AudioStreamingActivity.this, id);
										AudioStreamingActivity.this.finish();
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										checkForDBCleanUp();
										AudioStreamingActivity.this.finish();
									}
								}).create());


					break;
		}
		return optionsDialog;
	}

	private void initStreamingDownloadAction(boolean saveSettings, int option)
	{
		// Cleared first so that only option 2 leaves the queued-download flag set.
		RealMediaStore.isAudioDownloadingQueued = false;

		if (saveSettings)
		{
			IMPUtil.setPref(this, "streaming_pref", option);
			// The option is saved as the default and the user is shown a message string about it.
			Toast.makeText(getApplicationContext(), R.string.info_reset_streaming, Toast.LENGTH_LONG).show();
		}

		// Other in-app playback is stopped unless the choice is download only.
		stopPlayback(option);

		if(option == 0)
		{
			Log.v(TAG, "playback");

			initStreaming();

			// Track App Page vIew
			ReportingManager.getReportingManager(getApplicationContext()).trackPageView("/audioStreamingStream");

		}else if(option == 1)
		{
			Log.v(TAG, "download");
			fileDownloadResultCode = DMUtils.checkToEnqueueDownload(getApplicationContext(), mStreamingUrl, null, Download.MEDIA_AUDIO);
			checkForFileDownloadCode();

			// Track App Page vIew
			ReportingManager.getReportingManager(getApplicationContext()).trackPageView("/audioStreamingDownload");
		}else if(option == 2)
		{
			Log.v(TAG, "playback & download");
			// Set before streaming so either track completion or the Back key will queue the
			// download.
			RealMediaStore.isAudioDownloadingQueued = true;
			initStreaming();

			// Track App Page vIew
			ReportingManager.getReportingManager(getApplicationContext()).trackPageView("/audioStreamingBoth");

		}
	}

	/**
	 * A clean result queues the download, starts the download service and finishes. The overwrite
	 * case shows a prompt and leaves the activity open. "Already queued" and database errors pick
	 * a specific message and may close the database, and any other code keeps the generic text;
	 * every path except overwrite ends with a toast and finish.
	 */
	private void checkForFileDownloadCode() {
		String errorText = "Error queueing download";
		if(fileDownloadResultCode == Download.AD_DOWNLOAD_OK ) {
			int id = DMUtils.enqueueDownload(this, mStreamingUrl, null, Download.MEDIA_AUDIO);
			DMUtils.startDMService(this, id);
			this.finish();
			return;
		}
		else if(fileDownloadResultCode == Download.AD_DOWNLOAD_FILE_OVERWRITE)
		{
			showDialog(FILE_OVERWRITE_DIALOG);
			return;
		} else if(fileDownloadResultCode == Download.AD_DOWNLOAD_ALREADY_QUEUED) {
			errorText = "Error! Download already queued.";
			checkForDBCleanUp();

		} else if(fileDownloadResultCode == Download.AD_DOWNLOAD_ERROR_DB_MISC) {
			errorText = "Error queueing download, check if SDCard is mounted or not full";
			checkForDBCleanUp();
		}

		Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
		this.finish();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		Log.d(TAG, "onKeyDown");
		boolean result = false;

		// Back during a playback-and-download session queues the download right away and consumes
		// the key. Every other key, including Back in other modes, takes the default handling.
		if( event.getKeyCode() == KeyEvent.KEYCODE_BACK && RealMediaStore.isAudioDownloadingQueued )
		{
			RealMediaStore.isAudioDownloadingQueued = false;
			fileDownloadResultCode = DMUtils.checkToEnqueueDownload(this, mStreamingUrl, null, Download.MEDIA_AUDIO);
			checkForFileDownloadCode();
			result = true;

		}
		else result = super.onKeyDown( keyCode, event );

		return result;
	}

	/**
	 * Pauses only if currently playing and records that fact, so the idle call state later resumes
	 * only playback a call interrupted.
	 */
	private void pause() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying())
		{
			mMediaPlayer.pause();
			RealMediaStore.audioStreamingWasPlaying = true;
			updatePlayPauseButtonImage();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request code 11 is the EULA screen; result code 2 closes the activity, and any other
		// result continues to the streaming choice.
		if(requestCode == 11) {
			mEulaShown = false;
			if(resultCode == 2) {
				finish();
			} else {
				checkStreamingSettings();
			}
		}
	}

	private void checkForDBCleanUp() {
		boolean appOpen = IMPUtil.getPref(this, "appLaunch", false);

		Log.i(TAG, "isActive:" + MediaUtils.isActive() + ", sDMService:" + DMUtils.sDMService);
		// The shared DataStore is closed only when the "appLaunch" preference is false, MediaUtils
		// reports nothing active, no media scan is running and no download service exists.
		if(!appOpen && !MediaUtils.isActive() && !RealMediaStore.mIsMediaScanning && DMUtils.sDMService == null) {
			Log.v(TAG, "Closing DB");
			DataStore.cleanUp();
		}
	}

	private void stopPlayback(int option) {
		// Option 1 is download only, so current in-app playback keeps running.
		if(option != 1) {
			MediaUtils.stop();
		}
	}

   private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
      @Override
      public void onCallStateChanged(int state, String incomingNumber) {
         AudioManager audioManager = null;
         switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
               // When the call ends, playback resumes only if pause() recorded that a call
               // interrupted it, and the flag is cleared so it resumes once.
               if(mMediaPlayer != null && RealMediaStore.audioStreamingWasPlaying) {
                  RealMediaStore.audioStreamingWasPlaying = false;
                  mMediaPlayer.start();
                  updatePlayPauseButtonImage();
                  mProgressUpdater.sendEmptyMessage(0);
               }
               break;

            case TelephonyManager.CALL_STATE_OFFHOOK :
               // Picking up or placing a call pauses playback.
               pause();
               break;

            case TelephonyManager.CALL_STATE_RINGING:
               audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
               int ringvolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
               // While ringing, playback pauses only when ring volume is above zero, so a silent
               // ring does not interrupt it.
               if (ringvolume > 0) {
                  pause();
               }
               break;

            default:
               break;
         }
      }
   };
}
