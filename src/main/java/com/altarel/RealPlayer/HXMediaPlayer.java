/*
 * Plays one video on a SurfaceView with Android's MediaPlayer. The video comes from one of three
 * launches: a local-library launch carrying a file path plus a list of media-store ids, an http or
 * rtsp stream named by the intent URI, or any other URI scheme, treated as a gallery launch that
 * may first show the EULA screen. Playback is driven by the surface: surfaceCreated calls
 * playMedia, which builds and prepares a player (asynchronously, behind a spinner and a
 * server-wait poll, for streams), and onPrepared then sizes the surface and issues the play
 * command. Every transport action goes through helixCall, while two Handlers refresh the position
 * roughly once a second and hide the controls after a delay. onPause releases the player and parks
 * the position and playing state in the shared RealMediaStore, so that onResume, initUI and
 * surfaceCreated can restore them.
 */
package com.altarel.RealPlayer;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.reporting.ReportingManager;

import java.util.ArrayList;

/**
 * One instance receives every MediaPlayer, surface, seek-bar and gesture callback, so all of them
 * read and write the same fields below on the UI thread.
 */
public class HXMediaPlayer extends RealActivity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, SurfaceHolder.Callback, OnSeekBarChangeListener, OnGestureListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {
    private static final String TAG = "RP-VideoPlayer";
    /**
     * Step in milliseconds for each forward or rewind jump; for example a rewind at 25000 ms lands
     * on 15000 ms.
     */
    private static final int mFlingTime = 10000; //10 sec
    /**
     * Delay in milliseconds that startHide passes to mHideHandler before the controls are hidden.
     */
    private static final Integer CONTROLS_HIDE_TIME = 5000; //5 sec interval
    /**
     * Command codes dispatched by helixCall; any other value is logged and ignored.
     */
    private static final int HX_PLAY = 0;
    private static final int HX_PAUSE = 1;
    private static final int HX_STOP = 2;
    private static final int HX_SEEK = 3;
    private static final int HX_RELEASE = 4;
    
    public final static String VIDEO_URL = "URL";
    public final static String PLAYER_TYPE = "playerType";
    public final static String MEDIAPLAYER = "MediaPlayer";
    private View mControls;
    private SeekBar mSeekBar = null;
    private Handler mProgressHandler;
    private Handler mHideHandler;
    private RPPowerLock mRPPowerLock;
    /**
     * Copied from RealMediaStore in onResume; surfaceCreated uses it to decide whether an
     * interrupted clip is rebuilt right away or waits for the Play button.
     */
    private boolean mPlayingWhenPaused;
    
    /**
     * SharedPreferences file and key holding the chosen display mode, stored as one of the three
     * VIDEO_PB_ values that calcVideoWidthHeight switches on.
     */
    private final String VIDEO_PB_PREF = "videoPlaybackPref";
    private final String VIDEO_DISPLAY_MODE = "videoDisplayModePref";
    private final int VIDEO_PB_NORMAL = 1;
    private final int VIDEO_PB_BEST = 2;
    private final int VIDEO_PB_FULL = 3;
    /**
     * Millisecond position that playMedia seeks to after preparing, with -1 meaning no seek. It is
     * set by initUI when the stored session has the same URL, updated by onPause, and reset by
     * HX_RELEASE.
     */
    private int mPositionWhenPaused = -1;
    private boolean mWasPlayingWhenPaused = false;
    private boolean mCompleted = false;
    private boolean mWasPlayingWhenMenuOpened = false;
    /**
     * Zero matches no display mode, so callers reset it to 0 to force setDisplayMode to recompute
     * the surface size.
     */
    private int mCurrentVideoMode = 0;
    private GestureDetector gd;
    
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private String mURL;
    private MediaPlayer mMediaPlayer;
    private int mDuration = 0;
    /**
     * mPosition is the last position read from the player, in ms, and is kept when there is no
     * player. mSavedPosition is restored from instance state or an interrupt, seeked to in
     * onPrepared, and then cleared.
     */
    private int mPosition = 0, mSavedPosition = 0;
    /**
     * Decides whether onPrepared starts playback or leaves the Play button showing;
     * onRestoreInstanceState overwrites it only after a prepare has happened.
     */
    private boolean mStartPlayback = true;
    private boolean mPrepared = false;
    private TextView mPosText,mDurText;
    /**
     * Interrupt position taken from RealMediaStore in onResume; -1 means there is nothing to
     * restore.
     */
    private int mPosWhenPaused=-1;

    /**
     * Natural size of the video reported by the player; 0 until onPrepared or onVideoSizeChanged
     * fills it in.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Surface size chosen by calcVideoWidthHeight and applied as layout params by setDisplayMode.
     */
    private int mRequestedVideoWidth = 0;
    private int mRequestedVideoHeight = 0;
    /**
     * Display size read once in initUI after forcing landscape.
     */
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    /**
     * Surface size, updated by surfaceChanged and used only for logging.
     */
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;
    /**
     * Set by the back key so that onCompletion does not call finish a second time.
     */
    private boolean finishQueued = false;
    /**
     * fromBrowser is true for http and rtsp launches; it selects prepareAsync, the buffering
     * display and the server-wait poll. fromGallery is true for any other non-null scheme.
     */
    private boolean fromBrowser = false;
    private boolean fromGallery = false;
    /**
     * Set by initStreaming; until then surfaceCreated will not start a stream.
     */
    private boolean streamingStarted = false;
    /**
     * Read from the launch intent; picks RESULT_FIRST_USER instead of RESULT_OK on back or
     * completion.
     */
    private boolean isDownloadingQueued = false;

