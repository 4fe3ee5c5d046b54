/*
 * Shows a splash layout and, at once, a modal license dialog whose answer is stored as a boolean
 * in the default shared preferences and returned to the caller as the activity result. Accept
 * stores true and sets EULA_TERMS_ACCEPT. Reject or Back, from the dialog or from the activity,
 * goes through sharePrefrenceForReject, which stores false and sets EULA_TERMS_REJECT, and each of
 * these paths then finishes. Other code can read the stored answer through
 * checkForEULATermsAccepted without starting this activity.
 */
package com.altarel.IMP.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.altarel.RealPlayer.R;

/**
 * this class act as a splash screen with a dialog for users to accept the EULA
 * terms on start up.
 */
public class EULAScreen extends Activity {
	public static final int EULA_TERMS_ACCEPT = 1;
	public static final int EULA_TERMS_REJECT = 2;
	
	public static final int REQUEST_EULA = 11;
	public static final int REQUEST_RPSETTINGS = 12;
	
    private static final String PREF_EULA_TERMS = "pref_eula_terms";

	private final String TAG = "RP-EULAScreen";
	private Dialog mEulaDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);

		showDialog(EULA_DIALOG);

	}

	/**
	 * To handle KEYCODE_BACK
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back records a rejection before finishing, so the caller receives EULA_TERMS_REJECT
		// rather than the default result.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			sharePrefrenceForReject();

			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		if (mEulaDialog != null) {
			if (mEulaDialog.isShowing()) {
				Log.d(TAG, "onDestroy:eula dialog showing, pending dismissing it");
			}
		}
	}

	/**
	 * the EULA dialog
	 */
	final int EULA_DIALOG = 1;

	@Override
	public Dialog onCreateDialog(int dialogID) {
		Dialog dialog = null;

		switch (dialogID) {
		case EULA_DIALOG:
			// Inflate view to get eula text from resource ...
			LayoutInflater inflater = LayoutInflater.from(EULAScreen.this);
			View eulaDialog = inflater.inflate(R.layout.eula_dialog, null);

			// The editor is captured here so that the Accept handler can write to it later.
			final SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(this);
			final SharedPreferences.Editor ed = sh.edit();

			// Making the dialog non-cancelable stops Back from simply dismissing it, so the key
			// listener below decides the outcome instead.
			mEulaDialog = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.realPlayerEulaLicense))
			.setView(eulaDialog)
			.setCancelable(false)
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
	
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
					boolean result = false;
					// Returning true consumes Back so the dialog does no further handling of it.
					if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						sharePrefrenceForReject();
						
						mEulaDialog.dismiss();
						finish();
						result = true;
					}
					return result;
				}
			})
			.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							ed.putBoolean(PREF_EULA_TERMS, true);
							// commit writes synchronously, so the accepted flag is stored before
							// the activity finishes.
							ed.commit();
							
							EULAScreen.this.setResult(EULAScreen.EULA_TERMS_ACCEPT);
							finish();
						}							
			})
			.setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							sharePrefrenceForReject();
							mEulaDialog.dismiss();
							finish();
						}							
			}).create();
			dialog = mEulaDialog;			
			break;
		default:
			break;
		}
		return dialog;
	}

	public static boolean checkForEULATermsAccepted(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so a user who has never answered counts as not having accepted.
        return preferences.getBoolean(PREF_EULA_TERMS, false);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged");
	}
	
	private void sharePrefrenceForReject() {
		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sh.edit();
		ed.putBoolean(PREF_EULA_TERMS, false);
		ed.commit();
		
		// Only sets the result; each caller still dismisses the dialog or finishes on its own.
		setResult(EULA_TERMS_REJECT);
	}
}
