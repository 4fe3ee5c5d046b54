/*
 * Controls one Nexage banner ad in an activity's layout, hiding it for premium users or when there
 * is no network. showAds must run first: it finds the view and caches the premium flag that the
 * other methods read. onResume prepares the view hidden and posts a delayed message, and
 * mADHandler then starts rotation through refreshAD. mListner shows the view when an ad arrives,
 * or hides it and schedules a retry. onDestroy stops refreshing and drops any pending messages.
 */
package com.altarel.IMP;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.nexage.android.NexageAdManager;
import com.nexage.android.NexageAdView;
import com.nexage.android.NexageBaseAdView;
import com.nexage.android.NexageListener;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;

public class AdsViewManager {
	private static final String TAG = "IMP-AdsViewManager";
	private NexageAdView mAdView = null;
	private String position = null;
	private boolean isPremium = false;
	
	/**
	 * These Nexage settings are static and process-wide, so each new instance applies them again;
	 * position is kept for loadAD.
	 */
	public AdsViewManager(String position) {
		this.position = position;
		
		NexageAdManager.setLogging(true);
		NexageAdManager.setApplicationName("RealPlayer-Android");
		NexageAdManager.setCity("Seattle");
		NexageAdManager.setDesignatedMarketArea("Seattle");
		NexageAdManager.setPostCode("98101");
	}
	
	/**
	 * Call after the activity's layout is set: if R.id.adView is not found, mAdView stays null and
	 * every later method does nothing.
	 */
	public void showAds(Activity am){		
		mAdView = (NexageAdView) am.findViewById(R.id.adView);
        if(mAdView != null) {
        	if(IMPUtil.checkIsPremium(am)){
        		isPremium = true;
        		mAdView.setVisibility(View.GONE);
        	} else {
        		isPremium = false;
	        	if(!IMPUtil.checkNetworkConnection(am,false)){
	        		mAdView.setVisibility(View.GONE);
	        		// Also clears any pending handler messages, so an offline start does not run a
	        		// delayed refresh.
	        		onDestroy();
	        	}
        	}
        }       
	}
	
	public void onDestroy() {
    	if(mAdView != null) {
    		
    		if(isPremium){
    			mAdView.setVisibility(View.GONE);
    			mAdView.setRefreshInterval(0);
    		} else {    			
	    		mAdView.setRefreshInterval(0);
    		}
    		
    	 	// What 0 means is a pending failure retry, and 1 is the delayed first refresh posted
    	 	// by onResume.
    	 	if(mADHandler.hasMessages(0))
    			mADHandler.removeMessages(0);
    		
    	 	if(mADHandler.hasMessages(1))
    			mADHandler.removeMessages(1);
    	}
	}
	
	/**
	 * Removing a pending 1 first stops repeated resumes from queueing several refreshes; the first
	 * request then goes out 10000 ms later.
	 */
	public void onResume() {
		if(mADHandler.hasMessages(1))
			mADHandler.removeMessages(1);
		
		loadAD();
		mADHandler.sendEmptyMessageDelayed(1, 10000);
	}
    
    private void loadAD() {
        if(mAdView != null) {
        	if(isPremium){
        		mAdView.setVisibility(View.GONE);
        		mAdView.setRefreshInterval(0);
        	} else {
	        	// The view stays hidden even when online; it only becomes visible through
	        	// mListner.onReceiveAd.
	        	if (IMPUtil.checkNetworkConnection(mAdView.getContext(),false)){
		            mAdView.setPosition(position);
		            mAdView.setRefreshInterval(0);
		            mAdView.setVisibility(View.GONE);
		        }
        	}
        }
    }
    
    /**
     * The listener is attached before rollover so that the result of this request reaches it.
     */
    private void refreshAD() {
    	if(mAdView != null) {
    		mAdView.setRefreshInterval(30000);
    		mAdView.setListener(mListner);
    		mAdView.rollover();    		
    	}
    }
    
    private NexageListener mListner = new NexageListener() {
        public void onReceiveAd(NexageBaseAdView adView) {
            mAdView.setVisibility(View.VISIBLE);
        }
        // Removing any queued 0 first keeps at most one retry pending; a failure now means one
        // rollover 10000 ms later.
        public void onFailedToReceiveAd(NexageBaseAdView adView) {
            mAdView.setVisibility(View.GONE);
            if(mADHandler.hasMessages(0))
    			mADHandler.removeMessages(0);
        	mADHandler.sendEmptyMessageDelayed(0, 10000);
        }        
    };
    
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so
     * messages run on that thread.
     */
    private Handler mADHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch (msg.what){
			case 0:
				if(mAdView != null)
					mAdView.rollover();
				break;
			case 1:
				refreshAD();
				break;
			}
		}
	};
    
}
