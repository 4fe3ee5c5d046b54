package com.altarel.IMP.folderbrower;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.altarel.RealPlayer.R;

/**
 * Settings screen for choosing the video import folder.
 */
public class VideoSettings extends PreferenceActivity {
	
	/**
	 * Must match the key in R.xml.video_settings. An unknown key makes findPreference return null,
	 * and the listener setup would throw.
	 */
	static final String PREF_VIDEO_IMPORT = "pref_videoImport";
    final String TAG = "RP-VideoSettings";
    
    private final int VIDEO_IMPORT_SELECT =1 ;

    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);

		Log.v(TAG, "onCreate");
		
		addPreferencesFromResource(R.xml.video_settings);
		
		Preference playbackByFolderPref = findPreference(PREF_VIDEO_IMPORT);		
		playbackByFolderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
			@Override
			public boolean onPreferenceClick(Preference pref) {
    			// start folder browser to pick the video folder
				showDialog(VIDEO_IMPORT_SELECT);
				// The result is RESULT_OK once the picker opens, even if no folder is chosen.
				VideoSettings.this.setResult(RESULT_OK);
				return true;
			}
		});
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
		
	@Override 
	public void onPause(){
		super.onPause();
	}
		
    /**
     * The FolderBrowser for Device and Remote folder selection dialog
     */
    FolderBrowser mFolderBrowser;

    /**
     * Called when the activity is destroyed
     */
    @Override
	public void onDestroy() {
        super.onDestroy();
        // Null unless the picker dialog was created at least once.
        if (mFolderBrowser != null){
        	mFolderBrowser.destroy();
        }
    }
 
    
    
	  /**
     * Called before showing the dialog so we can reset to our state
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case VIDEO_IMPORT_SELECT:
               // onPrepareDialog runs on every show of the cached dialog. Resetting here keeps the
               // last session's browsing state from carrying over.
               mFolderBrowser.reset();
               mFolderBrowser.switchToFolder();
            	break;
            default:
                break;
        }
    }
    
    /**
     * Called upon to create a dialog. FolderBrowser handles its own dialog 
     * lifecycle so we return kept dialog
     */
    @Override
	protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case VIDEO_IMPORT_SELECT:
                 // Passes 1 here, where PhotoSettings passes 2.
                 mFolderBrowser = new FolderBrowser(this, 1);
                 d = mFolderBrowser.getDialog();                            
                 break;
            default:
                break;
        }
        return d;
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
    	Log.v(TAG, "onConfigurationChanged");
    }	

  

}
