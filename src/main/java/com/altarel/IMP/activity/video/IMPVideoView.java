/*
 * A SurfaceView whose measured size follows the video's pixel size, the screen size read at
 * construction, and one of three display modes. setMediaPlayer takes the player, copies its video
 * width and height, and sets the mode; onMeasure then sizes the view from them. While no player is
 * set, onMeasure falls back to default SurfaceView measuring. getNextMode cycles the modes for
 * callers and skips native when the video is larger than the screen. setVideoMode requests a new
 * layout only when the mode changes while a player is attached.
 */
package com.altarel.IMP.activity.video;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.altarel.util.Log;

/**
 * Displays a video file. Takes care of computing its measurement from the
 * video and the selected display mode.
 */
public class IMPVideoView extends SurfaceView
{
    private static final String TAG = "RP-IMPVideoView";

    private MediaPlayer mMediaPlayer;

    private int mVideoWidth;
    private int mVideoHeight;
    
    // resize the video windows for the different modes
    public static final int VIDEO_PB_NATIVE = 1;
    public static final int VIDEO_PB_BEST = 2;
    public static final int VIDEO_PB_FULL = 3;
    
    /**
     * getNextMode relies on the mode constants running consecutively from VIDEO_PB_NATIVE (1) up
     * to this count.
     */
    private static final int NUM_VIDEO_MODES = 3;
    private int mVideoMode = VIDEO_PB_BEST;	// default.
    
    private int mScreenWidth;
    private int mScreenHeight;
    
    
    /**
     * From VIDEO_PB_BEST (2) this returns VIDEO_PB_FULL (3); from FULL, 4 wraps to NATIVE, or to
     * BEST when, say, a 1920x1080 video is larger than a 1280x720 screen.
     */
    public int getNextMode( int cur )
    {
    	// Increase the cycle.
    	int mode = cur + 1;
    	
    	// Loop.
    	if (mode > NUM_VIDEO_MODES) {
    		mode = VIDEO_PB_NATIVE;
    		
    		// check if the video is ok in the native mode.
    		if (!nativeModeOK()) {
    			mode = VIDEO_PB_BEST;
    		}
    	}
    	
    	return mode;
    }
    
    public boolean nativeModeOK()
    {
    	// With no player the check passes because no video size is known yet; width is compared
    	// only with width and height with height, so orientation is not considered.
    	return (mMediaPlayer == null) || (( mVideoWidth <= mScreenWidth) && (mVideoHeight <= mScreenHeight));
    }
    
    void setVideoMode(int mode) {
    	Log.d(TAG,"Real Player VideoView::setVideoMode " + mVideoMode + " -> " + mode);
    	// without a media player the mode is stored directly.
    	if (mMediaPlayer == null) {
    		mVideoMode = mode;
    	}
    	
    	// check a real change.
    	if (mVideoMode != mode) {
    		mVideoMode = mode;
    		requestLayout();
    	}
    }
    
    // this function should be called at the right time. Really Hack!!
    void setMediaPlayer(MediaPlayer mp, int videoMode) {
        mMediaPlayer = mp;
        mVideoMode = videoMode;
        // If the player cannot report its size in its current state, the exception is logged and
        // the previous width and height are kept.
        try {
            mVideoWidth = mMediaPlayer.getVideoWidth();
            mVideoHeight = mMediaPlayer.getVideoHeight();
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException " + e.getMessage());
        }
    }

    public IMPVideoView(Context context) {
        super(context);
        
        // get the size of the display.
        Display display =((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
     	// The screen size is read only here, so nativeModeOK always compares against the size at
     	// construction.
     	mScreenWidth = display.getWidth();  
     	mScreenHeight = display.getHeight();  
    }

    public IMPVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
          
        // get the size of the display.
        Display display =((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
     	mScreenWidth = display.getWidth();  
     	mScreenHeight = display.getHeight();  
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(TAG,"player:onMeasure start " + MeasureSpec.toString(widthMeasureSpec) + ","
                + MeasureSpec.toString(heightMeasureSpec));

        if (mMediaPlayer == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // getDefaultSize returns the video size only for an UNSPECIFIED spec; under EXACTLY or
            // AT_MOST these become the space offered by the parent.
            int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
            int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

            switch (mVideoMode) {
                case VIDEO_PB_NATIVE:
                    // try native mode. If this fails go back to best mode.
                    if (nativeModeOK()) {
                        width = mVideoWidth;
                        height = mVideoHeight;
                    } else if (mVideoWidth > 0 && mVideoHeight > 0) {
                        // Cross-multiplying compares aspect ratios without division: a 640x360
                        // video in 1280x1024 gives 640*1024 > 360*1280, so the height becomes
                        // 360*1280/640 = 720 and the full width is kept.
                        if (mVideoWidth * height > mVideoHeight * width) {
                            height = mVideoHeight * width / mVideoWidth;
                        } else if (mVideoWidth * height < mVideoHeight * width) {
                            width = mVideoWidth * height / mVideoHeight;
                        }
                    }
                    break;
                case VIDEO_PB_BEST:
                    if (mVideoWidth > 0 && mVideoHeight > 0) {
                        // A 640x480 video in 1280x720 gives 640*720 < 480*1280, so the width
                        // becomes 640*720/480 = 960 and the full height is kept.
                        if (mVideoWidth * height > mVideoHeight * width) {
                            height = mVideoHeight * width / mVideoWidth;
                        } else if (mVideoWidth * height < mVideoHeight * width) {
                            width = mVideoWidth * height / mVideoHeight;
                        }
                    }
                    break;
                case VIDEO_PB_FULL:
                    Log.d(TAG, "player:onMeasure in VIDEO_PB_FULL width is " + width + ", height is " + height);
                    // Full mode uses the offered size as is, except that in portrait the width and
                    // height are exchanged.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        int temp = width;
                        width = height;
                        height = temp;
                    }
                    break;
                default:
                    break;
            }
            Log.d(TAG,"player:onMeasure end " + width + "," + height + ":" + mVideoWidth + "," + mVideoHeight);
            setMeasuredDimension(width, height);
        }
    }
}
