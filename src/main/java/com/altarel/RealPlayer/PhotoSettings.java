/*
 * Sets up the photo settings screen, whose one wired preference opens a folder-browser dialog.
 * Clicking the import preference calls showDialog, which builds a FolderBrowser in onCreateDialog
 * on first use and resets it in onPrepareDialog before each showing. onDestroy releases that
 * browser. Every pause writes a shared "forceUpdateList" flag that PhotosBrowser reads in
 * onRestart to reload its photo grid.
 */
package com.altarel.RealPlayer;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

public class PhotoSettings extends PreferenceActivity {
	final String TAG = "RP-PhotoSettings";  //Log Tag
	/**
	 * Must match a key in the photo_settings XML; findPreference returns null for an unknown key,
	 * and the listener setup below would then throw.
	 */
	public static String PREF_PHOTO_IMPORT = "pref_photoImport";

	
	/**
	 * Managed-dialog id: the framework calls onCreateDialog only once per id, then onPrepareDialog
	 * before every showing.
	 */
	private final int PHOTO_IMPORT_SELECT = 1;
	
	/**
	 * Created lazily in onCreateDialog, so it stays null until the dialog is first opened;
	 * onDestroy checks for that.
	 */
	FolderBrowser mFolderBrowser;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		LogEngine.v(TAG, "onCreate");
		
		addPreferencesFromResource(R.xml.photo_settings);
	                
        Preference photoFolderPref = findPreference(PREF_PHOTO_IMPORT);
                
        //set handler for Photos Library Settings option
        photoFolderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference) {
        		showDialog(PHOTO_IMPORT_SELECT);
        		return true;
        	}
        });
	}
            
	@Override
	public void onPause() {
		// set force refresh flag to true, so photos list is refreshed when
		// returning to app.
		SharedPreferences pref = PreferenceManager
			.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor ed = pref.edit();
		// Written on every pause, not only after a folder change, so the browser reloads after any
		// visit to this screen.
		ed.putBoolean("forceUpdateList", true);
		// commit writes synchronously, so the flag is stored before the browser's onRestart reads
		// it.
		ed.commit();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mFolderBrowser != null) {
			mFolderBrowser.destroy();
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
	    switch (event.getKeyCode())
	    { 
	        case KeyEvent.KEYCODE_BACK:
	         					
	        	// tell caller we're exiting            
	            setResult(RESULT_OK);
           break;         
	    }
	    
	    return super.dispatchKeyEvent(event);
	}
	    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case PHOTO_IMPORT_SELECT:
			// Prepare folder browser for use
			mFolderBrowser.reset();
			mFolderBrowser.switchToFolder();
            break;
		}
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		
		switch(id)
		{
		case PHOTO_IMPORT_SELECT:
			mFolderBrowser = new FolderBrowser(this, 2);
			dialog = mFolderBrowser.getDialog();
		break;
		}
		
		// Stays null for any id other than PHOTO_IMPORT_SELECT.
		return(dialog);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LogEngine.v(TAG, "onConfigurationChanged");
	}

}
