/*
 * Builds the general settings screen from one of two preference layouts. Each control is kept in
 * step with values stored through IMPUtil rather than with the preference's own saved state.
 * Checking scrobbling opens a login dialog: its Login button validates the fields, shows the
 * shared mProgressDialog and runs LoginThread. The thread's result in mLogin then decides whether
 * the box stays checked or a failure alert appears. Crossfading, when premium features are on,
 * either sends non-premium users to the premium check or stores the chosen seconds as milliseconds
 * and calls MediaUtils.toggleCrossfading.
 */
package com.altarel.IMP;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.altarel.IMP.com.Constants;
import com.altarel.IMP.photo.PhotosBrowser;
import com.altarel.IMP.scrobbling.Scrobbler;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;
import com.altarel.widget.RealAlertDialog;

public class GeneralSettings extends PreferenceActivity {
    
	private static final String TAG = "RP-GeneralSettings";
	/**
	 * Kept as a field because the login dialog, LoginThread, the failure alert and the progress
	 * dialog's cancel listener all set its checked state after onCreate returns.
	 */
	private CheckBoxPreference scrobblingMusic;
	private ListPreference mCrossfadingMusic;
	/**
	 * Shared between the Login button, LoginThread.onPostExecute and progressDialog, which cancels
	 * any earlier instance before making a new one.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Written by LoginThread on its background thread and read in onPostExecute to decide the
	 * checkbox state and whether to show the failure alert.
	 */
	private boolean mLogin = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The free layout is loaded when premium features are disabled; the crossfading setup
		// below runs only in the other case.
		if(!Constants.DisablePremiumFeatures) {
		    addPreferencesFromResource(R.xml.pref_settings);
		} else {
	        addPreferencesFromResource(R.xml.pref_settings_free_version);		    
		}
        
		// Resume music defaults to on when nothing has been stored yet.
		boolean isChecked = IMPUtil.getPref(this, "RealPlayer.general.setting.resume_music_key", true);
		final CheckBoxPreference resumeMusic = (CheckBoxPreference) findPreference("pref_gallery_resume_music_key");
		
