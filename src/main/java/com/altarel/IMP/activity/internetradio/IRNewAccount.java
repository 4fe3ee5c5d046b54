/*
 * Account sign-up screen for the internet radio service: it collects email, password twice,
 * gender, zip code, birth year, newsletter and terms choices, checks them locally in the Next
 * handler, and on success hands them to RegisterTask, which calls the shared HTTP client off the
 * UI thread. A successful reply sets IRMainActivity's static login flags, stores email and
 * password through SlackerIMP, opens IRWelcome and finishes with RESULT_OK. Failures go through
 * showErrorDialog. The message is kept in mResponseMessage and carried across recreation in the
 * launching intent, so onCreate can show it again.
 */
package com.altarel.IMP.activity.internetradio;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.altarel.IMP.slacker.SlackerHttpClient;
import com.altarel.IMP.slacker.SlackerIMP;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;
import com.altarel.widget.RealAlertDialog;

import java.util.Calendar;

public class IRNewAccount extends Activity implements DatePickerDialog.OnDateSetListener {
	private static final int DIALOG_BIRTH_YEAR = 1;
	private static final String TAG = "RP-IRNewAccount";
	private static final String URL_SLACKER_TERMS_OF_SERVICE = "http://m.slacker.com/company/terms";
	
	/**
	 * Birth date fed to the date picker; only the year is checked and sent, and onCreate
	 * overwrites it with the current year minus 13.
	 */
	private int mBirthYear = 1997;
	private int mBirthMonth = 0;
	private int mBirthDay = 1;
	private EditText mEmail;
	private EditText mPassword;
	private EditText mConfirmPassword;
	private EditText mZipCode;
	private TextView mErrorText;
	private TextView mPswdErrorText;
	private RadioButton mFemaleButton;
	private RadioButton mTermsButton;
	private RadioButton mNewsletterButton;
	private Button mYearButton;
	/**
	 * Message of the error dialog now showing, or null once OK is pressed; onSaveInstanceState
	 * copies it into the intent extra that onCreate reads.
	 */
	private String mResponseMessage = null;
	private SlackerHttpClient mHttpClient;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ir_new_account_screen);

		// Prefers the client held by SlackerIMP; a new one is made only when that returns null.
		mHttpClient = SlackerIMP.getHttpClient();
		if (mHttpClient == null) {
			mHttpClient = new SlackerHttpClient();
		}

		TextView title = (TextView) findViewById(R.id.title_7_txt_1x1);
		if (null != title) {
			String text = getResources().getString(R.string.new_account_title);
			title.setText(text);
		}
		ImageView logoView = (ImageView) findViewById(R.id.title_7_img_1x1);
		if (null != logoView) {
			logoView.setImageResource(R.drawable.internet_radio_slacker_header_logo);
		}

		Button nextButton = (Button) findViewById(R.id.cmd_bar_btn_1);
		if (null != nextButton) {
			nextButton.setText(R.string.next);
			nextButton.setOnClickListener(mNextListener);
		}
		Button cancelButton = (Button) findViewById(R.id.cmd_bar_btn_2);
		if (null != cancelButton) {
			cancelButton.setText(R.string.cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					finish();
		        }
		    });
		}
		Button tosButton = (Button) findViewById(R.id.tos_button);
		if (null != tosButton) {
			tosButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(URL_SLACKER_TERMS_OF_SERVICE));
					startActivity(intent);
		        }
		    });
		}

		mEmail = (EditText) findViewById(R.id.email_text);
		mEmail.setSingleLine();
		mPassword = (EditText) findViewById(R.id.password_text);
		mConfirmPassword = (EditText) findViewById(R.id.confirm_password_text);
		mZipCode = (EditText) findViewById(R.id.zip_edit);
		mErrorText = (TextView) findViewById(R.id.error_text);
		mPswdErrorText = (TextView) findViewById(R.id.passwords_error_text);
		mFemaleButton = (RadioButton) findViewById(R.id.gender_female);
		mTermsButton = (RadioButton) findViewById(R.id.yes_tos);
		mNewsletterButton = (RadioButton) findViewById(R.id.yes_news);
		mNewsletterButton.setChecked(true);
		mYearButton = (Button) findViewById(R.id.year_button);
		// The default birth year is exactly 13 years back, so an untouched picker gives an age of
		// 13, which passes the age < 13 check in the Next handler.
		Calendar rightNow = Calendar.getInstance();
		mBirthYear = rightNow.get(Calendar.YEAR) - 13;
		mYearButton.setText("Birth Year: " + mBirthYear);

		mYearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(DIALOG_BIRTH_YEAR);
			}
		});
		// Put there by onSaveInstanceState before the activity was recreated; a message containing
		// "Passwords" also brings back the inline password hint.
		mResponseMessage = getIntent().getStringExtra("mResponseMessage");
		if (mResponseMessage != null) {
			showErrorDialog(mResponseMessage);
			if (mResponseMessage.contains("Passwords")) {
				mPswdErrorText.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "New account onSaveInstanceState: ");
		if (mResponseMessage != null) {
			getIntent().putExtra("mResponseMessage", mResponseMessage);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	private View.OnClickListener mNextListener = new View.OnClickListener() {
		public void onClick(View v) {
			String email = mEmail.getText().toString();
			String pswd = mPassword.getText().toString();
			String pswd2 = mConfirmPassword.getText().toString();
			String gender = (mFemaleButton.isChecked()) ? "F" : "M";
			String zipCode = mZipCode.getText().toString();
			String newsletter = (mNewsletterButton.isChecked()) ? "Y" : "N";
			boolean acceptTOS = mTermsButton.isChecked();
			// The explicit-content switch from IRSettings is sent as 1 or 0.
			int explicit = (IMPUtil.getPref(IRNewAccount.this, IRSettings.PREF_EXPLICIT_CONTENT, false)) ? 1 : 0;
			Log.d(TAG, "LOGIN: " + email);
			mErrorText.setVisibility(View.GONE);
			mPswdErrorText.setVisibility(View.GONE);
			Calendar calendar = Calendar.getInstance();
			// Only years are compared: a birth year 12 years back gives age 12 and is rejected,
			// whatever month and day were picked.
			int age = calendar.get(Calendar.YEAR) - mBirthYear;;

			// The email only needs some '@' and some '.' anywhere, so "a.b@c" passes; the checks
			// then run in order, and the first one that fails shows its dialog and stops the rest.
			if (email.contains("@") && email.contains(".")) {
				if (!pswd.equals(pswd2)) {
					showErrorDialog("Passwords do not match.");
					mPswdErrorText.setVisibility(View.VISIBLE);
					mPassword.requestFocus();
				} else if (age < 13) {
					showErrorDialog("You must be over 13 years old to create a Slacker account.");
					mYearButton.requestFocus();
				} else if (!acceptTOS) {
					showErrorDialog("You must agree to the Slacker Terms of Service.");
				} else if (!checkZipCode(zipCode)) {
					showErrorDialog("Please enter a valid US or Canadian zipcode.");
					mZipCode.requestFocus();
				} else {
					// Registering is a server request, so it runs off the UI thread.
					new RegisterTask(email, pswd, explicit).execute(new String[] { gender, zipCode, newsletter });
				}
			} else {
				showErrorDialog("Invalid username format.");
				mEmail.requestFocus();
			}
		}
	};
	
	/**
	 * Email and password are copied when Next is clicked, while mBirthYear is read from the
	 * activity when the request runs; the reply is handled on the UI thread.
	 */
	private class RegisterTask extends AsyncTask<String, Integer, SlackerHttpClient.RequestResult> {
		private final String mTaskEmail;
		private final String mTaskPassword;
		private final int mExplicit;

		public RegisterTask(String email, String pswd, int explicit) {
			mTaskEmail = email;
			mTaskPassword = pswd;
			mExplicit = explicit;
		}

		@Override
		protected SlackerHttpClient.RequestResult doInBackground(String... args) {
			SlackerHttpClient.RequestResult res = mHttpClient.register(mTaskEmail, mTaskPassword, mBirthYear,
																	   args[0], args[1], args[2], mExplicit);
			// the new account's credential may be asked of the server too
			if (res != null && res.values != null && res.values.size() > 0
					&& res.values.get(0).getAsInteger("Code") == 200) {
				mHttpClient.setCredential(null);
			}
			return res;
		}

		@Override
		protected void onPostExecute(SlackerHttpClient.RequestResult res) {
			// A null result or an empty values list leaves code at 0, which counts as failure;
			// mResponseMessage then keeps its earlier value, and showErrorDialog turns null into a
			// generic message.
			int code = 0;
			if (res != null && res.values != null && res.values.size() > 0) {
				code = res.values.get(0).getAsInteger("Code");
				mResponseMessage = res.values.get(0).getAsString("Msg");
			}
			if (code != 200) {
				// no dialog on a screen that was closed while the request ran
				if (!isFinishing())
					showErrorDialog(mResponseMessage);
			} else {
				Log.d(TAG, "REGISTER: Successfully registered: " + mTaskEmail);
				// Static state shared with IRMainActivity: a new account starts logged in, with
				// mSlackerPlus false, and the main screen is flagged for refresh.
				IRMainActivity.mLoggedIn = true;
				IRMainActivity.mSlackerPlus = false;
				IRMainActivity.mRefresh = true;
				SlackerIMP.setEmail(IRNewAccount.this, mTaskEmail);
				SlackerIMP.setPassword(IRNewAccount.this, mTaskPassword);
				Intent intent = new Intent(IRNewAccount.this, IRWelcome.class);
				startActivity(intent);
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}
	
	/**
	 * Shows the inline error label and a modal dialog; the message is stored after showing so
	 * onSaveInstanceState can replay it, and OK clears it so it is not replayed.
	 */
	private void showErrorDialog(String errorMsg) {
		mErrorText.setVisibility(View.VISIBLE);
		if (errorMsg == null) {
			errorMsg = "There was an error processing your request. Please try again.";
		}
		new RealAlertDialog.Builder(IRNewAccount.this)
		.setTitle("Registration Failed")
		.setMessage(errorMsg)
		.setIcon(android.R.drawable.stat_sys_warning)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mResponseMessage = null;
			}
		}).show();
		mResponseMessage = errorMsg;
	}
	
	/**
	 * Only the length is checked: "12345" or "K1A 0B1" passes, while "1234" or an empty field
	 * fails.
	 */
	private boolean checkZipCode(String zipCode) {
		boolean bStatus = true;

		if (zipCode.length() < 5) {
			bStatus = false;
		}
		return bStatus;
	}
	
	/**
	 * Date picker callback: all three parts are stored for onCreateDialog, but only the year is
	 * shown and used.
	 */
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {
		mBirthYear = year;
		mBirthMonth = month;
		mBirthDay = day;
		Log.d(TAG, "Year changed to: " + mBirthYear);
		mYearButton.setText("Birth Year: " + mBirthYear);
	}

	/**
	 * Only DIALOG_BIRTH_YEAR is handled; any other id returns null. Month is 0-based as in
	 * Calendar, so the first default is January 1.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_BIRTH_YEAR:
			dialog = new DatePickerDialog(this, this, mBirthYear, mBirthMonth, mBirthDay);
			break;
		}
		return dialog;
	}
}
