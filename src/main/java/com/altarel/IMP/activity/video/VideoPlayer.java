/*
 * Runs the video playback screen: it turns the launching intent into one FileListItem, picks the
 * MediaPlayer or the HelixMediaPlayer decoder for it, and drives playback through on-screen
 * transport controls, media keys, gestures and the seek bar. Control flows from setup() through
 * initUI() and doDecodeInit(). The decoder's surface view becomes visible, its SurfaceHolder
 * callback starts the data source, and the prepared, video-size and delayed background-handler
 * callbacks all meet in onTrulyPrepared(), which seeks to a resume point and starts playing. Every
 * transport action goes through helixCall(), which acts on mCurMediaPlayer, the player for
 * whichever decoder is active. Activity lifecycle callbacks share the static
 * Constants.isBackgroundPlaying flag with the surface callbacks, so a recreated screen rebuilds
 * its player and resumes at mSavedPosition. Play time is written to DataStore when the user leaves
 * an item, and free users are held to items that need system decoding.
 */
package com.altarel.IMP.activity.video;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zaldevel.ndkplayer.HelixMediaPlayer;
import com.altarel.IMP.AudioManagerHelper;
import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.activity.core.IMPPlayerActivity;
import com.altarel.IMP.adapter.AppListAdapter;
import com.altarel.IMP.com.Constants;
import com.altarel.IMP.home.EULAScreen;
import com.altarel.IMP.scanner.FileListItem;
import com.altarel.RealPlayer.R;
import com.altarel.billing.BillingManager;
import com.altarel.reporting.DLPStatsManager;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;
import com.altarel.util.TipsToastFactory;
import com.altarel.widget.RealAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as every listener for both players, as the seek bar listener and as the GestureDetector
 * listener; of the gesture callbacks only onLongPress and onSingleTapUp change playback or
 * controls.
 */
