package com.altarel.IMP;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import com.altarel.IMP.com.Constants;
import com.altarel.RealPlayer.R;
import com.altarel.streaming.Download;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Photo lookups go through MediaStore first and fall back to the app's own SQLite tables (PHOTO,
 * the photo and video folder tables, and downloads). Most methods need mContentResolver and mDB to
 * be set up first.
 */
public class DataStore extends RPMedia {
    
    
    private static Context mContext = null;
    private static ContentResolver mContentResolver;
    private SQLiteDatabase mDB;
    
    public static final String DefaultPhotoThumbStoreDir = 
        Constants.SD_PATH + "/.helix.thumbnails/photothumb";
    
    private static boolean bErrorMessageIssued = false;

    /**
     * Returns the IDs of external-storage photos, sorted by DATE_TAKEN, whose parent folder passes
     * the imported/blocked check. The list is empty when the cursor is null. An exception ends the
     * scan but keeps the IDs gathered so far.
     */
    private ArrayList<Integer> getPhotoListByFolders(boolean ascendingMTIME) {
        String selection = null;
        String[] columns = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
        String orderBy = MediaStore.Images.Media.DATE_TAKEN;
        if (!ascendingMTIME) {
            orderBy += " DESC";
        }
        Cursor c = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                columns, selection, null, orderBy);
        ArrayList<Integer> picIds = new ArrayList<Integer>();
        
