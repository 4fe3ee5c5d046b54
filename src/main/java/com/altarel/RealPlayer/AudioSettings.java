/*
 * Shows the audio preferences loaded from XML, where the playback-folder entry opens a dialog that
 * hosts a FolderBrowser. onCreateDialog builds the browser once and keeps it in mFolderBrowser,
 * and onPrepareDialog resets it before every showing, so the preparing step relies on creation
 * having run first. The activity reports RESULT_OK whenever it finishes, and it destroys the
 * browser only if the dialog was ever built.
 */
package com.altarel.RealPlayer;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class AudioSettings extends PreferenceActivity {
	
	
	private final String TAG = "RP-AudioSettings";
	static final String PREF_PLAYBACK_FOLDER = "pref_playBackFolder";
	
	/**
	 * Dialog id shared by the preference click, onCreateDialog and onPrepareDialog.
	 */
	private final int FOLDER_PLAYBACK_SELECT = 1;
	
	FolderBrowser mFolderBrowser;
		
    /* Called when the activity is first created. */
	@Override
    public void onCreate(Bundle bundle) {
		
		LogEngine.d(TAG, "onCreate");
		
		super.onCreate(bundle);

        addPreferencesFromResource(R.xml.audio_settings);
        
        final Preference playbackByFolderPref = findPreference(PREF_PLAYBACK_FOLDER);
        playbackByFolderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {											
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(FOLDER_PLAYBACK_SELECT);
				// Returning true marks the click as handled.
				return true;
			}
		});       
    }
	
	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (isFinishing()){
			// Sets the result when the activity closes by a path other than finish, which sets it
			// too.
			setResult(RESULT_OK);
		}
	}
	
	@Override
	public void finish() {
		setResult(RESULT_OK);
		super.finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// mFolderBrowser exists only once the folder dialog has been created.
		if (mFolderBrowser != null) {
			mFolderBrowser.destroy();
		}
	}
	
	@Override						
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case FOLDER_PLAYBACK_SELECT:			
			// Reset the folder browser each time the dialog is shown
			mFolderBrowser.reset();
			mFolderBrowser.switchToFolder();
			break;
		}
	}
	
	@Override						
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case FOLDER_PLAYBACK_SELECT:			
				// Builds the browser and takes its dialog; the framework caches that dialog, so
				// this runs once per activity instance.
				mFolderBrowser = new FolderBrowser(this, 0);
				dialog = mFolderBrowser.getDialog();
				break;
		}
		return dialog;
	}
		
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
	      
}