    /**
     * Buffering percentage from onBufferingUpdate, shown only for streams; -1 until the first
     * update arrives.
     */
    private int mBuffered = -1;
    private TextView mBufferedText;
    private Button mPlayButton;
    private Button mPauseButton;
    private Button mForwardButon, mNextButton, mRewindButton, mPreviousButton;
    private Button mNextButtonDisabled, mPreviousButtonDisabled;
    private ProgressDialog progressDialog;
    /**
     * 20000 ms. serverHitResponseHandler polls every second and gives up once this much time has
     * passed since mServerFirstHitTime without a prepare or an error.
     */
    private final long SERVER_MIN_WAIT_TIME = 1000*20;//20 sec
    private long mServerFirstHitTime = 0;
    Handler serverHitResponseHandler;

    /**
     * pos is the index into mData, the list of media-store video ids used by Next and Previous; it
     * stays 0 for stream and gallery launches.
     */
    private int pos;
    private ArrayList<Integer> mData;
    /**
     * Static, so it holds across instances. While true, onUserLeaveHint does not finish the
     * player, which lets the EULA activity open over it.
     */
    private static boolean  checkingEula = false;
    /**
     * Records that the surface callback has run, so that initStreaming can start playback itself
     * if the surface came first.
     */
    private boolean surfaceCreated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogEngine.d(TAG, "onCreate()");
        try {
            // Stops playback through the MediaUtils.sService binder so that its audio does not
            // overlap the video; a RemoteException is only logged.
            if ((null != MediaUtils.sService) && (MediaUtils.sService.isPlaying()))
            {
                MediaUtils.sService.stop();
            }
        } catch (RemoteException ex) {
            LogEngine.e(TAG, "onCreate:" + ex.getMessage());
        }

        // The no-title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mediaplayer);
        mBufferedText = (TextView) findViewById(R.id.BufferedTextView);

        RelativeLayout controlsLayout = (RelativeLayout) findViewById(R.id.MediaControllerRelativeLayout);
        Intent intent = getIntent();
        String scheme;

        //from local library
        mURL = intent.getStringExtra("VideoFile");
        fromBrowser = false;

