/*
 * A base TabActivity that removes the window title, inflates the tab skeleton layout and keeps the
 * TabHost in a static field. getCurrentTabTag returns the live host's tag, or the tag saved at the
 * last destroy, which starts as "home".
 */
package com.altarel.IMP.activity.core;

import android.app.TabActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TabHost;

import com.altarel.RealPlayer.R;

public abstract class IMPTabSwitchActivity extends TabActivity implements IMPBase { 

    private static String TAG = "RP-IMPTabSwitchActivity";
    protected static TabHost mTabHost = null;
    private static String mCurrentTabTag = "home";
    
    public static String getCurrentTabTag() {
        return mTabHost == null ? mCurrentTabTag : mTabHost.getCurrentTabTag();
    }

    public static void setCurrentTabTag(String tag) {
        mCurrentTabTag = tag;
    }    

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		// Must come before setContentView, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);		
		Log.d(TAG, "onCreate");

		setContentView(R.layout.main_screen_skeleton);
		mTabHost = getTabHost();
	}

	@Override
	protected void onDestroy() {
		// Saves and clears only when the static host belongs to this instance, so a newer
		// instance's host is not cleared when an older one is destroyed.
		if (mTabHost != null && mTabHost == getTabHost()) {
			mCurrentTabTag = mTabHost.getCurrentTabTag();
			mTabHost = null;
		}
		super.onDestroy();
	}
	    
}
