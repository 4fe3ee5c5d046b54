/*
 * A preference screen loaded from the audio_settings XML, where clicking the playback-folder entry
 * opens a folder picker dialog from FolderBrowser. The dialog is built once in onCreateDialog, and
 * onPrepareDialog resets it and switches it to folder view each time it opens. onDestroy releases
 * the browser, and every way of finishing reports RESULT_OK.
 */
package com.altarel.IMP.folderbrower;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.altarel.RealPlayer.R;

public class AudioSettings extends PreferenceActivity {

	public final String TAG = "RP-AudioSettings";
	/**
	 * Dialog id shared by the click listener, onCreateDialog and onPrepareDialog.
	 */
	public final int FOLDER_PLAYBACK_SELECT = 1;
	public static final String PREF_PLAYBACK_FOLDER = "pref_playBackFolder";
	/**
	 * Created on the first showing of the dialog and null until then, which is why onDestroy
	 * checks it.
	 */
	FolderBrowser mFolderBrowser;

	@Override
	public void onCreate(Bundle bundle) {

		Log.d(TAG, "onCreate");

		super.onCreate(bundle);

		addPreferencesFromResource(R.xml.audio_settings);

		Preference playbackByFolderPref = findPreference(PREF_PLAYBACK_FOLDER);
		playbackByFolderPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Managed dialogs call onCreateDialog only on the first show, then
						// onPrepareDialog on every show.
						showDialog(FOLDER_PLAYBACK_SELECT);
						return true;
					}
				});
	}

	public void onPause() {
		super.onPause();
		// RESULT_OK is set here and again in finish, so the caller gets it however the screen
		// closes.
		if (isFinishing()) {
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
		if (mFolderBrowser != null) {
			mFolderBrowser.destroy();
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {

		case FOLDER_PLAYBACK_SELECT:
			// Already set, because onCreateDialog runs before the first prepare.
			mFolderBrowser.reset();
			mFolderBrowser.switchToFolder();
			break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
		case FOLDER_PLAYBACK_SELECT:
			mFolderBrowser = new FolderBrowser(this, 0);
			dialog = mFolderBrowser.getDialog();
			break;
		}

		return dialog;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
