package com.altarel.IMP;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.webkit.MimeTypeMap;

import com.zaldevel.ndkplayer.HelixMediaPlayer;
import com.altarel.IMP.com.Constants;
import com.altarel.IMP.equalizer.HXEqualizer;
import com.altarel.RealPlayer.R;
import com.altarel.billing.BillingManager;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

import java.io.IOException;

public class MultiPlayer {

    private static final String TAG = "RP-MultiPlayer";
    public static final int STOPPED = 0;
    public static final int PLAYING = 1;
    public static final int PAUSED = 2;
    public static final int PAUSED_RESUME_AFTER_CALL = 3;
    private MediaPlayer mMediaPlayer = null;
    private boolean mIsInitialized = false;
    private Context mContext = null;
    private Handler mHandler;
    private int mPlayMode = STOPPED;
    private int mBuffered = 0;
    private String mMimeType = null;
    private boolean isHelixRunning = false;
    private boolean mEnableEqualizer = true;
    private String mPath;
    private boolean mFallbackMode = false;
    
    private static final String DEFAULT_TOKEN="YOUR_HELIX_TOKEN";

    public MultiPlayer(Context ctx, boolean bEnableEqualizer) {
        mContext = ctx;
        mEnableEqualizer = bEnableEqualizer;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
    }
    
    public void setDataSourceAsync(String path, String mimeType, MediaPlayer.OnPreparedListener listener) {
        try {
            mPath = path;
            mMimeType = mimeType;
            // Check the extension to see if we can use helix player for this file format
            initialHelixPlayer(mPath, mMimeType);
            
            if(path.startsWith("content://")) {
                mMediaPlayer.setDataSource(mContext, Uri.parse(path));
            } else {
                mMediaPlayer.setDataSource(path);
            }
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(listener);
            mMediaPlayer.setOnBufferingUpdateListener(buffUpdateListener);
            mMediaPlayer.prepareAsync();
        }
        catch (IOException ex) {
            mIsInitialized = false;
            Log.e(TAG, "setDataSourceAsync:" + ex.getMessage());
            notifyErrorWithPremium(mimeType, R.string.unable_to_open_audio);
            return;
        } catch (IllegalArgumentException ex) {
            mIsInitialized = false;
            Log.e(TAG, "setDataSourceAsync:" + ex.getMessage());
            notifyErrorWithPremium(mimeType, R.string.unable_to_open_audio);
            return;
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException MultiPlayer:setDataSource " + e.getMessage());
            mIsInitialized = false;
            notifyErrorWithPremium(mimeType, R.string.unable_to_open_audio);
            return;
        }

        mMediaPlayer.setOnCompletionListener(mMediaCompleted);
        mMediaPlayer.setOnErrorListener(errorListener);
        mIsInitialized = true;
    }

    public void setPlayMode(int playMode) {
        mPlayMode = playMode;
    }

    public int getPlayMode() {
        return mPlayMode;
    }

    public int getBuffered() {
        return mBuffered;
    }

