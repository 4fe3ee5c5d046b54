/*
 * Settings screen for the internet radio service. onCreate fills the device rows and wires the
 * sign-in button, two preference toggles and the upgrade, help, log and subscription buttons. When
 * IRMainActivity's static mLoggedIn is set, it also starts SubscriptionInfoTask behind a progress
 * dialog. The task's result sets the account type label and is kept for the subscription button,
 * which either opens IRUpgrade with the returned data or shows the server message as HTML in a
 * script-enabled WebView dialog. IRLogin and IRUpgrade are both started for a result, and
 * onActivityResult redraws the sign-in rows and fetches subscription info again.
 */
package com.altarel.IMP.activity.internetradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.altarel.IMP.slacker.SlackerHttpClient;
import com.altarel.IMP.slacker.SlackerIMP;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;
import com.altarel.widget.RealAlertDialog;

public class IRSettings extends Activity {
	public static final String URL_SLACKER_HELP = "http://m.slacker.com/support/imp";
	/**
	 * Request codes that onActivityResult tells apart.
	 */
	public static final int LOGIN_ID = 1;
	public static final int UPGRADE_ID = 2;
	
	/**
	 * Preference keys also read elsewhere: IRNewAccount sends the explicit-content value with a
	 * new registration.
	 */
	public static String PREF_EXPLICIT_CONTENT = "explicit_content";
	public static String PREF_DISPLAY_ALWAYS_ON = "display_always_on";
	private static final String TAG = "RP-IRSettings";
	private Button mLoginButton;
	private TextView mLoginText;
	private TextView mAccountText;
	private Button mUpgradeButton;
	private RelativeLayout mAccountLayout;
	private RelativeLayout mUploadLogLayout;
	private RelativeLayout mSubscriptionLayout;
	/**
	 * Dialog last built by showSubscriptionInfo; the page's script interface and onDestroy dismiss
	 * it.
	 */
	private RealAlertDialog mAlertDialog;
	private ProgressDialog mProgressDialog = null;
	private SlackerHttpClient mHttpClient;
	private String mPhoneNumber;
	/**
	 * Last subscription reply, null until SubscriptionInfoTask finishes; showSubscriptionInfo
	 * treats null as a failure.
	 */
	private SlackerHttpClient.RequestResult mSubscriptionRes;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "IRSettings onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.ir_settings_screen);
		
		mHttpClient = SlackerIMP.getHttpClient();
		if (mHttpClient == null) {
			mHttpClient = new SlackerHttpClient();
		}

		TelephonyManager tm = (TelephonyManager)getSystemService(this.TELEPHONY_SERVICE); 
		tm.getDeviceId(); 
		mPhoneNumber = tm.getLine1Number();

		TextView title = (TextView) findViewById(R.id.title_7_txt_1x1);
		if (null != title) {
			String text = getResources().getString(R.string.settings_title);
			title.setText(text);
		}
		ImageView logoView = (ImageView) findViewById(R.id.title_7_img_1x1);
		if (null != logoView) {
			logoView.setImageResource(R.drawable.internet_radio_slacker_header_logo);
		}

		mLoginButton = (Button) findViewById(R.id.login_button);
		mLoginText = (TextView) findViewById(R.id.login_text);
		mAccountText = (TextView) findViewById(R.id.account_type_text);
		mAccountLayout = (RelativeLayout) findViewById(R.id.account_layout);
		mUploadLogLayout = (RelativeLayout) findViewById(R.id.upload_log_layout);
		mSubscriptionLayout = (RelativeLayout) findViewById(R.id.subscription_layout);

		TextView brandText = (TextView) findViewById(R.id.brand_name);
		brandText.setText(Build.BRAND);
		TextView modelText = (TextView) findViewById(R.id.model_name);
		modelText.setText(Build.MODEL);
		// The pin row shows the SIM subscriber ID from TelephonyManager.
		TextView pinText = (TextView) findViewById(R.id.pin);
		pinText.setText(tm.getSubscriberId());
		TextView vendorText = (TextView) findViewById(R.id.vendor_name);
		vendorText.setText("Slacker Inc.");

