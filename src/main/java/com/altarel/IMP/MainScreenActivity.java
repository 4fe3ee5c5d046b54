package com.altarel.IMP;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.altarel.IMP.activity.core.IMPTabSwitchActivity;
import com.altarel.IMP.activity.fmradio.FMRadioMainActivity;
import com.altarel.IMP.activity.internetradio.IRMainActivity;
import com.altarel.IMP.activity.music.MusicMainActivity;
import com.altarel.IMP.activity.video.VideoMainActivity;
import com.altarel.IMP.slacker.SlackerIMP;
import com.altarel.IMP.tools.IMPConfiguration;
import com.altarel.RealPlayer.R;

/**
 * Hosts the app's top-level tabs: onCreate adds music and video tabs, plus an FM radio tab when
 * IMPConfiguration reports FM support, each launching its activity by class name, and opens on the
 * music tab. A tab tag passed in the SELECT_TAB extra is saved in onCreate and applied in the next
 * onResume. The activity also brackets its lifetime with shared state: onCreate sets the appLaunch
 * preference, sends the first-launch broadcast and starts SlackerIMP, and onDestroy clears the
 * flag, closes the data store when no scan is running and releases SlackerIMP.
 */
public class MainScreenActivity extends IMPTabSwitchActivity {
    	
	private static String TAG = "RP-MainScreenActivity";
	
	public static final String SELECT_TAB = "com.altarel.RealPlayer.MainScreenActivity.selectTab";

	private String mDefaultTabTag = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Intent i = getIntent();
        if (i != null) {
        	// A missing extra leaves mDefaultTabTag null, so onResume keeps the music tab.
        	String tag = i.getStringExtra(SELECT_TAB);
        	if (tag != null) { 
        		mDefaultTabTag = tag;
        	}
        }
        
		try {
			// Only logs the version; a missing package is logged and start-up continues.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (pi != null) {	
				Log.i(TAG, "Real Player VERSION: versionName=" + pi.versionName + " versionCode=" + pi.versionCode);
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Real Player Could not find package info.");
		}

		musicBar();
		videoBar();
		if(IMPConfiguration.hasFMRadio(this)==true)
		{
	        fmRadioBar();
		}
        
        // Music is selected first; a tag requested through SELECT_TAB replaces it in onResume.
        mTabHost.setCurrentTabByTag("music");
                
        DataStore.getInstance(this);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("appLaunch", true);
		// commit writes synchronously, so the flag is stored before the broadcast below is sent.
		editor.commit();
        
        /**
         * Send a broadcast when the application launches.
         */
        Log.v(TAG, "onCreate(): sending broadcast to register the scanner");
        sendBroadcast(new Intent("com.altarel.RealPlayer.appfirstlaunch"));
       
        SlackerIMP.initSlackerIMP(this, false);
        
    }


    @Override
    public void onResume() {

    	super.onResume();

    	// if the tab to select was defined set it
    	if (mDefaultTabTag != null) {
    		// Clearing the tag after use keeps later resumes from forcing the same tab again over
    		// the user's choice.
    		mTabHost.setCurrentTabByTag(mDefaultTabTag);
    		// clear the reference to the tab just to be safe
    		mDefaultTabTag = null;
    	}
    }

    
    public void musicBar(){
        addTab("music", MusicMainActivity.class.getName(), R.string.music, R.drawable.tab_menu_music_icon_selector);
    }
    
	public void videoBar(){
        addTab("video", VideoMainActivity.class.getName(), R.string.video, R.drawable.tab_menu_video_icon_selector);
    }
	
	public void fmRadioBar(){
        addTab("fmRadio", FMRadioMainActivity.class.getName(), R.string.fmRadio, R.drawable.tab_menu_fmradio_icon_selector);
    }
	
	public void irRadioBar(){
        addTab("irRadio", IRMainActivity.class.getName(), R.string.internetRadioTab, R.drawable.tab_menu_slacker_icon_selector);
    }
    
	private void addTab(String tabTag, String className, int labelResId, int iconResId) {
		// Each tab gets its own inflated indicator with only the icon set; the content intent
		// starts className inside the tab host.
		View tab = getLayoutInflater().inflate(R.layout.common_tab, null);
		ImageView iv = (ImageView)tab.findViewById(R.id.TabIcon);
		iv.setImageResource(iconResId);
		
		Intent intent = new Intent().setClassName(this, className);
	
		mTabHost.addTab(mTabHost.newTabSpec(tabTag)
                .setIndicator(tab)
                .setContent(intent));
	}
	

	/*
	 * check for DB clean up
	 */
	private void checkForDBCleanUp() {		
		
		// read the value of one time app launch
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.getBoolean("appLaunch", false);

		// check if scan is still running
		if (!RealMediaStore.getMediaStore().isMediaScanning()
				&& !RealMediaStore.getMediaStore().isRealDataScanning()) {

			Log.v(TAG, "Closing DB");
			DataStore.cleanUp();
		}
    }
    
	@Override
    public void onDestroy() {
    	Log.v(TAG, "onDestroy");
    	
    	// set the value for one time app launch
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("appLaunch", false);
		editor.commit();

        // Runs after the flag is cleared and before SlackerIMP is released and the tab views
        // removed; super.onDestroy comes last.
        checkForDBCleanUp();
		
		SlackerIMP.releaseSlackerIMP();
		
		mTabHost.removeAllViews();
    	
    	super.onDestroy();
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
