/*
 * Playback screen for the current audio track. It shows the title, album art, rating, position and
 * duration, and sends play, pause, skip, seek, shuffle and repeat commands to the shared service
 * in MediaUtils.sService. A Handler chain refreshes the seek bar roughly once a second while
 * mUpdateProgress is set and the service reports play mode 1. Lifecycle methods, screen on/off
 * broadcasts and the play button start or stop that chain. Shuffle and repeat live in default
 * shared preferences under "shuffle" and "repeat"; the toggle buttons and setShuffleRepeat both
 * read them before telling the service.
 */
package com.altarel.RealPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.reporting.ReportingManager;

public class NowPlaying extends MediaViewer {
	
	private static String TAG = "RP-NowPlaying";
	/* intent action used to launch the playback viewer */
	public static final String INTENT_PLAYBACK_VIEWER = "com.altarel.RealPlayer.PLAYBACK_VIEWER";
	
	/**
	 * Settings panel that a tap on the album art toggles between visible and invisible.
	 */
	private RelativeLayout  mUserSettings;
	
	/* audio files data */
	private long mLastSeekEventTime;
    /**
     * Track length used for every percent and bounds calculation; zero or less means unknown, and
     * populateView and updateDuration fill it in.
     */
    private long mDuration;
    
    /**
     * Gate for the progress Handler chain: when false, the next tick updates once and does not
     * reschedule.
     */
    private boolean mUpdateProgress = false;
    
    /* UI Controls */
    private ImageView mAlbumArtImage;
    private TextView mSongTitle;
    private SeekBar mProgress;
    private TextView mPositionText;
    private TextView mDurationText;
    private RatingBar mRating;
    private Button mPlayPause;
    private Button mPreviousTrack;
    private Button mNextTrack;
    private Button shuffleButton;
    private Button repeatButton;
    
    private Handler mProgressUpdater;
  
    private View.OnClickListener userSettingsControlListener = new View.OnClickListener () {
      
        @Override
        public void onClick(View v) {                    
              if (mUserSettings.getVisibility() == View.VISIBLE) {                                
                  mUserSettings.setVisibility(View.INVISIBLE);                                
              } else {                                
                  mUserSettings.setVisibility(View.VISIBLE);                                
              } 
           }
    };
    
    private View.OnClickListener mTransportControlClickedListener =
                new View.OnClickListener() {
              
            @Override
            public void onClick(View vBtn) {
                try {
                    int id = vBtn.getId();
                    if (R.id.PlayPauseButton == id) {
                        // Mode 1 pauses; any other mode plays and restarts the progress chain,
                        // which stopped itself while playback was not in mode 1.
                        if (MediaUtils.sService.getPlayMode() == 1) {
                            MediaUtils.sService.pause();
                        } else {
                            MediaUtils.sService.play();
                            mUpdateProgress = true;
                            mProgressUpdater.sendEmptyMessage(0);                           
                        }
                    } else if (R.id.PreviousTrackButton == id) {
                        MediaUtils.sService.prev();
                    } else if (R.id.NextTrackButton == id) {
                        MediaUtils.sService.next();
                    } else if ( R.id.shuffleButton == id) {
                    	try {
                    		final SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    		final SharedPreferences.Editor ed = sh.edit();
                    		// The current state is read from preferences rather than a field, so
                    		// the toggle follows whatever setShuffleRepeat or another screen last
                    		// saved.
                    		boolean shuffleState = sh.getBoolean("shuffle", false);
                    		if (shuffleState == false) {
                    			MediaUtils.sService.setShuffleMode(1);
                    			shuffleButton.setBackgroundResource(R.drawable.shuffle_on);
                    			ed.putBoolean("shuffle",true);
                    			ed.commit();
                    		}
                    		else {
                    			MediaUtils.sService.setShuffleMode(0);
                    			shuffleButton.setBackgroundResource(R.drawable.shuffle_off);
                    			ed.putBoolean("shuffle",false);
                    			ed.commit();
                    			
                    		}
                    	}
                        catch(RemoteException e) {
                        }
                    }
                    else if ( R.id.repeatButton == id) {
                        try {
                        	final SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    		final SharedPreferences.Editor ed = sh.edit();
                        	int repeatState = sh.getInt("repeat", 0);
                        	// Cycles 0 → 2 → 1 → 0. A stored 0 sets mode 2 with loop_on, and 2
                        	// sets mode 1 with repeat_one. A stored 1, or any other value, resets
                        	// to 0 with loop_off.
                        	if (repeatState == 0) {
                        		MediaUtils.sService.setRepeatMode(2);
                        		repeatButton.setBackgroundResource(R.drawable.loop_on);
                        		ed.putInt("repeat",2);
                        		ed.commit();
                        	}
                        	else if (repeatState == 2) {
                        		MediaUtils.sService.setRepeatMode(1);
                        		repeatButton.setBackgroundResource(R.drawable.repeat_one);
                        		ed.putInt("repeat",1);
                        		ed.commit();
                        	}
                        	else {
                        		MediaUtils.sService.setRepeatMode(0);
                        		repeatButton.setBackgroundResource(R.drawable.loop_off);
                        		ed.putInt("repeat",0);
                        		ed.commit();
                        	}
                        }
                           catch(RemoteException e) {
                        }
                    } else {
                    	// Any other view wired to this listener only shows a toast with its tag.
                    	Toast.makeText(vBtn.getContext(), "You clicked: " + vBtn.getTag(), Toast.LENGTH_SHORT).show();
                    }

                } catch (RemoteException e) {
                    LogEngine.e(TAG, "onClick:" + e.getMessage());
                }
            }
    };
    
