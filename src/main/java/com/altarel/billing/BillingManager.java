/*
 * Shares one PurchaseDatabase through a static singleton. getInstance must be called with a
 * context before the database exists. Until then the query methods return defaults: isPurchased
 * gives false and isFirstRunInSDcard gives true, while the other methods do nothing.
 */
package com.altarel.billing;

import android.content.Context;
import android.os.Environment;

import com.altarel.util.IMPUtil;

public class BillingManager {

    private static final String TAG = "RP-BillingManager";

    private static BillingManager mInstance;

    private static PurchaseDatabase mDB;

    public static boolean IS_PREMIUM = false;

    private BillingManager(){}

    /**
     * Both the instance and the database are created only once; later calls ignore the context
     * they are given.
     */
    public synchronized static BillingManager getInstance(Context mContext){
        if (mInstance == null){
            mInstance = new BillingManager();
        }
        if (mDB == null){
            mDB = new PurchaseDatabase(mContext);
        }
        return mInstance;
    }

    public boolean isPurchased(){
        return mDB == null ? false : mDB.isPurchased();
    }

    public void disablePurchased() {
        if (null != mDB) {
            mDB.disablePurchased();
        }
    }

    public boolean isFirstRunInSDcard() {
        return mDB == null ? true : mDB.isFirstRunInSDcard();
    }

    // create FirstRun data for SDcard
    public void createVerifiedForSDcard() {
        if (mDB != null) {
            mDB.createVerifiedForSDcard();
        }
    }

    /**
     * Reads the file system id of the external storage path through IMPUtil and asks the database
     * to remove first-run data for that id; the path is read even when no database exists.
     */
    public void removeFisrtRunData() {
        String SDcardPath = Environment.getExternalStorageDirectory().getPath();
        int SDcardId = IMPUtil.getFileSystemId(SDcardPath);
        if (mDB != null) {
            mDB.removeFisrtRunData(SDcardId);
        }
    }

}
