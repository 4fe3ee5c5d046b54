/*
 * Abstract base activity for media screens whose service-dependent work waits for the playback
 * service. onCreate registers a receiver for the service-connected broadcast, then either binds to
 * the service or, if it is already active, sends that broadcast itself, so
 * doOnServiceConnectedWork runs in both cases. It also keeps the first visible row of mMediaView
 * across pauses, and unbinds and unregisters in onDestroy.
 */
package com.altarel.IMP.photo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.activity.core.IMPActivity;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

public abstract class MediaViewer extends IMPActivity {
    private static String TAG = "RP-MediaViewer";
    
	protected TitleBar mTitleBar;
    protected String launchIntentAction;
    
	/**
	 * Must be a GridView or ListView; any other non-null view fails the cast in persistListPos and
	 * restoreSavedListPos.
	 */
	protected View mMediaView;

	private BroadcastReceiver mMediaPlaybackServiceListener = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.altarel.RealPlayer.MediaPlaybackServiceCONNECTED".equals(action))
            {
            	doOnServiceConnectedWork();
            }
        }
    };
    
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    mTitleBar = new TitleBar(this);
	    
	    launchIntentAction = getIntent().getAction();
	    
	    // The receiver is registered before binding or broadcasting, so the connected broadcast
	    // sent below reaches it.
	    IntentFilter f = new IntentFilter();
        f.addAction("com.altarel.RealPlayer.MediaPlaybackServiceCONNECTED");
        registerReceiver(mMediaPlaybackServiceListener, new IntentFilter(f));
        
        if (MediaUtils.isActive() == false)
        {
        	// the service is not bound
        	// try to bind
        	com.altarel.util.Log.d(TAG, "Service not bound yet, try to bind it...");
        	if (MediaUtils.bindToMusicService(this) == false)
        	{
        		com.altarel.util.Log.e(TAG, "Unable to bind to Real Player service");
        	}
        }
        else
        {
        	// send the connected intent
        	Intent intent = new Intent("com.altarel.RealPlayer.MediaPlaybackServiceCONNECTED");
        	sendBroadcast(intent);
        }

	}
    
    @Override
	public void onStart() {
    	super.onStart();
 
		mTitleBar.start();
    }
    
    /**
     * Empty hook that subclasses override. It runs each time the connected broadcast arrives.
     */
    public void doOnServiceConnectedWork()
    {
    	
    }
    
    public abstract void invalidateView();

    @Override
	public void onDestroy() {
    	MediaUtils.unbindFromMusicService(this);
    	
    	// unregister broadcast receiver
        unregisterReceiver(mMediaPlaybackServiceListener);
    	
    	super.onDestroy();
    }
    
	/**
	 * This value lives only as long as this activity instance and is not put into saved state, so
	 * a recreated activity starts at row 0.
	 */
	private int mListPos = 0;


	@Override
	public void onPause() {
		persistListPos();
		
		super.onPause();
	}


	protected void persistListPos() {
		if (mMediaView != null) {
			if (mMediaView instanceof GridView){
				mListPos = ((GridView) mMediaView).getFirstVisiblePosition();
			}else{
				mListPos = ((ListView) mMediaView).getFirstVisiblePosition();
			}
			
			com.altarel.util.Log.i(TAG, "persistListPos:pos:"+mListPos);
		}
	}
	
	/**
	 * Selects the row that persistListPos saved. If no pause has happened yet, it selects row 0.
	 */
	protected void restoreSavedListPos() {
		if (mMediaView != null) {
			com.altarel.util.Log.d(TAG, "restoreSavedListPos:pos:"+mListPos);
			if (mMediaView instanceof GridView)
				((GridView) mMediaView).setSelection(mListPos);
			else
				((ListView) mMediaView).setSelection(mListPos);
		}
	}
	
    /**
     * Finishes this activity after starting home navigation, so it does not stay on the back
     * stack.
     */
    protected void clickHome() {
    	IMPUtil.goHome(this);
    	finish();
    }
}
