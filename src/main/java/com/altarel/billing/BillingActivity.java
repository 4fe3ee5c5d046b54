/*
 * Shows an upgrade screen where the user can buy one in-app item through a BillingService and a
 * PurchaseDatabase. onCreate wires up the service, the database and a purchase observer registered
 * with ResponseHandler, checks that billing is supported, and then posts a check that switches to
 * a purchased layout if the database already records the item. Pressing accept starts a licensing
 * check with mLicesingHandler, whose message 5 sends the purchase request. Results come back
 * through the observer, which enables the accept button, shows dialogs, stops audio after a
 * purchase and records in preferences that past transactions were restored. The observer is
 * registered in onCreate and onStart and unregistered in onStop, while onDestroy closes the
 * database and unbinds the service.
 */
package com.altarel.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.altarel.IMP.MediaUtils;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

public class BillingActivity extends Activity implements View.OnClickListener {

    private final static String TAG = "RP-BillingActivity";

    /**
     * Preference key in this activity's own preferences; once it is true, restoreDatabase no
     * longer asks the service to restore transactions.
     */
    private static final String DB_INITIALIZED = "db_initialized";

    /**
     * IDs passed to showDialog; onCreateDialog maps each one to a title and message string.
     */
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final int DIALOG_BILLING_PURCHASED_ID = 3;
    private static final int DIALOG_PURCHASED_SUCCESS_ID = 4;
    private static final int DIALOG_BILLING_CANCELED_ID = 5;
    private static final int DIALOG_PURCHASED_FAILED_ID = 6;
    private static final int DIALOG_APP_ILLEGAL_ID = 7;

    private BillingService mBillingService;

    private PurchaseDatabase mPurchaseDatabase;

    private RealPurchaseObserver mRealPurchaseObserver;

    private Handler mHandler;

    /**
     * Product id sent with every purchase request in message 5 of mLicesingHandler.
     */
    private String mSku = "com.altarel.realplayer2";// purchase items id

    private Button mAcceptButton;

    private Button mUnacceptedButton;

    private ProgressDialog mProgress;

    /**
     * Set only when a completed purchase stops audio; the OK button and the back key then call
     * IMPUtil.goHome before finishing.
     */
    private boolean mPauseAudioByBilling;

