/*
 * An activity that shows Slacker upgrade offers, a subscription description or a welcome page in a
 * WebView, and lets the page's JavaScript trigger upgrade, cancel or close through an object
 * exposed as "upgrade". onCreate picks the mode from intent extras, then either renders the given
 * HTML or fetches offers with UpgradeOffersTask, sending the device phone number. An upgrade runs
 * in UpgradAccountTask, and postUpgradeAccount then shows a retry dialog on failure or loads the
 * server's reply on success; cancelAccount handles subscription cancellation the same way but
 * makes its request directly. The mode flags and current page are written back into the intent
 * under the keys onCreate reads.
 */
package com.altarel.IMP.activity.internetradio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.slacker.SlackerHttpClient;
import com.altarel.IMP.slacker.SlackerIMP;
import com.altarel.RealPlayer.R;
import com.altarel.widget.RealAlertDialog;

import org.apache.http.HttpStatus;

public class IRUpgrade extends Activity {
    private static final String TAG = "RP-IRUpgrade";
    private WebView mWebView;
    /**
     * Created at the end of onCreate; postUpgradeAccount and cancelAccount send it a message so
     * that updateUI runs on the thread that created it.
     */
    private Handler mUpdateUIHandler = null;
    private TextView mTitleText;

    /**
     * Together with mSubscriptionView this selects the header text and what doCancel and doClose
     * do.
     */
    private boolean mUpgradeView = true;
    private boolean mSubscriptionView = false;
    private String mHeader = "Upgrade";
    /**
     * The page last shown or to be shown; null at startup means offers must be fetched.
     */
    private String mWebSource = null;
    private SlackerHttpClient mHttpClient;
    private ProgressDialog mProgressDialog = null;
    private UpgradAccountTask mUpgradeAccountTask = null;
    /**
     * Filled by UpgradeOffersTask on its background thread; postUpgradeAccount reads it to explain
     * a failure.
     */
    private String mPhoneNumber;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ir_upgrade_screen);
        Log.d(TAG, "UPGRADE onCreate");      

        mHttpClient = SlackerIMP.getHttpClient();
        if (mHttpClient == null) {
    		mHttpClient = new SlackerHttpClient();
        }
        if (getIntent().getExtras() != null) {
        	// The "mWebSource" extra is tried first; only if it is absent is "subscription_info"
        	// used, and its presence forces subscription mode.
        	mWebSource = getIntent().getStringExtra("mWebSource");
            mUpgradeView = getIntent().getBooleanExtra("mUpgradeView", mUpgradeView);
            mSubscriptionView = getIntent().getBooleanExtra("mSubscriptionView", mSubscriptionView);
            if (mWebSource == null) {
	            mWebSource = getIntent().getStringExtra("subscription_info");
	            if (mWebSource != null) {
	            	mSubscriptionView = true;
	            }
            }
        }
        // View the subscription (previously purchased) or the upgrade offers (from the server)
        if (mSubscriptionView) {
        	// Subscription mode takes precedence over upgrade mode; with both flags false the
        	// welcome header is used.
        	mHeader = getResources().getString(R.string.subscription_info_title);
        } else if (mUpgradeView) {
        	mHeader = getResources().getString(R.string.upgrade_title);
        } else {
        	mHeader = getResources().getString(R.string.welcome);
        }
        mTitleText = (TextView) findViewById(R.id.title_7_txt_1x1);
        if (mTitleText != null) {
        	mTitleText.setText(mHeader);
        }
        ImageView iv = (ImageView) findViewById(R.id.title_7_img_1x1);
        if (iv != null) {
            iv.setImageResource(R.drawable.internet_radio_slacker_header_logo);
        }

        // Setup WebView
        mWebView = (WebView) findViewById(R.id.upgrade_info_webview);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // The false argument clears only the in-memory cache and keeps disk cache files.
        mWebView.clearCache(false);
    	mWebView.requestFocus(View.FOCUS_DOWN);
        // Page script reaches these methods as upgrade.doUpgrade, upgrade.doCancel and
        // upgrade.doClose.
        mWebView.addJavascriptInterface(new UpgradeJavaScriptInterface(this), "upgrade");
        mWebView.setWebChromeClient (new UpgradeWebChromeClient ());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Setup progress dialog
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(true);
		// Back dismisses the dialog, but the running task still finishes and delivers its result.
		mProgressDialog.setCancelable(true);

		// A supplied page is rendered with no network request; otherwise the offers are fetched.
		if (mWebSource != null) {
        	setWebView(mWebSource);
        } else {
        	getUpgradeOffers();
        }
        mUpdateUIHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                updateUI();
            }
        };
    }

    @Override
    protected void onDestroy() {
    	// Only the upgrade task is tracked, so it is the only one cancelled here, along with its
    	// progress dialog.
    	if (mUpgradeAccountTask != null) {
    		mUpgradeAccountTask.cancel(true);
    		if (mProgressDialog != null && mProgressDialog.isShowing()) {
    			mProgressDialog.dismiss();
    		}
    	}
    	super.onDestroy();
    }

	@Override
	public void onSaveInstanceState(Bundle icicle) {
        Log.d(TAG, "UPGRADE onSaveInstanceState " + mWebSource);      
        // Stored in the intent rather than the bundle, under the same keys onCreate reads back.
        getIntent().putExtra("mWebSource", mWebSource);
        getIntent().putExtra("mUpgradeView", mUpgradeView);
        getIntent().putExtra("mSubscriptionView", mSubscriptionView);
		super.onSaveInstanceState(icicle);
	}

	@Override
	public void onRestoreInstanceState(Bundle icicle) {
        Log.d(TAG, "UPGRADE Restoring instance : upgradeView=" + mUpgradeView + " subView=" + mSubscriptionView + " webSource=" + mWebSource);      
		super.onRestoreInstanceState(icicle);
	}

	// called on the UI thread
    private void updateUI() {
    	// After a successful upgrade mUpgradeView is false, so outside subscription mode the title
    	// switches to the welcome text.
    	if (mUpgradeView) {
	    	if (mWebView != null) {
	    		mWebView.clearFocus();
	            mWebView.requestFocus(View.FOCUS_LEFT);
	    	}
    	} else {
    		if (!mSubscriptionView) {
    			mTitleText.setText(getResources().getString(R.string.welcome));
    		}
    	}
    }

    /**
     * Only currency reaches the server, as the task's single argument.
     */
    private void upgradeAccount(boolean monthly, boolean yearly, String currency) {
        Log.d(TAG, "upgradeAccount data=" + currency);
        if (mProgressDialog != null) {
			mProgressDialog.setTitle("Upgrading Account");
			mProgressDialog.setMessage("Please wait...");
			mProgressDialog.show();        	
        }
    	// Replaces the offer page while the request runs, so its buttons cannot be pressed again.
    	mWebView.loadData("...", "text/html", "utf-8");
    	mUpgradeAccountTask = new UpgradAccountTask();
    	mUpgradeAccountTask.execute(new String[] { currency });
    }

    private void postUpgradeAccount(SlackerHttpClient.RequestResult res) {
        // A null result becomes -1 and takes the failure branch; only a code of exactly 0 counts
        // as success.
        int responseCode = res != null ? res.responseCode : -1;

		// If upgrade failed, alert user and wait for retry or cancel
		if (responseCode != 0) {
			String errorMsg = "There was an error upgrading your account. ";
			// A null number means the offers were fetched without one.
			if (mPhoneNumber == null) {
				errorMsg += "Could not get the phone number for this device. ";
			}
			if (res != null && res.responseMessage != null) {
				errorMsg += res.responseMessage;
			}
			new RealAlertDialog.Builder(this).setTitle("Upgrade Failed")
				.setMessage(errorMsg)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Retry does not repeat the upgrade; it shows a placeholder and fetches
						// the offers again.
						setWebView("...");
						getUpgradeOffers();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED);
						finish();
					}
				})
				.show();
		} else {
        	Log.d(TAG, "UPGRADE: Successfully upgraded.");
	        IRMainActivity.mRefresh = true;
	        mUpgradeView = false;
            // A reply longer than 10 characters is treated as a page to show; e.g. a 2-character
            // "OK" is replaced by the fixed success text.
            if (res.outputData != null && res.outputData.length() > 10) {
            	mWebSource = res.outputData;
            } else {
            	mWebSource = "Successfully upgraded, enjoy!";
            }
            setWebView(mWebSource);
		}
		// Sent in both branches so updateUI can adjust focus or title for the new mode.
		mUpdateUIHandler.sendEmptyMessage(0);
    }
    
    private void cancelAccount(boolean monthly, boolean yearly, String currency) {
        Log.d(TAG, "cancelAccount data=" + currency);
    	mWebView.loadData("Canceling account, please wait...", "text/html", "utf-8");
    	
		// Unlike the upgrade, this request is made synchronously inside this method.
		SlackerHttpClient.RequestResult res = mHttpClient.cancelSubscription(currency);
		mProgressDialog.cancel();
        int responseCode = res != null ? res.responseCode : -1;

		// If cancel failed, alert user and wait for retry or cancel
		if (responseCode != 0) {
			String errorMsg = "There was an error canceling your subscription. ";
			if (res != null && res.responseMessage != null) {
				errorMsg += res.responseMessage;
			}
			new RealAlertDialog.Builder(this).setTitle("Cancel Failed")
				.setMessage(errorMsg)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED);
						finish();
					}
				})
				.show();
		} else {
        	Log.d(TAG, "UPGRADE: Successfully downgraded.");
	        IRMainActivity.mRefresh = true;
	        mUpgradeView = false;
            // Same length rule as for upgrades: more than 10 characters of output are shown as the
            // page.
            if (res.outputData != null && res.outputData.length() > 10) {
    	    	mWebView.loadData(Uri.encode(res.outputData), "text/html", "utf-8");
            } else {
	    	    mWebView.loadData("Successfully canceled subscription.", "text/html", "utf-8");
            }
		}
		mUpdateUIHandler.sendEmptyMessage(0);
    }

    private class UpgradAccountTask extends AsyncTask<String, Integer, Object> {
		protected Object doInBackground(String... data) {
	        // data[0] is the currency passed by upgradeAccount.
	        return mHttpClient.upgrade(data[0]);
		}

		protected void onPostExecute(Object result) {
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
			}
			// The cast passes a null result through; postUpgradeAccount treats it as a failure.
			postUpgradeAccount((SlackerHttpClient.RequestResult) result);
		}
	}
    
    private class UpgradeOffersTask extends AsyncTask<String, Integer, Object> {
		protected Object doInBackground(String... data) {
	    	TelephonyManager tm = (TelephonyManager) IRUpgrade.this.getSystemService(Context.TELEPHONY_SERVICE);
	    	// May be null when the device reports no line number; the request is still made.
	    	mPhoneNumber = tm.getLine1Number();
	    	if (mPhoneNumber == null) {
	    		Log.w(TAG, "Could not get the phone number for this device. Upgrade will fail.");
	    	}
	        return mHttpClient.upgradeOffers(mPhoneNumber);
		}
		
		protected void onPostExecute(Object result) {
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
			}
			SlackerHttpClient.RequestResult res = (SlackerHttpClient.RequestResult) result;
			// Reset first so a null result reaches setWebView as null and shows the fallback
			// message.
			mWebSource = null;
			if (res != null) {
				// Only 201 Created counts as success. Another code with a message shows that
				// message as the page (e.g. 500 with "x" shows "x"); another code with a null
				// message falls through to outputData.
				if (res.responseCode != HttpStatus.SC_CREATED && res.responseMessage != null) {
					Log.e(TAG, "subscriptionOffers returned: " + res.responseCode + " error=" + res.responseMessage);
					mWebSource = res.responseMessage;
				} else {
					mWebSource = res.outputData;
				}
			}
			setWebView(mWebSource);
		}
	}
    
    private void getUpgradeOffers() {
		mProgressDialog.setTitle("Getting Upgrade Offers");
		mProgressDialog.setMessage("Please wait...");
		mProgressDialog.show();
		// The task ignores its arguments, so an empty array is passed.
		new UpgradeOffersTask().execute(new String[0]);
	}

    private void setWebView(String data) {
        if (data != null) {
        	// The data is percent-encoded because loadData parses it as a data URL, where raw
        	// characters such as '#' and '%' would be misread.
        	mWebView.loadData(Uri.encode(data), "text/html", "utf-8");
        } else {
        	mWebView.loadData("Problem getting upgrade offers. Please try again.", "text/html", "utf-8");
        }
    }
    
    private class UpgradeJavaScriptInterface { 
        private IRUpgrade context;

        public UpgradeJavaScriptInterface(IRUpgrade context) {
            this.context = context;       
        }

        public void doUpgrade(boolean monthly, boolean yearly, String currency) {
        	context.upgradeAccount(monthly, yearly, currency);
        }
        
        public void doCancel(boolean monthly, boolean yearly, String currency) {
        	// Outside subscription mode, cancelling just closes the page.
        	if (!mSubscriptionView) {
        		finish();
        	} else {
        		context.cancelAccount(monthly, yearly, currency);
        	}
        }
        
        public void doClose() {
        	// RESULT_OK is set only when both flags are false, i.e. after a successful upgrade or
        	// on the welcome page; otherwise the activity's default result stands.
        	if (!mSubscriptionView && !mUpgradeView) {
        		setResult(RESULT_OK);
        	}
        	finish();
        }
    } 

    private class UpgradeWebChromeClient extends WebChromeClient
	{
	   public UpgradeWebChromeClient()	{ }

	   @Override
	   public void onCloseWindow( WebView window ) {
		   // A script calling window.close() finishes the activity.
		   finish();
	   }

	   @Override
	   public boolean onJsAlert (WebView view, String url, String message, final JsResult result) {
	      RealAlertDialog.Builder jsAlertDialog = new RealAlertDialog.Builder (IRUpgrade.this);
	      jsAlertDialog.setTitle("Slacker Radio - Upgrade");
	      jsAlertDialog.setMessage (message);
	      jsAlertDialog.setPositiveButton (android.R.string.ok,
	      new DialogInterface.OnClickListener () {
	           public void onClick (DialogInterface dialog, int which) {
	            	   result.confirm ();
	           }
	      });
	      jsAlertDialog.setCancelable (false);
	      jsAlertDialog.create ();
	      jsAlertDialog.show ();
	      return true;
	   }
	}
}