    public void setDataSource(String path, String mimeType) {
        Log.i(TAG, "MUSICSERVICE: setDataSource " + path);
        try {
            mPath = path;
            mMimeType = mimeType;
            
            //Check the extension to see if we can use helix player for this file format
            initialHelixPlayer(mPath, mMimeType);
            mMediaPlayer.setOnPreparedListener(null);
            if(path.startsWith("content://")) {
                mMediaPlayer.setDataSource(mContext, Uri.parse(path));
            } else {
                mMediaPlayer.setDataSource(path);
            }
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.prepare();
            mMediaPlayer.setOnCompletionListener(mMediaCompleted);
            mMediaPlayer.setOnErrorListener(errorListener);
            mMediaPlayer.setOnBufferingUpdateListener(buffUpdateListener);
            mIsInitialized = true;
            Log.i(TAG, "setDataSource: INITIALIZED");
        } catch (IllegalStateException lse) {
            mIsInitialized = false;
            Log.e(TAG, "setDataSource(" + path +"): IllegalStateException: " + lse.getMessage());
            notifyErrorWithPremium(mimeType, R.string.unable_to_open_audio);
        } catch (IOException ex) {
            mIsInitialized = false;
            Log.e(TAG, "IOException:" + ex.getMessage());
            notifyErrorWithPremium(mimeType, R.string.unable_to_open_audio);
        } catch(IllegalArgumentException ex) {
            mIsInitialized = false;
            Log.e(TAG,"IllegalArgumentException:" + ex.getMessage());
            notifyErrorWithPremium(mimeType, R.string.unable_to_open_audio);
        }
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public boolean start() {
        boolean bOk = false;
        // if the music is already stopped, seek back to the start
        if (mPlayMode == STOPPED){
            mMediaPlayer.seekTo(0);
        }
        try {
            mMediaPlayer.start();
            mPlayMode = PLAYING;
            bOk = true;
        } catch (IllegalStateException lse) {
            Log.e(TAG, "IllegalStateException in start: " + lse.getMessage());
            notifyErrorWithPremium(mMimeType, R.string.playback_failed);
        }
        return bOk;
    }

    public void stop() {
        mMediaPlayer.reset();
        mIsInitialized = false;
        mPlayMode = STOPPED;
    }

    public void pause() { 
        mMediaPlayer.pause();
        mPlayMode = PAUSED;
    }

    public boolean isPlaying() {
        return ((mMediaPlayer != null) && mIsInitialized && mMediaPlayer.isPlaying());
    }
    
    public boolean isPaused() {
        return ((mMediaPlayer != null) && mIsInitialized && ((mPlayMode == PAUSED) || (mPlayMode == PAUSED_RESUME_AFTER_CALL)));
    }
    
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public long duration() {
        return mMediaPlayer.getDuration();
    }

    public long position() {
        return mMediaPlayer.getCurrentPosition();
    }

    public long seek(long whereto) {
        mMediaPlayer.seekTo((int) whereto);
        return whereto;
    }

    public void setVolume(float vol) {
        mMediaPlayer.setVolume(vol, vol);
    }

    /**
     * You CANNOT use this player anymore after calling release()
     */
    public void release() {
        if(mMediaPlayer != null) {
            if (mMediaPlayer instanceof HelixMediaPlayer) {
                mMediaPlayer.reset();
            }
            mMediaPlayer.release();
        }
        mIsInitialized = false;
    }
    
    /**
     * Depends on the media file and using HelixMediaPlayer or MediaPlayer, we need to get the right mediaplayer
     * This function tries to avoid creating new player instance as much as possible
     * Also, it always try to make sure to return a used player in idle state
     * @param path - File Path
     * @param mimeType - File mime type
     */
    private void initialHelixPlayer(String path, String mimeType) {
        // Check the extension to see if we can use helix player for this file format
        boolean usehelix = useHelix(path, mimeType);
        // First time initialization, no player exists
        if (mMediaPlayer == null) {
            if (usehelix) {
                initToHelixPlayer();
            } else {
                initToMediaPlayer();
            }
        }
        else { // mediaplayer exist
            // using same mediaplayer, no need for init, don't release, just reset
            if (usehelix == isHelixRunning) {
                resetPlayer();
            } else { // switch player
                release();
                if (usehelix) {
                    initToHelixPlayer();
                } else {
                    initToMediaPlayer();
                }
            }
        }
    }
    
    private void resetPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
        }
    }
    
    private void initToHelixPlayer() {
        mMediaPlayer = new HelixMediaPlayer(mContext);
        ((HelixMediaPlayer) mMediaPlayer).setToken(DEFAULT_TOKEN);
        mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
        isHelixRunning = true;
    }
    
    private void initToMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
        isHelixRunning = false;
    }  
    
    /**
     * Depends on the file extension and mime type, return whether we can use helix
     * @param path - File path
     * @param mimeType - File mime type
     * @return true if the helix player should be used
     */
    private boolean useHelix(String path, String mimeType) {
        boolean result = false;
        
        // Check whether premium or not, if not, no helix player for sure, doesn't need to check fallback here
        if(BillingManager.IS_PREMIUM) {
            // Fallback mode is set after the helix player failed; use MediaPlayer once and clear it
        	if(isFallbackEnabled()) {
        		setFallbackMode(false);
        	} else {
                // AMR and 3GPP always use the android MediaPlayer
                String fileExt = MimeTypeMap.getFileExtensionFromUrl(path);
                if (fileExt.equals(""))
                    fileExt = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(path));
                if (path != null && (fileExt.equals("amr") || fileExt.equals("3gpp"))) {
                    result = false;
                } else if (path != null && android.os.Build.VERSION.SDK_INT > 4 && (fileExt.equals("mp3") || fileExt.equals("ra") || fileExt.equals("aac") || fileExt.equals("m4a"))) {
                    result = true;
                } else if (mimeType == null || android.os.Build.VERSION.SDK_INT <= 4) {
                    // No mime type or an old platform version: use the android MediaPlayer
                    result = false;
                } else {
                    // Otherwise decide by mime type
                    result = mimeType != null && android.os.Build.VERSION.SDK_INT > 4
                            && (mimeType.toLowerCase().equals("audio/mpeg")
                            || mimeType.toLowerCase().equals("audio/mp4") 
                            || mimeType.toLowerCase().equals("audio/aac") 
                            || mimeType.toLowerCase().equals("audio/mp3") 
                            || mimeType.toLowerCase().equals("audio/x-pn-realaudio"));
                }
        	}
        }
        
        return result;
    }
    
    /***
     * Sets the volume on the underlying player
     * @param leftVolume left volume level to be set to the player
     * @param rightVolume right volume level to be set to the player
     */
    public void setVolume(float leftVolume, float rightVolume) {
    	
    	// The player may not have been created yet; log a warning and do nothing in that case
    	if (mMediaPlayer != null){
    		mMediaPlayer.setVolume(leftVolume, rightVolume);
    	} else {
    		Log.w(TAG, "can not setVolume since mMediaPlayer is null");
    	}
    }
    
    /***
     * Get the HXEqualizer object associated with this player
     * @return instance of HXEqualizer
     */
    public HXEqualizer getEqualizer() {
    	return (isHelixRunning && mMediaPlayer instanceof HelixMediaPlayer) ? 
    			new HXEqualizer(((HelixMediaPlayer) mMediaPlayer).GetEqualizer()) : 
    				null;
    }
    
    public String getPath() {
        return mPath;
    }

    MediaPlayer.OnCompletionListener mMediaCompleted = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            Log.v(TAG, "onCompletion");
            mPlayMode = STOPPED;
            if (mHandler != null) {
                // track ended
                mHandler.sendEmptyMessage(MediaPlaybackService.TRACK_ENDED);
                // release wakelock
                mHandler.sendEmptyMessage(MediaPlaybackService.RELEASE_WAKELOCK);
            }
        }
    };
    
    MediaPlayer.OnBufferingUpdateListener buffUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate (MediaPlayer mp, int percent) {
            mBuffered = percent;
        }
    };
    
    private void notifyErrorWithPremium(String mimeType, int msgId) {
        if(IMPUtil.checkIsPremiumForAudioMimeType(mContext, mimeType)) {
        	MediaPlaybackService.notifyError(mContext, msgId);
        } else {
            if(Constants.DisablePremiumFeatures) {
                MediaPlaybackService.notifyError(mContext, R.string.unable_to_play_content);
            } else {
                MediaPlaybackService.notifyError(mContext, R.string.billing_should_upgrade_toast);
            }
        }
    }
    
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(TAG, "errorListener:what:" + what);
            boolean handle = true;
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:{
                    Log.e(TAG, "errorListener:MEDIA_ERROR_SERVER_DIED");
                    MultiPlayer.this.mIsInitialized = false;
                    mMediaPlayer.release();
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setWakeMode(MultiPlayer.this.mContext, PowerManager.PARTIAL_WAKE_LOCK);
                    // If helix running, we switch to media player
                    if (isHelixRunning) {
                    	setFallbackMode(true);
                    	// Send message to stop the delay start of next track, select next track
                        mHandler.sendEmptyMessage(MediaPlaybackService.NATIVE_PLAYER_FALLBACK);
                        // Release wakelock
                        mHandler.sendEmptyMessage(MediaPlaybackService.RELEASE_WAKELOCK);
                    } else { //if mediaplayer, we add delay to avoid crazy loop
                        MultiPlayer.this.mHandler.sendMessageDelayed(MultiPlayer.this.mHandler.obtainMessage(MediaPlaybackService.SERVER_DIED), 2000);
                    }
                    isHelixRunning = false;
                    break;
                }
                default: {
                    handle = false;
                    break;
                }
            }
            return handle;
        }
    };
    
    private void setFallbackMode(boolean flag) {
    	mFallbackMode = flag;
    }
    
    private boolean isFallbackEnabled() {
    	return mFallbackMode;
    }
}
