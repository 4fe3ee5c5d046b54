/*
 * Base for a screen that receives billing answers: subclasses implement the abstract callbacks,
 * and ResponseHandler calls the package-private post methods. Each post method wraps its callback
 * in a Runnable posted to the observer's handler, so the callback runs later on the handler's
 * thread, in the order posted, whatever thread delivered the answer.
 */
package com.altarel.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the billing answers for one activity. ResponseHandler hands them over through
 * the post* methods, which run the callbacks on the observer's handler (the UI thread).
 */
public abstract class PurchaseObserver {

    protected final Activity mActivity;

    /**
     * Its thread is the one every callback runs on.
     */
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, long purchaseTime);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    /**
     * The argument is final so the Runnable can capture it; the call returns at once, before
     * onBillingSupported runs.
     */
    void postBillingSupported(final boolean supported) {
        mHandler.post(new Runnable() {
            public void run() {
                onBillingSupported(supported);
            }
        });
    }

    void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
            final Consts.ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRequestPurchaseResponse(request, responseCode);
            }
        });
    }

    void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request,
            final Consts.ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRestoreTransactionsResponse(request, responseCode);
            }
        });
    }
}
