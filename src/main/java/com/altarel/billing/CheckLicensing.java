package com.altarel.billing;

import android.content.Context;
import android.os.Handler;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.altarel.util.Log;

/**
 * Checks the application's licence with the Market licensing client and reports to the handler:
 * 1 check started, 2 check finished, 3 not licensed, 5 licensed, go ahead with the purchase.
 * A silent check (the anti-piracy check at start-up) reports only 3.
 */
public class CheckLicensing implements LicenseCheckerCallback {

    private static final String TAG = "RP-CheckLicensing";

    private static final int MSG_CHECK_STARTED = 1;
    private static final int MSG_CHECK_FINISHED = 2;
    private static final int MSG_ILLEGAL = 3;
    private static final int MSG_GO_AHEAD = 5;

    private final LicenseChecker mChecker;

    private final Handler mHandler;

    private final boolean mSilent;

    private CheckLicensing(Context context, Handler handler, boolean silent) {
        mChecker = new LicenseChecker(context);
        mHandler = handler;
        mSilent = silent;
    }

    /** Each call gets its own check, so every answer goes to the handler it was asked with. */
    public static CheckLicensing getInstance(Context context, Handler handler, boolean silent) {
        return new CheckLicensing(context, handler, silent);
    }

    public void doCheck() {
        if (!mSilent) {
            mHandler.sendEmptyMessage(MSG_CHECK_STARTED);
        }
        mChecker.checkAccess(this);
    }

    public void allow() {
        Log.i(TAG, "licensed");
        if (!mSilent) {
            mHandler.sendEmptyMessage(MSG_CHECK_FINISHED);
            mHandler.sendEmptyMessage(MSG_GO_AHEAD);
        }
    }

    public void dontAllow() {
        Log.i(TAG, "not licensed");
        if (!mSilent) {
            mHandler.sendEmptyMessage(MSG_CHECK_FINISHED);
        }
        mHandler.sendEmptyMessage(MSG_ILLEGAL);
    }
}