public class VideoPlayer extends IMPPlayerActivity implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener, SeekBar.OnSeekBarChangeListener,
		GestureDetector.OnGestureListener {

	/**
	 * Intent extra key holding the path or URL to play; when it is absent, setup() reads the
	 * intent's data string instead.
	 */
	public static final String VIDEO_URL = "VideoFile";
	private static final String TAG = "RP-VideoPlayer";
	/**
	 * Chooses between finishing and pausing when the screen turns off; with this set to false,
	 * mLockScreenReceiver pauses.
	 */
	private static final boolean bExitOnLockScreen = false;
	/**
	 * Preference key for mVideoMode; onStop() writes it and setup() reads it back with a default
	 * of 2.
	 */
	public static final String VIDEO_PLAYBACK_MODE = "pref_video_playback_mode";

	/**
	 * Milliseconds startHide(true) waits before mHideHandler hides the controls.
	 */
	private static final int CONTROLS_HIDE_TIME = 4000;
	/**
	 * Message code for fade-in steps on mMediaplayerHandler; onPause() removes pending messages
	 * with this code.
	 */
	private static final int FADEIN = 0;

	/**
	 * Command codes for helixCall(); HX_SEEK and HX_SET_VOLUME read a decimal number from the
	 * string argument, the rest ignore it.
	 */
	public static final int HX_PLAY = 0;
	public static final int HX_PAUSE = 1;
	public static final int HX_STOP = 2;
	public static final int HX_SEEK = 3;
	public static final int HX_RELEASE = 4;
	public static final int HX_SET_VOLUME = 5;

	/**
	 * Child indexes inside mViewFlipper; systemDecodeInit() and helixDecodeInit() show the child
	 * that belongs to their decoder.
	 */
	private static final int VIDEOPLAYER_SYSTEM_DECODE_SURFACEVIEW = 0;
	private static final int VIDEOPLAYER_HELIX_DECODE_SURFACEVIEW = 1;

	/**
	 * Step in milliseconds for each forward or rewind tap and for each tick of a held forward or
	 * rewind button.
	 */
	private static final int mFlingTime = 10000;
	/**
	 * Delay in milliseconds between one skip seek completing and the next skip step.
	 */
	private static final int mSkipDelay = 500; //ms
	/**
	 * First skip step in ms. While skipping, each step grows by mSkipFactor as long as the grown
	 * step stays below mMaximumSkipTime times mDuration.
	 */
	private static final float mInitialSkipTime = 5000.0f; //ms
	private static final float mSkipFactor = 1.4f;
	private static final float mMaximumSkipTime = 0.1f;  //portion of track length

	/**
	 * Static, so other classes can tell whether a player screen exists; true from onCreate() until
	 * onDestroy().
	 */
	public static boolean isActive = false;

	/**
	 * Scaling mode passed to the active IMPVideoView; the options menu cycles it with
	 * getNextMode().
	 */
	private int mVideoMode = IMPVideoView.VIDEO_PB_BEST;

	private boolean eulaOk = false;

	/**
	 * One surface view per decoder, both inside mViewFlipper; mIsNeedSysDecode decides which one
	 * gets the player, the menu mode and the thumbnail.
	 */
	private IMPVideoView mSystemSurfaceView = null;
	private IMPVideoView mHelixSurfaceView = null;
	private MediaPlayer mSystemMediaPlayer = null;
	private HelixMediaPlayer mHelixMediaPlayer = null;
	/**
	 * Whichever of mSystemMediaPlayer or mHelixMediaPlayer is active; finish() clears it, and
	 * every null check below covers that window.
	 */
	private MediaPlayer mCurMediaPlayer = null;
	
	private ViewFlipper mViewFlipper;

	/**
	 * True selects the platform MediaPlayer and the system surface, false selects
	 * HelixMediaPlayer; setup() sets it and playAnothorItem() changes it per item.
	 */
	private boolean mIsNeedSysDecode = false;

	/**
	 * For users who are not premium, only the category items that need system decoding; indexes
	 * match mVideoListPos, and getFreeMediaFile() reads from it.
	 */
	private ArrayList<FileListItem> mFreeVideoFileList = null;
	/**
	 * Index of the current item in its list; -1 with a length of 0 means the item was not opened
	 * from a list.
	 */
	private int mVideoListPos = -1;
	private int mVideoListLength = 0;

	private String mCategoryName = null;
	private int mDuration = 0;
	/**
	 * Playback position in ms kept across pause, save and restore; onTrulyPrepared() seeks to it
	 * when resuming from the background.
	 */
	private int mSavedPosition = 0;
	private ProgressDialog mProgressDialog = null;
	/**
	 * False for the first-run (oobe) intent; showControls() then never shows the controls and
	 * fling() ignores seeks.
	 */
	private boolean mControlsEnabled = true;
	/**
	 * Whether onTrulyPrepared() should start playback or leave the play button showing; saved and
	 * restored as "isPlaying".
	 */
	private boolean mStartPlayback = true;
	/**
	 * Set by onPrepared(). onTrulyPrepared() does nothing while it is false, and
	 * helixCall(HX_PLAY) prepares instead of starting.
	 */
	private boolean mPrepared = false;
	/**
	 * When true the seek bar's secondary progress limits how far a drag can seek; updatePosition()
	 * clears it at 100%.
	 */
	private boolean mSecondaryProgressActive = false;
	/**
	 * Set in onUserLeaveHint() so onSaveInstanceState() keeps the play state recorded there and
	 * onResume() shows the loading dialog again.
	 */
	private boolean mHomeButtonPressed = false;

	private AudioManager mAudioManager;
	private int mMaxVol = 0;
	private View mControls;
	private Button mPlayButton;
	private Button mPauseButton;
	private Button mForwardButon;
	private Button mRewindButton;
	private Button mPreviousButton;
	private Button mPreviousButtonDisabled;
	private Button mNextButton;
	private Button mNextButtonDisabled;
	private SeekBar mSeekBar;
	private ProgressBar mProgressBar;
	private TextView mPosText;
	private TextView mDurText;

	/* Member variables for fast forward and fast rewind */
	private float mSkipTime	 = mInitialSkipTime;

	/* Member variables for URI to be played */
	private String mURL;
	private FileListItem mCurItem;

	//This flag is used to prevent finish from being called more than once
	private boolean mFinishQueued = false;
	private boolean mPlayAll = false;
	private boolean mFromWebBrowser = false;
	private boolean mFromOtherApp = false;
	private boolean mWasFromIMP = true;
	private boolean mAudioFocusSupported = false;
	private AudioManagerHelper mAudioManagerHelper = null;

	private boolean mFastforwarding = false;
	private boolean mFastRewinding = false;
	private GestureDetector mGestureDector;
	/**
	 * True while the error dialog is shown; a second onError() during that time finishes at once
	 * instead of stacking dialogs.
	 */
	private boolean mErrorDlgUp = false;
	/**
	 * True while a skip key or a held previous/next button is active; onSeekComplete() schedules
	 * the next skip step only then.
	 */
	private boolean mSkipping = false;
	/**
	 * Target volume (0..100) the fade-in climbs to; set from outside through setLastVolume().
	 */
	private int mLastVolume = 0;

	/**
	 * Created lazily by startAndFadeIn() and dropped in onPause(), so a fade-in does not carry
	 * over a pause.
	 */
	private Handler mMediaplayerHandler = null;
	private Handler mProgressHandler;
	private Handler mHideHandler;
	/**
	 * Integer value unboxed to the int message code for removeMessages and
	 * sendEmptyMessageDelayed.
	 */
	private static final Integer MSG_HIDE_CONTROLS = 0;

	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = null;

	private RealAlertDialog mErrorDlg = null;

	private Dialog mShareContentDlg = null;
	private boolean mCurItemPremium = true;
	/**
	 * Cleared by checkIsPremium() for users who are not premium; setup() builds mFreeVideoFileList
	 * only when it is false.
	 */
	private boolean mPremiumVersion = true; // premium mode or UnPremium mode

	//This flag is used to skip storing into the database
	private boolean mDataStoreException = false;
	/**
	 * Makes HelixSurfaceViewCallBack.surfaceChanged() attach the display once per background
	 * resume; surfaceCreated() and onDestroy() reset it.
	 */
	private boolean mIsHolderSet = false;

	/* Listeners for onscreen transport buttons */
	private View.OnClickListener mPlayListener = new View.OnClickListener()
	{
		// Shows the controls and arms the auto-hide before starting, so they fade 4 s into
		// playback.
		public void onClick(View v)
		{
			showControls(true);
			startHide(true);
			helixCall(HX_PLAY, "");
		}
	};

	private View.OnClickListener mPauseListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Cancels any pending hide; HX_PAUSE then shows the controls, so they stay up while
			// paused.
			startHide(false);
			helixCall(HX_PAUSE, "");
		}
	};

	private View.OnClickListener mPreviousListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Saves the current position for the item being left before playPrevMediaFile()
			// replaces mCurItem.
			doUpdatePlaytime(false, mCurItem);
			playPrevMediaFile(mCurItem, mCategoryName, false);
		}
	};

	private View.OnClickListener mNextListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			doUpdatePlaytime(false, mCurItem);
			playNextMediaFile(mCurItem, mCategoryName, false);
		}
	};

	private View.OnClickListener mForwardListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			startHide(false);
			fling(mFlingTime);
		}
	};

	private View.OnClickListener mRewindListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			startHide(false);
			fling(-mFlingTime);
		}
	};

	private View.OnLongClickListener mPreviousLongListener = new View.OnLongClickListener()
	{
		// A long press on previous starts a backward skip that speeds up; mPreviousTouchedListener
		// stops it when the finger lifts.
		public boolean onLongClick(View v) 
		{
			startHide(false);
			beginSkip(-mInitialSkipTime);
			return true;
		}
	};

	private View.OnLongClickListener mNextLongListener = new View.OnLongClickListener()
	{
		public boolean onLongClick(View v) 
		{
			startHide(false);
			beginSkip(mInitialSkipTime);
			return true;
		}
	};

	private View.OnTouchListener mPreviousTouchedListener = new View.OnTouchListener()
	{
		// Returns false so the button still receives its click and long-click events; lifting,
		// cancelling or leaving the button ends skipping and re-arms the auto-hide.
		public boolean onTouch(View vBtn, MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_OUTSIDE:
					endSkip();
					startHide(true);
			}
	        return false;
	    }
	};

	private View.OnTouchListener mNextTouchedListener = new View.OnTouchListener()
	{
		// Same as mPreviousTouchedListener, for the next button's forward skip.
		public boolean onTouch(View vBtn, MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_OUTSIDE:
					endSkip();
					startHide(true);
		    }
	        return false;
	    }
	};

	private View.OnLongClickListener mTransportControlLongClickedListener = new View.OnLongClickListener()
	{
		// Starts repeating 10 s seeks on forward or rewind by setting the matching flag and
		// sending the first handler message; returning false for other ids lets them keep their
		// default long-click handling.
		public boolean onLongClick(View vBtn)
		{
			boolean longClickedHandled = true;
			final int id = vBtn.getId();
			
			startHide(false);
			
			if(R.id.forward ==  id)
			{
				mFastforwarding = true;
				mFastforwarder.sendEmptyMessage(0);
			}
			else if(R.id.rewind ==  id)
			{
				mFastRewinding = true;
				mFastRewinder.sendEmptyMessage(0);
			}
			else
			{  // did not handle click event
				longClickedHandled = false;
			}
					
			return longClickedHandled;
		}
	};
	
	private View.OnTouchListener mTransportControlTouchedListener = new View.OnTouchListener()
	{
		// Only ACTION_UP clears the repeat flag; the handler then stops re-posting after its
		// current tick. Returning false keeps the click and long-click listeners working.
		public boolean onTouch(View vBtn, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				final int id = vBtn.getId();
				
				if(R.id.forward ==  id)
				{
					mFastforwarding = false;
				}
				else if(R.id.rewind ==  id)
				{
					mFastRewinding = false;
				}
			}
			return false;
		}
	};
	
	/**
	 * Seeks forward 10 s on each message and sends itself another message 500 ms later while
	 * mFastforwarding is set, so holding forward moves 10 s every half second.
	 */
	private Handler mFastforwarder = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			fling(mFlingTime);
			if (mFastforwarding)
			{
				mFastforwarder.sendEmptyMessageDelayed(0, 500);
			}
		}
	};
	
	/**
	 * Backward version of mFastforwarder, driven by mFastRewinding.
	 */
	private Handler mFastRewinder = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			fling(-mFlingTime);
			if (mFastRewinding)
			{
				mFastRewinder.sendEmptyMessageDelayed(0, 500);
			}
		}
	};
	
	/**
	 * One skip step: seek by mSkipTime, then grow it. The next step is sent by onSeekComplete().
	 * Example with mDuration 600000 (cap 60000): 5000, 7000, 9800, 13720, 19208, 26891, 37648,
	 * 52707; the next value 73789 passes the cap, so the step stays at 52707.
	 */
	private Handler mSkipHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);

			fling(mSkipTime);
			if (Math.abs(mSkipTime * mSkipFactor) < (mDuration * mMaximumSkipTime))
			{
				mSkipTime *= mSkipFactor;
			}
		}
	};

	/**
	 * Receives the prepared player 800 ms after onPrepared() found a zero video size. If the size
	 * is still zero, it puts a still image behind the surface and finishes preparation itself.
	 * Otherwise onVideoSizeChanged() has already done that.
	 */
	private Handler mBackgroundHandler = new Handler()
	{
		@Override
		public void dispatchMessage(Message msg)
		{
			if (msg.obj != null)
			{
				MediaPlayer mp = (MediaPlayer) msg.obj;

				int vwidth = 0, vheight = 0;
				try
				{
					vwidth = mp.getVideoWidth();
					vheight = mp.getVideoHeight();
				}
				catch (IllegalStateException e)
				{
					Log.e(TAG, e.getMessage());
				}

				// Width or height 0 is also what remains when the size query threw
				// IllegalStateException, so such players take this path too.
				if (vwidth == 0 || vheight == 0)
				{
					Bitmap b = null;
					// A thumbnail is looked for only when the current item is not the last of its
					// list; with the default position -1 and length 0, -1 < -1 is false and none
					// is looked for.
					if (mCurItem != null && mVideoListPos < (mVideoListLength - 1))
					{
						int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
						if (sdkVersion >= 5)
						{
							try
							{
								if (mIsNeedSysDecode)
								{
									// Finds the MediaStore _ID of the row whose DATA column equals
									// the item's path, then asks for the MINI_KIND thumbnail at
									// full sample size.
									String[] projection = new String[] { MediaStore.Video.VideoColumns._ID };
									Cursor c = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
											MediaStore.Video.VideoColumns.DATA + "=?", new String[] { mCurItem.getPath() }, null);
									if (c != null && c.moveToFirst())
									{
										long origId = c.getLong(c.getColumnIndex(MediaStore.Video.VideoColumns._ID));
										if (origId >= 0)
										{
											BitmapFactory.Options options = new BitmapFactory.Options();
											options.inSampleSize = 1;
											b = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), origId,
													MediaStore.Video.Thumbnails.MINI_KIND, options);
										}
										c.close();
									}
								}
								else
								{
									HelixMediaData.getInstance(VideoPlayer.this).setFilePath(mCurItem.getPath());
									b = HelixMediaData.getInstance(VideoPlayer.this).getSnapshot();
								}
							}
							catch (VerifyError e)
							{
								Log.w(TAG, "VerifyError: Unsupported video getThumbnail.");
							}
							catch (NoSuchMethodError e)
							{
								Log.w(TAG, "NoSuchMethodError: Unsupported video getThumbnail.");
							}
						}
					}

					if (b != null)
					{
						if (mIsNeedSysDecode)
						{
							mSystemSurfaceView.setBackgroundDrawable(new BitmapDrawable(getResources(), b));
						}
						else
						{
							mHelixSurfaceView.setBackgroundDrawable(new BitmapDrawable(getResources(), b));
						}
					}
					else
					{
						if (mIsNeedSysDecode)
						{
							mSystemSurfaceView.setBackgroundResource(R.drawable.missing_music);
						}
						else
						{
							mHelixSurfaceView.setBackgroundResource(R.drawable.missing_music);
						}
					}
					// Finishes preparation here because no size-change callback came for a
					// zero-size video.
					onTrulyPrepared(mp);
				}
			}

			// The base dispatch still runs, after the thumbnail work, for every message, including
			// those without a player.
			super.dispatchMessage(msg);
		}
	};

	/**
	 * Registered in onStart() for ACTION_SCREEN_OFF; does nothing unless a video is playing.
	 */
	private BroadcastReceiver mLockScreenReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "Lock screen received");
			
			// Pause the video if it's playing
			if(isPlaying() == true)
			{
				if(bExitOnLockScreen)
				{
					finish();
				}
				else
				{
					if (mAudioFocusSupported && mAudioManagerHelper != null)
					{
						// Calls setPausedByTransientLossOfFocus(false) before pausing, as HX_STOP
						// also does.
						mAudioManagerHelper.setPausedByTransientLossOfFocus(false);
					}
					helixCall(HX_PAUSE, "");
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle bundle)
	{
		// Set before super.onCreate() so isActive is already true while the base class creates.
		isActive = true;
		super.onCreate(bundle);

		Log.d(TAG, "onCreate " + getPlayerHandle());
		eulaOk = EULAScreen.checkForEULATermsAccepted(this);
		// Without accepted EULA terms, setup() waits until onActivityResult() with request code
		// 11.
		if (eulaOk == false)
		{
			/*
			 * User hasn't accepted the EULA terms - bring up the activity to
			 * view them
			 */
			Intent intent = new Intent(this, EULAScreen.class);
			this.startActivityForResult(intent, 11);
			Log.d(TAG, "onCreate:EULA SHOWN");
		}
		else
		{
			setup();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if(eulaOk)
		{
			IntentFilter f = new IntentFilter();
			f.addAction(Intent.ACTION_SCREEN_OFF);
			// Registered only when eulaOk, matching the eulaOk guard around unregisterReceiver()
			// in onStop().
			registerReceiver(mLockScreenReceiver, new IntentFilter(f));
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume");
		if (eulaOk)
		{
			if(mCurItemPremium) 
			{
				checkSDCardStateWithChangeActions();
				checkNetworkConnectivityWithChangeActions();
				// && binds tighter than ||: the dialog shows when not prepared and not resuming
				// from the background, or when content type is 0 or 1 and the user had left with
				// Home.
				if (!mPrepared && ! Constants.isBackgroundPlaying || 
						((MediaUtils.getContentType(mURL) == 0 ||
						  MediaUtils.getContentType(mURL) == 1) && mHomeButtonPressed))
				{
					mProgressDialog = new ProgressDialog(this);
					mProgressDialog.setMessage(getResources().getString(R.string.loading_video));
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.setCancelable(true);
					// Cancelling the loading dialog goes to mProgressCancelListener, which
					// finishes the screen.
					mProgressDialog.setOnCancelListener(mProgressCancelListener);
					mProgressDialog.show();
				}
				showControls(true);
				if(mHomeButtonPressed)
				{
					mHomeButtonPressed = false;
				}
			}
			
		}
	}

	@Override
	public void onUserLeaveHint()
	{
		// Records whether playback was running when the user left, so onTrulyPrepared() after
		// return can resume or stay paused.
		if(isPlaying())
		{
			helixCall(HX_PAUSE, "");
			mStartPlayback = true;
		}
		else
		{
			mStartPlayback = false;
		}
		mHomeButtonPressed = true;
	}

	@Override
	protected void onPause()
	{
		Log.d(TAG, "onPause");
		if (eulaOk)
		{
			if (mMediaplayerHandler != null) 
			{
				// Stops any running fade-in; a later startAndFadeIn() creates a fresh handler.
				mMediaplayerHandler.removeMessages(FADEIN);
				mMediaplayerHandler = null;
			}

			// Keeps the position only when the screen is not finishing, so it is there for
			// onSaveInstanceState() and the background resume.
			if (! isFinishing() && mCurMediaPlayer != null)
			{
				mSavedPosition = mCurMediaPlayer.getCurrentPosition();
			}
			showControls(false);
		}
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		Log.d(TAG, "onStop()");
		if (eulaOk)
		{
			// Writes the current mode so the next setup() starts with it.
			IMPUtil.setPref(this, VIDEO_PLAYBACK_MODE, mVideoMode);
			unregisterReceiver(mLockScreenReceiver);
			
			if (mAudioFocusSupported && mAudioManagerHelper != null)
			{
				mAudioManagerHelper.abandonAudioFocus(mAudioManager, mAudioFocusListener);
			}
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "onDestroy " + getPlayerHandle());
		isActive = false;
		// Clears the shared resume flag so the next player screen starts fresh.
		Constants.isBackgroundPlaying = false;
		mHomeButtonPressed = false;

		mFastforwarding = false;
		mFastRewinding = false;
		mIsHolderSet = false;

		// Releases both players whichever is active; each uninit method is a no-op when its player
		// is null.
		helixDecodeUnInit();
		systemDecodeUnInit();
		if (mErrorDlg != null)
		{
			mErrorDlg.dismiss();
			mErrorDlg = null;
			mErrorDlgUp = false;
		}

		if (mShareContentDlg != null)
		{
			mShareContentDlg.dismiss();
			mShareContentDlg = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		if(eulaOk)
		{
			// After a Home press, onUserLeaveHint() already paused and recorded the state, so it
			// is not read again here.
			if (mHomeButtonPressed == false)
			{
				mStartPlayback = isPlaying();
				if(mStartPlayback)
					helixCall(HX_PAUSE, "");
			}

			if (mCurMediaPlayer != null)
			{
				mSavedPosition = mCurMediaPlayer.getCurrentPosition();
			}

			// Marks a background resume: the surface callbacks rebuild the player, and
			// onTrulyPrepared() starts from mSavedPosition instead of the stored play time.
			Constants.isBackgroundPlaying = true;
			mPrepared = false;
			Log.d(TAG, "MEDIA onSaveInstanceState: " + mSavedPosition);
			bundle.putInt("position", mSavedPosition);
			bundle.putBoolean("isPlaying", mStartPlayback);
		}
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
		// Logs the field values from before the bundle is read.
		Log.d(TAG, "MEDIA onRestoreInstanceState: " + mSavedPosition + " startPlayback=" + mStartPlayback);
		if(eulaOk)
		{
			mSavedPosition = bundle.getInt("position");
			mStartPlayback = bundle.getBoolean("isPlaying");
		}
	}

	@Override
	public void finish()
	{
		// Dismisses the loading dialog before the screen closes.
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		if (mCurMediaPlayer != null)
		{
			if(isPlaying())
			{
				mCurMediaPlayer.stop();
			}
			// Players are not released here; onDestroy() releases both through the uninit methods.
			mCurMediaPlayer = null;
		}

		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request 11 is the EULA screen: result code 2 finishes, any other result runs setup();
		// any other request code finishes.
		if (requestCode == 11)
		{
			if(resultCode == 2)
			{
				finish();
			}
			else
			{
				setup();
			}
		}
		else
		{
			finish();
		}
	}

	@Override
	protected void onNetworkDisconnected()
	{
		// Acts only for content type 1, and alerts only when a player exists.
		if (MediaUtils.getContentType(mURL) == 1)
		{
			if (mCurMediaPlayer != null)
			{
				mCurMediaPlayer.pause();
				IMPUtil.networkLostAlert(this, getResources().getString(R.string.lost_network_connection_confirmation));
			}
		}
	}

	@Override
	protected void onSDCardUnmounted() 
	{
		int contentType = MediaUtils.getContentType(mURL);
		// Pauses and alerts for content types 0, 2, 3, 4 and 5; type 1 is left to
		// onNetworkDisconnected().
		if (contentType == 0 || 
			contentType == 2 || 
			contentType == 3 || 
			contentType == 4 || 
			contentType == 5)
		{
			if (mCurMediaPlayer != null)
			{
				mCurMediaPlayer.pause();
			}
			IMPUtil.sdUnmountedAlert(this, getResources().getString(R.string.sd_unmounted_confirmation));
		}
	}
	
	public boolean onTrackballEvent(MotionEvent ev)
	{
		Log.d(TAG, "OnTrackballEvent: ");

		// Any trackball movement reveals the controls and, only while playing, schedules their
		// hiding.
		showControls(true);
		startHide(isPlaying());
		return false;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		// All touches go to mGestureDector, which calls back onLongPress() and onSingleTapUp().
		if (mGestureDector != null)
			mGestureDector.onTouchEvent(event);

		//Have to return true, otherwise the gesture won't be detected
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bKeyHandled = true;
		switch (keyCode)
		{
			// Media keys: previous and next step through the list, play/pause and headset hook
			// toggle, stop pauses at 0, and fast-forward and rewind start a growing skip that
			// onKeyUp() ends.
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			{
				playPrevMediaFile(mCurItem, mCategoryName, false);
			}
			break;

			case KeyEvent.KEYCODE_MEDIA_NEXT:
			{
				playNextMediaFile(mCurItem, mCategoryName, false);
			}
			break;

			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_HEADSETHOOK:
			{
				togglePlayPause();
			}
			break;

			case KeyEvent.KEYCODE_MEDIA_STOP:
			{
				stop();
			}
			break;

			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			{
				beginSkip(mInitialSkipTime);
			}
			break;

			case KeyEvent.KEYCODE_MEDIA_REWIND:
			{
				beginSkip(-mInitialSkipTime);
			}
			break;

			default:
			{
				bKeyHandled = super.onKeyDown(keyCode, event);
			}
			break;
		}
		return bKeyHandled;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean bKeyHandled = true;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			{
				endSkip();
			}
			break;

			default:
			{
				bKeyHandled = super.onKeyUp(keyCode, event);
			}
			break;
		}
		return bKeyHandled;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		//catch Back button
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// Saves the play time on Back key-down, before the activity handles the key and
			// finishes.
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				Log.d(TAG, "Back Key Pressed");
				//Flag when back button is pressed because
				//sometimes this keydown is captured before onCompletion()
				mFinishQueued = true;
				//only store the play time when the database is usable
				if (DataStore.isDBInitialized() && !mDataStoreException)
					doUpdatePlaytime(false, mCurItem);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Menu item 0 of video_player_menu is hidden for network URLs; contains() makes "https"
		// match "http".
		getMenuInflater().inflate(R.menu.video_player_menu, menu);

		Uri uri = Uri.parse(mURL);
		String scheme = uri.getScheme();
		if(scheme != null)
		{
			if (scheme.contains("http") || scheme.contains("rtsp"))
			{
				MenuItem shareConent_item = menu.getItem(0);
				shareConent_item.setVisible(false);
			}
		}

		// The mode item shows the mode a tap would switch to, taken from the active surface view.
		MenuItem video_mode_item = menu.findItem(R.id.videoMode);
		if(video_mode_item != null)
		{	
			int nextMode;
			if (mIsNeedSysDecode)
			{
				nextMode = mSystemSurfaceView.getNextMode(mVideoMode);
			}
			else 
			{
				nextMode = mHelixSurfaceView.getNextMode(mVideoMode);
			}
			videoModeMenu(nextMode, video_mode_item);
		}

		return true;
	}

	/* Called when the menu's showing */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem video_mode_item = menu.findItem(R.id.videoMode);
		if(video_mode_item != null) 
		{
			int nextMode;
			if (mIsNeedSysDecode)
			{
				nextMode = mSystemSurfaceView.getNextMode(mVideoMode);
			}
			else 
			{
				nextMode = mHelixSurfaceView.getNextMode(mVideoMode);
			}
			videoModeMenu(nextMode, video_mode_item);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/* Called when a menu item is selected */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int item_id = item.getItemId();
		switch (item_id)
		{
			case R.id.share:
			{
				shareVideoContent(this, mURL, IMPUtil.VideoType);
			}
			break;
			
			case R.id.videoMode:
			{
				int nextMode;
				if (mIsNeedSysDecode)
				{
					nextMode = mSystemSurfaceView.getNextMode(mVideoMode);
				}
				else 
				{
					nextMode = mHelixSurfaceView.getNextMode(mVideoMode);
				}

				// Stores the new mode, relabels the item to show the mode that follows, and
				// applies the mode to the active surface view.
				mVideoMode = nextMode;
				videoModeMenu(mVideoMode, item);
				if (mIsNeedSysDecode)
					mSystemSurfaceView.setVideoMode(mVideoMode);
				else
					mHelixSurfaceView.setVideoMode(mVideoMode);

			}
			break;

			case R.id.back_button:
			{
				do_back_button();
			}
			break;
		}
		return true;
	}

	/* Change the player dimensions on size change */
	public void onVideoSizeChanged(MediaPlayer mp, int arg1, int arg2)
	{
		// Calls setFixedSize only for non-zero sizes on the active surface, then removes any
		// placeholder background and finishes preparation.
		int vwidth = mp.getVideoWidth();
		int vheight = mp.getVideoHeight();

		Log.d(TAG, "onVideoSizeChanged, vwidth = " + vwidth + " vheight = " + vheight + " arg1 = " + arg1 + " arg2 = " + arg2);
		if (!mIsNeedSysDecode && arg1!=0 && arg2!=0)
		{
			mHelixSurfaceView.getHolder().setFixedSize(arg1, arg2);
		}
		if (mIsNeedSysDecode && arg1!=0 && arg2!=0)
		{
			mSystemSurfaceView.getHolder().setFixedSize(arg1, arg2);
		}

		if (mIsNeedSysDecode)
		{
			mSystemSurfaceView.setBackgroundDrawable(null);
		}
		else
		{
			mHelixSurfaceView.setBackgroundDrawable(null);
		}
		// onTrulyPrepared() does nothing until mPrepared is true, so a size change that arrives
		// before onPrepared() does not start playback early.
		onTrulyPrepared(mp);
	}

	/* Handle changed progress from user seeking in bar */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
	{
		// Reacts only to user drags, so the setProgress() calls in updatePosition() do not start
		// seeks.
		if (fromTouch)
		{
			if (seekBar == mSeekBar)
			{
				// Progress is a percentage. Example: progress 40 with mDuration 300000 seeks to
				// 120000 ms; with active secondary progress 25, the target becomes 75000 ms.
				int nPos = (int) (((mSecondaryProgressActive && (progress > seekBar.getSecondaryProgress()))?
						seekBar.getSecondaryProgress() : progress) / 100.0f * mDuration);
				
				helixCall(HX_SEEK, Integer.toString(nPos));
				startHide(isPlaying());
			}
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar)
	{
		startHide(isPlaying());
	}

	public void onStopTrackingTouch(SeekBar seekBar)
	{

	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		// Hides after 4 s only when this press starts playback; pausing keeps the controls up.
		boolean bPlaying = isPlaying();
		showControls(true);
		startHide(!bPlaying);
		togglePlayPause();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		// A tap toggles the controls; showing them arms auto-hide only while playing.
		if (mControls.getVisibility() != View.VISIBLE)
		{
			showControls(true);
			startHide(isPlaying());
		}
		else
		{
			showControls(false);
			startHide(false);
		}
		return true;
	}

	/* Updates the seek bar when playback is started */
	public void onPrepared(MediaPlayer mp)
	{
		Log.d(TAG, "MEDIA onPrepared called");
		// Set first so any onTrulyPrepared() call reached from here proceeds.
		mPrepared = true;
		if (mp != null)
		{
			int vwidth = mp.getVideoWidth();
			int vheight = mp.getVideoHeight();
			Log.d(TAG, "onPrepared mp size " + vwidth + " " + vheight);

			mp.setOnSeekCompleteListener(this);
			mp.setOnBufferingUpdateListener(this);

			// With a zero size the video may not be known yet: wait for onVideoSizeChanged() or,
			// after 800 ms, mBackgroundHandler.
			if (vwidth == 0 || vheight == 0)
			{
				mp.setOnVideoSizeChangedListener(this);
				Message msg = Message.obtain();
				msg.obj = mp;
				mBackgroundHandler.sendMessageDelayed(msg, 800);
			}
			else
			{
				onTrulyPrepared(mp);
			}
		}
	}

	/* Method is called upon completion of seeking */
	public void onSeekComplete(MediaPlayer mp)
	{
		// Refreshes the position display, then continues a skip by sending the next step after 500
		// ms.
		updatePosition(true);
		
		if (mSkipping)
		{
			mSkipHandler.sendEmptyMessageDelayed(0, mSkipDelay);
		}
	}

	/* Error handle for the MediaPlayer */
	public boolean onError(MediaPlayer player, int what, int extra)
	{		
		Log.e(TAG,"player:" + player + ", what:" + what + ", extra:" + extra);
		// The loading dialog is removed first so the error dialog is not stacked over it.
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		int errorMsg = R.string.unable_to_play_content;
		
		switch (what) 
		{
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			{
				Log.d(TAG, " MediaPlayer.MEDIA_ERROR_SERVER_DIED !");
			}
			break;
			
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			{
				errorMsg = R.string.unable_to_play_content;
				Log.d(TAG, " MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK !");
			}
			break;
			
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			{
				// For MEDIA_ERROR_UNKNOWN, extra -10, -4 and -2 select specific messages; other
				// values keep the default message.
				switch (extra)
				{
					case -10:
					{
						errorMsg = R.string.media_file_corrupted;
					}
					break;
					
					case -4:
					{
						errorMsg = R.string.media_file_type_not_supported;
					}
					break;
					case -2:
					{
						errorMsg = R.string.error_due_to_cancelation;
					}
					break;
				}
			}
			break;
		}

		// The first error shows a dialog whose Close button or Back key finishes; a second error
		// while it is up finishes directly.
		if (mErrorDlgUp == false)
		{
			mErrorDlgUp = true;
			mErrorDlg = new RealAlertDialog.Builder(this).create();
			mErrorDlg.setTitle(R.string.video_playback_error);
			mErrorDlg.setMessage(getString(errorMsg));
			mErrorDlg.setIcon(android.R.drawable.stat_notify_error);
			mErrorDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.close), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					mErrorDlgUp = false;
					finish();
				}
			});

			mErrorDlg.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						mErrorDlgUp = false;
						finish();
					}
					// Returning false lets the dialog's default key handling run after finish().
					return false;
				}
			});
			mErrorDlg.show();
		}
		else
		{
			mErrorDlgUp = false;
			finish();
		}
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion().
		return true; 
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		if (percent >= 100)
		{
			Log.d(TAG, "onBufferingUpdate completed, 100%");	
		}
		
	    /* Fetch the duration once buffering is complete if it is still unknown */
	    if ((percent == 100) && (mDuration <= 0) && (mPrepared == true))
	    {
	        getDuration();
		}
	}

	/* Playback has reached the end */
	public void onCompletion(MediaPlayer mp)
	{
		Log.d(TAG, "MEDIA onCompletion called");
		boolean bPlayingNext = false;
		// isComplete true stores position 0 for the finished item.
		doUpdatePlaytime(true, mCurItem);
		/*
		 * Check for playAll=true when files is played from List View
		 */
		if (mPlayAll)
		{
			bPlayingNext = playNextMediaFile(mCurItem, mCategoryName, false);
		}
		// If the Back key already queued a finish, it is not repeated; otherwise the screen closes
		// unless a next item started.
		if(mFinishQueued)
		{
			Log.d(TAG, "onCompletion:finish skipped as it was already queued up");
		}
		else if (!bPlayingNext)
		{
			Log.d(TAG, "onCompletion:calling finish");
			mFinishQueued = true;
			finish();
		}
	}

	/**
	 * Loads intent and local member variables
	 */
	private void setup()
	{
		// Reads the stored scaling mode, then works out mURL, mCurItem, the decoder and the list
		// position from the intent before any view exists.
		mVideoMode = (int) IMPUtil.getPref(this, VIDEO_PLAYBACK_MODE, 2L);

		/* Set up the intent for the activity */
		Intent intent = getIntent();

		boolean isOOBEScreen = intent.getBooleanExtra("oobe", false);
		// First-run playback: best-fit mode, no controls, and mFromWebBrowser set so previous and
		// next stay disabled.
		if( true == isOOBEScreen)
		{
			// This is OOBE Screen
			// NO FULL SCREEN
			mVideoMode = IMPVideoView.VIDEO_PB_BEST;
			// DISABLE CONTROLS
			mControlsEnabled = false;
			mFromWebBrowser = true;	//also hides the previous/next buttons
		}
		
		mURL = intent.getStringExtra(VIDEO_URL);
		Log.d(TAG, "MEDIA onCreate URL = " + mURL);
		mPlayAll = intent.getBooleanExtra("playAll", false);

		boolean isDownloadingQueued = intent.getBooleanExtra("downloadingQueued", false);
		// Returns result code 1 to the caller when the intent marked a queued download.
		if(isDownloadingQueued)
		{
			setResult(1);
		}

		IMPUtil.checkIsPremium(this);

		// No VideoFile extra: the URL comes from the intent data, handled by scheme. http, https,
		// rtsp and the youtube extra stream; file and content play a local file; any other scheme
		// finishes.
		if(mURL == null)
		{
			mURL = intent.getDataString();
			Uri uri = Uri.parse(mURL);
			String scheme = intent.getScheme();
			Log.d(TAG, "onCreate mURL = " + mURL + " scheme = " + scheme + " uri = " + uri);
			boolean isYoutube = intent.getBooleanExtra("com.altarel.IMP.RealPlayer.isYoutube", false);
			
			if((null != scheme && null != mURL) || isYoutube)
			{
				FileListItem item = new FileListItem();
				// The MIME type decides the decoder: realvideo and x-pn-realaudio need
				// HelixMediaPlayer, any other type uses the system player, and with no type the
				// URL's extension decides.
				if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme) || isYoutube)
				{
					MediaUtils.addToRecents(this, mURL, 1);
					item.setUri(Uri.parse(mURL));
					Log.d(TAG,  "mURL " + mURL);
					String mimeType = intent.getType();//null if not set
					Log.d(TAG,  "From web, mimeType is " + mimeType);
					if (mimeType != null)
					{
						if (mimeType.startsWith("video/realvideo") || mimeType.startsWith("audio/x-pn-realaudio"))
						{
							mIsNeedSysDecode = false;
							DLPStatsManager.getInstance(this).trackEvent("frmvb", 1);
						}
						else 
						{
							mIsNeedSysDecode = true;
						}
					}
					else 
					{
						String mediaType = mURL.toLowerCase().trim().substring(mURL.lastIndexOf(".") + 1);
						if(mediaType == null)
						{
							// do not know what type the media file is
							// assume it is according to youtube
							mIsNeedSysDecode = true;
						}
						else
						{
							item.setMediaType(mediaType);
							mIsNeedSysDecode = item.isNeedSysDecode(this, item.getMediaType());
						}						
					}
					
					Log.d(TAG,  "From web, mIsNeedSysDecode is " + mIsNeedSysDecode);	

					// A user who is not premium cannot stream an item that needs HelixMediaPlayer;
					// the screen finishes and the premium screen opens.
					if (!BillingManager.IS_PREMIUM && !mIsNeedSysDecode) 
					{
						mCurItemPremium = false;
						showPremiumActivity(this);
						return;
					}
					
					mFromWebBrowser = true;
					mCurItem = item;
				}
				else if ("file".equalsIgnoreCase(scheme))
				{
					// For file URIs the path comes from the URI and the media type from the last
					// segment's extension.
					String name = uri.getLastPathSegment();
					String mediaFullPath = uri.getPath();
					MediaUtils.addToRecents(this, mediaFullPath, 1);
					if(item.getMediaType() == null)
					{
						String mediaType = name.toLowerCase().trim().substring(name.lastIndexOf(".") +1);
						if(mediaType == null)
						{
							//then it may be a youtube movie
							finish();
							return;
						}
						item.setMediaType(mediaType);
					}
					
					mCurItemPremium = checkIsPremium(this, item.getMediaType());
					if(!mCurItemPremium) 
					{
						showPremiumActivity(this);
						return;
					}
					
					item.setPath(mediaFullPath);
					mIsNeedSysDecode = item.isNeedSysDecode(this, item.getMediaType());
					
					mFromOtherApp = true;
					mCurItem = item;
					
				}
				
				else if ("content".equalsIgnoreCase(scheme))
				{
					// For content URIs the _display_name and _data columns of the first row give
					// the name and path; a null cursor finishes.
					Cursor c = getContentResolver().query(uri, null, null, null, null);
					if(c == null)
					{
						finish();
						return;
					}
					
					if (c.moveToFirst()) 
					{
						String name = c.getString(c.getColumnIndex("_display_name"));
						String mediaFullPath = c.getString(c.getColumnIndex("_data"));
						if(item.getMediaType() == null)
						{
							String mediaType = name.toLowerCase().trim().substring(name.lastIndexOf(".") +1);
							if(mediaType == null)
							{
								//then it may be a youtube movie
								finish();
								return;
							}
							item.setMediaType(mediaType);
						}
							
						mCurItemPremium = checkIsPremium(this, item.getMediaType());
						if(!mCurItemPremium) 
						{
							showPremiumActivity(this);
							return;
						}
						
						item.setPath(mediaFullPath);
						mIsNeedSysDecode = item.isNeedSysDecode(this, item.getMediaType());
						
						mFromOtherApp = true;
						mCurItem = item;
					}
					
					if (c.isClosed() == false)
						c.close();
				}
				else
				{
					finish();
					return;
				}
			}
		}
		// opened from search results
		else if(mURL.startsWith("searchfile://")) 
		{	
			mURL = mURL.replaceAll("searchfile://", "");
			Log.d(TAG, "mURL is " + mURL);
			mFromOtherApp = true;
			mCurItem = DataStore.getInstance(this).getFileListItemByPath(mURL);

			Log.d(TAG, "mCurItem is " + mCurItem);
			if (mCurItem == null)
			{
				finish();
				return;
			}
			else
			{				
				if(mCurItem.getMediaType() == null)
				{
					String mediaType = mURL.toLowerCase().trim().substring(mURL.lastIndexOf(".") +1);
					if(mediaType == null)
					{
						//then it may be a youtube movie
						finish();
						return;
					}
					mCurItem.setMediaType(mediaType);
				}
				
				// Items stored with the path "root" get the search path as their real path.
				if ("root".equalsIgnoreCase(mCurItem.getPath()))
                    mCurItem.setPath(mURL);
				
				mCurItemPremium = checkIsPremium(this, mCurItem.getMediaType());
				if(!mCurItemPremium) 
				{
					showPremiumActivity(this);
					return;
				}
				
				mIsNeedSysDecode = mCurItem.isNeedSysDecode(this, mCurItem.getMediaType());	                    
			}
		}
		else
		{			
			// playURL marks a caller outside the app, which disables previous and next. Otherwise
			// the extras give the category and list position.
			if (true == intent.getBooleanExtra("playURL", false))
			{
				mFromOtherApp = true;
			}
			else
			{
				mCategoryName = intent.getStringExtra("categoryName");
				mVideoListLength = intent.getIntExtra("videoFileListLength", 0);
				/* Set up the first position to be played */
				mVideoListPos = intent.getIntExtra("currentPosition", 0);
			}

			Log.d(TAG, "mURL is " + mURL);
			mCurItem = DataStore.getInstance(this).getFileListItemByPath(mURL);

			Log.d(TAG, "mCurItem is " + mCurItem);
			if (mCurItem == null)
			{
				finish();
				return;
			}
			else
			{
				// A stored "root" item with a network URL is a stream; it gets the same MIME and
				// extension logic as web intents.
				if ("root".equalsIgnoreCase(mCurItem.getPath()) && (mURL.startsWith("http://") || mURL.startsWith("https://") || mURL.startsWith("rtsp://"))) 
				{
					Uri uri = Uri.parse(mURL);
					mCurItem.setUri(uri);
					String mimeType = intent.getType();//null if not set
					Log.d(TAG,  "From web, mimeType is " + mimeType);
					if (mimeType != null)
					{
						if (mimeType.startsWith("video/realvideo") || mimeType.startsWith("audio/x-pn-realaudio"))
						{
							mIsNeedSysDecode = false;
						}
						else 
						{
							mIsNeedSysDecode = true;
						}
					}
					else 
					{
						String mediaType = mURL.toLowerCase().trim().substring(mURL.lastIndexOf(".") +1);
						if(mediaType == null)
						{
							// do not know what type the media file is
							// assume it is according to youtube
							mIsNeedSysDecode = true;
						}
						else
						{
							mCurItem.setMediaType(mediaType);
							mIsNeedSysDecode = mCurItem.isNeedSysDecode(this, mCurItem.getMediaType());
						}						
					}
					
					Log.d(TAG,  "From web, mIsNeedSysDecode is " + mIsNeedSysDecode);	

					if (!BillingManager.IS_PREMIUM && !mIsNeedSysDecode) 
					{
						mCurItemPremium = false;
						showPremiumActivity(this);
						return;
					}
					
					mFromWebBrowser = true;
				}
				else 
				{
					if(mCurItem.getMediaType() == null)
					{
						String mediaType = mURL.toLowerCase().trim().substring(mURL.lastIndexOf(".") +1);
						if(mediaType == null)
						{
							//then it may be a youtube movie
							finish();
							return;
						}
						mCurItem.setMediaType(mediaType);
					}
					
					// The "root" path is replaced by the URL only for playURL callers.
					if ("root".equalsIgnoreCase(mCurItem.getPath()) && mFromOtherApp)
		                mCurItem.setPath(mURL);
					mCurItemPremium = checkIsPremium(this, mCurItem.getMediaType());
					if(!mCurItemPremium) 
					{
						showPremiumActivity(this);
						return;
					}
					
					// For free users opened from an in-app list, the category is rebuilt without
					// items that need HelixMediaPlayer. Example: items A, B, C where only A and C
					// need system decoding and C is current give a list [A, C], length 2, position
					// 1.
					if(!mPremiumVersion && !mFromOtherApp) 
					{
						ArrayList<FileListItem> videoFileList = null;
						int tempPos = 0;  // invalid pos

						int tempVideoFileListLength = 0;

						String extSDCardRootPath = IMPUtil.getPref(this, "extSDCardRootPath", null);
						boolean getExtSDCardExist = FileUtils.getExtStoreExist(extSDCardRootPath);
                        // All-videos reads every file under the storage roots, including the
                        // external card when one exists. My-videos reads the root of the card
                        // holding the current item. Any other category reads its top directory.
                        if (getResources().getString(R.string.allvideos).equalsIgnoreCase(mCategoryName)) {
                            if (getExtSDCardExist) {
                                videoFileList = DataStore.getInstance(this).getAllSubFileListAtSDRootDir(true);
                            }
                            else
                            {
                                videoFileList = DataStore.getInstance(this).getAllSubFileListAtSDRootDir(false);
                            }
                        }
                        else if (getResources().getString(R.string.my_videos).equalsIgnoreCase(mCategoryName)) {

                            if (extSDCardRootPath != null && mCurItem.getPath().startsWith(extSDCardRootPath)) {
                                if (getExtSDCardExist) {
                                    videoFileList = DataStore.getInstance(this).getFileListAtSDRootDir(extSDCardRootPath, true);
                                }
                            } else {
                                videoFileList = DataStore.getInstance(this)
                                    .getFileListAtSDRootDir(IMPUtil.getExternalStoragePath(), false);
                            }
                        } else {

                            if (extSDCardRootPath != null && mCurItem.getPath().startsWith(extSDCardRootPath)) {
                                if (getExtSDCardExist) {
                                    videoFileList = DataStore.getInstance(this).getFileListAtTopDir(mCategoryName, true);
                                }
                            } else {
                                videoFileList = DataStore.getInstance(this).getFileListAtTopDir(mCategoryName, false);
                            }
                        }
						if (videoFileList != null)
						{
							mFreeVideoFileList = new ArrayList<FileListItem>();

							for (FileListItem item : videoFileList)
							{
								if (item == null)
									continue;
								
								// Only items that need system decoding are kept, and the counter
								// gives each kept item's index in the new list.
								if (item.isNeedSysDecode(this, item.getMediaType()))
								{										
									FileListItem value = new FileListItem();
									value = item;
									mFreeVideoFileList.add(value);
									if (mCurItem.getPath().equals(item.getPath()))
										tempPos = tempVideoFileListLength;
									tempVideoFileListLength++;
								}
							}
						}

						// If no list was read, length and position become 0.
						mVideoListLength = tempVideoFileListLength;
						mVideoListPos = tempPos;
					}

					mIsNeedSysDecode = mCurItem.isNeedSysDecode(this, mCurItem.getMediaType());
				}
		    }
		}

		if (mURL == null)
		{
			Log.e(TAG, "No url provided, exiting...");
			finish();
		}
		else
		{
			/* Select orientation */
			int orientation = this.getRequestedOrientation();
			// An unspecified orientation becomes landscape and fullscreen; landscape gets
			// fullscreen; any other fixed orientation keeps its window decorations.
			if(orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			// Keeps the screen on while this screen is shown; pause and stop clear the flag and
			// play sets it again.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			/* Set up the XML layout file */
			setContentView(R.layout.mediaplayer);
			initUI();

			/* Set up the volume controls */
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mMaxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			// Callbacks are added before doDecodeInit() shows a surface, so its surfaceCreated()
			// is caught and starts playback.
			mSystemSurfaceView.getHolder().addCallback(new SystemSurfaceViewCallBack());
			mHelixSurfaceView.getHolder().addCallback(new HelixSurfaceViewCallBack());			

			doDecodeInit(mCurItem);

			// Intent data means the launch came from outside, so the back-menu action also goes
			// home.
			if(intent.getData() == null)
			{
				mWasFromIMP = true;
			}
			else
			{
				mWasFromIMP = false;
			}
			//Initialize audio handling for audio focus.
			//Only works for froyo and beyond, so we have to call
			//android methods dynamically.
			String sdkValue = Build.VERSION.SDK;
			int sdkVersion = Integer.parseInt(sdkValue);
			// Audio focus handling is enabled only on SDK 8 and up; a VerifyError leaves
			// mAudioFocusSupported false, and helixCall() then uses MediaUtils.pause() instead.
			if(sdkVersion >= 8)
			{
				try 
				{
					mAudioManagerHelper = new AudioManagerHelper();
					mAudioFocusListener = mAudioManagerHelper.createAudioFocusListener(this);
					mAudioFocusSupported = true;
				}
				catch (VerifyError e) 
				{
					Log.w(TAG, "Audio focus not supported in version before froyo.");	
				}
			}
		}
	}
		
	private void initUI()
	{
		/*Video view for displaying the video output*/
		mSystemSurfaceView = (IMPVideoView) findViewById(R.id.videoplayer_SystemDecode_SurfaceView);
		mHelixSurfaceView = (IMPVideoView) findViewById(R.id.videoplayer_HelixDecode_SurfaceView);
		
		mViewFlipper = (ViewFlipper)findViewById(R.id.videopalyer_viewFlipper);

		/* Gesture detection for transport controls */
		mGestureDector = new GestureDetector(this);		

		/* Transport controls set-up */
		mControls = findViewById(R.id.MediaControllerRelativeLayout);
		mPlayButton = (Button) findViewById(R.id.PlayButton);
		mPlayButton.setVisibility(View.VISIBLE);
		mPlayButton.setOnClickListener(mPlayListener);
		mPauseButton = (Button) findViewById(R.id.PauseButton);
		mPauseButton.setVisibility(View.INVISIBLE);
		mPauseButton.setOnClickListener(mPauseListener);
		mForwardButon = (Button) findViewById(R.id.forward);
		mForwardButon.setOnClickListener(mForwardListener);
		mForwardButon.setOnLongClickListener(mTransportControlLongClickedListener);
		mForwardButon.setOnTouchListener(mTransportControlTouchedListener);
		mRewindButton = (Button) findViewById(R.id.rewind);
		mRewindButton.setOnClickListener(mRewindListener);
		mRewindButton.setOnLongClickListener(mTransportControlLongClickedListener);
		mRewindButton.setOnTouchListener(mTransportControlTouchedListener);
		
		mNextButton = (Button) findViewById(R.id.NextTrackButton);
		mNextButtonDisabled = (Button) findViewById(R.id.NextTrackButtonDisabled);
		mNextButton.setOnClickListener(mNextListener);
		mNextButton.setOnLongClickListener(mNextLongListener);
		mNextButton.setLongClickable(true);
		mNextButton.setOnTouchListener(mNextTouchedListener);

		// || binds looser than &&: next is disabled for web and outside callers, and for list
		// items at the last position.
		if(mFromWebBrowser || mFromOtherApp || mCurItem != null && mVideoListPos == (mVideoListLength-1))
		{
			mNextButton.setVisibility(View.INVISIBLE);
			mNextButtonDisabled.setVisibility(View.VISIBLE);
		}

		mPreviousButton = (Button) findViewById(R.id.PreviousTrackButton);
		mPreviousButtonDisabled = (Button) findViewById(R.id.PreviousTrackButtonDisabled);
		mPreviousButton.setOnClickListener(mPreviousListener);
		mPreviousButton.setOnLongClickListener(mPreviousLongListener);
		mPreviousButton.setLongClickable(true);
		mPreviousButton.setOnTouchListener(mPreviousTouchedListener);

		// Previous is disabled for web and outside callers, and for list items at position 0.
		if(mFromWebBrowser || mFromOtherApp || mCurItem != null && mVideoListPos == 0)
		{
			mPreviousButton.setVisibility(View.INVISIBLE);
			mPreviousButtonDisabled.setVisibility(View.VISIBLE);
		}
		mSeekBar = (SeekBar) findViewById(R.id.TimeSeekBar);
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBar.setVisibility(View.VISIBLE);
		mProgressBar = (ProgressBar) findViewById(R.id.ProgressBar);
		mProgressBar.setVisibility(View.INVISIBLE);
		mPosText = (TextView) findViewById(R.id.PositionTextView);
		mDurText = (TextView) findViewById(R.id.DurationTextView);

		// On SDK 14 and up without a hardware menu key, an on-screen menu button is shown and the
		// controls are widened.
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		if(sdkVersion >= 14) {
		    if(!ViewConfiguration.get(this).hasPermanentMenuKey()) {
		        showMenuButton();
            }
        }

		// Refreshes the position display, sending itself another message every 250 ms while
		// playing; showControls() starts and stops it.
		mProgressHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);
				
				updatePosition(true);
				if (isPlaying())
				{
					mProgressHandler.sendEmptyMessageDelayed(0, 250);
				}
			}
		};

		// Every message hides the controls; startHide() sends it and cancels it.
		mHideHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				showControls(false);
			}
		};
	}
	
	/* Return to the previous screen */
	private void do_back_button()
	{
		/* Back button was pressed so just end this activity */
        finish();	
		// finish() only queues the close, so going home afterwards still runs.
		if (mWasFromIMP == false)
		{
			IMPUtil.goHome(this);
		}
	}
		
	/* Updates the display of the current position of the movie */
	private void updatePosition(boolean bUpdateSeekPos)
	{
	    // Skipped while finishing; with no player the display shows position 0.
	    if (! isFinishing()) {
			int currentPosition = 0;
			
	        if (mCurMediaPlayer != null)
	        {
	        	currentPosition = mCurMediaPlayer.getCurrentPosition();
	        }
	        mPosText.setText(MediaUtils.formatTime(currentPosition));
	        
	        if (bUpdateSeekPos)
	        {
	    		// Position as a percentage of duration. Example: 90000 ms of 300000 gives 30.
	    		int pos = (int) ((currentPosition/(float)mDuration) * 100.0);
	    		
	            /* Update seek bar */
	    		mSeekBar.setProgress(pos);
	    		mProgressBar.setProgress(pos);
	    		// While active, secondary progress follows the current position; reaching 100%
	    		// turns the limit off.
	    		if (mSecondaryProgressActive)
	    		{
	            	mSeekBar.setSecondaryProgress(pos);
	            	mProgressBar.setSecondaryProgress(pos);

	    			mSeekBar.invalidate();	
	    			mProgressBar.invalidate();
	    			
		    		if (pos >= 100)
		    		{
		    			mSecondaryProgressActive = false;
		    		}
	    		}
	    		
	        }
	    }
	}
	
	/**
	 * Fades playback in: the first tick sets volume 0 and starts the player, then each 10 ms tick
	 * raises the volume by 1 up to mLastVolume. Example: mLastVolume 60 takes about 600 ms.
	 */
	public void startAndFadeIn() 
	{
		if (mMediaplayerHandler == null)
		{
			mMediaplayerHandler = new Handler() 
			{
				int mCurrentVolume = 100;
				
				@Override
				public void handleMessage(Message msg) 
				{
					switch (msg.what)
					{
						case FADEIN:
						{
							// Not yet playing: start from silence and keep ticking until
							// isPlaying() turns true.
							if (! isPlaying())
							{
								mCurrentVolume = 0;
								setVolume(mCurrentVolume);
								helixCall(HX_PLAY, "");
								mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
							}
							else 
							{
								// The last step clamps to mLastVolume, so the fade ends exactly on
								// the target.
								mCurrentVolume ++;
								if (mCurrentVolume < mLastVolume)
								{
									mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
								}
								else
								{
									mCurrentVolume = mLastVolume;
								}
								setVolume(mCurrentVolume);
							}
							break;
						}
					}
				}	    			
			};
		}

		mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
	}

	/* Dispatches a playback command to the current media player */
	public void helixCall(int helixCommand, String args)
	{
		// Commands are ignored when no player exists, but the position display is still refreshed.
		Log.d(TAG, "MEDIA HelixCommand: " + helixCommand);
		
		if (mCurMediaPlayer != null)
		{
			if (helixCommand == HX_PLAY)
			{
				//not prepared yet and not resuming from the background
				if( !mPrepared && ! Constants.isBackgroundPlaying)
				{
					// Before preparation and outside a background resume, play sets the data
					// source and prepares asynchronously; onPrepared() leads through
					// onTrulyPrepared() back here to start.
					try
					{
						if (mCurItem != null)
						{
							if(mCurItem.getUri() != null)
							{
								mCurMediaPlayer.setDataSource(this, mCurItem.getUri());
							}
							else
							{
								mCurMediaPlayer.setDataSource(mCurItem.getPath());
							}
							mCurMediaPlayer.prepareAsync();
						}
					}
					catch (IllegalArgumentException e)
					{
						e.printStackTrace();
					}
					catch (IllegalStateException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// Takes audio focus when supported; otherwise calls MediaUtils.pause() before
					// starting.
					if (mAudioFocusSupported && mAudioManagerHelper != null)
					{
						mAudioManagerHelper.grabAudioFocus(mAudioManager, mAudioFocusListener);
					}
					else
					{
						MediaUtils.pause();
					}
				
					mCurMediaPlayer.start();
				}
				// The play button state and keep-screen-on are set even when only preparation was
				// started.
				mStartPlayback = true;
				showPlay(false);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else if (HX_PAUSE == helixCommand)
			{
				mCurMediaPlayer.pause();
				showPlay(true);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				showControls(true);
			} 
			else if (HX_STOP == helixCommand)
			{
				// Stop pauses and rewinds to 0 instead of stopping, so the player stays prepared
				// and play can resume without preparing again.
				mCurMediaPlayer.pause();
				mCurMediaPlayer.seekTo(0);
				showPlay(true);
				if (mAudioFocusSupported && mAudioManagerHelper != null)
				{
					mAudioManagerHelper.setPausedByTransientLossOfFocus(false);
				}
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				showControls(true);
			}
			else if (HX_SET_VOLUME == helixCommand)
			{
				// Integer.decode throws NumberFormatException for text that is not a number; the
				// callers pass Integer.toString() output.
				setVolume(Integer.decode(args));
			}
			else if (HX_SEEK == helixCommand)
			{
				mCurMediaPlayer.seekTo(Integer.decode(args));
			}
			else if (HX_RELEASE == helixCommand)
			{
				// Only stop here, releasing on each close would lose our place between plays
				Log.d(TAG,"helixCall: now only calling stop, release will be called on clicking Back");
				// Stops and marks unprepared, so the next HX_PLAY prepares again; it returns
				// before the position refresh.
				mCurMediaPlayer.stop();
				mPrepared = false;
				return;
			}
			else
			{
				Log.d(TAG, helixCommand + " is not implemented yet.");
			}
		}
		updatePosition(true);
	}
	
	/*
	 * Helper function for onPrepared() and onVideoSizeChanged(), which are
	 * occasionally called out of order, so we don't want to duplicate the
	 * process
	 */
	private void onTrulyPrepared(MediaPlayer mp)
	{
		Log.d(TAG, " onTrulyPrepared, mPrepared is " + mPrepared);
		if (mPrepared)
		{
			if (mp != null)
			{
				if (mIsNeedSysDecode)
				{
					mSystemSurfaceView.setMediaPlayer(mp, mVideoMode);
				}
				else
				{
					mHelixSurfaceView.setMediaPlayer(mp, mVideoMode);
				}
	
				// Measures the surface view with the display's width and height after handing it
				// the player and mode.
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				int width = display.getWidth();
				int height = display.getHeight();
				Log.d(TAG, "onTrulyPrepared width is " + width + " height" + height);
				if (mIsNeedSysDecode)
				{
					mSystemSurfaceView.measure(width, height);
				}
				else
				{
					mHelixSurfaceView.measure(width, height);
				}
				
			}

			/* Update duration */
			getDuration();

			/* Pick the position to resume from */
			int startPosition = 0;
			// A background resume uses the saved position once and clears the flag; otherwise the
			// play time stored in DataStore for the item is used when the database is ready.
			if (Constants.isBackgroundPlaying)
			{
				/* If the stream is being played before, start from saved position */
				Constants.isBackgroundPlaying = false;
				startPosition = mSavedPosition;
			}
			else
			{
				if (DataStore.isDBInitialized())
				{
					startPosition = DataStore.getInstance(this).getPlayTime(mCurItem.getPath());
				}
			}

		    // Secondary progress starts at 0 for each prepared item.
		    mSeekBar.setSecondaryProgress(0);   
		    mProgressBar.setSecondaryProgress(0);
			mSecondaryProgressActive = false;

			// Starts the 250 ms position updates and shows the controls unless playing through a
			// list.
			mProgressHandler.sendEmptyMessage(0);
			showControls(! mPlayAll);

			// Seeks to the resume point only when it is above 0, so new items start at the
			// beginning.
			if(startPosition > 0)
			{
				if(mSecondaryProgressActive)
				{
					// don't seek past the buffered data
					int safePosition = (int)((float) mSeekBar.getSecondaryProgress()*mDuration/100.0);
					if(startPosition > safePosition)
					{
						startPosition = safePosition;
					}
				}
				Log.d(TAG, "MEDIA Seeking to saved position : " + startPosition);
				helixCall(HX_SEEK, Integer.toString(startPosition));
			}

			/* Remove popup */
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// Either starts playback with auto-hide, or leaves the play button visible for a
			// paused resume.
			if (mStartPlayback)
			{
				startHide(true);
				helixCall(HX_PLAY, "");
			}
			else
			{
				mPauseButton.setVisibility(View.INVISIBLE);
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/* Toggle between play and pause button views */
	private void showPlay(Boolean bShow) 
	{
		// Changes visibility only when the wanted state differs from the play button's current
		// state.
		if (bShow != (mPlayButton.getVisibility() == View.VISIBLE))
		{
			if (bShow)
			{
				mPauseButton.setVisibility(View.INVISIBLE);
				mPlayButton.setVisibility(View.VISIBLE);
			}
			else
			{
				mPauseButton.setVisibility(View.VISIBLE);
				mPlayButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void showControls(boolean bShow)
	{
		// Does nothing before initUI() creates mProgressHandler. It always cancels pending
		// position updates, and showing restarts them and reveals the controls only when controls
		// are enabled.
		if (mProgressHandler != null)
		{
			mProgressHandler.removeMessages(0);
			if (mControlsEnabled && bShow)
			{
				mProgressHandler.sendEmptyMessage(0);
				if (mControls != null)
				{
					mControls.setVisibility(View.VISIBLE);
				}
			} 
			else
			{
				if (mControls != null)
				{
					mControls.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	private void startHide(boolean bHide) 
	{
		// Any earlier hide is cancelled, so each interaction restarts the 4 s countdown.
		mHideHandler.removeMessages(MSG_HIDE_CONTROLS);
		if (bHide)
		{
			mHideHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, CONTROLS_HIDE_TIME);
		}
	}

	/* Helper command for occasions when the player state is out of sync */
	public boolean isPlaying() 
	{
		// Asks the player itself rather than the play button, so a null or out-of-sync player
		// reads as not playing.
		boolean bPlaying = false;
		if (mCurMediaPlayer != null) 
		{
			bPlaying = mCurMediaPlayer.isPlaying();
		}
		return bPlaying;
	}

	/* Allows setting the volume level */
	private void setVolume(int nVol)
	{
		// nVol is expected to cover the range from 0 to 100 
		if (mAudioManager != null)
		{
			// Maps 0..100 onto the music stream's range. Example: 50 with a maximum of 15 gives 7
			// (7.5 truncated).
			int i = (int) ((((float) nVol / 100.0) * (float) mMaxVol));
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, AudioManager.FLAG_VIBRATE);
		}
	}

	public AudioManager getAudioManager() 
	{
		return mAudioManager;
	}

	public float getMaxVol() 
	{
		return mMaxVol;
	}

	/**
	 * Sets the target for the next fade-in.
	 */
	public void setLastVolume(int lastVolume)
	{
		mLastVolume = lastVolume;

	}

	private void togglePlayPause() 
	{
		if (isPlaying()) 
		{
			helixCall(HX_PAUSE, "");
		} 
		else 
		{
			helixCall(HX_PLAY, "");
		}
	}

	private void stop()
	{
		// Stops only a playing player, so a paused one keeps its position.
		if (isPlaying())
			helixCall(HX_STOP, "");
	}

	/* Updates the display of the duration */
	private void getDuration()
	{
		// Library items use their stored total time; outside sources, or a stored value of 0 or
		// less, fall back to the player's getDuration().
		if (!mFromWebBrowser && !mFromOtherApp && mCurItem != null)
		{
			mDuration = mCurItem.getTotalTime();
		}
		if(mDuration <= 0 && mCurMediaPlayer != null)
		{
			mDuration = mCurMediaPlayer.getDuration();

	    }
		/* Update the skip time */
		mSkipTime = mInitialSkipTime;
		
		// A known duration is shown. Otherwise content type 1 shows the live label and swaps the
		// seek bar for the progress bar.
		if(mDuration > 0)
		{
			mDurText.setText(MediaUtils.formatTime(mDuration));
		}
		else if (MediaUtils.getContentType(mURL) == 1)
		{
			mDurText.setText(R.string.live);
			mSeekBar.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		Log.d(TAG, " getDuration: " + mDuration);
	}

	private void videoModeMenu(int videoMode, MenuItem item)
	{
		switch(videoMode)
		{
			// The item shows the mode a tap will switch to, not the current one. Best is also the
			// stored default. Any other value leaves the item unchanged.
			case IMPVideoView.VIDEO_PB_BEST:
			{
				item.setTitle(R.string.best);
				item.setIcon(R.drawable.vid_mode_best);
			}
			break;
			
			case IMPVideoView.VIDEO_PB_FULL:
			{
				item.setTitle(R.string.full);
				item.setIcon(R.drawable.vid_mode_full);
			}
			break;

			case IMPVideoView.VIDEO_PB_NATIVE:
			{
				item.setTitle(R.string.native_mode);
				item.setIcon(R.drawable.vid_mode_native);
			}
			break;
		}
	}

	private void beginSkip(float InitialSkipTime)
	{
		// Synchronized with endSkip() on mSkipHandler. It resets the step to the given signed
		// value and sends the first step at once; later steps follow from onSeekComplete().
		synchronized (mSkipHandler) 
		{
			mSkipping = true;
			mSkipHandler.removeMessages(0);
			mSkipTime = InitialSkipTime;
			mSkipHandler.sendEmptyMessage(0);
		}
	}

	private void endSkip()
	{
		// Clearing mSkipping stops onSeekComplete() from sending more steps, and removing messages
		// drops a step already queued.
		synchronized (mSkipHandler)
		{
			mSkipping = false;
			mSkipTime = mInitialSkipTime;
			mSkipHandler.removeMessages(0);
		}
	}
	
	private void fling(float flingTime) 
	{
		// Clamps the target to 0..mDuration before seeking. Example: at 295000 ms of 300000,
		// +10000 seeks to 300000, and at 4000 ms, -10000 seeks to 0.
		if (mControlsEnabled)
		{
			int nPos = 0;
	        if (mCurMediaPlayer != null) 
	        {
	        	nPos = mCurMediaPlayer.getCurrentPosition();
	        }
			// The float step is added with an implicit cast to int, so fractional milliseconds
			// from growing skip steps are dropped.
			nPos += flingTime;
			
			if (nPos > mDuration) 
			{
				nPos = mDuration;
			}
			
			if (nPos < 0) 
			{
				nPos = 0;
			}
			Log.d(TAG, "fling " + flingTime + " to: " + nPos);
			
			helixCall(HX_SEEK, Integer.toString(nPos));
		}		
	}

	private void doDecodeInit(FileListItem item)
	{
        // The item argument is not read; mIsNeedSysDecode, set by setup(), selects the decoder.
        if (!mIsNeedSysDecode)
        {
            helixDecodeInit();
        }
        else
        {
            systemDecodeInit();
        }
	}
	private void systemDecodeInit()
	{
		Log.d(TAG, "systemDecodeInit");
		// Reuses an existing system player, makes it current, uses push-buffer surface type, and
		// shows the system surface; its surfaceCreated() then starts playback.
		if (mSystemMediaPlayer == null)
		{
			Log.d(TAG, "systemDecodeInit, mSystemMediaPlayer == null ");
			mSystemMediaPlayer = new MediaPlayer();
		}
		
    	mCurMediaPlayer = mSystemMediaPlayer;
		mSystemSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mViewFlipper.setDisplayedChild(VIDEOPLAYER_SYSTEM_DECODE_SURFACEVIEW);
	}
	
	private synchronized void systemDecodeUnInit()
	{
		Log.d(TAG, "systemDecodeUnInit");
		// Stops if playing, resets, releases and drops the system player, so the next init creates
		// a new one.
		if (mSystemMediaPlayer != null)
		{
			if (mSystemMediaPlayer.isPlaying())
				mSystemMediaPlayer.stop();

			mSystemMediaPlayer.reset();
			mSystemMediaPlayer.release();
			mSystemMediaPlayer = null;		
		}
	}

	private void helixDecodeInit()
	{
		Log.d(TAG, "helixDecodeInit");
		// Helix counterpart of systemDecodeInit(), with a normal surface type and the Helix child
		// of the flipper.
		if (mHelixMediaPlayer == null)
		{
			Log.d(TAG, "helixDecodeInit, mHelixMediaPlayer == null ");
			mHelixMediaPlayer = new HelixMediaPlayer(this);
			mHelixMediaPlayer.setToken("HELIX_TOKEN_PLACEHOLDER");
		}

   		mCurMediaPlayer = mHelixMediaPlayer;
		mHelixSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		mViewFlipper.setDisplayedChild(VIDEOPLAYER_HELIX_DECODE_SURFACEVIEW);
	}
	
	private synchronized void helixDecodeUnInit()
	{
		Log.d(TAG, "helixDecodeUnInit");
		// Helix counterpart of systemDecodeUnInit().
		if (mHelixMediaPlayer != null)
    	{
			if (mHelixMediaPlayer.isPlaying())
			{
				mHelixMediaPlayer.stop();
	    	}
			
			mHelixMediaPlayer.reset();
			mHelixMediaPlayer.release();
			mHelixMediaPlayer = null;		
		}
	}
	
	private synchronized void doSysDecodePlay(FileListItem item)
	{
		// Loads an item into the system player: any running playback stops, the error dialog
		// closes, and the player is reset, given the surface and data source, and prepared
		// asynchronously; a null item does nothing.
		if (item != null)
		{
			try
			{
				mCurItem = item;
				if (mSystemMediaPlayer == null)
				{
					mSystemMediaPlayer = new MediaPlayer();
				}
				else if (mSystemMediaPlayer.isPlaying())
				{
					mSystemMediaPlayer.stop();
				}

				mCurMediaPlayer = mSystemMediaPlayer;

				if (mErrorDlg != null)
				{
					mErrorDlg.dismiss();
					mErrorDlg = null;
					mErrorDlgUp = false;
				}

				mCurMediaPlayer.reset();
				mCurMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mCurMediaPlayer.setDisplay(mSystemSurfaceView.getHolder());
				// The system player opens URIs through the context, so content and network URIs
				// both work.
				if (item.getUri() != null)
					mCurMediaPlayer.setDataSource(this, item.getUri());
				else
					mCurMediaPlayer.setDataSource(item.getPath());
				DLPStatsManager.getInstance(this).trackEvent("vp", 1);
				// Exceptions are only logged, leaving the screen on the previous state with no new
				// preparation.
				mCurMediaPlayer.prepareAsync();
				mCurMediaPlayer.setOnVideoSizeChangedListener(this);
				mCurMediaPlayer.setOnErrorListener(this);
				mCurMediaPlayer.setOnPreparedListener(this);
				mCurMediaPlayer.setOnCompletionListener(this);
				mCurMediaPlayer.setOnBufferingUpdateListener(this);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Helix counterpart of doSysDecodePlay(); a URI is passed as its string form.
	 */
	private void doHelixDecodePlay(FileListItem item)
	{
		if (item != null)
		{
			try
			{
				mCurItem = item;
				if (mHelixMediaPlayer == null)
				{
					mHelixMediaPlayer = new HelixMediaPlayer(this);
					mHelixMediaPlayer.setToken("HELIX_TOKEN_PLACEHOLDER");
				}
				else if (mHelixMediaPlayer.isPlaying())
				{
					mHelixMediaPlayer.stop();
				}
					
				mCurMediaPlayer = mHelixMediaPlayer;				

				if (mErrorDlg != null)
				{
					mErrorDlg.dismiss();
					mErrorDlg = null;
					mErrorDlgUp = false;
				}

				mCurMediaPlayer.reset();
				mCurMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mCurMediaPlayer.setDisplay(mHelixSurfaceView.getHolder());
				if (item.getUri() != null)
					mCurMediaPlayer.setDataSource(item.getUri().toString());
				else
					mCurMediaPlayer.setDataSource(item.getPath());

				DLPStatsManager.getInstance(this).trackEvent("vp", 1);
				mCurMediaPlayer.prepareAsync();
				mCurMediaPlayer.setOnVideoSizeChangedListener(this);
				mCurMediaPlayer.setOnErrorListener(this);
				mCurMediaPlayer.setOnPreparedListener(this);
				mCurMediaPlayer.setOnCompletionListener(this);
				mCurMediaPlayer.setOnBufferingUpdateListener(this);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private boolean playNextMediaFile(FileListItem item, String categoryName, boolean cycle)
	{
		// Finds the next item in the same top directory, or across all videos for that category;
		// cycle sets wrap-around. Returns true only when that item passes the premium check and
		// starts through playAnothorItem().
		boolean isPlayComplete = false;

		if(item != null)
		{
			FileListItem nextItem = null;
			if (getResources().getString(R.string.allvideos).equalsIgnoreCase(categoryName))
			{
				nextItem = DataStore.getInstance(this).doFindNextMedia(item.getPath(),
						item.getTopDirName(), true, cycle);
			}
			else
			{
				nextItem = DataStore.getInstance(this).doFindNextMedia(item.getPath(),
						item.getTopDirName(), false, cycle);
			}


			/* Increase mVideoListPos and check it */
			++mVideoListPos;
			// Example: position 2 in a list of 4 becomes 3, which reaches length-1, so next is
			// disabled and previous enabled.
			if (mVideoListPos >= (mVideoListLength-1))
			{
				mNextButton.setVisibility(View.INVISIBLE);
				mNextButtonDisabled.setVisibility(View.VISIBLE);
			}
			else
			{
				mNextButton.setVisibility(View.VISIBLE);
				mNextButtonDisabled.setVisibility(View.INVISIBLE);
			}
			if(mVideoListPos > 0)
			{
				mPreviousButton.setVisibility(View.VISIBLE);
				mPreviousButtonDisabled.setVisibility(View.INVISIBLE);
			}
			else
			{
				mPreviousButton.setVisibility(View.INVISIBLE);
				mPreviousButtonDisabled.setVisibility(View.VISIBLE);
			}

			if(nextItem == null)
			{
				isPlayComplete = false;
			}
			else
			{
				// A free user whose next item needs a premium type gets a toast and the free-list
				// item at the new position, played with the system decoder; this path returns
				// false.
				if (!checkIsPremiumWithToast(this, nextItem)) 
				{	
					nextItem = getFreeMediaFile();		
					doSysDecodePlay(nextItem);
				} else {
					FileListItem orgItem = mCurItem;
					mCurItem = nextItem;
					isPlayComplete = true;
					playAnothorItem(orgItem, nextItem);
				}

			}
		}
		return isPlayComplete;
	}
	
	private void playPrevMediaFile(FileListItem item, String categoryName, boolean cycle)
	{
		// Mirror of playNextMediaFile() that steps back one position and returns nothing.
		if(item != null)
		{
			FileListItem prevItem = null;
			if (getResources().getString(R.string.allvideos).equalsIgnoreCase(categoryName))
			{
				prevItem = DataStore.getInstance(this).doFindPrevMedia(item.getPath(),
						item.getTopDirName(), true, cycle);
			}
			else
			{
				prevItem = DataStore.getInstance(this).doFindPrevMedia(item.getPath(),
						item.getTopDirName(), false, cycle);
			}

			/* Decrease mVideoListPos and check it */
			--mVideoListPos;
			// Position 0 or below disables previous; only position length-1 disables next.
			if(mVideoListPos <= 0)
			{
				mPreviousButton.setVisibility(View.INVISIBLE);
				mPreviousButtonDisabled.setVisibility(View.VISIBLE);
			}
			else
			{
				mPreviousButton.setVisibility(View.VISIBLE);
				mPreviousButtonDisabled.setVisibility(View.INVISIBLE);
			}
			if(mVideoListPos == mVideoListLength-1)
			{
				mNextButton.setVisibility(View.INVISIBLE);
				mNextButtonDisabled.setVisibility(View.VISIBLE);
			}
			else
			{
				mNextButton.setVisibility(View.VISIBLE);
				mNextButtonDisabled.setVisibility(View.INVISIBLE);
			}

			if (null != prevItem)
			{
				if (!checkIsPremiumWithToast(this, prevItem)) 
				{	
					prevItem = getFreeMediaFile();		
					doSysDecodePlay(prevItem);
				} else {
					FileListItem orgItem = mCurItem;
					mCurItem = prevItem;
					playAnothorItem(orgItem, prevItem);
				}
			}
		}
	}
	private FileListItem getFreeMediaFile()
	{
		FileListItem item = null;
		// Returns null when there is no free list or the position is out of range;
		// doSysDecodePlay() ignores a null item.
		if (mFreeVideoFileList != null
				&& mVideoListPos >= 0
				&& mVideoListPos < mVideoListLength)
		{
			item = mFreeVideoFileList.get(mVideoListPos);
		}
		
		return item;
	}
	
	private synchronized void playAnothorItem(FileListItem curItem , FileListItem  anotherItem)
	{
		if(curItem != null && anotherItem != null)
		{
			// Compares decoder needs of the old and new item. A change of decoder releases the old
			// player and shows the other surface, whose callback starts the new item; the same
			// decoder replays on the current player.
			boolean bItemNeedSysDecode = curItem.isNeedSysDecode(this, curItem.getMediaType());
			boolean bNextItemNeedSysDecode = anotherItem.isNeedSysDecode(this, anotherItem.getMediaType());

			if (mErrorDlg != null)
			{
				mErrorDlg.dismiss();
				mErrorDlg = null;
				mErrorDlgUp = false;
			}

			mIsNeedSysDecode = bNextItemNeedSysDecode;
			mCurItem = anotherItem;
			// Cleared so preparation of the new item runs before playback starts.
			mPrepared = false;
			
			if (!bItemNeedSysDecode && bNextItemNeedSysDecode)
			{
				Log.d(TAG, "Helix Decode ==> System Decode");
				helixDecodeUnInit();
				systemDecodeInit();
			}
			else if (bItemNeedSysDecode&& !bNextItemNeedSysDecode)
			{
				Log.d(TAG, "System Decode  ==> Helix Decode ");
				systemDecodeUnInit();
				helixDecodeInit();
			}
			else if(bItemNeedSysDecode && bNextItemNeedSysDecode)
			{
				Log.d(TAG, "System Decode ==> System Decode ");
				doSysDecodePlay(mCurItem);
			}
			else
			{
				Log.d(TAG, "Helix Decode  ==> Helix Decode ");
				doHelixDecodePlay(mCurItem);
			}
		}
	}	
	
	/* Update play time info to the database */
	private synchronized void doUpdatePlaytime(boolean isComplete, FileListItem item)
	{
		// Stores 0 for a completed item, otherwise the current position clamped to mDuration, so
		// the next open resumes there. Codes -1, -2 and -3 from DataStore set mDataStoreException,
		// and -1 and -2 also show an alert.
		if(null != item)
		{
			int currentPosition = 0;
			if (! isComplete)
			{
				if (mCurMediaPlayer != null)
				{
					currentPosition = mCurMediaPlayer.getCurrentPosition();
					if(currentPosition > mDuration)
					{
						currentPosition = mDuration;
					}
				}
			}
			int updateResult = DataStore.getInstance(this).doUpdatePlayTime(item, currentPosition);
			switch(updateResult)
			{
				case -1:
					mDataStoreException = true;
					IMPUtil.diskIOAlert(this);
					break;
					
				case -2:
					mDataStoreException = true;
					IMPUtil.diskFullAlert(this);
					break;

				case -3:
					mDataStoreException = true;
					break;

				default:
					break;
			}
		}
	}

	private void showPremiumActivity(Context context)
	{
		// Closes the player before opening the premium screen, so Back from there does not return
		// here.
		finish();
		IMPUtil.showPremiumActivity(VideoPlayer.this);
	}

	private void showPremiumToast(Context context)
	{
		Toast toast;
		// With premium features disabled the toast says the content cannot be played; otherwise it
		// suggests upgrading.
		if (Constants.DisablePremiumFeatures)
		{
			toast = TipsToastFactory.getToast(this, getString(R.string.unable_to_play_content));
		}
		else
		{
			toast = TipsToastFactory.getToast(this, getString(R.string.billing_should_upgrade_toast));
		}
		toast.show();
	}

	private boolean checkIsPremium(Context context, String mediaType)
	{
		// Premium users pass every type. Others are refused only rmvb, rm and rv, and a null type
		// passes.
		if(!BillingManager.IS_PREMIUM)
		{
			mPremiumVersion = false;

			if((mediaType != null) && (mediaType.toLowerCase().equals("rmvb") || 
					mediaType.toLowerCase().equals("rm")   ||
					mediaType.toLowerCase().equals("rv"))) 
			{
				return false;
			}
		}
		return true;
	}

	private boolean checkIsPremiumWithToast(Context context, FileListItem item) 
	{
		if(!BillingManager.IS_PREMIUM)
		{
			if(item != null) 
			{
				// Without a stored type, the path's extension is used for the same rmvb, rm and rv
				// check.
				if(item.getMediaType() == null)
				{
					String path = item.getPath();
					String mediaType = path.toLowerCase().trim().substring(path.lastIndexOf(".") +1);
					if(mediaType.toLowerCase().equals("rmvb") || 
							mediaType.toLowerCase().equals("rm")   ||
							mediaType.toLowerCase().equals("rv")) 
					{
						showPremiumToast(context);
						return false;
					}
				} else {	
					if(item.getMediaType().toLowerCase().equals("rmvb") || 
								item.getMediaType().toLowerCase().equals("rm") ||
								item.getMediaType().toLowerCase().equals("rv")) 
					{
						showPremiumToast(context);
						return false;
					}
				}
			}
		}
		return true;
	}

	private void shareVideoContent(Activity activity, String mediaUri, String type)
	{
		// DRM content and network URLs are not shared; a plain path without a scheme is turned
		// into a file URI first.
		if(MediaUtils.isDRMWithDialog(mediaUri, activity))
		{
			return;
		}
		
		Uri uri = Uri.parse(mediaUri);
		
		String scheme = uri.getScheme();
		if(scheme == null )
		{

			uri = Uri.parse("file://" + mediaUri);
		}
		else if(scheme.contains("http") || scheme.contains("rtsp"))
		{
			 // if URL case, can't share
			 return;
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
		// Sends the file as a content URI with read permission, so the receiving app can open it.
		intent.putExtra(Intent.EXTRA_STREAM, IMPUtil.fileToContentUri(activity, type, uri));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);		
		final PackageManager packageManager = activity.getPackageManager();
		// Target apps are sorted by their visible label for the share list.
		Comparator<ResolveInfo> APP_NAME_ORDER = new Comparator<ResolveInfo>()
		{
			@Override
			public int compare(ResolveInfo r1, ResolveInfo r2)
			{
				return r1.loadLabel(packageManager).toString().compareTo(r2.loadLabel(packageManager).toString());
			}
		};
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,  0);
		Collections.sort(activities, APP_NAME_ORDER);
		
		mShareContentDlg = new Dialog(activity);
	    mShareContentDlg.setContentView(R.layout.share_dialog);
	    mShareContentDlg.setTitle(R.string.share);
		
	    ListView listView = (ListView)mShareContentDlg.findViewById(R.id.apps_list);
		
		AppListAdapter adapter = new AppListAdapter(activities, activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id)
            {
                // The chosen entry's package and activity become the explicit component of the
                // same send intent.
                ResolveInfo info = activities.get(pos);
                ActivityInfo ai = info.activityInfo;
                intent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));                
                    
                DLPStatsManager.getInstance(VideoPlayer.this).trackShareEvent("vsw", ai.applicationInfo.packageName);
                activity.startActivity(intent);
                mShareContentDlg.dismiss();
            }
		});
		mShareContentDlg.show();
	}
	
	private DialogInterface.OnCancelListener mProgressCancelListener = new DialogInterface.OnCancelListener()
	{
		// Cancelling the loading dialog closes the player.
		public void onCancel(DialogInterface d)
		{
			finish();
		}
	};

	/**
	 * Starts Helix playback when the Helix surface appears. On a background resume it rebuilds and
	 * prepares the player synchronously and defers the display to surfaceChanged(); otherwise it
	 * plays mCurItem.
	 */
	private class HelixSurfaceViewCallBack implements SurfaceHolder.Callback
	{
		@Override
		public void surfaceCreated(SurfaceHolder holder) 
		{
			Log.d(TAG, "HelixSurfaceViewCallBack surfaceCreated, Constants.isBackgroundPlaying is " + Constants.isBackgroundPlaying);
			if(mCurItem != null)
			{
				try 
				{
					if (Constants.isBackgroundPlaying)
					{
						// An existing player is kept as is; only a missing one is rebuilt and
						// prepared.
						if(mHelixMediaPlayer == null)
						{
							Log.d(TAG, "HelixSurfaceViewCallBack surfaceCreated, mHelixMediaPlayer == null ");
							mHelixMediaPlayer = new HelixMediaPlayer(VideoPlayer.this);
							mHelixMediaPlayer.setToken("HELIX_TOKEN_PLACEHOLDER");
							
							if (mCurItem.getUri() != null)
								mHelixMediaPlayer.setDataSource(mCurItem.getUri().toString());
							else
								mHelixMediaPlayer.setDataSource(mCurItem.getPath());
		
							mHelixMediaPlayer.prepare();
		
							mHelixMediaPlayer.setOnVideoSizeChangedListener(VideoPlayer.this);
							mHelixMediaPlayer.setOnErrorListener(VideoPlayer.this);
							mHelixMediaPlayer.setOnPreparedListener(VideoPlayer.this);
							mHelixMediaPlayer.setOnCompletionListener(VideoPlayer.this);
							mHelixMediaPlayer.setOnBufferingUpdateListener(VideoPlayer.this);
						}
						// Cleared so the next surfaceChanged() attaches this surface to the
						// player.
						mIsHolderSet = false;
						mCurMediaPlayer = mHelixMediaPlayer;		
					}
					else
					{
						doHelixDecodePlay(mCurItem);
					}
				} 
				catch (IllegalArgumentException e) 
				{
					e.printStackTrace();
				} 
				catch (SecurityException e) 
				{
					e.printStackTrace();
				} 
				catch (IllegalStateException e) 
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
		{
			Log.d(TAG, "HelixSurfaceViewCallBack surfaceChanged Constants.isBackgroundPlaying is "+ Constants.isBackgroundPlaying);
			if (Constants.isBackgroundPlaying)
			{
				// Attaches the display once per resume, then toggles the controls as a tap would.
				if(mCurMediaPlayer != null && !mIsHolderSet)
				{
					mIsHolderSet = true;
					mCurMediaPlayer.setDisplay(holder);
	
					if(mControls != null)
					{
						if (mControls.getVisibility() != View.VISIBLE) 
						{
							showControls(true);
							startHide(isPlaying());
						} 
						else 
						{
							showControls(false);
							startHide(false);
						}
					}
				}
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) 
		{
			Log.d(TAG, "HelixSurfaceViewCallBack surfaceDestroyed");
			
		}
	}

	/**
	 * System-decoder counterpart. On a background resume it always builds a new player and
	 * prepares asynchronously, and surfaceChanged() attaches the display.
	 */
	private class SystemSurfaceViewCallBack implements SurfaceHolder.Callback
	{
		@Override
		public void surfaceCreated(SurfaceHolder holder) 
		{
			Log.d(TAG, "SystemSurfaceViewCallBack surfaceCreated");
			if(mCurItem != null)
			{
				Log.d(TAG, "SystemSurfaceViewCallBack surfaceCreated, Constants.isBackgroundPlaying is " + Constants.isBackgroundPlaying);
				try 
				{
					if (Constants.isBackgroundPlaying)
					{
						systemDecodeUnInit();
						systemDecodeInit();
						mCurMediaPlayer.reset();
						mCurMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						// A path without a URI is parsed into a Uri, since this setDataSource
						// overload takes a context and a Uri.
						mCurMediaPlayer.setDataSource(VideoPlayer.this, mCurItem.getUri() == null ? Uri.parse(mCurItem.getPath()) : mCurItem.getUri());
						mCurMediaPlayer.prepareAsync();
						mCurMediaPlayer.setOnVideoSizeChangedListener(VideoPlayer.this);
						mCurMediaPlayer.setOnErrorListener(VideoPlayer.this);
						mCurMediaPlayer.setOnPreparedListener(VideoPlayer.this);
						mCurMediaPlayer.setOnCompletionListener(VideoPlayer.this);
						mCurMediaPlayer.setOnBufferingUpdateListener(VideoPlayer.this);
					}
					else
					{
						doSysDecodePlay(mCurItem);
					}
				} 
				catch (IllegalArgumentException e) 
				{
					e.printStackTrace();
				} 
				catch (IllegalStateException e) 
				{
					e.printStackTrace();
				} 
				catch (SecurityException e) 
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
		{
			Log.d(TAG, "SystemSurfaceViewCallBack surfaceChanged Constants.isBackgroundPlaying is "+ Constants.isBackgroundPlaying);
			// Unlike the Helix callback, it attaches the display on every surface change during a
			// background resume.
			if(Constants.isBackgroundPlaying && mCurMediaPlayer != null)
			{
				mCurMediaPlayer.setDisplay(holder);
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			Log.d(TAG, "SystemSurfaceViewCallBack surfaceDestroyed");
			
		}
	}

    /**
     * Shows an on-screen button that opens the options menu, for devices without a menu key.
     */
    private void showMenuButton() {
        Button menuButton = (Button) findViewById(R.id.btn_menu);
        if(menuButton != null) {
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openOptionsMenu();
                }

            });
        }

        RelativeLayout mediaControllerButtons = (RelativeLayout) findViewById(R.id.MediaControllerRelativeLayout);
        if(mediaControllerButtons != null) {
            // The cast requires the controls layout to sit in a FrameLayout; its width becomes 510
            // dp. Example: density 2.0 gives 1020 px.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mediaControllerButtons.getLayoutParams();
            float logicalDensity = getResources().getDisplayMetrics().density;
            int buttonsWidth = (int) (510 * logicalDensity);
            params.width = buttonsWidth;
            mediaControllerButtons.setLayoutParams(params);
        }
    }
}
