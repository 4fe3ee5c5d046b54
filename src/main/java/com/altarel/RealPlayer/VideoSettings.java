/*
 * Preference screen for video settings, loaded from the video_settings XML. Clicking the import
 * preference opens a folder-picker dialog supplied by FolderBrowser. That browser is created with
 * the dialog, reset on every showing and destroyed together with the activity.
 */
package com.altarel.RealPlayer;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class VideoSettings extends PreferenceActivity {

	final String TAG = "RP-VideoSettings";
	
	/**
	 * Dialog ID passed to showDialog; it is the only ID that onCreateDialog answers.
	 */
	private final int VIDEO_IMPORT_SELECT = 1;
	
	static final String PREF_VIDEO_IMPORT = "pref_videoImport";
	
	FolderBrowser mFolderBrowser;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        LogEngine.v(TAG, "onCreate");
        
        addPreferencesFromResource(R.xml.video_settings);
        
        Preference playbackByFolderPref = findPreference(PREF_VIDEO_IMPORT);
        playbackByFolderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showDialog(VIDEO_IMPORT_SELECT);
				// The result is set to OK as soon as the picker opens, whatever is chosen later.
				setResult(RESULT_OK);
				return true;
			}
		});
        
    }
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
				
		// The browser exists only once the import dialog has been opened.
		if (mFolderBrowser != null) {
			mFolderBrowser.destroy();
		}		
	}
	
	@Override    
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case VIDEO_IMPORT_SELECT: 
				// onCreateDialog runs before the first prepare, so the browser is set by then; it
				// is reset and refreshed for every showing of the reused dialog.
				mFolderBrowser.reset();
				mFolderBrowser.switchToFolder();
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {		
		Dialog dialog = null;
		switch (id) {
		case VIDEO_IMPORT_SELECT:
			mFolderBrowser = new FolderBrowser(this, 1);
			dialog = mFolderBrowser.getDialog();		
			break;
		}
		return dialog;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {			
		super.onConfigurationChanged(newConfig);
		LogEngine.v(TAG, "onConfigurationChanged");					
	}
	
}