    private boolean mFastforwarding = false;
    private boolean mRewinding = false;
    
    /**
     * Each tick jumps forward and, while mFastforwarding stays true, reposts itself after 500 ms;
     * the touch listener clears the flag on release.
     */
    private Handler mFastforwarder = new Handler ()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            fastforward();
            if ( mFastforwarding )
                mFastforwarder.sendEmptyMessageDelayed(0, 500);
        }
    };
    
    /**
     * Mirror of the fast-forward loop: each tick rewinds and reposts after 500 ms while mRewinding
     * stays true.
     */
    private Handler mRewinder = new Handler ()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            rewind();
            if ( mRewinding )
                mRewinder.sendEmptyMessageDelayed(0, 500);
        }
    };
       
    private View.OnLongClickListener mTransportControlLongClickedListener = 
            new View.OnLongClickListener() {
    
    @Override
    public boolean onLongClick (View vBtn) {
        int id = vBtn.getId();                    
        try {
            // While paused, the long press is consumed with no seeking. A RemoteException here is
            // only printed, and the seek loop starts anyway.
            if (MediaUtils.sService.isPaused()) {                    
                return true;                    
            }
        } catch (RemoteException e) {                   
            e.printStackTrace();
        }                 
        if ( R.id.NextTrackButton == id ) {                    
            mFastforwarding = true;                    
            mFastforwarder.sendEmptyMessage(0);                
        }               
        else if ( R.id.PreviousTrackButton == id ) {                    
            mRewinding = true;                    
            mRewinder.sendEmptyMessage(0);                
        }
        
        // Returning true consumes the long press, so Android does not also deliver a click on
        // release; a long press on PlayPause therefore does nothing.
        return true;
    }
};

private View.OnTouchListener mTransportControlTouchedListener =
        new View.OnTouchListener() {

    @Override
    public boolean onTouch(View vBtn, MotionEvent event) {
        // Lifting the finger ends the matching seek loop. Only ACTION_UP is checked.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int id = vBtn.getId();
            if (R.id.NextTrackButton == id) {
                mFastforwarding = false;
            } else if (R.id.PreviousTrackButton == id) {
                mRewinding = false;
            }
        }
        // Returning false lets the button still handle the event for its click and long-click
        // listeners.
        return false;
    }
};

private RatingBar.OnRatingBarChangeListener mRatingChangeListener = new RatingBar.OnRatingBarChangeListener() {

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating,
            boolean fromUser) {

        // Only user changes are stored; the setRating call in populateView fires this with
        // fromUser false and is skipped.
        if (fromUser == true) {
            RealMediaStore.MediaFile m =  MediaUtils.getCurrentAudioMedia ();
            if (m == null) {
                return;
            }
            // The cast drops any fraction; the step size of 1 set in populateView keeps ratings
            // whole, e.g. 3.0 becomes 3.
            m.setRating((int)rating);
            mDataStore.updateAudioRating(m.getId(), m.getTitle(), (int) rating);                
        }
    }
};
    
