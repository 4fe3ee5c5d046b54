/*
 * Runs the sign-in screen for the internet radio service. The sign-in button checks that both
 * fields are filled, shows a progress dialog and starts a background LoginTask. That task sends
 * the credentials through the shared HTTP client, then hands the response to processLoginResult on
 * the UI thread. On success the credentials are stored, static flags on IRMainActivity are raised
 * so the station list reloads, and the activity finishes with RESULT_OK. Any other response clears
 * the stored password and offers Retry or Cancel.
 */
package com.altarel.IMP.activity.internetradio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.slacker.SlackerHttpClient;
import com.altarel.IMP.slacker.SlackerIMP;
import com.altarel.RealPlayer.R;
import com.altarel.widget.RealAlertDialog;

import java.net.HttpURLConnection;

public class IRLogin extends Activity {

    private static final String TAG = "RP-IRLogin";
    
    private ProgressDialog mProgressDialog = null;
    private SlackerHttpClient mHttpClient;
    
    public static final String URL_SLACKER_PASSWORD_RESET =
        "https://store.slacker.com/register/ResetPasswordUsername.do?skin=android";
    
    private static final int REGISTER_ID = 1;

    private String mEmail;
    private String mPassword;
    
    private EditText mEmailEdit;
    private EditText mPasswordEdit;

    
    /**
     * Reads both fields on every click into mEmail and mPassword; LoginTask copies these values
     * when it is constructed.
     */
    private View.OnClickListener mLoginListener = new View.OnClickListener() {
        public void onClick(View v) {
            mEmail = mEmailEdit.getText().toString();
            mPassword = mPasswordEdit.getText().toString();
            
            // An empty string from either field fails this check, so no request is sent. Retry
            // only clears the password field; Cancel ends the screen with RESULT_CANCELED.
            if (mEmail == null || mEmail.length() <= 0
                || mPassword == null || mPassword.length() <= 0) {
                //complain if email and password not set
                RealAlertDialog.Builder option = new RealAlertDialog.Builder(IRLogin.this);
                option.setTitle("Sign In Error")
                    .setMessage("Email or password cannot be blank.")
                    .setIcon(android.R.drawable.stat_sys_warning)
                    .setPositiveButton(R.string.retry,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mPasswordEdit.setText("");
                            }
                        })
                    .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });
                option.show();
            } else {
                // The dialog is built once and reused on later attempts. Being cancelable, the
                // user can dismiss it, but the request keeps running.
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(IRLogin.this);
                    mProgressDialog.setTitle("Signing In");
                    mProgressDialog.setMessage("Please wait....");
                    mProgressDialog.setIndeterminate(true);
                    mProgressDialog.setCancelable(true);
                }
                
                mProgressDialog.show();
                new LoginTask().execute();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // No window title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature is requested before setContentView because Android requires window
        // features to be set before content is added.
        setContentView(R.layout.ir_login_screen);
        Log.d(TAG, "LOGIN: onCreate");
        
        // Reuses the client held by SlackerIMP when there is one, so sign-in goes through the same
        // client as the rest of the service; otherwise a new one is built for this screen only.
        mHttpClient = SlackerIMP.getHttpClient();
        if (mHttpClient == null)
            mHttpClient = new SlackerHttpClient();
        
        mEmailEdit = (EditText) findViewById(R.id.email_text);
        mEmailEdit.setSingleLine();
        
        mPasswordEdit = (EditText) findViewById(R.id.password_text);
        
        //show current email as a convenience
        mEmailEdit.setText(SlackerIMP.getEmail());
        
        TextView title = (TextView) findViewById(R.id.title_7_txt_1x1);
        if (title != null)
            title.setText(getResources().getString(R.string.sign_in_title));
        
        ImageView iv = (ImageView) findViewById(R.id.title_7_img_1x1);
        if (iv != null)
            iv.setImageResource(R.drawable.internet_radio_slacker_header_logo);
        
        Button cmdButton = (Button) findViewById(R.id.cmd_bar_btn_1);
        if (cmdButton != null)  {
            cmdButton.setText(R.string.sign_in);
            cmdButton.setOnClickListener(mLoginListener);
        }
        
        // The forgot-password link opens the reset page in whatever app handles ACTION_VIEW for
        // that URL, usually a browser.
        Button forgotPasswordButton = (Button) findViewById(R.id.forgot_password_button);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(URL_SLACKER_PASSWORD_RESET));
                startActivity(intent);
            }
        });
        
        Button newUserButton = (Button) findViewById(R.id.new_user_button);
        newUserButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(IRLogin.this, IRNewAccount.class), REGISTER_ID);
            }
        });
    }
    
    /**
     * Cancels the progress dialog and nulls the field; processLoginResult reads that null as a
     * sign that the screen is gone and shows no error dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }
    
    /**
     * Chooses its outcome from the HTTP status. For example, 401 picks ir_login_401, 403 picks
     * ir_login_403, and 500 falls to ir_login_err. Every non-200 code first stores an empty
     * password.
     */
    void processLoginResult(SlackerHttpClient.RequestResult res) {
    	if (res.responseCode != HttpURLConnection.HTTP_OK) {
            SlackerIMP.setPassword(this, "");
            int msg;
            switch (res.responseCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            	msg = R.string.ir_login_401;
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
            	msg = R.string.ir_login_403;
                break;
            default:
            	msg = R.string.ir_login_err;
            	break;
            }
            // report the failure, unless onDestroy (which nulls the dialog) already took the window
            if (mProgressDialog == null)
                return;
            RealAlertDialog.Builder option = new RealAlertDialog.Builder(this);
            option.setTitle(R.string.sign_in);
            option.setMessage(msg);
            option.setIcon(android.R.drawable.stat_sys_warning)
                .setPositiveButton(R.string.retry,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mPasswordEdit.setText("");
                        }
                    })
                .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
            option.show();
        } else {
            // The flags set below are read by IRMainActivity.onResume: mRefresh makes it reload
            // the stations, and mLoggedIn makes it drop a pending upsell.
            Log.d(TAG, "Successfully logged in: " + mEmail);
            IRMainActivity.mLoggedIn = true;
            SlackerIMP.setEmail(this, mEmail);
            SlackerIMP.setPassword(this, mPassword);
            setResult(RESULT_OK);
            // reload station list info
            IRMainActivity.mRefresh = true;
            finish();
        }
    }

    /**
     * A successful account creation counts as signing in, so this screen also closes with
     * RESULT_OK. Any other result leaves the sign-in form open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case REGISTER_ID:
            if(resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * The credentials are captured in field initializers when the task is created on the UI
     * thread, so edits made during the request do not change what is sent.
     */
    private class LoginTask extends AsyncTask<String, Integer, Object> {

        private final String mTaskEmail = mEmail;
        private final String mTaskPassword = mPassword;

        @Override
        protected Object doInBackground(String... args) {
            SlackerHttpClient.RequestResult res = mHttpClient.login(mTaskEmail, mTaskPassword);
            // Fetches subscription details only when the shared logged-in flag is already true,
            // for example after an earlier successful sign-in here.
            if (IRMainActivity.mLoggedIn)
                mHttpClient.subscriptionInfo(IRLogin.this);
            return res;
        }
        
        @Override
        protected void onPostExecute(Object obj) {
        		if (mProgressDialog != null) {
        			mProgressDialog.cancel();
        		}
        		// Restores the values that were actually sent before processLoginResult saves
        		// them, even if later clicks overwrote mEmail and mPassword.
        		mEmail = mTaskEmail;
        		mPassword = mTaskPassword;
        		processLoginResult((SlackerHttpClient.RequestResult) obj);
        }
    }
}
