/*
 * Keeps the upgrade's purchase state and the list of SD cards already seen in a small SQLite
 * database opened through DatabaseHelper. The purchased table maps a product id to a PurchaseState
 * ordinal; isPurchased looks for any row in the PURCHASED state and disablePurchased moves all
 * such rows to CANCELED. The sdcard_verified table holds the ids of cards marked by
 * createVerifiedForSDcard, which isFirstRunInSDcard checks for the card now mounted and
 * removeFisrtRunData deletes by id.
 */
package com.altarel.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.altarel.util.IMPUtil;

/**
 * Stores the upgrade's purchase state and the SD cards that have had their first run.
 * An SD card is known by IMPUtil.getFileSystemId of the external storage path.
 */
public class PurchaseDatabase {

    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;

    private static final String PURCHASED_TABLE_NAME = "purchased";
    private static final String PURCHASED_PRODUCT_ID_COL = "_id";
    /**
     * States are stored as enum ordinals (PURCHASED 0, CANCELED 1), so reordering
     * Consts.PurchaseState would change the meaning of rows already stored.
     */
    private static final String PURCHASED_STATE_COL = "state";

    private static final String SDCARD_TABLE_NAME = "sdcard_verified";
    private static final String SDCARD_ID_COL = "_id";

    private DatabaseHelper mDatabaseHelper;

    public PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
    }

    public void close() {
        mDatabaseHelper.close();
    }

    public boolean isPurchased() {
        // Any product in state 0 matches; no product id is given, so one purchased row of any id
        // is enough.
        Cursor cursor = mDatabaseHelper.getReadableDatabase().query(PURCHASED_TABLE_NAME,
                new String[] { PURCHASED_PRODUCT_ID_COL }, PURCHASED_STATE_COL + "=?",
                new String[] { String.valueOf(Consts.PurchaseState.PURCHASED.ordinal()) },
                null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            // Closed in finally so the cursor is released even if getCount throws.
            cursor.close();
        }
    }

    /** Marks every purchased item as cancelled. */
    public void disablePurchased() {
        ContentValues values = new ContentValues();
        // Only rows in the PURCHASED state change; with none, the update touches nothing.
        values.put(PURCHASED_STATE_COL, Consts.PurchaseState.CANCELED.ordinal());
        mDatabaseHelper.getWritableDatabase().update(PURCHASED_TABLE_NAME, values,
                PURCHASED_STATE_COL + "=?",
                new String[] { String.valueOf(Consts.PurchaseState.PURCHASED.ordinal()) });
    }

    /** True while the SD card now mounted has not been marked by createVerifiedForSDcard. */
    public boolean isFirstRunInSDcard() {
        Cursor cursor = mDatabaseHelper.getReadableDatabase().query(SDCARD_TABLE_NAME,
                new String[] { SDCARD_ID_COL }, SDCARD_ID_COL + "=?",
                new String[] { String.valueOf(getSDcardId()) }, null, null, null);
        try {
            // No row for the mounted card's id means it has not been marked yet.
            return cursor.getCount() == 0;
        } finally {
            cursor.close();
        }
    }

    public void createVerifiedForSDcard() {
        ContentValues values = new ContentValues();
        values.put(SDCARD_ID_COL, getSDcardId());
        // The id is the primary key, so CONFLICT_IGNORE makes marking the same card twice keep one
        // row instead of failing.
        mDatabaseHelper.getWritableDatabase().insertWithOnConflict(SDCARD_TABLE_NAME, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Takes the id from the caller rather than from getSDcardId, so a card that is not mounted now
     * can also be removed.
     */
    public void removeFisrtRunData(int SDcardId) {
        mDatabaseHelper.getWritableDatabase().delete(SDCARD_TABLE_NAME, SDCARD_ID_COL + "=?",
                new String[] { String.valueOf(SDcardId) });
    }

    private int getSDcardId() {
        return IMPUtil.getFileSystemId(Environment.getExternalStorageDirectory().getPath());
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The product id is text and the card id an integer primary key, matching the values
            // the methods above write.
            db.execSQL("CREATE TABLE " + PURCHASED_TABLE_NAME + " (" + PURCHASED_PRODUCT_ID_COL
                    + " TEXT PRIMARY KEY, " + PURCHASED_STATE_COL + " INTEGER)");
            db.execSQL("CREATE TABLE " + SDCARD_TABLE_NAME + " (" + SDCARD_ID_COL
                    + " INTEGER PRIMARY KEY)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