private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        try{
            if (action.equals("com.altarel.RealPlayer.playbackcomplete")) {
                updatePlayPauseButtonImage();
            } else if (action.equals("com.altarel.RealPlayer.playstatechanged")) {
                // Restarts progress updates only when playing. mUpdateProgress is not set here, so
                // the chain keeps ticking only if the flag is already true.
                if (MediaUtils.sService.getPlayMode() == 1) {
                    updateDuration();
                    mProgressUpdater.sendEmptyMessage(0);
                }
                updatePlayPauseButtonImage();
            } else if (action.equals("com.altarel.RealPlayer.metachanged")) {
                // New track metadata, so title, art, rating and times are redrawn.
                populateView();
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // The progress chain stops at its next tick. Screen on sets the flag and
                // restarts the chain.
                mUpdateProgress = false;
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // Pending ticks are removed before posting, so turning the screen on never leaves
                // two chains running.
                mUpdateProgress = true;
                mProgressUpdater.removeMessages(0);
                mProgressUpdater.sendEmptyMessage(0);
            }
        } catch (RemoteException e) {
            LogEngine.e(TAG, "onReceive:" + e.getMessage());
        } 

    }
};

private SeekBar.OnSeekBarChangeListener mProgressTouched = new SeekBar.OnSeekBarChangeListener() {
           
    @Override
    public void onProgressChanged(SeekBar sb, int progress, boolean fromTouch) {
        if (fromTouch) {
            long now = SystemClock.elapsedRealtime();
            // Throttles seeks to one per 250 ms of elapsed time. The field starts at 0, so the
            // first drag seeks at once.
            if ((now - mLastSeekEventTime) > 250) {
                mLastSeekEventTime = now;
                try {
                    // Maps the 0–100 bar to a position; a duration of 200000 at progress 30 seeks
                    // to 60000. The product is computed in long before dividing.
                    MediaUtils.sService.seek(mDuration * progress / 100);
                } catch (RemoteException e) {
                    // don't do anything for now
                }
            }
            // The bar and text are refreshed even when the seek was throttled.
            updatePosition();   
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar sb) {
        // don't do anything yet.
    }

    @Override
    public void onStopTrackingTouch(SeekBar sb) {
        // do nothing.
    }
};

/**
 * Closes this screen on the kill_np_ui broadcast. It is registered in onCreate and unregistered in
 * onDestroy, so it listens for the activity's whole life.
 */
BroadcastReceiver killNowPlayingReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {      
        if (intent.getAction().equals("com.altarel.RealPlayer.kill_np_ui")) {
            finish();
        }
    }
};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        LogEngine.v(TAG, "onCreate");
        IntentFilter intentFilter = new IntentFilter();        
        intentFilter.addAction("com.altarel.RealPlayer.kill_np_ui");        
        registerReceiver(killNowPlayingReceiver,intentFilter);
        
        mTitleBar.noScanningMonitor();
         
        setContentView(R.layout.now_playing);
        // setup must run before anything touches the view fields or mProgressUpdater, including
        // onResume and the service-connected callback.
        setup();
        
        ReportingManager.getReportingManager(this.getApplicationContext()).
        		trackPageView("/nowPlaying");
    }
    
    @Override
    public void onStart () {
        super.onStart();
      
        IntentFilter f = new IntentFilter();
        f.addAction("com.altarel.RealPlayer.playstatechanged");
        f.addAction("com.altarel.RealPlayer.playbackcomplete");
        f.addAction("com.altarel.RealPlayer.metachanged");
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_SCREEN_ON);
        // Registered here and unregistered in onStop, so status broadcasts are handled only while
        // the screen is started.
        registerReceiver(mStatusListener, new IntentFilter(f));
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        mUpdateProgress = true;
        // Clearing pending ticks before posting one keeps a resume from stacking a second chain on
        // top of a running one.
        mProgressUpdater.removeMessages(0);
        mProgressUpdater.sendEmptyMessage(0);
    }

    @Override
    public void doOnServiceConnectedWork() {
        
        // Once the service is reachable, this fills the views and starts the progress chain if
        // playing. It then syncs the play button and pushes the saved shuffle and repeat to the
        // service.
        populateView();
        try {
            if (MediaUtils.sService.getPlayMode() == 1) {
                mUpdateProgress = true;
                mProgressUpdater.sendEmptyMessage(0);
            }        
            updatePlayPauseButtonImage();
            setShuffleRepeat();            
        } catch (RemoteException e) {
            LogEngine.e(TAG, "doOnServiceConnectedWork:" + e.getMessage());
        }

    }
    
 
    @Override
    public void onPause() {      
        super.onPause();     
    }
    
    @Override
    public void onStop () {
        unregisterReceiver(mStatusListener);
        super.onStop();
    }
   
    
    @Override
    public void onDestroy() {
        LogEngine.v(TAG, "onDestroy");
        
        unregisterReceiver(killNowPlayingReceiver);
        
        // The progress chain stops at its next tick instead of rescheduling.
        mUpdateProgress = false;
        super.onDestroy();
    }
    
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        LogEngine.d(TAG, "onUserLeaveHint");
        // When started through the INTENT_PLAYBACK_VIEWER action, leaving the app (for example
        // with Home) closes this screen rather than keeping it in the back stack.
        if (this.launchIntentAction != null &&
                this.launchIntentAction.equals(INTENT_PLAYBACK_VIEWER)) {            
            finish();
        }
    }
    
    /* (non-Javadoc)
     * @see com.altarel.RealPlayer.MediaViewer#invalidateView()
     */
    @Override
    public void invalidateView() {
        
    }
    /*
     * Init shuffle and repeat state.
     */
    
    private void setShuffleRepeat()  throws RemoteException{
    	// Applies the stored shuffle and repeat to the service and the button images. Repeat 1
    	// uses repeat_one, 2 uses loop_on, and any other value sets 0 with loop_off. A
    	// RemoteException goes to the caller, which logs it.
    	final SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean shuffleState = sh.getBoolean("shuffle", false);
		int repeatState = sh.getInt("repeat", 0);
		if (shuffleState == true) {
			MediaUtils.sService.setShuffleMode(1);
			shuffleButton.setBackgroundResource(R.drawable.shuffle_on);
		}
		else {
			MediaUtils.sService.setShuffleMode(0);
			shuffleButton.setBackgroundResource(R.drawable.shuffle_off);
		}

		if ( repeatState == 1 ) {
			MediaUtils.sService.setRepeatMode(1);
			repeatButton.setBackgroundResource(R.drawable.repeat_one);
		}
		else if (repeatState == 2) {
			MediaUtils.sService.setRepeatMode(2);
			repeatButton.setBackgroundResource(R.drawable.loop_on);
		}
		else {
			MediaUtils.sService.setRepeatMode(0);
			repeatButton.setBackgroundResource(R.drawable.loop_off);
		}
    }
    
    private void setup() {
        mAlbumArtImage = (ImageView) findViewById(R.id.AlbumArtImageView);
        mUserSettings = (RelativeLayout)findViewById(R.id.UserSettingsLayout);
        mSongTitle = (TextView)  findViewById(R.id.TitleText);
        mPositionText = (TextView) findViewById(R.id.PositionTextView);
        mDurationText = (TextView) findViewById(R.id.DurationTextView);
        mProgress = (SeekBar) findViewById(R.id.TimeSeekBar);
        mRating =  (RatingBar)findViewById(R.id.AudioRatingBar);
        mPlayPause = (Button) findViewById(R.id.PlayPauseButton);
        mPreviousTrack = (Button) findViewById(R.id.PreviousTrackButton);
        mNextTrack =  (Button) findViewById(R.id.NextTrackButton);
        shuffleButton = (Button) findViewById(R.id.shuffleButton);
        repeatButton = (Button) findViewById(R.id.repeatButton);
        // A tap on the album art shows or hides the settings panel.
        mAlbumArtImage.setOnClickListener(userSettingsControlListener);
        mPlayPause.setOnClickListener(mTransportControlClickedListener);
        mPreviousTrack.setOnClickListener(mTransportControlClickedListener);
        mNextTrack.setOnClickListener(mTransportControlClickedListener);
        shuffleButton.setOnClickListener(mTransportControlClickedListener);
        repeatButton.setOnClickListener(mTransportControlClickedListener);
        // Long-click and touch listeners go only on the three transport buttons; the touch
        // listener ends the seek loops the long-click listener starts.
        mPlayPause.setOnLongClickListener(mTransportControlLongClickedListener);
        mPreviousTrack.setOnLongClickListener(mTransportControlLongClickedListener);
        mNextTrack.setOnLongClickListener(mTransportControlLongClickedListener);
        mPlayPause.setOnTouchListener(mTransportControlTouchedListener);
        mPreviousTrack.setOnTouchListener(mTransportControlTouchedListener);
        mNextTrack.setOnTouchListener(mTransportControlTouchedListener);
        mSongTitle.setFocusable(true);
        mSongTitle.setFocusableInTouchMode(true); 
        mSongTitle.requestFocus();
        mProgress.setOnSeekBarChangeListener(mProgressTouched);
        mRating.setOnRatingBarChangeListener(mRatingChangeListener);
        
        // Each message refreshes the position. It then reposts itself 950 ms later only while the
        // service exists, play mode is 1 and mUpdateProgress is true; otherwise the chain ends
        // until something sends message 0 again.
        mProgressUpdater = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                updatePosition(); 
                try {                    
                    if (MediaUtils.sService != null && 
                        MediaUtils.sService.getPlayMode() == 1
                        && mUpdateProgress == true) {
                        mProgressUpdater.sendEmptyMessageDelayed(0, 950);
                    }
                } catch (RemoteException e) {
                    LogEngine.e(TAG, "handleMessage:" + e.getMessage());
                }
            }
      
        };
        
    }
    
    private void populateView() {
        
        RealMediaStore.MediaFile m =  MediaUtils.getCurrentAudioMedia();
        if (m != null) {
            StringBuilder s = new StringBuilder();
            // The top title reads "artist-album", e.g. artist "A" and album "B" give "A-B".
            s.append(m.getArtist());
            s.append('-');
            s.append(m.getAlbum());
            mTitleBar.setTopTitle(s == null ? "" : s.toString());
            mTitleBar.setTitle(m.getTitle());
            mRating.setStepSize(1);
            mRating.setRating(m.getRating());
            // Duration comes from the media record first. If it is not positive, updateDuration
            // asks the service and the result is written back: a record with 0 and a service
            // reporting 185000 both end at 185000.
            mDuration = m.getDuration();
            updateDuration();
            if (m.getDuration() <= 0) {
            	m.setDuration((int)mDuration);
            }
            if (m.hasAlbumArtImage()) {
                mAlbumArtImage.setImageBitmap(m.getAlbumArt());
            } else {
                mAlbumArtImage.setImageResource(R.drawable.missing_music);
            }
            updatePosition();
            mSongTitle.requestFocus();
            mAlbumArtImage.setVisibility(View.VISIBLE);
        }
    }
    
    private void rewind () {
        
        try {
            // Jumps back 5000 only when the result stays above 0; at position 3000, or exactly
            // 5000, nothing happens.
            long nextPos = MediaUtils.sService.position() - 5000;
            if ( nextPos > 0 )
                MediaUtils.sService.seek(nextPos);
        } catch (RemoteException e) {
        	LogEngine.e(TAG, "rewind:" + e.getMessage());
        }
    }

    private void fastforward () {
        
        try {
            // Jumps forward only while the result stays below mDuration. With duration 180000 and
            // position 176000 the target is 181000, so no seek happens; with an unknown duration
            // of 0 it never seeks.
            long nextPos = MediaUtils.sService.position() + 5000;
            if ( nextPos < mDuration )
                MediaUtils.sService.seek(nextPos);
        } catch (RemoteException e) {
        	LogEngine.e(TAG, "fastforward:" + e.getMessage());
        }
    }

    private void updatePlayPauseButtonImage() throws RemoteException {
        
        // Modes 0 and 2 show the play image and mode 1 the pause image; any other mode leaves the
        // image unchanged. Each branch queries the service again.
        if (MediaUtils.sService.getPlayMode() == 0) {
            mPlayPause.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.play_av));
        } else if (MediaUtils.sService.getPlayMode() == 2) {
            mPlayPause.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.play_av));
        } else if (MediaUtils.sService.getPlayMode() == 1) {
            mPlayPause.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.pause));
        }
    }
    
    
    private void updateDuration() {
        
        try {
            // The service is asked only when the duration is unknown, so a value from the media
            // record takes precedence.
            if (mDuration <= 0)
                mDuration = MediaUtils.sService.duration();
        } catch (RemoteException e) {
        	LogEngine.e(TAG, "updateDuration:" + e.getMessage());
        }

        mDurationText.setText(MediaUtils.formatTime(mDuration));        
    }
        
    private void updatePosition () {
        
        if (MediaUtils.sService != null)
        {
            // Stays 0 if the query fails, so the bar and text then show the start.
            long pos = 0;
            try {
                pos = MediaUtils.sService.position();
            } catch (RemoteException e) {
            	LogEngine.e(TAG, "updatePosition:" + e.getMessage());
            }
            // an unknown duration leaves the progress bar at the start
            mProgress.setProgress(mDuration > 0 ? (int)(100 * pos / mDuration) : 0);
            mPositionText.setText(MediaUtils.formatTime(pos));     
        }
    }
}
