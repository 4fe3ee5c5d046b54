/*
 * Drives the title bar of a MediaViewer activity: it looks up the bar's views in the parent once,
 * then sets its titles, shows or hides the home and now playing controls, and toggles a scanning
 * progress bar. start() must run before the other calls, because every view field stays null until
 * it does. resume() and pause() pair up to register and unregister a broadcast receiver. That
 * receiver shows the progress bar while media is being scanned and hides it when scanning ends,
 * unless noScanningMonitor() was called first.
 */
package com.altarel.RealPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class TitleBar 
{
    private static String TAG = "RP-TitleBar";

    private TextView mTopLine;
    private TextView mLine1;
    private Button mHomeBtn;
    private MediaViewer mParent;

    private ProgressBar mScanning;    
    private BroadcastReceiver mScanningStatusListener;
    
    private View mNowPlayingView;
    private TextView mTrackTextView;
    private TextView mArtistTextView;
    private Button mNowPlayingButton;
    /**
     * Set by the first start(), so the views are looked up and the home listener attached only
     * once, however often start() runs.
     */
    private boolean mInited = false;
    /**
     * True by default; when false, resume() registers no receiver and pause() unregisters none, so
     * it must be set before resume() to keep the two calls in step.
     */
    private boolean mMonitorScanningStatus;
    /**
     * Target of the now playing click; it stays null until setNowPlayingButton(), and a click does
     * nothing while it is null.
     */
    private Intent mNowPlayingIntent = null;
    
    public TitleBar(MediaViewer parent)
    {
        mParent = parent;
        mMonitorScanningStatus = true;
    }

    public void noScanningMonitor()
    {
        mMonitorScanningStatus = false;
    }
    
    public void start()
    {
        // Views are looked up in the parent's current layout; the three now playing views are only
        // looked up when the layout has a NowPlayingLayout, so otherwise they stay null.
        if ( !mInited ) {
            mHomeBtn = (Button) mParent.findViewById(R.id.HomeButton);
            mNowPlayingView = mParent.findViewById(R.id.NowPlayingLayout);
            if (mNowPlayingView != null) {
                mNowPlayingButton = (Button)mNowPlayingView.findViewById(R.id.NowPlayingButton);
                mTrackTextView = (TextView)mNowPlayingView.findViewById(R.id.TrackTextView);
                mArtistTextView = (TextView)mNowPlayingView.findViewById(R.id.ArtistTextView);
            }
            mTopLine = (TextView) mParent.findViewById(R.id.TopText);
            mLine1 = (TextView) mParent.findViewById(R.id.TitleText);
            mScanning = (ProgressBar) mParent.findViewById(R.id.ScanningProgressBar);
            
            // The home button is used without a null check, so the parent's layout must contain
            // HomeButton.
            mHomeBtn.setOnClickListener(mHomeBtnListener);
            mInited = true;
        }
        
        // Runs on every start(): if no scan is under way the progress bar is hidden, while during
        // a scan its visibility is left as the layout or the receiver set it.
        if (RealMediaStore.mIsMediaScanning == false) {
            if (mScanning != null) {
                mScanning.setVisibility(View.GONE);
            }
        }
    }
    
    public void resume()
    {
        // Without a progress bar there is nothing to update, so no receiver is registered; pause()
        // checks the same condition and so skips unregistering.
        if ( mScanning == null ) {
            LogEngine.w(TAG, "resume:mScanning is NULL");
            return;
        }

        if (mMonitorScanningStatus == false) {
            return;
        }
        
        // The receiver is built once and reused, so each resume() registers the same object that
        // the next pause() unregisters.
        if ( mScanningStatusListener == null ) {
            mScanningStatusListener = new BroadcastReceiver() {
                    public void onReceive (Context context, Intent intent) {
                        String action = intent.getAction();
                        // mediascanned hides the bar and mediascanning shows it; any other action
                        // is ignored.
                        if ( action.equals("com.altarel.RealPlayer.mediascanned") ) { 
                            mScanning.setVisibility(View.GONE);
                        }
                        else if ( action.equals("com.altarel.RealPlayer.mediascanning") ) {
                            mScanning.setVisibility(View.VISIBLE);
                        }
                    }
                };
        }

        IntentFilter f = new IntentFilter();
        f.addAction("com.altarel.RealPlayer.mediascanning");
        f.addAction("com.altarel.RealPlayer.mediascanned");
        
        mParent.registerReceiver(mScanningStatusListener, 
                             new IntentFilter(f));
    }
    
    public void pause() {
        if (mScanning != null) {
            if (mMonitorScanningStatus == true) {
                mParent.unregisterReceiver(mScanningStatusListener);
            }
        }
    }
    
    public void setTopTitle(int stringID) {
        if (mTopLine != null) {
            mTopLine.setText(stringID);
        }
    }

    public void setTopTitle(String text) {
        if (mTopLine != null) {
            mTopLine.setText(text);
        }
    }

    public void setTitle(int stringID) {
        // Zero is not a valid resource id, so it is logged and the title is cleared instead of
        // being passed to setText.
        if (stringID == 0) {
            LogEngine.w(TAG, "setTitle(int):" + stringID);
            if (mLine1 != null) {
                mLine1.setText("");
            }
        }
        else if (mLine1 != null) {
            mLine1.setText(stringID);
        }
    }

    public void setTitle(String text) {
        if (mLine1 != null) {
            mLine1.setText(text);
        }
    }

    /**
     * Shows the now playing area and gives its button the caller's background and listener,
     * replacing mNowPlayingBtnListener if that was set; the views must already have been found by
     * start().
     */
    public void setRightButton(int background, View.OnClickListener listener)
    {
        mNowPlayingView.setVisibility(View.VISIBLE);
        mNowPlayingButton.setBackgroundResource(background);
        mNowPlayingButton.setOnClickListener(listener);
    }

    public void hideHomeButton() {
        mHomeBtn.setVisibility(View.GONE);
    }
    
    private View.OnClickListener mHomeBtnListener = new View.OnClickListener()
    {
        public void onClick(View v) {
            mParent.clickHome();
        }
    };
    
    /**
     * Attached by setNowPlayingButton(); it starts the intent stored there.
     */
    private View.OnClickListener mNowPlayingBtnListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mNowPlayingIntent != null) {
                mParent.startActivity(mNowPlayingIntent);
            }
        }
    };
    
    /**
     * Does nothing when the layout has no now playing area; otherwise a later click starts the
     * given intent.
     */
    public void setNowPlayingButton(Intent intent, String track, String artist) {
        if (mNowPlayingView != null) {
            mTrackTextView.setText(track);
            mArtistTextView.setText(artist);
            mNowPlayingView.setVisibility(View.VISIBLE);
            mNowPlayingButton.setOnClickListener(mNowPlayingBtnListener);
            mNowPlayingIntent = intent;
        }
    }
    
    /**
     * Only updates the two labels; visibility, listener and the stored intent stay as they were.
     */
    public void invalidatetNowPlayingButton(String track, String artist) {
        if (mNowPlayingView != null) {
            mTrackTextView.setText(track);
            mArtistTextView.setText(artist);
        }
    }
    
    public void hideNowPlayingButton() {
        if (mNowPlayingView != null) {
            mNowPlayingView.setVisibility(View.GONE);
        }
    }
}