		setLogin();
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleLogin();
			}
		});

		// Placeholder until SubscriptionInfoTask fills in the type; it stays when signed out,
		// since getSubscriptionType then does nothing.
		mAccountText.setText("...");
		getSubscriptionType();

		// Each toggle reads its preference now and writes it back on every click.
		tbExplicit = new EmeraldToggleButton(R.id.explicit_button, R.id.explicit_button_on,
				   R.id.explicit_button_off, PREF_EXPLICIT_CONTENT);
		tbDisplay = new EmeraldToggleButton(R.id.display_button, R.id.display_button_on,
				   R.id.display_button_off, PREF_DISPLAY_ALWAYS_ON);
			
					
		mUpgradeButton = (Button) findViewById(R.id.upgrade_button);
		mUpgradeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(IRSettings.this, IRUpgrade.class), UPGRADE_ID);
			}
		});
		Button helpButton = (Button) findViewById(R.id.help_button);
		helpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(URL_SLACKER_HELP));
				startActivity(intent);
			}
		});
		Button uploadLogButton = (Button) findViewById(R.id.upload_log_button);
		uploadLogButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				uploadLog();
			}
		});
		Button subscriptionButton = (Button) findViewById(R.id.subscription_button);
		subscriptionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSubscriptionInfo(mSubscriptionRes);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing both dialogs here keeps them from outliving the activity's window.
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}
	

	private void uploadLog() {
		Toast.makeText(this, "Log upload succeeded.", Toast.LENGTH_LONG).show();
	}
	
	private void showSubscriptionInfo(SlackerHttpClient.RequestResult res) {
		int code = (res != null) ? res.responseCode : -1;
		String errorMessage = (res != null && res.responseMessage != null) ?
				           res.responseMessage : "Problem getting subscription info. Please try again.";

		// Data counts as usable only with code 201 and more than 10 characters; anything else,
		// including a null reply, shows errorMessage instead.
		if (res != null && code == 201 && res.outputData != null && res.outputData.length() > 10) {
			Intent intent = new Intent(IRSettings.this, IRUpgrade.class);
			intent.putExtra("subscription_info", res.outputData);
			startActivity(intent);
		} else {
			LayoutInflater factory = LayoutInflater.from(IRSettings.this);
			final View textEntryView = factory.inflate(R.layout.webview_dialog, null);
			RealAlertDialog.Builder b = new RealAlertDialog.Builder(IRSettings.this);
			// Each failure builds a new dialog and overwrites mAlertDialog, so onDestroy and the
			// script interface act on the newest one.
			mAlertDialog = b.setView(textEntryView).create();

			WebView webView = (WebView) textEntryView.findViewById(R.id.webview);
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			webView.clearCache(false);
			webView.requestFocus(View.FOCUS_DOWN);
			// Page script can call InfoJavaScriptInterface under the name "upgrade"; its alerts
			// and window close go through InfoWebChromeClient.
			webView.addJavascriptInterface(new InfoJavaScriptInterface(), "upgrade");
			webView.setWebChromeClient(new InfoWebChromeClient());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadData(errorMessage, "text/html", "utf-8");
			mAlertDialog.show();
		}
	}
	
	/**
	 * Signed out: opens IRLogin, and onActivityResult updates the rows. Signed in: logs the client
	 * out, redraws, clears the stored password and sets mRefresh for IRMainActivity.
	 */
	private void toggleLogin() {
		if (!IRMainActivity.mLoggedIn) {
			startActivityForResult(new Intent(IRSettings.this, IRLogin.class), LOGIN_ID);
		} else {
			mHttpClient.logout();
			setLogin();
			SlackerIMP.setPassword(this, null);
			IRMainActivity.mRefresh = true;
		}
	}
	
	/**
	 * Signed out hides the account, subscription and upload-log rows; signed in shows them with
	 * the stored email.
	 */
	private void setLogin() {
		int vis = View.VISIBLE;

		if (IRMainActivity.mLoggedIn) {
			mLoginButton.setText(getResources().getString(R.string.sign_out));
			mLoginText.setText(SlackerIMP.getEmail());
		} else {
			vis = View.GONE;
			mLoginButton.setText(getResources().getString(R.string.sign_in));
			mLoginText.setText(getResources().getString(R.string.not_signed_in));
		}
		mAccountLayout.setVisibility(vis);
		mSubscriptionLayout.setVisibility(vis);
		mUploadLogLayout.setVisibility(vis);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// After a login the rows are redrawn, but subscription info is fetched only if the login
		// left mLoggedIn set.
		case LOGIN_ID:
			if (resultCode == RESULT_OK) {
				setLogin();
				if (IRMainActivity.mLoggedIn) {
					getSubscriptionType();
				}
			}
			break;
		case UPGRADE_ID:
			if (resultCode == RESULT_OK) {
				setLogin();
				getSubscriptionType();
			}
			break;
		}
	}

	/**
	 * The progress dialog is made once and reused on later calls; cancelling it only hides it, and
	 * the task keeps running.
	 */
	private void getSubscriptionType() {
		if (IRMainActivity.mLoggedIn) {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);			
				mProgressDialog.setTitle("Getting Subscription Info");
				mProgressDialog.setMessage("Please wait...");
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(true);
			}
			mProgressDialog.show();
			new SubscriptionInfoTask().execute();
		}
	}
	
	private class SubscriptionInfoTask extends AsyncTask<String, Integer, Object>{
		@Override
		protected Object doInBackground(String... unused) {
			return mHttpClient.subscriptionInfo(IRSettings.this);
		}
		
		@Override
		protected void onPostExecute(Object response) {
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
			}

			// Falls back to "basic" when the reply or its status is null.
			String accountType = "basic";
			mSubscriptionRes = (SlackerHttpClient.RequestResult) response;
			if (mSubscriptionRes != null && mSubscriptionRes.responseStatus != null) {
				accountType = mSubscriptionRes.responseStatus;
			}
			mAccountText.setText(accountType);
			// Upgrade is offered unless the shared mSlackerPlus flag is set.
			mUpgradeButton.setVisibility(IRMainActivity.mSlackerPlus ? View.GONE : View.VISIBLE);
		}
	}
	private EmeraldToggleButton tbExplicit;
	private EmeraldToggleButton tbDisplay;
	/**
	 * Binds a ToggleButton and its on/off labels to a boolean preference that defaults to false;
	 * the label matching the state is drawn black and the other grey.
	 */
	private class EmeraldToggleButton {
		ToggleButton tb;
		TextView tbOn;
		TextView tbOff;
		String mPref;
		int activeColor, inactiveColor;
		EmeraldToggleButton(int button, int on, int off, String pref) {
			tb = (ToggleButton) findViewById(button);
			tbOn = (TextView) findViewById(on);
			tbOff = (TextView) findViewById(off);
			mPref = pref;
			activeColor = getResources().getColor(R.color.black);
			inactiveColor = getResources().getColor(R.color.grey);


			tb.setButtonDrawable(R.drawable.common_btn_toggle);
			boolean bOn = IMPUtil.getPref(IRSettings.this, pref, false);
			tb.setChecked(bOn);
			setTextColors(bOn);

			tb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Inside the click handler, isChecked() already holds the new state, so the
					// saved value and the colours match what the user sees.
					IMPUtil.setPref(IRSettings.this, mPref, tb.isChecked());
					setTextColors(tb.isChecked());
				}
			});
		}
		
		private void setTextColors(boolean bOn) {
			if (bOn) {
				tbOn.setTextColor(activeColor);
				tbOff.setTextColor(inactiveColor);
			} else {
				tbOn.setTextColor(inactiveColor);
				tbOff.setTextColor(activeColor);
			}
		}
	}
	
	/**
	 * Turns page alerts into native dialogs and finishes this activity when the page's script
	 * closes its window.
	 */
	private class InfoWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			final AlertDialog.Builder jsAlertDialog = new AlertDialog.Builder(IRSettings.this);
			jsAlertDialog.setTitle("Slacker Radio - Subscription info");
			jsAlertDialog.setMessage(message);
			// confirm() releases the script that is waiting on the alert; the dialog is not
			// cancelable, so OK is the only way out.
			jsAlertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
			});
			jsAlertDialog.setCancelable(false);
			jsAlertDialog.create();
			jsAlertDialog.show();
			return true;
		};
		
		@Override
		public void onCloseWindow(WebView view) {
			finish();
		}
	}

	/**
	 * Both methods are called from page script and dismiss mAlertDialog.
	 */
	private class InfoJavaScriptInterface {
		private IRSettings context;
		
		public InfoJavaScriptInterface() {
		}
		
		public void doClose() {
			 mAlertDialog.dismiss();
		}
		
		public void doCancel(boolean otaOnly, boolean useHttps, String someString) {
			mAlertDialog.dismiss();
		}
	}	
}
