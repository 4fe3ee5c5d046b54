/*
 * Builds the in-app billing requests, sends them through a MarketBillingService created on first
 * use, and passes the answers on to ResponseHandler. Each public request method creates a
 * BillingRequest subclass and calls send(). send() hands the bundle over, logs the synchronous
 * response code and, when the reply carries a request id, keeps the request in mSentRequests
 * before calling onSent. onResponseCode later takes the request back out by that id and gives it
 * the asynchronous code. unbind forgets the service and every pending request.
 */
package com.altarel.billing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.MarketBillingService;
import com.altarel.util.Log;

import java.util.HashMap;

/**
 * Sends the in-app billing requests to the Market's billing service. A request returns true once
 * it is sent; the answer itself arrives later through ResponseHandler.
 */
public class BillingService extends Service implements MarketBillingService.ResponseListener {

    private static final String TAG = "RP-BillingService";

    /**
     * Written into every request bundle by makeRequestBundle(String).
     */
    private static final int BILLING_API_VERSION = 1;

    /**
     * Null until the first send and again after unbind, so the next send after unbind creates a
     * fresh one.
     */
    private MarketBillingService mService;

    /** Requests sent and still waiting for their asynchronous response code, by request id. */
    private HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    /**
     * Subclasses supply the bundle and override only the callbacks they need; the default
     * callbacks do nothing.
     */
    abstract class BillingRequest {

        /** Sends the request, binding to the billing service first if needed. */
        boolean send() {
            if (mService == null) {
                mService = new MarketBillingService(BillingService.this);
            }
            Bundle response = mService.sendBillingRequest(makeRequestBundle());
            // The int is mapped by position, and a number outside the seven known codes (for
            // example 9) becomes RESULT_ERROR rather than failing.
            Consts.ResponseCode code = Consts.ResponseCode.valueOf(
                    response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
            Log.i(TAG, getClass().getSimpleName() + " sent: " + code);
            // A reply without an id reads as -1, the invalid id, and the request is not tracked,
            // so no asynchronous code can reach it later.
            long requestId = response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID,
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
            if (requestId != Consts.BILLING_RESPONSE_INVALID_REQUEST_ID) {
                mSentRequests.put(requestId, this);
            }
            onSent(code);
            return true;
        }

        abstract Bundle makeRequestBundle();

        /** The synchronous answer to the request. */
        void onSent(Consts.ResponseCode responseCode) {
        }

        /** The asynchronous answer to the request. */
        void responseCodeReceived(Consts.ResponseCode responseCode) {
        }

        /**
         * Holds the keys every request carries; getPackageName needs a base context, from the
         * system or from setContext.
         */
        Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, method);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, BILLING_API_VERSION);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
            return request;
        }
    }

    class CheckBillingSupported extends BillingRequest {

        @Override
        Bundle makeRequestBundle() {
            return makeRequestBundle(Consts.METHOD_CHECK_BILLING_SUPPORTED);
        }

        @Override
        void onSent(Consts.ResponseCode responseCode) {
            // Only RESULT_OK counts as supported; every other code, including an unknown number
            // mapped to RESULT_ERROR, reports false.
            ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK);
        }
    }

    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mDeveloperPayload;

        public RequestPurchase(String itemId, String developerPayload) {
            mProductId = itemId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        Bundle makeRequestBundle() {
            Bundle request = makeRequestBundle(Consts.METHOD_REQUEST_PURCHASE);
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            // The payload is optional: null leaves the key out of the bundle instead of storing a
            // null value.
            if (mDeveloperPayload != null) {
                request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            }
            return request;
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    public class RestoreTransactions extends BillingRequest {

        @Override
        Bundle makeRequestBundle() {
            return makeRequestBundle(Consts.METHOD_RESTORE_TRANSACTIONS);
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /**
     * Lets an instance made with new work as a Context (getPackageName, the MarketBillingService
     * constructor); ContextWrapper accepts a base context only once, so call this at most once per
     * instance.
     */
    public void setContext(Context context) {
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean checkBillingSupported() {
        return new CheckBillingSupported().send();
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        return new RequestPurchase(productId, developerPayload).send();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactions().send();
    }

    /** The asynchronous response code the Market sends for a request sent earlier. */
    public void onResponseCode(long requestId, int responseCode) {
        // Removing the entry means each id is answered once; a repeated or unknown id finds
        // nothing and is ignored.
        BillingRequest request = mSentRequests.remove(requestId);
        if (request != null) {
            request.responseCodeReceived(Consts.ResponseCode.valueOf(responseCode));
        }
    }

    public void unbind() {
        // Pending requests are dropped as well, so codes that arrive for them afterwards are
        // ignored.
        mService = null;
        mSentRequests.clear();
    }
}
