package com.altarel.IMP.folderbrower;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.altarel.IMP.photo.PhotosBrowser;
import com.altarel.RealPlayer.R;

/**
 * Settings screen for choosing the photo import folder.
 */
public class PhotoSettings extends PreferenceActivity {
	
	/**
	 * Must match the key in R.xml.photo_settings. findPreference returns null for an unknown key,
	 * and the listener setup below would then throw NullPointerException.
	 */
	public static String PREF_PHOTO_IMPORT = "pref_photoImport";
    final String TAG = "RP-PhotoSettings";
	
    /**
     * The FolderBrowser for Device and Remote folder selection dialog
     */
    private FolderBrowser mFolderBrowser;
    
    private final int PHOTO_IMPORT_SELECT = 1;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		addPreferencesFromResource(R.xml.photo_settings);
		
		Preference photoFolderPref = findPreference(PREF_PHOTO_IMPORT);		
		photoFolderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
			@Override
			public boolean onPreferenceClick(Preference pref) {
    			// start folder browser to pick the photo folder
				showDialog(PHOTO_IMPORT_SELECT);
				return true;
			}
		});
	}
		
	@Override 
	public void onPause(){
		// Set on every pause, whether or not a folder was picked.
		PhotosBrowser.mRefresh = true;
		super.onPause();
	}
	
    /**
     * Called when the activity is destroyed
     */
    @Override
	public void onDestroy() {
        super.onDestroy();
        // Null when the picker was never opened, since it is only built in onCreateDialog.
        if (mFolderBrowser != null){
        	mFolderBrowser.destroy();
        }
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		switch (event.getKeyCode())
		{
		case KeyEvent.KEYCODE_BACK:
			// Set before super handles back and finishes the activity, so the caller receives
			// RESULT_OK. Down and up events both pass here.
			setResult(RESULT_OK);
			break;
		default:
			break;
		}
		
		return super.dispatchKeyEvent(event);
	}

	  /**
     * Called before showing the dialog so we can reset to our state
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case PHOTO_IMPORT_SELECT:
                // Runs on every showDialog, after the first onCreateDialog. The cached dialog
                // keeps this browser, so it is reset each time it reopens.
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
            case PHOTO_IMPORT_SELECT:
                // Passes 2 here, where VideoSettings passes 1.
                mFolderBrowser = new FolderBrowser(this, 2);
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
