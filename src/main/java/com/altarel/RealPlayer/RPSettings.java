/*
 * Runs the settings screen as a single dialog rather than a preference list: onCreate opens an
 * AlertDialog holding a checkbox for the metering/reporting option. The checkbox starts from the
 * stored preference. OK saves the choice only if it changed, and turning it off ends the reporting
 * session. Both OK and the back key finish the activity, so the screen lasts only as long as the
 * dialog.
 */
package com.altarel.RealPlayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.altarel.reporting.ReportingManager;

public class RPSettings extends PreferenceActivity {
	private final String TAG = "RP-Settings";
	/**
	 * Managed-dialog id; onCreateDialog builds the dialog for it once.
	 */
	private final int SPLASH_INFO_SCREEN = 1;

	/**
	 * Public so other classes can read the same preference key.
	 */
	public static final String PREF_METERING_OPTION = "pref_metering_option"; 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No preferences are loaded from a resource; the activity's only content is this dialog.
        showDialog(SPLASH_INFO_SCREEN);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		LayoutInflater factory = LayoutInflater.from(this);

		Dialog dialog = null;
		switch (id) {
		case SPLASH_INFO_SCREEN:
			View splashScreenDialog = factory.inflate(R.layout.settings,null);
			final CheckBox meteringOption = (CheckBox) splashScreenDialog.findViewById(R.id.meteringFeatureOption);
			final SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(this); 
			// Captured as final so the OK handler compares against the value shown when the dialog
			// was built.
			final boolean pref_metering = sh.getBoolean(PREF_METERING_OPTION, false);
			meteringOption.setChecked(pref_metering);
			dialog = new AlertDialog.Builder(this)
										.setTitle(getResources().getString(R.string.realPlayerForAndroid))
								        .setView(splashScreenDialog)
								        .setOnKeyListener(new DialogInterface.OnKeyListener() {
								        	public boolean onKey(DialogInterface arg0,int arg1, KeyEvent event) {
								        		// Back finishes the activity without saving the
								        		// checkbox; returning true consumes the key so the
								        		// dialog is not just cancelled over an empty
								        		// activity.
								        		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
								        			RPSettings.this.finish();
								        			return true;
								        		} else {
								        			return false;
								        		}
								        	}
								        })
								        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
								        	public void onClick(DialogInterface dialog, int which) {
								        		boolean meterOption = meteringOption.isChecked();
								        		SharedPreferences.Editor ed = sh.edit(); 
								        		RPSettings.this.dismissDialog(SPLASH_INFO_SCREEN);
								        		// Writes only on a change: with false stored and the
								        		// box checked, true is saved; an unchanged box
								        		// leaves the preferences untouched.
								        		if (meterOption != pref_metering) {
								        			ed.putBoolean(PREF_METERING_OPTION, meterOption);
								        			ed.commit();
								        			// The enable path only logs; the disable path is the
								        			// only one that calls ReportingManager.
								        			if (meterOption ==  true) {
								        				LogEngine.d(TAG, "Starting the Metering/Reporting service");
								        			} else {
								        				LogEngine.d(TAG, "Stopping the Metering/Reporting service");
								        				ReportingManager.onStopAppSession(RPSettings.this.getApplicationContext());
								        			}
								        		}
								        		// Finishes whether or not anything changed.
								        		RPSettings.this.finish();
								        	}
								        })
								        .create();
			break;
		
		}
		return dialog;
	}
}
