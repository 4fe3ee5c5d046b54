/*
 * Settings screen that shows no preference list, only a dialog with one checkbox for metering. The
 * checkbox's value is stored in default shared preferences under the same key that
 * ReportingManager reads to decide whether to report. Pressing OK saves the value if it changed,
 * ends the current reporting session and closes the screen. The back key closes it without saving.
 * finish reopens the playlist shortcut screen when the launching intent asked for it.
 */
package com.altarel.IMP.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.altarel.IMP.activity.music.PlaylistShortcut;
import com.altarel.RealPlayer.R;
import com.altarel.reporting.ReportingManager;

public class RPSettings extends PreferenceActivity {

    private final String TAG = "RP-Settings";
    public static final String PREF_METERING_OPTION = "pref_metering_option";
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private final int SPLASH_INFO_SCREEN = 1;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog is the whole UI; onCreateDialog builds it on first use.
        showDialog(SPLASH_INFO_SCREEN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        final AlertDialog dialog;
        final LayoutInflater factory = LayoutInflater.from(this);

        switch (id) {
        case SPLASH_INFO_SCREEN:
            final View textEntryView = LayoutInflater.from(this).inflate(R.layout.settings, null);
            final CheckBox meteringOption = (CheckBox) textEntryView.findViewById(R.id.meteringFeatureOption);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // get the previous value and set it the checkbox
            final boolean pref_metering = prefs.getBoolean(PREF_METERING_OPTION, false);
            meteringOption.setChecked(pref_metering);
            // The final copy lets the OK handler reach the preferences.
            final SharedPreferences prefs1 = prefs;

            dialog = new AlertDialog.Builder(RPSettings.this)
                    .setTitle( getResources().getString(R.string.realPlayerForAndroid))
                    .setView(textEntryView)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            boolean result = false;
                            // Only the release event counts, so one key press finishes once even
                            // though it sends both down and up events.
                            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                finish();
                                result = true;
                            }
                            return result;
                        }
                    })
                    .setPositiveButton(com.altarel.RealPlayer.R.string.ok, new DialogInterface.OnClickListener() {
                        @SuppressWarnings("deprecation")
                        public void onClick(DialogInterface dialog, int whichButton) {
                            boolean meterOption = meteringOption.isChecked();
                            SharedPreferences.Editor editor = prefs1.edit();
                            dismissDialog(SPLASH_INFO_SCREEN);
                            // Writing only on change avoids a needless commit; the log call is the
                            // only other work in either branch.
                            if(meterOption != pref_metering){
                        		editor.putBoolean(PREF_METERING_OPTION, meterOption);
                            	editor.commit();
    	                        if (meterOption){
    	                        	Log.d(TAG, "Starting the Metering/Reporting service");
    	                        } else {
    	                        	Log.d(TAG, "Stopping the Metering/Reporting service");
    	                        }
                            }
                            // Runs whether or not the option changed. It clears the singleton, so
                            // the next getReportingManager call builds a fresh one and reads the
                            // new value again.
                            ReportingManager.onStopAppSession(getApplicationContext());
                        	finish();
                        }
                    })
                    .create();
            return dialog;
        }
        return null;
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish, so the shortcut screen opens as this one closes; a missing
        // extra counts as false.
        if (getIntent() != null && getIntent().getBooleanExtra("com.altarel.IMP.shortcut.start", false)) {
            Intent intent = new Intent();
            intent.setClass(this, PlaylistShortcut.class);
            startActivity(intent);
        }
    }
}
