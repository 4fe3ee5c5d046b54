/*
 * Stand-in for the Android Market in-app billing service (IMarketBillingService, bound with
 * "com.android.vending.billing.MarketBillingService.BIND"), which is not served and has no
 * checkout. It answers as the Market does for an account that never pays: billing is supported,
 * every purchase request comes back "user cancelled", and a restore finds no transactions.
 * It never sends a purchase notification, so nothing is ever purchased through it.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class MarketBillingService {

    /** Takes the asynchronous RESPONSE_CODE answers the Market sends as broadcasts. */
    public interface ResponseListener {
        void onResponseCode(long requestId, int responseCode);
    }

    // Market response codes
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    private static long sNextRequestId = 1;

    private final ResponseListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MarketBillingService(ResponseListener listener) {
        mListener = listener;
    }

    public Bundle sendBillingRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        Bundle response = new Bundle();
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            response.putInt("RESPONSE_CODE", RESULT_OK);
        } else if ("REQUEST_PURCHASE".equals(method)) {
            // No checkout to show: the user never buys, so the request ends cancelled.
            response.putInt("RESPONSE_CODE", RESULT_OK);
            response.putLong("REQUEST_ID", answerLater(RESULT_USER_CANCELED));
        } else if ("RESTORE_TRANSACTIONS".equals(method)) {
            // Nothing was ever bought, so the restore completes without any purchase to report.
            response.putInt("RESPONSE_CODE", RESULT_OK);
            response.putLong("REQUEST_ID", answerLater(RESULT_OK));
        } else {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
        }
        return response;
    }

    private long answerLater(final int responseCode) {
        final long requestId;
        synchronized (MarketBillingService.class) {
            requestId = sNextRequestId++;
        }
        mHandler.post(new Runnable() {
            public void run() {
                mListener.onResponseCode(requestId, responseCode);
            }
        });
        return requestId;
    }
}