        //else get the url
        if (null == mURL)
        {
            mURL = intent.getData().toString();
            scheme = intent.getScheme();


            // With a null scheme neither branch runs, so neither initUI nor initStreaming is
            // called.
            if (scheme != null) {
                // startsWith("http") also matches https URIs.
                if (scheme.startsWith("http")) {
                    LogEngine.v(TAG, "onCreate:scheme:" + scheme);
                    fromBrowser = true;
                    isDownloadingQueued = intent.getBooleanExtra("downloadingQueued", false);
                    mBufferedText.setVisibility(View.VISIBLE);
                    controlsLayout.invalidate();
                    // initStreaming calls initUI itself before creating the server-wait handler.
                    initStreaming();
                } else if (scheme.startsWith("rtsp")) {
                    fromBrowser = true;
                    mBufferedText.setVisibility(View.VISIBLE);
                    controlsLayout.invalidate();
                    initStreaming();
                }
                else
                {
                    // Any other scheme, for example content or file, is treated as a gallery
                    // launch.
                    fromGallery = true; //from gallery

                    ReportingManager mgr = ReportingManager.getReportingManager(getApplicationContext());
                    mgr.trackPageView("/videoPlayerGallery");

                    //show EULA if need be
                    if (! EULAScreen.checkForEULATermsAccepted(this))
                    {
                        //show EULA
                        checkingEula = true;
                        // Request code 11 is matched in onActivityResult, where a result of 2
                        // finishes the player and anything else clears checkingEula.
                        Intent intent1 = new Intent(this, EULAScreen.class);
                        startActivityForResult(intent1, 11);
                        LogEngine.d(TAG, "onCreate:EULA SHOWN");
                    }

                    //continue
                    initUI();
                }
            }
            
        } else
        {
            // The position and videoList extras give the playlist that Next and Previous walk; the
            // position defaults to 0.
            pos = intent.getIntExtra("position", 0);
            mData = (ArrayList<Integer>)intent.getSerializableExtra("videoList");

            initUI(); //from local library

            ReportingManager mgr = ReportingManager.getReportingManager(getApplicationContext());
            mgr.trackPageView("/videoPlayerHome");
        }
    }

    private void initUI()
    {
        // Fed only from onTouchEvent; this activity implements every gesture callback.
        gd = new GestureDetector(this);
        mControls = findViewById(R.id.MediaControllerRelativeLayout);
        mSeekBar=(SeekBar) findViewById(R.id.TimeSeekBar);
        mSeekBar.setOnSeekBarChangeListener(this);

        mPlayButton = (Button) findViewById(R.id.PlayButton);
        mPlayButton.setOnClickListener(mPlayListener);
        mPauseButton = (Button) findViewById(R.id.PauseButton);
        mPauseButton.setOnClickListener(mPauseListener);
        // The controls start in the paused state, with Play visible and Pause hidden.
        mPauseButton.setVisibility(View.INVISIBLE);
        mPlayButton.setVisibility(View.VISIBLE);

        mForwardButon = (Button)findViewById(R.id.forward);
        mForwardButon.setOnClickListener(mForwardListener);
        mForwardButon.setOnLongClickListener(mTransportControlLongClickedListener);
        mForwardButon.setOnTouchListener(mTransportControlTouchedListener);
        mNextButton = (Button)findViewById(R.id.NextTrackButton);
        mNextButtonDisabled = (Button)findViewById(R.id.NextTrackButtonDisabled);

        //last or from browser
        if (fromBrowser || fromGallery || (null != mData && pos == mData.size() - 1))
        {
            mNextButton.setVisibility(View.INVISIBLE);
            mNextButtonDisabled.setVisibility(View.VISIBLE);
        }
        mNextButton.setOnClickListener(mNextListener);
        mNextButton.setOnLongClickListener(mTransportControlLongClickedListener);
        mNextButton.setOnTouchListener(mTransportControlTouchedListener);
        mRewindButton = (Button)findViewById(R.id.rewind);
        mRewindButton.setOnClickListener(mRewindListener);
        mRewindButton.setOnLongClickListener(mTransportControlLongClickedListener);
        mRewindButton.setOnTouchListener(mTransportControlTouchedListener);
        mPreviousButton = (Button)findViewById(R.id.PreviousTrackButton);
        mPreviousButtonDisabled = (Button)findViewById(R.id.PreviousTrackButtonDisabled);

        //first or from browser
        if (fromBrowser || fromGallery || 0 == pos)
        {
            mPreviousButton.setVisibility(View.INVISIBLE);
            mPreviousButtonDisabled.setVisibility(View.VISIBLE);
        }
        mPreviousButton.setOnClickListener(mPreviousListener);
        mPreviousButton.setOnLongClickListener(mTransportControlLongClickedListener);
        mPreviousButton.setOnTouchListener(mTransportControlTouchedListener);

        mPosText=(TextView) findViewById(R.id.PositionTextView);
        mDurText=(TextView) findViewById(R.id.DurationTextView);

        mSurfaceView = (SurfaceView) findViewById(R.id.surface_view);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        // Older Android versions need the push-buffers type before MediaPlayer can render into the
        // surface.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Before the first layout pass these sizes are usually 0; surfaceChanged overwrites them
        // later.
        mSurfaceWidth = mSurfaceView.getWidth();
        mSurfaceHeight = mSurfaceView.getHeight();
        
        mRPPowerLock = new RPPowerLock(); //need to hold power lock so that video playing is not interrupted

        // Each message refreshes the position. The handler reschedules itself every 950 ms only
        // while the player is prepared, playing and the controls are visible, so the loop stops on
        // its own; showControls and helixCall restart it.
        mProgressHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                updatePosition(true);

                if(mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying() && mControls.getVisibility() == View.VISIBLE)
                {
                    mProgressHandler.sendEmptyMessageDelayed(0, 950);//updated again in 950 ms
                }
            }
        };
        // Any message hides the controls; startHide schedules or cancels it.
        mHideHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                showControls(false);
            }
        };

        RealMediaStore ms = RealMediaStore.getMediaStore();
        String oldUri = null;
        // The list index, paused position and playing flag are restored only when the stored URI
        // is this same clip, so a different clip starts from the beginning; playMedia later seeks
        // to mPositionWhenPaused.
        if( ms.mVideoUri != null )
        {
            oldUri = ms.mVideoUri;
            if( oldUri.equals(mURL) )
            {
                pos = RealMediaStore.getMediaStore().mVideoListPos;
                mPositionWhenPaused = ms.mVideoPos;
                mWasPlayingWhenPaused = ms.mVideoWasPlaying;
                mData = RealMediaStore.getMediaStore().mVideoPlayList;
            }
        }

        // Landscape is forced first so that the display size read next matches the orientation the
        // video is laid out in.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
        LogEngine.v(TAG, "mScreenWidth:" + mScreenWidth + ", mScreenHeight:" + mScreenHeight);
    }

    private void setDisplayMode()
    {
        SharedPreferences sh = this.getSharedPreferences(VIDEO_PB_PREF, MODE_PRIVATE);
        //defaulted to VIDEO_PB_NORMAL for initial launch
        int mode = sh.getInt(VIDEO_DISPLAY_MODE, VIDEO_PB_NORMAL);

        LogEngine.v(TAG, "Mode:" + mode);
        if (mode != mCurrentVideoMode)
        {
            calcVideoWidthHeight(mode);
            // The video size cannot be known before the player reports it, so the surface is sized
            // through layout params once it is.
            android.widget.RelativeLayout.LayoutParams params1 = new android.widget.RelativeLayout.LayoutParams(mRequestedVideoWidth, mRequestedVideoHeight);
            // Centres the resized surface on the screen.
            params1.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT, android.widget.RelativeLayout.TRUE);
            mSurfaceView.setLayoutParams(params1);
            mSurfaceView.requestLayout();
            mSurfaceView.invalidate();
            mCurrentVideoMode = mode;
        }
    }
    private void calcVideoWidthHeight(int mode)
    {
        float widthOffset = 0;
        float heightOffset = 0;
        float offset = 1;
        
        LogEngine.i(TAG, "calcVideoWidthHeight:mode:" + mode);
        switch (mode)
        {
        case VIDEO_PB_NORMAL:
            if ( mVideoWidth != 0 && mVideoHeight != 0 )
            {
                // Normal mode only shrinks, keeping the aspect ratio. On an 800x480 screen, a
                // 1280x720 video gives factors 0.625 and 0.667; the smaller one gives 800x450. A
                // 320x240 video stays 320x240.
                if ((mVideoWidth > mScreenWidth) || (mVideoHeight > mScreenHeight))
                {
                    widthOffset = (float)mScreenWidth/mVideoWidth;
                    heightOffset = (float)mScreenHeight/mVideoHeight;
                    offset = Math.min(widthOffset, heightOffset);
                    mRequestedVideoWidth = (int)(mVideoWidth * offset);
                    mRequestedVideoHeight = (int)(mVideoHeight * offset);
                } else
                {
                    //Video and Screen are same size or screen is larger
                    mRequestedVideoWidth = mVideoWidth;
                    mRequestedVideoHeight = mVideoHeight;
                }
            }
            else
            {
                //Video is 0x0, so set it to full screen
                mRequestedVideoWidth = mScreenWidth;
                mRequestedVideoHeight = mScreenHeight;
            }
            
            break;
            
        case VIDEO_PB_BEST:
            // Best mode scales up or down to the largest size that fits with the aspect kept. On
            // an 800x480 screen, 320x240 gives factors 2.5 and 2.0, so the result is 640x480.
            if ( mVideoWidth != 0 && mVideoHeight != 0 )
            {
                widthOffset = (float)mScreenWidth/mVideoWidth;
                heightOffset = (float)mScreenHeight/mVideoHeight;
                offset = Math.min(widthOffset, heightOffset);
                mRequestedVideoWidth = (int)(mVideoWidth * offset);
                mRequestedVideoHeight = (int)(mVideoHeight * offset);
            }
            else
            {
                //Video is 0x0, so set it to full screen
                mRequestedVideoWidth = mScreenWidth;
                mRequestedVideoHeight = mScreenHeight;
            }

            break;
            
        case VIDEO_PB_FULL:
            // Full mode stretches the surface to the whole screen, ignoring the aspect ratio.
            mRequestedVideoWidth = mScreenWidth;
            mRequestedVideoHeight = mScreenHeight;
            break;
            
        default:
            //Illegal parameter
            break;
        }
    }

    private void initStreaming()
    {
        streamingStarted = true;
        initUI();//for streaming
        
        // playMedia sends the first message; after that the handler re-posts itself every 1000 ms.
        // Once 20 s have passed since mServerFirstHitTime, it stops, dismisses the spinner and
        // shows a toast. onPrepared and onError remove its messages.
        serverHitResponseHandler = new Handler() {
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                long current_time = System.currentTimeMillis();
                if (current_time - mServerFirstHitTime >= SERVER_MIN_WAIT_TIME) {
                    //show message
                    serverHitResponseHandler.removeMessages(0);
                    if ((progressDialog != null) && (progressDialog.isShowing())){
                        progressDialog.dismiss();
                    }
                    Toast.makeText(HXMediaPlayer.this, "Having issues connecting to the server", Toast.LENGTH_SHORT).show();
                } else {
                    //schedule the msg again
                    serverHitResponseHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        };
        
        // The surface may already exist; start playback right away then
        if (surfaceCreated)
        {
            // surfaceCreated ignores its holder argument, so passing null only reruns the start-up
            // logic.
            surfaceCreated(null);
        }
    }

    private void loadProgressBar()
    {
        if ((progressDialog != null) && (progressDialog.isShowing()))
        {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Connecting to Streaming Server");
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            public void onCancel(DialogInterface arg0) {
                HXMediaPlayer.this.finish();
            }
        });
        progressDialog.show();

    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        LogEngine.d(TAG, "onResume");
        if (mRPPowerLock != null && !mRPPowerLock.isHeld())
        {
            mRPPowerLock.acquireLock();
            LogEngine.d(TAG, "onResume: Power lock acquired");
        }

        RealMediaStore ms = RealMediaStore.getMediaStore();
        if( ms.mVideoUri != null && ms.mInterruptPositionWhenPaused != -1 )
        {
            mURL = ms.mVideoUri;
            mPosWhenPaused = ms.mInterruptPositionWhenPaused;
            mPlayingWhenPaused = ms.mInterruptWasPlayingWhenPaused;
            ms.mInterruptPositionWhenPaused = -1;
            ms.mInterruptWasPlayingWhenPaused = false;
        }
        if (mSurfaceView != null && mSurfaceView.isShown())
        {
            //This will handle the case where onResume is coming in without
            //a preceding onPause.
            LogEngine.v(TAG, "onResume:surface already created");
            surfaceCreated(null);
        }
    }

    @Override
    public void onPause() 
    {
        LogEngine.d(TAG, "onPause");
        // The spinner is dismissed only when the activity is finishing.
        if (this.isFinishing()){
            if ((progressDialog != null) && (progressDialog.isShowing())){
                progressDialog.dismiss();
            }
    	}

        RealMediaStore ms = RealMediaStore.getMediaStore();

        // The full session, used by initUI to resume the same clip, is saved only for playlist
        // launches whose clip has not completed.
        if( mData != null && 0 != mData.size() && !mCompleted && mMediaPlayer != null )
        {
            LogEngine.v(TAG, "Clip not completed, saving the session");
            mPositionWhenPaused = mMediaPlayer.getCurrentPosition();
            mWasPlayingWhenPaused = mMediaPlayer.isPlaying();
            ms.mVideoUri = mURL;
            ms.mVideoPos = mPositionWhenPaused;
            ms.mVideoWasPlaying = mWasPlayingWhenPaused;
            ms.mVideoListPos = pos;
            ms.mVideoPlayList = mData;
        }

        // The interrupt state is saved for any unfinished playback and cleared otherwise; onResume
        // reads it back once.
        if( mMediaPlayer != null && !mCompleted )
        {
            ms.mVideoUri = mURL;
            ms.mInterruptPositionWhenPaused = mMediaPlayer.getCurrentPosition();
            ms.mInterruptWasPlayingWhenPaused = mMediaPlayer.isPlaying();
        }
        else
        {
            ms.mInterruptPositionWhenPaused = -1;
        }

        // Releasing must follow the getCurrentPosition and isPlaying reads above, because a
        // released player cannot be queried.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            System.gc();
        }

        if (mRPPowerLock != null && mRPPowerLock.isHeld())
        {
            mRPPowerLock.releaseLock();
            LogEngine.d(TAG, "onPause: Power lock released");
        }

        super.onPause();
    }

    @Override
    public void onUserLeaveHint() {
        // Leaving through the home key finishes the player, except while the EULA is pending.
        super.onUserLeaveHint();
        LogEngine.d(TAG, "onUserLeaveHint");
        
        //this will handle eula cancel as well
        if (!checkingEula)
        {
            finish();
        }
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        LogEngine.d(TAG, "onDestroy");
        RealMediaStore ms = RealMediaStore.getMediaStore();
        
        if (serverHitResponseHandler != null)
        {
            serverHitResponseHandler.removeMessages(0);
        }

        if( mProgressHandler != null ){
            mProgressHandler.removeMessages(0);
        }
        if( mHideHandler != null ){
            mHideHandler.removeMessages(0);
        }

        // For stream and gallery launches the stored URI is cleared, so a later launch will not
        // restore this clip.
        if( fromGallery || fromBrowser )
        {
            ms.mVideoUri = null;
        }
        
        ms.mInterruptPositionWhenPaused = -1;
        ms.mInterruptWasPlayingWhenPaused = false;
    }
    @Override
    public boolean onTrackballEvent(MotionEvent event)
    {
        showControls(true);
        startHide(isPlaying());
        return false;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every touch goes to the gesture detector; returning true consumes the event.
        gd.onTouchEvent(event);
        return true;
    }
    
    @Override 
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_BACK:
                LogEngine.v(TAG,"Back Key Pressed");
                finishQueued = true;
                if(isDownloadingQueued)
                {
                    setResult(RESULT_FIRST_USER);
                }
                else
                {
                    setResult(RESULT_OK);
                }
                break;
            default: break;
        }
        return super.dispatchKeyEvent(event);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        savedInstanceState.putInt("position", mPosition);
        savedInstanceState.putBoolean("isPlaying", isPlaying());       
        super.onSaveInstanceState(savedInstanceState);
       
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
    { 
        super.onRestoreInstanceState(savedInstanceState); 
        mSavedPosition = savedInstanceState.getInt("position"); 
        if(mPrepared)
        {
            mStartPlayback = savedInstanceState.getBoolean("isPlaying");
        }
    }
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
    {
        if(fromTouch && seekBar == mSeekBar)
        {
            helixCall(HX_SEEK, Integer.toString( (int)((progress/100.0F)*mDuration) ));
            startHide(isPlaying());
        }
    }
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        startHide(isPlaying());
    }
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
    
    private void updatePosition(boolean bUpdateSeekPos)
    {
        if(mMediaPlayer != null)
        {
            mPosition = mMediaPlayer.getCurrentPosition();
        }
        mPosText.setText(MediaUtils.formatTime(mPosition));
        if(bUpdateSeekPos)
        {
            int pos=(int)(((float)mPosition / (float)mDuration) * 100.0);
            mSeekBar.setProgress(pos);
        }
        //Buffering progress is shown only for streaming
        if (fromBrowser)
        {
            // Before the first buffering update this shows -1.
            mSeekBar.setSecondaryProgress(mBuffered);
            mBufferedText.setText("Buffered : " + String.valueOf(mBuffered) + " %");
        }
    }
       
    	
    private void helixCall(int helixCommand, String args)
    {
        LogEngine.d(TAG, "helixCall:mMediaPlayer:helixCommand::" + mMediaPlayer + ":" + helixCommand);
        if( helixCommand == HX_PLAY && null == mMediaPlayer ) 
        {
            //Need to call playMedia, which creates a media player and calls start when prepared.
            playMedia(mURL);
        }
        else
        {
            if (mMediaPlayer != null)
            {
                // Stops the progress loop; HX_PLAY restarts it, and the other commands are covered
                // by the updatePosition call at the end.
                mProgressHandler.removeMessages(0);
                if(helixCommand == HX_PLAY)
                {
                    LogEngine.d(TAG, "helixCall:HX_PLAY");
                    if (!mPrepared) {
                        playMedia(mURL);
                    } else {
                        LogEngine.v(TAG, "helixCall: calling start(), playback");
                        mMediaPlayer.start();
                    }
                    mProgressHandler.sendEmptyMessage(0);
                    showPlay(false);
                }
                else if(HX_PAUSE == helixCommand)
                {
                    mMediaPlayer.pause();
                    showPlay(true);
                }
                else if(HX_STOP == helixCommand)
                {
                    mMediaPlayer.pause();	
                    mMediaPlayer.seekTo(0);
                    showPlay(true);
                }
                else if(HX_SEEK == helixCommand)
                {
                    // Integer.decode parses the decimal string built by Integer.toString in every
                    // caller.
                    mMediaPlayer.seekTo(Integer.decode(args));
                }
                else if(HX_RELEASE == helixCommand)
                {
                    LogEngine.v(TAG, "helixCall: now only calling stop, release will be called on clicking Back");
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    // The reset keeps the next clip built by playMedia from seeking to this clip's
                    // position.
                    mPositionWhenPaused = -1;
                    System.gc();
                    return;
                }
                else
                {
                    LogEngine.d(TAG, helixCommand + " is not implemented yet.");
                    return;
                }                
            }
            // Also runs when there is no player and the command is not HX_PLAY, so only the text
            // and seek bar refresh.
            updatePosition(true);
        }
    }

    @SuppressWarnings("deprecation")
    public void playMedia(String strURL)
    {
        try {
            mCompleted = false;
            LogEngine.d(TAG, "playMedia URL=" + strURL);
        
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(this, Uri.parse(strURL));
            mMediaPlayer.setDisplay(mSurfaceHolder);           
            LogEngine.v(TAG, "playMedia:calling prepare");
            if (fromBrowser)
            {
                LogEngine.v(TAG, "playMedia:streaming: prepare Async");
                mServerFirstHitTime = System.currentTimeMillis();

                // Streaming prepares asynchronously behind a cancelable spinner, and the server
                // poll starts counting from mServerFirstHitTime. Local files use the blocking
                // prepare.
                loadProgressBar();
                serverHitResponseHandler.sendEmptyMessage(0);
                mMediaPlayer.prepareAsync();
            }
            else
            {
                LogEngine.v(TAG, "playMedia:NOT streaming: prepare");
                mMediaPlayer.prepare();
            }
            LogEngine.v(TAG, "playMedia:prepare successful");
            mMediaPlayer.setOnErrorListener(this);            
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);          
            // Restores the saved position; -1 skips the seek.
            if (mPositionWhenPaused >= 0)
            {
                mMediaPlayer.seekTo(mPositionWhenPaused);
            }
            
            System.gc();
        } catch (Exception e) {
            LogEngine.e(TAG, "error: " + e.getMessage(), e);
            Toast.makeText(HXMediaPlayer.this, "Could not play clip: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
            //if duration is invalid
            if (percent == 100 && mDuration == -1)
            {
                getDuration();
            }
            mBuffered = percent;
    }

    public void onCompletion(MediaPlayer mp)
    {
        RealMediaStore.getMediaStore().mVideoUri = null;
        RealMediaStore.getMediaStore().mVideoPos = -1;
        RealMediaStore.getMediaStore().mVideoListPos = -1;
        RealMediaStore.getMediaStore().mVideoPlayList = null;

        mCompleted = true;
        if (isDownloadingQueued)
        {
            setResult(RESULT_FIRST_USER);
        }
        else
        {
            setResult(RESULT_OK);
        }
        if (finishQueued)
        {
            LogEngine.v(TAG, "onCompletion:finish skipped as it was already queued up");
            
        }
        else
        {
            LogEngine.v(TAG, "onCompletion:calling finish");
            finishQueued = true;//just to make sure
            finish();
        }
    }
    
    public void onSeekComplete(MediaPlayer mp)
    {
        LogEngine.v(TAG, "onSeekComplete:" + mp.getCurrentPosition());
        if(mMediaPlayer != null && mMediaPlayer.isPlaying())
        {
            updatePosition(true);
            startHide(true);
        }
    }

    /**
     * Used by the options menu to stop playback while it is open.
     */
    private void pause() {
        helixCall(HX_PAUSE, "");
    }
    
    /**
     * Used when the options menu closes; it schedules the hide before playing again.
     */
    private void resume() {
        startHide(true);
        helixCall(HX_PLAY, "");
    }
    
    public void onPrepared(MediaPlayer mp)
    {
        LogEngine.v(TAG, "onPrepared");
        if ( mMediaPlayer != null )
        {
            mVideoWidth = mMediaPlayer.getVideoWidth();
            mVideoHeight = mMediaPlayer.getVideoHeight();
            LogEngine.v(TAG, "player:" + mVideoWidth + ", " + mVideoHeight);
            LogEngine.v(TAG, "surface:" + mSurfaceWidth + ", " + mSurfaceHeight);
            LogEngine.v(TAG, "screen:" + mScreenWidth + ", " + mScreenHeight);

            // Zero forces setDisplayMode to recompute even if the stored mode has not changed.
            mCurrentVideoMode = 0;
            setDisplayMode();
        }

        if (fromBrowser)
        {
            if (serverHitResponseHandler != null)
            {
                serverHitResponseHandler.removeMessages(0);
            }
        }
        if ((progressDialog != null) && (progressDialog.isShowing()))
        {
            progressDialog.dismiss();
        }
        // Must be set before the HX_PLAY below, otherwise helixCall would see the player as
        // unprepared and call playMedia again.
        mPrepared = true;
        getDuration();
        showControls(true);

        if(mSavedPosition > 0)
        {
            helixCall(HX_SEEK, Integer.toString(mSavedPosition));
            mSavedPosition = 0;
        }
        if(mStartPlayback) 
        {
            startHide(true);
            LogEngine.v(TAG, "onPrepared:calling play");
            helixCall(HX_PLAY, "");
        } else {
            mPauseButton.setVisibility(View.INVISIBLE);
            mPlayButton.setVisibility(View.VISIBLE);
        }        		
    }
    

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        LogEngine.v(TAG, "surfaceChanged called" );
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder){
            LogEngine.d(TAG, "surfaceDestroyed called");
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Runs from the real callback and, with a null holder, from initStreaming and onResume. If
        // an interrupt position exists, it becomes mSavedPosition, and the player is rebuilt only
        // if it was playing; otherwise Play later calls playMedia through helixCall. Without an
        // interrupt, playback starts fresh.
        LogEngine.v(TAG, "surfaceCreated called, calling playMedia(url):" + mURL);
        surfaceCreated = true;

        // Streaming playback waits until initStreaming has run
        if (!fromBrowser || streamingStarted) {
            if( mPosWhenPaused != -1)
            {
                mSavedPosition = mPosWhenPaused;
                if(mPlayingWhenPaused)
                {
                    playMedia(mURL);
                }
            }
            else
            {
                playMedia(mURL);
            }
        }
    }
    
    private void showPlay(Boolean bShow) {
        // Changes visibility only when the requested state differs from the one shown, so Play and
        // Pause are never both visible.
        if(bShow != (mPlayButton.getVisibility() == View.VISIBLE)) {
            if(bShow)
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
    
    private void showControls(boolean bShow){
            // Any pending refresh is cancelled first. Showing sends an immediate refresh, which
            // restarts the 950 ms loop.
            mProgressHandler.removeMessages(0);
            if(bShow){
                    mProgressHandler.sendEmptyMessage(0);
                    mControls.setVisibility(View.VISIBLE);
            }
            else
            {
                mControls.setVisibility(View.INVISIBLE);
            }
    }

    private void startHide(boolean bHide){
        // Any pending hide is cancelled; true schedules a new one, and false leaves the controls
        // up until the next call.
        mHideHandler.removeMessages(0);
        if(bHide){
                //hide after CONTROLS_HIDE_TIME ms
                mHideHandler.sendEmptyMessageDelayed(0, CONTROLS_HIDE_TIME);
        }
    }

    private boolean isPlaying()
    {
        boolean bPlaying = true;
        if(mMediaPlayer != null)
        {
            bPlaying = mMediaPlayer.isPlaying();
        }
        return bPlaying;
    }


    public boolean onDown(MotionEvent e)
    {
        return true;
    }
    public void onLongPress(MotionEvent e)
    {
        showControls(true);
        startHide(false);
        togglePlayPause();
    }
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return true;
    }
    public void onShowPress(MotionEvent e)
    {
    }
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return true;
    }
    public boolean onSingleTapUp(MotionEvent e)
    {
        if(mControls.getVisibility() != View.VISIBLE)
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

    private void fling(boolean bForward){
        // Seeks by mFlingTime from the current position, clamped to the clip. For example, 85000
        // forward with duration 90000 gives 95000, clamped to 90000. With no player the jump
        // starts from 0.
        int nPos = 0;
        if(mMediaPlayer != null)
        {
            nPos=mMediaPlayer.getCurrentPosition();
        }
        if(bForward)
        {
            nPos += mFlingTime;
            if(nPos > mDuration)
                nPos = mDuration;
        }
        else
        {
            nPos -= mFlingTime;
            if(nPos < 0)
                nPos = 0;
        }
        LogEngine.v(TAG, "fling:seek");
        helixCall(HX_SEEK, Integer.toString(nPos));
    }

    private void togglePlayPause() {
        if(isPlaying()) {
            helixCall(HX_PAUSE, "");
        } else {
            helixCall(HX_PLAY, "");
        }
    }
    
    private void getDuration() {
        // Streams may report -1 or 0 for an unknown length; the duration text is written only for
        // a positive value, and onBufferingUpdate retries at 100%.
        if(mMediaPlayer != null)
        {
            mDuration=mMediaPlayer.getDuration();
        }
        if(mDuration > 0)
        {
            mDurText.setText(MediaUtils.formatTime(mDuration));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogEngine.v(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    public boolean onError(MediaPlayer player, int arg1, int arg2) 
    {
        LogEngine.e(TAG, "player:" + player + ", arg1:" + arg1 + ", arg2:" + arg2);
        if (fromBrowser)
        {
            serverHitResponseHandler.removeMessages(0);
            if ((progressDialog != null) && (progressDialog.isShowing())){
                progressDialog.dismiss();
            }
            Toast.makeText(HXMediaPlayer.this, "Cannot connect to Server", Toast.LENGTH_SHORT).show();            
        }
        else 
        {
            Toast.makeText(HXMediaPlayer.this, "Could not play clip: " + "Error:" + arg1 +"," +arg2, Toast.LENGTH_LONG).show();
        }
        if (mMediaPlayer != null) {
        	mMediaPlayer.release();
        	mMediaPlayer = null;
        }
        showControls(true);
        showPlay(true);
        startHide(isPlaying());
        /*
         * If we return false, this will invoke onCompletion 
         * So, just return true.
         */
        return true;
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) 
    {
        mVideoWidth = mp.getVideoWidth();
        mVideoHeight = mp.getVideoHeight();
        if (mVideoWidth != 0 && mVideoHeight != 0 ) {
            mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
            mCurrentVideoMode = 0;
            setDisplayMode();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        mWasPlayingWhenMenuOpened = false;
        if( mMediaPlayer != null && mMediaPlayer.isPlaying() )
        {
            pause();
            mWasPlayingWhenMenuOpened = true;
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.videopb_menu, menu);
        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
        if( mWasPlayingWhenMenuOpened )
        {
            mWasPlayingWhenMenuOpened = false;
            resume();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        SharedPreferences sh = this.getSharedPreferences(VIDEO_PB_PREF, MODE_PRIVATE);
        SharedPreferences.Editor ed = sh.edit();

        switch(item.getItemId()) {

        case R.id.video_normal:
                ed.putInt(VIDEO_DISPLAY_MODE, VIDEO_PB_NORMAL);
                ed.commit();
                setDisplayMode();
                break;

        case R.id.video_best:
                ed.putInt(VIDEO_DISPLAY_MODE, VIDEO_PB_BEST);
                ed.commit();
                setDisplayMode();
                break;

        case R.id.video_full:
                ed.putInt(VIDEO_DISPLAY_MODE, VIDEO_PB_FULL);
                ed.commit();
                setDisplayMode();
                break;

        }
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 11 is the request code used when the EULA is launched from onCreate.
        if (requestCode == 11)
        {
            if (resultCode == 2)
            {
                //EULA terms declined - now exit.
                finish();
            }
            else
            {
                checkingEula = false;
            }
        }
    }

    @Override
    public void doSDCardUnavailableWork()
    {
        //streaming playback skips the SD card handling
        String scheme = getIntent().getScheme();

        if (scheme == null || (!scheme.startsWith("http") && !scheme.startsWith("rtsp")))
        {
            super.doSDCardUnavailableWork();
        }
    }

    private RealMediaStore.MediaFile getVideoById(int id) {
        // Looks up one video row by media-store id and copies it into a MediaFile from
        // RealMediaStore. It returns null when the cursor is null, has no rows, or an exception is
        // thrown.
        RealMediaStore.MediaFile m = null;
        Uri my_video_uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);

        //from MediaStore
        String[] projection = new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.ALBUM,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATA
        };

        Cursor c = getContentResolver().query(my_video_uri, projection, null, null, "upper(" + MediaStore.Audio.Media.TITLE + ")");
        if (c != null) {
            try {
                int idCol = c.getColumnIndex(MediaStore.Video.Media._ID);
                int mtimeCol = c.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);
                int durationCol = c.getColumnIndex(MediaStore.Video.Media.DURATION);
                int titleCol = c.getColumnIndex(MediaStore.Video.Media.TITLE);
                int artistCol = c.getColumnIndex(MediaStore.Video.Media.ARTIST);
                int albumCol = c.getColumnIndex(MediaStore.Video.Media.ALBUM);
                int uriCol = c.getColumnIndex(MediaStore.Video.Media.DATA);

                RealMediaStore ms = RealMediaStore.getMediaStore();

                // The URI names a single id, so only the first row is read.
                if (c.moveToFirst() ){
                    m = ms.make(c.getInt(idCol));
                    m.setMtime(c.getLong(mtimeCol));
                    m.setDuration(c.getInt(durationCol));
                    m.setTitle(c.getString(titleCol));
                    m.setArtist(c.getString(artistCol));
                    m.setAlbum(c.getString(albumCol));
                    m.setUri(c.getString(uriCol));

                }
                c.close();
            } catch (Exception e) {
                LogEngine.d(TAG, "getVideoById:" + e.getMessage());
                m=null;
            }
        }

        return m;
    }

    private OnClickListener mPlayListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            startHide(true);
            helixCall(HX_PLAY, "");
        }
    };
    
    private OnClickListener mPauseListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            startHide(false);
            helixCall(HX_PAUSE, "");
        }
    };

    private OnClickListener mNextListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            if( (pos + 1) < mData.size() )
            {
                pos = pos + 1;
                if( pos == mData.size() - 1 )
                {
                    mNextButton.setVisibility(Button.INVISIBLE);
                    mNextButtonDisabled.setVisibility(Button.VISIBLE);
                }
                else
                {
                    mNextButton.setVisibility(Button.VISIBLE);
                    mNextButtonDisabled.setVisibility(Button.INVISIBLE);
                }

                if( pos > 0 )
                {
                    mPreviousButton.setVisibility(Button.VISIBLE);
                    mPreviousButtonDisabled.setVisibility(Button.INVISIBLE);
                }
                else
                {
                    mPreviousButton.setVisibility(Button.INVISIBLE);
                    mPreviousButtonDisabled.setVisibility(Button.VISIBLE);
                }

                RealMediaStore.MediaFile video = getVideoById(mData.get(pos));
                if(video != null)
                {
                    mURL = video.getUri();
                    helixCall(HX_RELEASE, "");
                    mPrepared = false;
                    helixCall(HX_PLAY, "");
                }
            }
        }
    };

    private OnClickListener mPreviousListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            if( 0 != pos) //Not First Song
            {
                pos = pos - 1;
                if( 0 == pos )
                {
                    mPreviousButton.setVisibility(Button.INVISIBLE);
                    mPreviousButtonDisabled.setVisibility(Button.VISIBLE);
                }
                else
                {
                    mPreviousButton.setVisibility(Button.VISIBLE);
                    mPreviousButtonDisabled.setVisibility(Button.INVISIBLE);
                }

                if( pos == mData.size() - 1 )
                {
                    mNextButton.setVisibility(Button.INVISIBLE);
                    mNextButtonDisabled.setVisibility(Button.VISIBLE);
                }
                else
                {
                    mNextButton.setVisibility(Button.VISIBLE);
                    mNextButtonDisabled.setVisibility(Button.INVISIBLE);
                }

                RealMediaStore.MediaFile video = getVideoById(mData.get(pos));
                if(video != null)
                {
                    mURL = video.getUri();
                    helixCall(HX_RELEASE, "");
                    mPrepared = false;
                    helixCall(HX_PLAY, "");
                }
            }
        }
    };

    private OnClickListener mForwardListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            startHide(false);
            fling(true);
        }
    };

    private OnClickListener mRewindListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            startHide(false);
            fling(false);
        }
    };
    private boolean mFastforwarding = false;
    private boolean mRewinding = false;
    /**
     * While mFastforwarding stays true, each message jumps forward and re-posts after 500 ms, so
     * holding the button moves about 20 s per second.
     */
    private Handler mFastforwarder = new Handler()
    {
        public void handleMessage( Message msg )
        {
            super.handleMessage(msg);
            fling(true);
            if (mFastforwarding)
            {
                mFastforwarder.sendEmptyMessageDelayed(0, 500);
            }
        }
    };
    /**
     * Same repeat loop as mFastforwarder, stepping backwards until mRewinding is cleared.
     */
    private Handler mRewinder = new Handler()
    {
        public void handleMessage( Message msg )
        {
            super.handleMessage(msg);
            fling(false);
            if (mRewinding)
            {
                mRewinder.sendEmptyMessageDelayed(0, 500);
            }
        }
    };
    
    private OnLongClickListener mTransportControlLongClickedListener = new OnLongClickListener() {
        // Starts the repeat loop for forward or rewind. Returning true consumes the long click, so
        // the single-step click does not also fire; other buttons return false.
        public boolean onLongClick(View vBtn)
        {
            boolean bLongClicked = false;
            int id = vBtn.getId();

            startHide(false);

            // Starts the multiple fast-forwarding or rewinding movement down here...
            if (R.id.forward == id)
            {
                bLongClicked = true;
                mFastforwarding = true;
                mFastforwarder.sendEmptyMessage(0);
            }
            else if (R.id.rewind == id)
            {
                bLongClicked = true;
                mRewinding = true;
                mRewinder.sendEmptyMessage(0);
            }

            return bLongClicked;
        }
    };

    private OnTouchListener mTransportControlTouchedListener = new OnTouchListener() {
        // Lifting the finger clears the repeat flag, and the handler stops re-posting after its
        // next step. Returning false lets the normal click and long-click handling run.
        public boolean onTouch(View vBtn, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP)
            {
                // If we were multiple fast-forwarding or rewinding, cancel it...
                int id = vBtn.getId();
                if (R.id.forward == id)
                {
                    mFastforwarding = false;
                }
                else if (R.id.rewind == id)
                {
                    mRewinding = false;
                }
            }

            return false;
        }
    };

    /**
     * Wraps a screen-bright wake lock that keeps the display on during playback; ON_AFTER_RELEASE
     * keeps the screen on briefly after the lock is released.
     */
    private final class RPPowerLock
    {
        private final WakeLock mWakeLock;
    
        public RPPowerLock()
        {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "HelixTag");
            // Without reference counting, a single release drops the lock however many times it
            // was acquired.
            mWakeLock.setReferenceCounted(false);
        }
    
        /**
         * Failures are logged and shown as a toast rather than thrown.
         */
        void acquireLock()
        {
            try {
                mWakeLock.acquire();
            } catch (Exception e) {
                LogEngine.e(TAG, "error: " + e.getMessage(), e);
                Toast.makeText(HXMediaPlayer.this, "Could not acquire lock: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    
        void releaseLock() {
            try {
                mWakeLock.release();
            } catch (Exception e) {
                LogEngine.e(TAG, "error: " + e.getMessage(), e);
                Toast.makeText(HXMediaPlayer.this, "Could not acquire lock: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    
        boolean isHeld() {
            return mWakeLock.isHeld();
        }
    }
}