    /**
     * Handles message codes from the licensing check started in onClick: 1 shows the progress
     * dialog, 2 closes it, 3 shows the illegal-app dialog, 5 sends the purchase request, and any
     * other code, 4 included, is ignored.
     */
    private Handler mLicesingHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1: //start checking licensing
                    createProgressDialog();
                    break;
                case 2://finish checking licensing
                    closeProgressDialog();
                    break;
                case 3://licensing invalid
                    showDialog(DIALOG_APP_ILLEGAL_ID);
                    break;
                case 5://start purchase
                    // A false result from requestPurchase is reported with the not-supported
                    // dialog; a true result leaves the outcome to the observer callbacks.
                    if (!mBillingService.requestPurchase(mSku, null)) { // do purchase
                        showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                    }
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.billing_layout);

        // Reset so a new instance never sends the user home unless a purchase in this instance
        // stopped playback.
        mPauseAudioByBilling = false;

        mHandler = new Handler();

        // The observer gets mHandler through its superclass constructor.
        mRealPurchaseObserver = new RealPurchaseObserver(mHandler);

        mBillingService = new BillingService();
        mBillingService.setContext(this);

        mPurchaseDatabase = new PurchaseDatabase(this);

        setupWidgets();

        // Registered here, before checkBillingSupported is called, so the observer is already in
        // place for the support callback; onStart registers it again.
        ResponseHandler.register(mRealPurchaseObserver);

        // A false return from the call itself gives the cannot-connect dialog, while the answer
        // about support comes later through onBillingSupported.
        if (!mBillingService.checkBillingSupported()) {
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        }

        // Runs the already-purchased check through a posted message instead of inline.
        initializeData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ResponseHandler.register(mRealPurchaseObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the register call in onStart, so the observer only receives responses between
        // onStart and onStop.
        ResponseHandler.unregister(mRealPurchaseObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPurchaseDatabase.close();
        mBillingService.unbind();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // An id with no case returns null.
        Dialog mDialog = null;
        switch(id){
            case DIALOG_CANNOT_CONNECT_ID://cannot connect network
                mDialog = createDialog(R.string.billing_alert_title, R.string.cannot_connect_message);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                mDialog = createDialog(R.string.billing_alert_title, R.string.billing_not_supported_message);
                break;
            case DIALOG_BILLING_PURCHASED_ID:
                mDialog = createDialog(R.string.billing_alert_title, R.string.billing_have_purchased_message);
                break;
            case DIALOG_PURCHASED_SUCCESS_ID:
                mDialog = createDialog(R.string.billing_alert_title, R.string.billing_purchased_success_message);
                break;
            case DIALOG_BILLING_CANCELED_ID:
                mDialog = createDialog(R.string.billing_alert_title, R.string.billing_purchased_canceled_message);
                break;
            case DIALOG_PURCHASED_FAILED_ID:
                mDialog = createDialog(R.string.billing_alert_title, R.string.billing_purchased_failed_message);
                break;
            case DIALOG_APP_ILLEGAL_ID:
                mDialog = createDialog(R.string.licensing_app_illegal_title, R.string.licensing_app_illegal_message);
                break;
        }
        return mDialog;
    }

    /**
     * Dismisses any progress dialog so the alert replaces it; the alert cannot be cancelled, and
     * its OK button has a null listener, so pressing it only dismisses the alert.
     */
    private Dialog createDialog(int titleID, int messageID) {
        if (mProgress != null) {
            mProgress.dismiss();
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(titleID).setIcon(android.R.drawable.ic_dialog_info).setMessage(messageID)
                .setCancelable(false).setPositiveButton(android.R.string.ok, null);

        return dialog.create();
    }

    private void createProgressDialog() {
        // A progress dialog that is still showing is replaced, and none is created once the
        // activity is finishing.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
        if (!isFinishing()) {
            mProgress = new ProgressDialog(BillingActivity.this);
            mProgress.setTitle(R.string.billing_alert_title);
            mProgress.setMessage(getString(R.string.billing_purchasing_message));
            mProgress.show();
        }
    }

    private void closeProgressDialog() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    private void setupWidgets() {
        mAcceptButton = (Button)findViewById(R.id.billing_accept);
        // Accept stays disabled until onBillingSupported(true) enables it, so no purchase can
        // start before support is confirmed.
        mAcceptButton.setEnabled(false);
        mAcceptButton.setOnClickListener(this);

        mUnacceptedButton = (Button)findViewById(R.id.billing_disagree);
        mUnacceptedButton.setEnabled(true);
        mUnacceptedButton.setOnClickListener(this);
    }

    /**
     * Asks for a restore only while DB_INITIALIZED is false; the flag is set only on a RESULT_OK
     * restore response, so a failed restore is asked for again on the next supported callback.
     */
    private void restoreDatabase() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        if (!initialized) {
            mBillingService.restoreTransactions();
        }
    }

    private class RealPurchaseObserver extends PurchaseObserver {
        public RealPurchaseObserver(Handler handler) {
            super(BillingActivity.this, handler);
        }

        /**
         * On support, a restore is requested if still needed and the accept button is enabled;
         * otherwise the not-supported dialog is shown.
         */
        @Override
        public void onBillingSupported(boolean supported) {
            Log.i(TAG, "supported: " + supported);
            if (supported) {
                restoreDatabase();
                mAcceptButton.setEnabled(true);
            } else {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, long purchaseTime) {
            Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

            // Only PURCHASED changes the screen; other states are just logged.
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
                purchasedWidgets();
                showDialog(DIALOG_PURCHASED_SUCCESS_ID);

                // stop audio playback once the upgrade is bought
                if (MediaUtils.isPlaying() && MediaUtils.getPlayerType() == 0) {
                    // Playback is stopped only when it is playing with player type 0, and the flag
                    // makes the later OK or back press go home.
                    MediaUtils.stop();
                    mPauseAudioByBilling = true;
                }
            }
        }

        /**
         * RESULT_OK only means the request reached the server; the purchase itself is reported
         * later through onPurchaseStateChange.
         */
        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            Log.d(TAG, request.mProductId + ": " + responseCode);
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.i(TAG, "purchase was successfully sent to server");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                Log.i(TAG, "user canceled purchase");
                showDialog(DIALOG_BILLING_CANCELED_ID);
            } else {
                Log.i(TAG, "purchase failed");
                showDialog(DIALOG_PURCHASED_FAILED_ID);
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            // Any response other than RESULT_OK leaves the flag false, so the restore is tried
            // again later.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.d(TAG, "completed RestoreTransactions request");
                // Update the shared preferences so that we don't perform a RestoreTransactions again.
                SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            } else {
                Log.d(TAG, "RestoreTransactions error: " + responseCode);
            }
        }
    }

    /**
     * sendEmptyMessage queues the message on the main thread, so doInitializeCheck runs after
     * onCreate has returned rather than during it.
     */
    private void initializeData() {
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                doInitializeCheck();
            }
        };
        handler.sendEmptyMessage(0);
    }

    /**
     * If the database records the item, the purchased layout replaces the upgrade buttons and the
     * already-purchased dialog is shown.
     */
    private void doInitializeCheck() {
        if (mPurchaseDatabase.isPurchased()) {
            if (null != mAcceptButton) {
                purchasedWidgets();
            }
            showDialog(DIALOG_BILLING_PURCHASED_ID);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mAcceptButton) {
            // The licensing check reports progress through mLicesingHandler, which finally starts
            // the purchase with message 5.
            CheckLicensing mLicensing = CheckLicensing.getInstance(this, mLicesingHandler, false);
            mLicensing.doCheck();
        } else if (v == mUnacceptedButton) {
            finish();
        }
    }

    /**
     * Hides accept and replaces everything in upgrade_button_layout with one full-width OK button
     * that finishes the activity, going home first if a purchase stopped audio.
     */
    private void purchasedWidgets() {
        mAcceptButton.setVisibility(View.GONE);
        RelativeLayout mLayout = (RelativeLayout)findViewById(R.id.upgrade_button_layout);
        mLayout.removeAllViews();
        Button mOK = new Button(BillingActivity.this);
        ViewGroup.LayoutParams mLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mOK.setLayoutParams(mLayoutParams);
        mOK.setBackgroundResource(R.drawable.inapp_btn);
        mOK.setGravity(Gravity.CENTER);
        mOK.setText(R.string.ok);
        mOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mPauseAudioByBilling) {
                    IMPUtil.goHome(BillingActivity.this);
                }
                BillingActivity.this.finish();
            }
        });

        mLayout.addView(mOK);
        mLayout.invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, going home first if audio was stopped, and the event is
        // still passed to super.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            if (mPauseAudioByBilling) {
                IMPUtil.goHome(BillingActivity.this);
            }
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