		//load data
		resumeMusic.setChecked(isChecked);
		resumeMusic.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				IMPUtil.setPref(GeneralSettings.this, "RealPlayer.general.setting.resume_music_key", resumeMusic.isChecked());
				// Returning false lets the checkbox run its normal click handling.
				return false;
			}
		});
		
		// Captured as final so the Join button can put the checkbox back to the state it had when
		// this screen was created.
		final boolean scrobblingIsChecked = IMPUtil.getPref(this, "RealPlayer.general.setting.scrobbling_music_key", false);
		scrobblingMusic = (CheckBoxPreference) findPreference("pref_enable_scrobbling");
		scrobblingMusic.setChecked(scrobblingIsChecked);
		scrobblingMusic.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			// The checkbox has already toggled when this runs, so isChecked() gives the new state.
			public boolean onPreferenceClick(Preference preference) {
				//scrobbling get checked, show login alert
				if(scrobblingMusic.isChecked()) {
					//pop up dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(GeneralSettings.this);
					final AlertDialog dialog = builder.create();
					dialog.setTitle(R.string.scrobbling_login_title);
					
					//init custom view
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.general_setting_scrobbling, null);
					final EditText username = (EditText) view.findViewById(R.id.username_text);
					final EditText password = (EditText) view.findViewById(R.id.password_text);
					username.setText(IMPUtil.getPref(GeneralSettings.this, "RealPlayer.general.setting.scrobbling_username_key", ""));
					password.setText(IMPUtil.getPref(GeneralSettings.this, "RealPlayer.general.setting.scrobbling_password_key", ""));
					dialog.setView(view);
					// Not cancelable, so the back key cannot close it; it closes only through one
					// of the three buttons, each of which sets the checkbox.
					dialog.setCancelable(false);
					
					// login button
		            dialog.setButton(DialogInterface.BUTTON_POSITIVE, GeneralSettings.this.getText(R.string.login), 
	            			new android.content.DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialogInterface, int which) {
									//check network first
									if (!IMPUtil.checkNetworkConnection(GeneralSettings.this, false)) {
										IMPUtil.showLostNetwordDialog(GeneralSettings.this, R.string.need_network);
										scrobblingMusic.setChecked(false);
									} else {
										//show progress bar
										mProgressDialog = progressDialog(getString(R.string.scrobbling_loading));
										mProgressDialog.show();
										
										String u_name = username.getText().toString();
										String u_word = password.getText().toString();
										// Blank fields skip the network call: the progress dialog
										// is dismissed and the failure alert is shown. The stored
										// flag is cleared now, while the checkbox is cleared only
										// when the alert's Cancel is pressed.
										if(checkLogin(u_name,u_word)) {
											new LoginThread().execute(new String[]{u_name,u_word});
		
										} else {
											mProgressDialog.dismiss();
											showAlertDialog();
											IMPUtil.setPref(GeneralSettings.this, "RealPlayer.general.setting.scrobbling_music_key", false);
										}
									}
								}
		            			});
		            
		            //join button
		            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, GeneralSettings.this.getText(R.string.join), 
		            		new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int which) {
									// Join only opens the sign-up page through ACTION_VIEW, so the
									// checkbox goes back to its earlier state instead of staying
									// checked without a login.
									scrobblingMusic.setChecked(scrobblingIsChecked);
									Intent intent = new Intent(Intent.ACTION_VIEW,
											Uri.parse(GeneralSettings.this.getString(R.string.join_scrobbling)));
									startActivity(intent);
								}
		            });
		            
		            //cancel button
		            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, GeneralSettings.this.getText(R.string.cancel), 
			            		new android.content.DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogInterface, int which) {
										scrobblingMusic.setChecked(false);
										dialog.dismiss();
									}
			            	});
		            
		            dialog.show();
				} else {
					//scrobbling get unchecked, logout
					IMPUtil.setPref(GeneralSettings.this, "RealPlayer.general.setting.scrobbling_music_key", false);
					Scrobbler.logoff();
				}
				return false;
			}
		});
		
		if(!Constants.DisablePremiumFeatures) {
		    boolean mCFIsChecked = IMPUtil.getPref(this, "RealPlayer.general.setting.crossfading_music_key", false);
	        mCrossfadingMusic = (ListPreference)findPreference("pref_enable_crossfading");
	        // Non-premium users get a click handler only: it closes the value list the click just
	        // opened, forces crossfading off in storage and hands over to the premium check.
	        if (!IMPUtil.checkIsPremium(this)) {
	            mCrossfadingMusic.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()  {
	                @Override
	                public boolean onPreferenceClick(Preference preference) {
	                    mCrossfadingMusic.getDialog().dismiss();
	                    IMPUtil.setPref(GeneralSettings.this, "RealPlayer.general.setting.crossfading_music_key", false);
	                    IMPUtil.checkIsPremiumWithActivity(GeneralSettings.this);
	                    return false;
	                }
	            });
	        } else {
	            // The list value is in seconds while milliseconds are stored; for example, a
	            // stored 5000 becomes 5000 / 1000 = 5 and selects "5". When crossfading is off,
	            // "0" is selected.
	            if (!mCFIsChecked) {
	                mCrossfadingMusic.setValue("0");
	            } else {
	                mCrossfadingMusic.setValue(Long.toString(IMPUtil.getPref(this, "RealPlayer.general.setting.crossfading_seconds_key", 0L) / 1000L));
	            }
	            mCrossfadingMusic.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	                @Override
	                public boolean onPreferenceChange(Preference preference, Object newValue) {
	                    String seconds = newValue.toString();
	                    
	                    // "0" means off. Any other value is parsed as whole seconds and stored
	                    // times 1000, so "3" is stored as 3000 ms with the crossfading flag on.
	                    if (seconds != null && !seconds.equals("0")) {
	                        try {
	                            int mSecond = Integer.valueOf(seconds);
	                            IMPUtil.setPref(GeneralSettings.this, "RealPlayer.general.setting.crossfading_seconds_key", mSecond * 1000 /* convert to ms */ );
	                            IMPUtil.setPref(GeneralSettings.this, "RealPlayer.general.setting.crossfading_music_key", true);
	                            mCrossfadingMusic.setValue(seconds);
	                        } catch (NumberFormatException e) {
	                            IMPUtil.setPref(GeneralSettings.this, "RealPlayer.general.setting.crossfading_music_key", false);
	                            mCrossfadingMusic.setValue("0");
	                            Log.e(TAG, e.getMessage());
	                        }
	                    } else {
	                        IMPUtil.setPref(GeneralSettings.this, "RealPlayer.general.setting.crossfading_music_key", false);
	                        mCrossfadingMusic.setValue("0");
	                    }
	                    
	                    // Runs after every change, including a switch to off, so that
	                    // MediaUtils.toggleCrossfading is reached once the stored keys are
	                    // updated.
	                    MediaUtils.toggleCrossfading();
	                    
	                    // Returning false stops the framework from saving the new value itself;
	                    // the setValue calls above already update the list.
	                    return false;
	                }
	            });
	        }
		}
     }
	
	@Override
	public void onPause() {
		// Set every time the screen leaves the foreground, before the superclass pause.
		PhotosBrowser.mRefresh = true;
		super.onPause();
	}
	 
	public boolean dispatchKeyEvent(KeyEvent keyevent) {
		switch(keyevent.getKeyCode()) {
		// Both the down and the up event of the back key set RESULT_OK. The event still goes to
		// the superclass, so normal back handling continues.
		case KeyEvent.KEYCODE_BACK:
			this.setResult(Activity.RESULT_OK);
			break;
		}
		return super.dispatchKeyEvent(keyevent);
	}
	
	//background thread
	private class LoginThread extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			 // The task expects exactly a username and a password. On success all three scrobbling
			 // values are stored from the background thread before onPostExecute runs.
			 if(params.length == 2) {
				 String username = params[0];
				 String password = params[1];
				 mLogin = Scrobbler.isLogin(username, password);
				 if(mLogin) {
					 IMPUtil.setPref(GeneralSettings.this, "RealPlayer.general.setting.scrobbling_username_key", username);
					 IMPUtil.setPref(GeneralSettings.this, "RealPlayer.general.setting.scrobbling_password_key", password);
					 IMPUtil.setPref(GeneralSettings.this, "RealPlayer.general.setting.scrobbling_music_key", true);
				 }
			 }
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// If the activity is finishing or the task was cancelled, it skips the dialogs and the
			// checkbox so the closing window is left untouched.
			if (isFinishing() || isCancelled()) {	//check for stopping thread, don't do anything
				return;
			}
			mProgressDialog.dismiss();
			if(!mLogin) {
				showAlertDialog();
			} 
			// The checkbox ends up matching the login result: it stays checked only when
			// Scrobbler.isLogin succeeded.
			scrobblingMusic.setChecked(mLogin);
		}
	}
	
	//check input is valid or not
	private boolean checkLogin(String usrename,String password) {
		boolean result = true;
		// Whitespace-only input counts as empty; for example, a password of "  " trims to "" and
		// is rejected.
		if(usrename == null || password == null || usrename.trim().equals("") || password.trim().equals(""))
			result = false;
		return result;
	}
	
	//pop up a fail login alert
	private void showAlertDialog() {
		RealAlertDialog.Builder failLoginBuilder = new RealAlertDialog.Builder(GeneralSettings.this);
		final RealAlertDialog failLoginAlert = failLoginBuilder.create();
		failLoginAlert.setTitle(R.string.alert);
		failLoginAlert.setMessage(getString(R.string.scrobbling_alert_content));
		failLoginAlert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), 
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						// Cancelling the alert is the only step that unchecks the box after a
						// failed or blank login.
						scrobblingMusic.setChecked(false);
					}
        });
		
		failLoginAlert.show();
	}
	
	private ProgressDialog progressDialog(String s) {
		// Cancelling the earlier dialog also fires its cancel listener, which unchecks the
		// scrobbling box.
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
		ProgressDialog mDialog = new ProgressDialog(GeneralSettings.this);
		mDialog.setMessage(s);
		mDialog.setIndeterminate(true);
		// Unlike the login dialog, this one can be cancelled; doing so unchecks the box, though
		// LoginThread keeps running and its onPostExecute still sets the box from the result.
		mDialog.setCancelable(true);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				scrobblingMusic.setChecked(false);
			}
		});
		return mDialog;
	}
}
