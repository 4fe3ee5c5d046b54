/*
 * Runs one background media scan at a time, with an optional progress dialog. getInstance returns
 * one shared manager and points its dialog context at the latest caller, while the first caller's
 * context and showDialog flag stay fixed. execScanning starts a ScanTask, which posts message 1 to
 * mProgressHandler to open the dialog. After MediaScanner finishes, the task posts message 0 to
 * close the dialog, and isScanning is cleared.
 */
package com.altarel.IMP.scanner;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.altarel.RealPlayer.R;
import com.altarel.billing.BillingManager;
import com.altarel.util.IMPUtil;

public class ScanningManager {
    private Context mProgressContext;
    private Context mContext;
    private static ScanningManager mInstance;
    /**
     * Written by both the scan thread and the main thread, hence volatile; it stops execScanning
     * from starting a second task while one runs.
     */
    private volatile boolean isScanning;
    private BillingManager mBillManager;
    private boolean mShowDialog;
    private ProgressDialog mProgress;

    private ScanningManager(Context context, boolean showDialog) {
        mContext = context;
        mBillManager = BillingManager.getInstance(mContext);
        mShowDialog = showDialog;
    }

    public static ScanningManager getInstance(Context context, boolean showDialog) {
        if (mInstance == null)
            mInstance = new ScanningManager(context, showDialog);
        mInstance.setProgressContext(context);
        return mInstance;
    }

    public void execScanning() {
        if (IMPUtil.sdcardExists()) {
            if (!isScanning) {
                isScanning = true;
                new ScanTask().execute();
            }
        } else {
            Toast.makeText(mContext, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT).show();
        }
    }

    private class ScanTask extends AsyncTask<String, String, String> {

    	@Override
	protected String doInBackground(String... arg0) {
	    isScanning = true;
	    // The dialog is opened through the handler rather than directly from this background
	    // thread.
	    mProgressHandler.sendEmptyMessage(1);
	    MediaScanner mediaScanner = new MediaScanner(mContext);
	    mediaScanner.startScanning();
	    // Makes onProgressUpdate run on the main thread, where the flag is cleared and the dialog
	    // dismissed.
	    publishProgress();
	    return null;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
	    isScanning = false;
	    mProgressHandler.sendEmptyMessage(0);
	    super.onProgressUpdate(progress);
	}
    }

    private Handler mProgressHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    super.handleMessage(msg);
	    // Message 1 opens the dialog only when showDialog was set; message 0 dismisses it only if
	    // it is showing.
	    switch (msg.what) {
	    case 0:
		if (mProgress != null && mProgress.isShowing()) {
		    mProgress.dismiss();
		    mProgress = null;
		}
		break;
	    case 1:
		if (mShowDialog)
		    createProgressDialog();
		break;
	    }
	}
    };
    
    private boolean isFirstRun() {
	return mBillManager.isFirstRunInSDcard();
    }
    
    /**
     * Reopens the dialog while a scan is still running, for example after getInstance was called
     * with a new context.
     */
    public void reShowDialog() {
	if (isScanning && mShowDialog)
	    createProgressDialog();
    }
    
    public void dismissDialog() {
	if (isScanning && mShowDialog && mProgress != null && mProgress.isShowing()) {
	    mProgress.dismiss();
	    mProgress = null;
	}
    }
    
    private void createProgressDialog() {
	if (mProgress != null && mProgress.isShowing()) {
	    mProgress.dismiss();
	    mProgress = null;
	}
	
	// Built on mProgressContext, the latest caller's context, rather than mContext, which belongs
	// to the first caller.
	mProgress = new ProgressDialog(mProgressContext);
	mProgress.setCancelable(false);
	mProgress.setTitle(R.string.scanning_title);
	if(isFirstRun())
		mProgress.setMessage(mProgressContext.getString(R.string.scanning_first_time_message));
	else 
		mProgress.setMessage(mProgressContext.getString(R.string.scanning_refresh_message));
	mProgress.show();
    }
    
    private void setProgressContext(Context context) {
	mProgressContext = context;
    }
}