        if (c != null) {
            // Media type 2 selects the photo folder tables in getMediaFolders.
            Set<String> importedFolders  = getMediaFolders(2, true);
            Set<String> blockedFolders = getMediaFolders(2, false);
            
            int iId = c.getColumnIndex(MediaStore.Images.Media._ID);
            int iPath = c.getColumnIndex(MediaStore.Images.Media.DATA);
            File f = null;
            try {
                if (c.moveToFirst()) {
                    do {
                        int id = c.getInt(iId);
                        String picPath = c.getString(iPath);
                        
                        // Skip files that were removed by other apps
                        f = new File(picPath);
                        // MediaStore can still list a file that is gone from disk, so each path is
                        // checked before it is counted.
                        if (!f.exists()) {
                            Log.i("RP-DataStore", picPath + " deleted by 3rd part app");
                            continue;
                        }
                        
                        // The folder is the path up to the last '/': "/sdcard/DCIM/a.jpg" gives
                        // "/sdcard/DCIM".
                        String pathStr = picPath.substring(0, picPath.lastIndexOf((int) '/'));
                        if (MediaUtils.checkIfImported(importedFolders, blockedFolders, pathStr)) {
                            picIds.add(Integer.valueOf(id));
                        }
                        
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e("RP-DataStore", "getPhotoListByFolders: exception: " + e.getMessage());
            } finally {
                c.close();
            }
        } else {
            Log.w("RP-DataStore", "getPhotoListByFolders: cursor is null, probably no access to sdcard");
        }
        return picIds;
    }
    
    /**
     * Builds the MediaFile from the MediaStore row. The ID and thumbnail path are then set from
     * the argument whether or not a row was read. If the image file no longer exists, the default
     * error media is returned instead.
     */
    public RealMediaStore.MediaFile getPhotoById(int id) {
        RealMediaStore.MediaFile m = null;
        RealMediaStore ms = RealMediaStore.getMediaStore();
        
        Uri singlePhotoUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        Cursor c = mContentResolver.query(singlePhotoUri, null, null, null, null);
        
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int iId = c.getColumnIndex(MediaStore.Images.Media._ID);
                    int iMtime = c.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
                    int iPath = c.getColumnIndex(MediaStore.Images.Media.DATA);
                    int iOrientation = c.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                    m = ms.make(c.getInt(iId));
                    m.setMtime(c.getLong(iMtime));
                    m.setUri(c.getString(iPath));
                    // ORIENTATION may be missing from the row, in which case getColumnIndex gives
                    // -1 and the orientation is left unset.
                    if (iOrientation >= 0) {
                        m.setOrientation(c.getInt(iOrientation));
                    }
                }
            } catch (Exception e) {
            } finally {
                c.close();
            }
        }
        
        m.setID(id);
        m.setThumbnail(getPhotoThumbPath(id));
        if (!IMPUtil.fileExists(m.getUri())) {
            Log.d("RP-DataStore", 
                    m.getUri() + " was deleted outside of the app, so hiding the item");
            c.close();
            m = RealMediaStore.getMediaStore().getDefaultErrorMedia();
        }
        return m;
    }
    
    /**
     * Uses the stored thumbnail file if it decodes, otherwise generates one. The result is then
     * rotated by the MediaStore orientation, where 0 means no rotation.
     */
    public Bitmap getPhotoThumb(int id) {
        Bitmap bitmap = null;
        String thumbnailFile = getPhotoThumbPath(id);
        
        if (thumbnailFile != null && IMPUtil.fileExists(thumbnailFile)) {
            bitmap = BitmapUtils.getThumbnailBitmap(thumbnailFile);
        }
        
        if (bitmap == null) {
            // thumbnailFile may be null here. generatePhotoThumb then skips the generator and goes
            // straight to scanImageFile.
            bitmap = generatePhotoThumb(id, thumbnailFile);
        }
        
        if (bitmap != null) {
            int orientation = getPhotoOrientation(id);
            if (orientation != 0) {
                bitmap = BitmapUtils.rotateBitmap(bitmap, orientation);
            }
        }
        
        return bitmap;
    }
    
    /**
     * Returns 0 when there is no row, no ORIENTATION column, or the query fails.
     */
    public int getPhotoOrientation(int id) {
        Uri singlePhotoUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        int orientation = 0;
        String[] cols = {
                MediaStore.Images.Media.ORIENTATION
        };
        Cursor c = mContentResolver.query(singlePhotoUri, cols, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int iOrientation = c.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                    if (iOrientation >= 0) {
                        orientation = c.getInt(iOrientation);
                    }
                }
            } catch (Exception e) {
            } finally {
                c.close();
            }
        }      
        return orientation;
    }
    
    /**
     * The system MICRO_KIND thumbnail wins. The PHOTO row for image_id is used only when there is
     * none. Returns null if neither exists.
     */
    public String getPhotoThumbPath(int id) {

        String thumbPath = getSystemPhotoThumbPath(id);
        // Fall back to the thumbnail stored in the app's own PHOTO table.
        if (thumbPath == null && mDB != null) { 
            StringBuilder selection = new StringBuilder();
            selection.append("image_id");
            selection.append("=");
            // id is an int, so the selection is always of the form "image_id=123".
            selection.append(id);

            Cursor c = null;
            try {
                c = mDB.query("PHOTO", null,
                              selection.toString(), null, null, null, null);
                if (c != null) {
                    int thumbNail = c.getColumnIndex("thumbnail");
                    if (c.moveToFirst()) {
                        thumbPath = c.getString(thumbNail);
                    }
                    c.close();
                }
            } catch (SQLException e) {
                Log.e("RP-DataStore", e.getMessage());
            }
        }

        return thumbPath;
    }

    // return null if NOT found.
    public String getSystemPhotoThumbPath(int id) {
        String path = null;
        String[] cols = {MediaStore.Images.Thumbnails.DATA};
        String where = MediaStore.Images.Thumbnails.IMAGE_ID + " = " + id
                        + " AND " + MediaStore.Images.Thumbnails.KIND + " = " + 
                            MediaStore.Images.Thumbnails.MICRO_KIND;
        
        try {
            Cursor tc = mContentResolver.query(
                    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, cols, where, null, null);
            if (tc != null) {
                if (tc.moveToFirst()) {
                    int iPath = tc.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                    if (iPath >= 0)
                        path = tc.getString(iPath);
                }
                tc.close();
            }
        } catch (Exception e) {
            Log.w("RP-DataStore", "Failed to get photo thumb path. " + e.getMessage());
        }
        return path;
    }
    private SQLiteStatement mQueryPhotoIdByPathST;
    /**
     * The compiled statement is reused across calls, and each call rebinds index 1. It returns -1
     * when no row matches, because simpleQueryForLong throws SQLiteDoneException in that case.
     */
    public int getPhotoIdByUri(String uri) {
        mQueryPhotoIdByPathST.bindString(1, uri);
        int id = -1;
        try {
            id = (int) mQueryPhotoIdByPathST.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            // the uri is not in the db, so the query returned no row
            id = -1;
        }
        return id;
    } 

    /**
     * bErrorMessageIssued is static, so after one VerifyError the generator is skipped for the
     * rest of the process. OutOfMemoryError returns null without trying scanImageFile. Any other
     * null result falls back to scanImageFile.
     */
    private Bitmap generatePhotoThumb(int id, String filePath) {
        Bitmap bitmap = null;
        if (filePath != null && !bErrorMessageIssued) {
            try {
                VersionedThumbGenerator gen = new VersionedThumbGenerator();
                if (gen != null) {
                    bitmap = gen .generatePhotoThumb(mContentResolver, id, filePath);
                }
            } catch(VerifyError e) {
                if (!bErrorMessageIssued) {
                    bErrorMessageIssued = true;
                    Log.w("RP-DataStore", "THUMB No getThumbnail found, must be 1.6 device");
                }
            }catch (OutOfMemoryError error){
                Log.e("RP-DataStore", "getThumbnailFromFile: " +  error.getMessage());
                System.gc();
                return null ;
            }
        }
        
        if (bitmap == null) {
            bitmap = scanImageFile(id);
        }

        return bitmap;
    }
    
    /**
     * Needs mDB. Requires checkStorageSpace(524288L) to pass; 524288 is 512 × 1024. On success it
     * writes a new thumbnail file and replaces the PHOTO row for this id.
     */
    private Bitmap scanImageFile(int id) {
        Bitmap bitmap = null;
        if (mDB == null)
            return bitmap;

        boolean sdCardOk = checkStorageSpace(524288L);
        if(	!sdCardOk){
			// Looper.prepare throws on a thread that already has a Looper, such as the main
			// thread. Looper.loop blocks this call until that looper is quit.
			Looper.prepare();
			IMPUtil.diskFullAlert(mContext);
			Looper.loop();
        } else {
            RealMediaStore.MediaFile m = getPhotoById(id);
            bitmap = BitmapUtils.extractMiniThumbnail(BitmapUtils.getBitmapFromFile(m.getUri()));
            // The default drawable stands in when extraction fails, so a thumbnail file is still
            // written.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(mContext.getResources(),
                             R.drawable.default_thumbnail);
            }
            StringBuilder thumbnailFile = new StringBuilder(
                    DefaultPhotoThumbStoreDir + "/"); 
            
            // The file name is the current time in milliseconds, e.g.
            // ".../photothumb/<millis>.jpg". Two calls in the same millisecond get the same name.
            thumbnailFile.append(System.currentTimeMillis());
            thumbnailFile.append(".jpg");
            Log.v("RP-DataStore", "ID = " + id + " scanImageFile thumbnail File = " + thumbnailFile);
            
            if (BitmapUtils.saveBitmapToFile(bitmap, thumbnailFile.toString())) {
                // The flag brackets the delete and insert of the PHOTO row.
                MediaUtils.sSystemUsingDB = true;
                // Delete-then-insert keeps at most one PHOTO row per image_id from this path.
                deletePhoto(id);
                m.setThumbnail(thumbnailFile.toString());
                m.setID(id);
                insertPhoto(m);
                MediaUtils.sSystemUsingDB = false;
            } else {
                Log.e("RP-DataStore", "Fail to save thumbnail to file: " + thumbnailFile);
            }
        }
        return bitmap;
    }

    // ----------------------------------------------------
    // Insert/Delete/Query Photos
    // ----------------------------------------------------

    private SQLiteStatement mInsertPhotoST;
    /**
     * Bind order must match the compiled statement: mtime, uri, thumbnail, id. bindString throws
     * IllegalArgumentException on null, so uri and thumbnail must be set. Nothing is written when
     * the database is closed. Disk I/O and disk-full errors raise alerts, and other SQL errors are
     * only logged.
     */
    public void insertPhoto(RealMediaStore.MediaFile m) {
        if (mDB.isOpen()) {
            try {
                mInsertPhotoST.clearBindings();
                mInsertPhotoST.bindLong(1, m.getMtime());
                mInsertPhotoST.bindString(2, m.getUri());
                mInsertPhotoST.bindString(3, m.getThumbnailFile());
                mInsertPhotoST.bindLong(4, m.getId());
                mInsertPhotoST.executeInsert();
            } catch (SQLiteDiskIOException dioe) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException dfe) {
                IMPUtil.diskFullAlert(mContext);
            } catch (SQLException e) {
                Log.e("RP-DataStore", e.getMessage());
            }
        }
    }

    public void deletePhoto(int id) {
        delete(id, "PHOTO");
    }

    /**
     * Steps run in this order: thumbnail file, MediaStore row, PHOTO row, image file. Returns true
     * only if MediaStore removed at least one row. An exception logs and returns false, leaving
     * earlier steps done.
     */
    public boolean deletePhotoById(int id) {
        String pictureUri = null;
        try {
            //delete the thumb file
            RealMediaStore.MediaFile photo = getPhotoById(id);
            String thumbUri = photo.getThumbnailFile();
            if (thumbUri != null) {
                File f = new File(thumbUri);
                f.delete(); //delete the thumb
                Log.v("RP-DataStore", "Deleted thumbUri :: " + thumbUri);
            }
            //delete the picture
            Uri myPhotoUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            int rowsDeleted = mContentResolver.delete(myPhotoUri, null, null);
            
            Log.v("RP-DataStore", "deletePhotoById:id: val" + id + ": " + rowsDeleted);
            deletePhoto(id);

            Log.v("RP-DataStore", "Deleted file db entry for :: " + pictureUri);

            File file = new File(photo.getUri());
            synchronized(file) {
                if (file.exists()) {
                    file.delete();
                }
            }
            if (rowsDeleted >= 1) {
                mContentResolver.notifyChange(Uri.parse("content://images"), null); 
                return true;
            }
        } catch (Exception e) {
            Log.v("RP-DataStore", "Could not delete :: " + e.getMessage());
        }
        return false;
    }
    
    /**
     * Returns null when mDB is null or mediaType is not 1 (video) or 2 (photo). A failed query
     * gives an empty set.
     */
    public Set<String> getMediaFolders(int mediaType, boolean importedFolders) {
        if (mDB == null){
        	Log.w("RP-DataStore", "getMediaFolders: mDB is null");
            return null;
        }
        
        String tableName = null;
        Set<String> folders = new HashSet<String>();
        switch (mediaType) {
        case 2:
            tableName = (importedFolders) ? "photo_folders_imported"
                                          : "photo_folders_blocked";
            break;
        case 1:
            tableName = (importedFolders) ? "video_folders_imported"
                                          : "video_folders_blocked";
            break;
        default:
            return null;
        }
        
        String[] columns = {
            "path"
        };                
        
        Cursor c = null;
        try {
            c = mDB.query(tableName, columns, null, null, null, null, null);
        } catch (SQLException e) {
            Log.e("RP-DataStore", e.getMessage());
        }
        
        if (c != null) {
            try {
                int iPath = c.getColumnIndex("path");
                if (c.moveToFirst()) {
                    do {
                        folders.add(c.getString(iPath));
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
            } finally {
                c.close();
            }
        }
        
        return folders;
    }

    private SQLiteStatement mInsertPhotoImportFoldersST;
    private SQLiteStatement mInsertVideoImportFoldersST;
    private SQLiteStatement mInsertPhotoBlockedFoldersST;
    private SQLiteStatement mInsertVideoBlockedFoldersST;
    /**
     * Replaces the whole table's contents in one transaction, and an empty set clears it. If any
     * insert throws, setTransactionSuccessful is never reached, so endTransaction rolls back and
     * the old rows stay. mediaType must be 1 or 2 so that a table and statement are chosen.
     */
    public void insertMediaFolders(Set<String> folders, int mediaType, boolean toImportedFolder) {
        String tableName = null;
        SQLiteStatement statement = null;
        
        switch(mediaType) {
        case 2:
            tableName = (toImportedFolder) ? "photo_folders_imported"
                                           : "photo_folders_blocked";
            statement = (toImportedFolder) ? mInsertPhotoImportFoldersST
                                           : mInsertPhotoBlockedFoldersST;
            break;
        case 1:
            tableName = (toImportedFolder) ? "video_folders_imported"
                                           : "video_folders_blocked";
            statement = (toImportedFolder) ? mInsertVideoImportFoldersST
                                           : mInsertVideoBlockedFoldersST;
            break;
        default:
            break;
        }
        
        
        try {
            mDB.beginTransaction();
            mDB.execSQL("DELETE FROM " + tableName + ";");
            
            Iterator<String> iter = folders.iterator();
            while (iter.hasNext()) {
                String path = iter.next();
                // Each statement takes the folder path as its only parameter, at index 1.
                statement.bindString(1, path);
                statement.executeInsert();
            } 
            
            mDB.setTransactionSuccessful();
        } catch (SQLiteDiskIOException dioe) {
            IMPUtil.diskIOAlert(mContext);
        } catch (SQLiteFullException dfe) {
            IMPUtil.diskFullAlert(mContext);
        } catch (SQLException e) {
            Log.e("RP-DataStore", "insertMediaFolders:db transation failed:" + e.getMessage());
        } finally  {
            try {
                mDB.endTransaction();
            } catch (SQLException e) {
                Log.e("RP-DataStore", e.getMessage());
            } catch (IllegalStateException e) {
                Log.e("RP-DataStore", e.getMessage());
            }
        }
        
        
        
    }

    // ----------------------------------------------------
    // Insert/Update/Query Downloads
    // ----------------------------------------------------

    private SQLiteStatement mUpdateDownloadStatusST;
    /**
     * A size of -2 or a state of 5 stores 0. Otherwise the length of the file on disk replaces the
     * caller's size, and a negative size falls back to 0 only when that file is missing. An
     * unknown id returns without writing.
     */
    public void updateDownloadStatus(int id, int downloadedSize, int state) {
        
        // a size of -2 or a state of 5 resets the progress to 0
        if ((downloadedSize != -2) && (state != 5)) {
            if (downloadedSize < 0) {
                downloadedSize = 0;
            }

            // obtain actual downlaoded size
            Download d = getDownloadItem(id);
            if (d == null) {
                return;
            }

            File f = new File(d.getPath());
            if (f.exists()) {
                // The long-to-int cast wraps above 2,147,483,647 bytes: a 3,000,000,000-byte file
                // stores -1,294,967,296.
                downloadedSize = (int)f.length();
            }
        } else {
            downloadedSize = 0;
        }

        Log.v("RP-DataStore", "updateDownloadStatus:" + "id:" + id + ", downloaded:" + downloadedSize + ", status:" + state);

        if (mUpdateDownloadStatusST != null) {
            try {
                // Bind order must match the compiled statement: size, state, id.
                mUpdateDownloadStatusST.bindLong(1, downloadedSize);
                mUpdateDownloadStatusST.bindLong(2, state);
                mUpdateDownloadStatusST.bindLong(3, id);
                mUpdateDownloadStatusST.execute();
            } catch (SQLiteDiskIOException dioe) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException dfe) {
                IMPUtil.diskFullAlert(mContext);
            } catch (SQLException e) {
                Log.e("RP-DataStore", e.getMessage());
            }
        }
    }

    private SQLiteStatement mUpdateDownloadFilesizeST;
    public void updateDownloadFilesize(int id, int filesize) {
        Log.v("RP-DataStore", "updateDownloadFilesize:" + "id:" + id + ", filesize:" + filesize);

        // Skipped silently when the statement was never compiled. Bind order is filesize, then id.
        if (mUpdateDownloadFilesizeST != null) {
            try {
                mUpdateDownloadFilesizeST.bindLong(1, filesize);
                mUpdateDownloadFilesizeST.bindLong(2, id);
                mUpdateDownloadFilesizeST.execute();
            } catch (SQLiteDiskIOException dioe) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException dfe) {
                IMPUtil.diskFullAlert(mContext);
            } catch (SQLException e) {
                Log.e("RP-DataStore", e.getMessage());
            }
        }
    }

    private SQLiteStatement mUpdateDownloadPriorityST;
    public void updateDownloadPriority(int id, int rating) {
        Log.v("RP-DataStore", "updateDownloadPriority:" + "id:" + id + ", rating:" + rating);

        // Skipped silently when the statement was never compiled. Bind order is rating, then id.
        if (mUpdateDownloadPriorityST != null) {
            try {
                mUpdateDownloadPriorityST.bindLong(1, rating);
                mUpdateDownloadPriorityST.bindLong(2, id);
                mUpdateDownloadPriorityST.execute();
            } catch (SQLiteDiskIOException dioe) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException dfe) {
                IMPUtil.diskFullAlert(mContext);
            } catch (SQLException e) {
                Log.e("RP-DataStore", e.getMessage());
            }
        }
    }

    private SQLiteStatement mUpdateDownloadAutoFlagST;
    public void updateDownloadAutoFlag(int id, int flag) {
        Log.v("RP-DataStore", "updateDownloadAutoFlag:" + "id:" + id + ", flag:" + flag);

        // Skipped silently when the statement was never compiled. Bind order is flag, then id.
        if (mUpdateDownloadAutoFlagST != null) {
            try {
                mUpdateDownloadAutoFlagST.bindLong(1, flag);
                mUpdateDownloadAutoFlagST.bindLong(2, id);
                mUpdateDownloadAutoFlagST.execute();
            } catch (SQLiteDiskIOException dioe) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException dfe) {
                IMPUtil.diskFullAlert(mContext);
            } catch (SQLException e) {
                Log.e("RP-DataStore", e.getMessage());
            }
        }
    }
    
    private SQLiteStatement mQueryDownloadUrlST;
    private SQLiteStatement mQueryDownloadPathST;

    /**
     * Returns -2 when the URL or path is already in the download table (the URL is checked first).
     * Returns -3 when a file already sits at path without a table entry, and 0 when the download
     * can be added.
     */
    public int checkToAddDownload(String url, String path) 
    {
        int returnCode = -2; // default, returned for duplicate requests

        if (exist(url, mQueryDownloadUrlST)) {
            Log.v("RP-DataStore", "Duplicate URI dowload request");
        } else if (exist(path, mQueryDownloadPathST)) {
            Log.v("RP-DataStore", "Duplicate PATH dowload request");
        } else {
            File file = new File(path);
            if (file.exists()) {
                Log.v("RP-DataStore", "File with the same name already exists in the folder");
                returnCode = -3;            
            } else {
                returnCode = 0;
            }
        }
        return returnCode;
    }
}
