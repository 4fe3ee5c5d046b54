package com.altarel.IMP;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import com.altarel.IMP.com.Constants;
import com.altarel.streaming.Download;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;
import java.io.File;
import java.io.FileFilter;

/**
 * Singleton around the realplayer database and its precompiled statements; the instance, context
 * and resolver are static and are reset together by cleanUp.
 */
public class DataStore extends RPMedia {
	private static final String DATABASE_NAME =	DB_STORAGE_DIR + "/realplayer.db";
	
	public static final String DefaultVideoThumbStoreDir = Constants.SD_PATH
			+ "/.helix.thumbnails" + "/" + "videothumb";
	
	private static Context mContext = null;
	
	private static DataStore mInstance = null;
	
	private SQLiteDatabase mDB;
	
	private SQLiteStatement mInsertPhotoST;
	private SQLiteStatement mQueryPhotoPathST;
	private SQLiteStatement mQueryPhotoIdByPathST;
	private SQLiteStatement mQueryPhotoImportFoldersST;	// query which folders to be imported from
	
	private SQLiteStatement mInsertPhotoImportFoldersST;
	private SQLiteStatement mInsertPhotoBlockedFoldersST;
	private SQLiteStatement mInsertVideoImportFoldersST;
	private SQLiteStatement mInsertVideoBlockedFoldersST;
		
	/* Download items */
	private SQLiteStatement mQueryDownloadUrlST;
	private SQLiteStatement mQueryDownloadPathST;
	private SQLiteStatement mInsertDownloadsST;
	private SQLiteStatement mUpdateDownloadFilesizeST;
	private SQLiteStatement mUpdateDownloadStatusST;
	private SQLiteStatement mUpdateDownloadPriorityST;
	private SQLiteStatement mUpdateDownloadAutoFlagST;
	private SQLiteStatement mDeleteDownloadST;

	private SQLiteStatement insertAudioStatement;
	private SQLiteStatement updateAudioStatement;
	private SQLiteStatement updateAlbumStatement;
	private SQLiteStatement updateArtistStatement;
    private SQLiteStatement insertPlaylsitMapStatement;
	private SQLiteStatement checkAudioByPathStatement;
    private SQLiteStatement checkAudioByIDStatement;
	private SQLiteStatement checkAudioByArtistStatement;
	private SQLiteStatement checkAudioByAlbumStatement;
	private SQLiteStatement checkArtistMapStatement;
	private SQLiteStatement insertAlbumStatement;
	private SQLiteStatement insertArtistStatement;
	private SQLiteStatement insertArtistMapStatement;
    private SQLiteStatement deleteAudioStatement;
    private SQLiteStatement queryIDByPathStatement;	
	
    private static ContentResolver mContentResolver;	
	/*
	 * Adds Download item data to the database
	 */
	public int addDownload(Download dItem) {
		long insertedId = 0;
		try {
			mInsertDownloadsST.bindString(1, dItem.getUrl());
			mInsertDownloadsST.bindString(2, dItem.getPath());
			mInsertDownloadsST.bindLong(3, dItem.getFileSize());
			mInsertDownloadsST.bindLong(4, dItem.getDownloaded());
			mInsertDownloadsST.bindLong(5, dItem.getDownloadStatus());
			mInsertDownloadsST.bindLong(6, dItem.getType());
			mInsertDownloadsST.bindLong(7, dItem.getPriority());
			mInsertDownloadsST.bindLong(8, dItem.isAutoDownload() ? 1 : 0);
			
			insertedId = mInsertDownloadsST.executeInsert();

		} catch (SQLiteDiskIOException e) {
			// Disk I/O and disk-full errors alert the user; other SQL errors are only logged.
			IMPUtil.diskIOAlert(mContext);
		} catch (SQLiteFullException e) {
			IMPUtil.diskFullAlert(mContext);
		} catch (SQLException e) {
			Log.e("RP-DataStore", e.getMessage());
		}
		// Returns 0 when an exception was caught; otherwise the rowid from executeInsert, cut to
		// int.
		return (int) insertedId;
	}

	/*
	 * Returns the Download item data that matches the given ID
	 */
	public Download getDownloadItem(int id) {
		Download dItem = null;
		Cursor c = null;
		String table = "DOWNLOADS";
		String[] columns = new String[] { "download_url", "download_location",
				"file_size", "downloaded", "status", "type", "priority", "autodownload" }; 
		StringBuilder where = new StringBuilder();

		where.append("_id");
		where.append("=?");
		String[] args = { String.valueOf(id) };
		try {
			c = mDB.query(table, columns, where.toString(), args, null, null,
					null);
		} catch (SQLException e) {
			Log.e("RP-DataStore", e.getMessage());
			return dItem;
		}
		// An item is built only when exactly one row matches; otherwise, or on a query error, null
		// is returned.
		if (c != null && c.getCount() == 1) {
			int urlCol = c.getColumnIndex("download_url");
			int locationCol = c.getColumnIndex("download_location");
			int fileSizeCol = c.getColumnIndex("file_size");
			int downloadedCol = c.getColumnIndex("downloaded");
			int statusCol = c.getColumnIndex("status");
			int typeCol = c.getColumnIndex("type");
			int priorityCol = c.getColumnIndex("priority");
			int auto_download = c.getColumnIndex("autodownload");
			if (c.moveToFirst()) {
				String url = c.getString(urlCol);
				String location = c.getString(locationCol);
				int fileSize = c.getInt(fileSizeCol);
				int downloaded = c.getInt(downloadedCol);
				int status = c.getInt(statusCol);
				int type = c.getInt(typeCol);
				int priority = c.getInt(priorityCol);
				int autoDownload = c.getInt(auto_download);
				dItem = new Download(id, url, location, fileSize, downloaded,
						status, type, priority, autoDownload);
			}
		}
		if (c != null) {
			c.close();
		}
		return dItem;
	}

	/*
	 * Returns all the Download items from the database
	 */
	public Download[] getDownloadItems() {
		// Null means there is no database; an empty array means no rows or a query error.
		if(mDB == null) {
			return null;
		}
		
		Download[] dItems = new Download[0];
		Cursor c = null;
		String table = "DOWNLOADS";
		String[] columns = new String[] { "_id", "download_url",
				"download_location", "file_size", "downloaded", "status",
				"type", "priority", "autodownload" };  
		if (mDB != null) {
			try {
				// Ordered by priority DESC, so the highest-priority download comes first.
				c = mDB.query(table, columns, null, null, null, null,
						"priority DESC");
				if (c != null) {
					int count = c.getCount();
					if (count > 0) {
						dItems = new Download[count];
						int i = 0;
						int idCol = c.getColumnIndex("_id");
						int urlCol = c.getColumnIndex("download_url");
						int locationCol = c.getColumnIndex("download_location");
						int fileSizeCol = c.getColumnIndex("file_size");
						int downloadedCol = c.getColumnIndex("downloaded");
						int statusCol = c.getColumnIndex("status");
						int typeCol = c.getColumnIndex("type");
						int priorityCol = c.getColumnIndex("priority");
						int auto_download = c.getColumnIndex("autodownload");
						if (c.moveToFirst()) {
							do {
								int id = c.getInt(idCol);
								String url = c.getString(urlCol);
								String location = c.getString(locationCol);
								int fileSize = c.getInt(fileSizeCol);
								int downloaded = c.getInt(downloadedCol);
								int status = c.getInt(statusCol);
								int type = c.getInt(typeCol);
								int priority = c.getInt(priorityCol);
								int autoDownload = c.getInt(auto_download);
								dItems[i++] = new Download(id, url, location,
										fileSize, downloaded, status, type,
										priority, autoDownload);
							} while (c.moveToNext());
						}
					}
				}
				if (c != null) {
					c.close();
				}
			} catch (SQLException e) {
				Log.e("RP-DataStore", e.getMessage());
			}
		}
		return dItems;
	}

	/*
	 * Returns the next ID to be downloaded
	 */
	public int getNextDownloadId(Context context) {
		if(mDB == null) {
			return -1;
		}
		
		Cursor c = null;
		int id = -1;
		String table = "DOWNLOADS";
		String[] columns = new String[] { "_id", "status", "priority" }; 
		StringBuilder where = new StringBuilder();
		where.append("autodownload");
		where.append(" = ?");
		String[] args = { String.valueOf(1) };
		StringBuilder statusArgs = new StringBuilder();

		statusArgs.append("status");
		statusArgs.append(" IN (");
		statusArgs.append(1);
		statusArgs.append(',');
		statusArgs.append(3);
		statusArgs.append(',');
		statusArgs.append(7);
		statusArgs.append(')');

		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables(table);
		// SQLiteQueryBuilder joins this fixed part and the selection with AND, giving "(status IN
		// (1,3,7)) AND (autodownload = ?)" with the argument "1".
		sqBuilder.appendWhere(statusArgs.toString());
		// The query is skipped when this thread already holds the database lock, and -1 comes back
		// as if nothing were queued.
		if (mDB != null && !mDB.isDbLockedByCurrentThread()) {
			// Sorted by priority DESC, so the first row is the highest-priority candidate.
			c = sqBuilder.query(mDB, columns, where.toString(), args,
					null,
					null, "priority DESC");
			int count = c.getCount();
			if (c != null && count > 0) {
				int idCol = c.getColumnIndex("_id");
				if (c.moveToFirst()) {
					id = c.getInt(idCol);
				}
			}
			if (c != null) {
				c.close();
			}
		}
		return id;
	}

	/*
	 * Deletes the Download item that matches the given Id
	 */
	public void deleteDownload(int id) {
		Log.v("RP-DataStore", "deleteDownload:id:" + id
				+ " removed from db");
		if (mDeleteDownloadST != null) {
			mDeleteDownloadST.bindLong(1, id);
			mDeleteDownloadST.execute();
		}
	}

	/*
	 * Performs deletion of several items of got types, Operates in single
	 * transaction
	 */
	public void deleteDownloads(boolean deleteCompleted,
			boolean deleteCancelled, boolean deleteFailed) {
		StringBuilder sBuilder = new StringBuilder();
		// Each value gets a comma only if an earlier flag was set, e.g. completed and failed give
		// "status IN (4,6)"; with all three flags false the list is empty and no row matches.
		sBuilder.append("DELETE FROM DOWNLOADS WHERE status IN (");
		if (deleteCompleted) {
			sBuilder.append(4);
		}
		if (deleteCancelled) {
			if (deleteCompleted) {
				sBuilder.append(",");
			}
			sBuilder.append(5);
		}
		if (deleteFailed) {
			if (deleteCompleted || deleteCancelled) {
				sBuilder.append(",");
			}
			sBuilder.append(6);
		}
		sBuilder.append(")");
		try {
			mDB.beginTransaction();
			mDB.execSQL(sBuilder.toString());
			mDB.setTransactionSuccessful();
		} catch (SQLException e) {
			String s = e.toString();
			Log.e("RP-DataStore", "Exception:" + s);
		} finally {
			// Runs even after an error, so a failed DELETE is rolled back instead of committed.
			mDB.endTransaction();
		}
	}
	public boolean updateOrInsertPresetBand(int id, String bandName, String presetGains) {
		Cursor update_cursor = query("preset_bands", null,
				"_id=?", new String[] { String.valueOf(id) }, null, null, null);
		int status = -1;
		// Exactly one row with this id means update; zero rows lead to an insert that sets the id
		// explicitly.
		if (update_cursor != null && update_cursor.getCount() == 1) {
			update_cursor.close();
			ContentValues values = new ContentValues();
			values.put("band_name", bandName);
			values.put("preset_gains", presetGains);
			status = update("preset_bands", values,
					"_id=?", new String[] { String.valueOf(id) });
		} else {
			update_cursor.close();
			ContentValues values = new ContentValues();
			values.put("_id", id);
			values.put("band_name", bandName);
			values.put("preset_gains", presetGains);
			status = (int) insertOrThrow("preset_bands", null, values);
		}
		// Only a status of -1 counts as failure, so an update that changed no row still returns
		// true.
		return !(status == -1);

	}
	
	public Cursor getPresetBands() {
		Cursor bandCursor = query(true, "preset_bands", new String[] {
				"_id", "band_name", "preset_gains" }, null, null, null, null,
				null, null);
		return bandCursor;
	}
	/**
     * @return true if db initialized
     */
    public synchronized static boolean isDBInitialized() {
        return mInstance != null && mContentResolver != null
                && mInstance.mDB != null && dbExist();
    }

	public static boolean dbExist() {
		File f = new File(DATABASE_NAME);
		return f.exists();
	}
	private void delete(int id, String TABLE) {
		try {
			mDB.beginTransaction();
			// The table must have an image_id column; the int id is placed directly into the SQL
			// text.
			mDB
					.execSQL("DELETE FROM " + TABLE + " WHERE image_id =" + id
							+ ";");
			mDB.setTransactionSuccessful();

		} catch(SQLiteDiskIOException e) {
		    IMPUtil.diskIOAlert(mContext);
		} catch(SQLiteFullException e) {
		    IMPUtil.diskFullAlert(mContext);
		} catch (SQLException e) {
			Log.e("RP-DataStore", e.getMessage());
		} finally {
			// If beginTransaction itself threw, there is no transaction to end; the
			// IllegalStateException that follows is only logged.
			try {
				mDB.endTransaction();
			} catch (IllegalStateException e) {
				Log.e("RP-DataStore", e.getMessage());
			}
		}
	}

	public boolean isVideoThumbDirEmpty() {
		File file = new File(DefaultVideoThumbStoreDir);
		// listFiles gives null when the folder is missing or is not a directory, which counts as
		// empty.
		File[] Thumb = file.listFiles();

		if (Thumb == null || Thumb.length == 0) {
			return true; // No thumbnails present
		}
		
		return false;
	}

	public static void cleanUp() {
		Log.v("RP-DataStore", "cleanUp()");
		// Same class monitor as isDBInitialized; the instance lock is always taken after it, never
		// before.
		synchronized (DataStore.class) {
			if (mInstance != null) {
				synchronized (mInstance) {
					// Statements are closed before the database they were compiled on.
					mInstance.closeDBStatements();
					if (mInstance.mDB != null) {
						try {
							mInstance.mDB.close();
						} catch(Exception e) {
							e.printStackTrace();
							Log.e("RP-DataStore", e.getMessage());
						}
					}
					// Clearing the statics lets a later getInstance build a fresh instance.
					mInstance.mDB = null;
					mInstance.mContentResolver = null;
					mContext = null;
					mInstance = null;
				}
				Log.v("RP-DataStore", "cleanUp(): finished normally");
			} else {
				Log.d("RP-DataStore", "cleanUp(): mInstance is NULL," +
						" skipping the cleanup procedure");
			}
		}
	}
	
	/**
     * @return true if there are audio media files 
     */
    public boolean hasAudioFiles() {
    	Cursor c = null;
    	int totalCnt = 0;
    	
    	boolean result;
    	if(mDB != null) {
    		
	    	try {
	    		// Every row is fetched only to be counted; any error leaves the count at 0, so the
	    		// result is false.
	    		c = mDB.query("audio_meta", null, null, null, null, null, null);
	    		
	    		if(c != null) {
	    			totalCnt = c.getCount();
	    		}		
	    	} catch(SQLiteDiskIOException e) {
	    		IMPUtil.diskIOAlert(mContext);
	    	} catch(SQLiteFullException e) {
	    		IMPUtil.diskFullAlert(mContext);
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	} finally {
	    		closeCursor(c);
	    	}
	    	
	    	result = totalCnt > 0;
	    		    	
    	} else {
    		result = false;
    	}

    	return result;
    }
        
    public SQLiteDatabase getRealDatabase(Context context) {

        // Call getInstance if mDB is null
        if(mDB == null) {
            getInstance(context);
        }
        
        return mDB;
    }
    
    private void initDB() {
    	Log.d("RP-DataStore", "initDB");
		try {
			boolean dbReomved = false;
			// Without the thumbnails folder no database is opened at all, and mDB keeps its
			// previous value.
			if (!RealMediaStore.getMediaStore().ensureThumbnailsFolderExist()) {
				Log.w("RP-DataStore", "DataStore: Cannot create critical folders");
			} else {
				Log.i("RP-DataStore", "Opening photo thumb db..." + DATABASE_NAME );
				// The old handle is closed first so that reopening does not leave two connections
				// to the same file.
				if(mDB != null) {
					mDB.close();
					mDB = null;
				}
				try {
					mDB = SQLiteDatabase.openOrCreateDatabase(DATABASE_NAME, null);
				} catch( SQLiteException e ) {
					Log.e("RP-DataStore",
							"DataStore():FATAL:Showing stack trace:" + e.getMessage() + ":"
									+ (e.getLocalizedMessage() == null ? "" : e.getLocalizedMessage()));
					e.printStackTrace();
					String errorMsg = e.getMessage();
					if( errorMsg != null ) {						
						// Only this SQLite message leads to deleting the file; any other open
						// failure keeps the file and tries a read-only open.
						if( errorMsg.indexOf( "file is encrypted or is not a database" ) != -1 ) {
							dbReomved = removeDBAsLastOption();
						}
					}
					mDB = SQLiteDatabase.openDatabase(DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
				}
				
				// After a deletion, a new writable database replaces whatever the read-only
				// attempt left in mDB.
				if( dbReomved ) {
					mDB = SQLiteDatabase.openOrCreateDatabase(DATABASE_NAME, null);
				}
				
				// Both checks run on whichever handle is open at this point, writable or
				// read-only.
				checkForLowMemoryForDB();
				checkForUpgrade();
			}
		
		} catch (Exception e) {
			Log.e("RP-DataStore",
					"DataStore():FATAL:Showing stack trace:" + e.getMessage() + ":"
							+ (e.getLocalizedMessage() == null ? "" : e.getLocalizedMessage()));
			e.printStackTrace();
		}
	}
	
	private boolean removeDBAsLastOption() {
		boolean dbRemoved = false;
		try {
			File dbFile = new File( DATABASE_NAME );
			if( dbFile != null ) {
				// The result of File.delete is passed on; an exception gives false.
				dbRemoved = dbFile.delete();
				Log.w( "RP-DataStore","Database file has been deleted." );
			}
		}
		catch( Exception exp ) {
			Log.e("RP-DataStore", exp.toString() );
			exp.printStackTrace();
		}
		
		return dbRemoved;
	}
	
	/*
     * Finds the default pictures folder on the SD card and fills the
     * 'photo_folders_imported' table with it. All other visible folders
     * are stored as blocked photo folders.
     * */
	private void initPhotoRelatedTables() {
		String defImageFolder = null;
		String[] sFolder = new String[] {
				Constants.SD_PATH + "/DCIM", Constants.SD_PATH + "/dcim",
				Constants.SD_PATH + "/Dcim" };

		File[] files = new File(Constants.SD_PATH).listFiles();
		
		if (files != null) {
			for (int i = 0; i < files.length; ++i) {
				if (files[i].getName().equalsIgnoreCase("DCIM")) {
					for (int j = 0; j < sFolder.length; ++j) {
						// Only a DCIM folder spelled exactly as one of the three entries above
						// becomes the default, e.g. "dCiM" passes equalsIgnoreCase but matches
						// none, so no default is chosen and neither table gets any rows.
						if (files[i].getAbsolutePath().equals(sFolder[j])) {
							defImageFolder = sFolder[j];
							break;
						}
					}
				}
			}
			
			// Without a default folder nothing is written, so no folder is stored as blocked
			// either.
			if(defImageFolder != null) {
				try {
					mDB.execSQL("INSERT INTO photo_folders_imported (_id,path) VALUES (NULL,'"
							+ defImageFolder + "');");
				} catch (SQLException e) {
					Log.e("RP-DataStore", e.getMessage());
				}					
				
				File[] otherFolders = new File(Constants.SD_PATH).listFiles(new FileFilter() {
							@Override
							public boolean accept(File pathname) {
								return pathname.isDirectory()
										&& !pathname.isHidden();
							}
						});
				
				// All blocked-folder inserts share one transaction; a failed insert is logged and
				// the loop goes on, so the rest are still committed.
				beginTransaction();
				for(File folder : otherFolders) {					
					String folderName = folder.getAbsolutePath();
					if( !folderName.equals(defImageFolder) && folderName != null) {
						try {
							mInsertPhotoBlockedFoldersST.bindString(1, folderName);
							mInsertPhotoBlockedFoldersST.executeInsert();
						} catch (SQLException e) {
							Log.e("RP-DataStore", e.getMessage());
						}
					}
				}
				setTransactionSuccessful();
				endTransaction();
			}
		}
	}
	
	private void closeDBStatements() {
    	Log.d("RP-DataStore", "closeDBStatements");
    	
    	// A single try covers every close, so the first exception ends the sequence and is only
    	// logged.
    	try {
	    	mInsertPhotoST.close();
	    	mQueryPhotoPathST.close();
	    	mQueryPhotoIdByPathST.close();
	    	mQueryPhotoImportFoldersST.close(); 
	    	mInsertPhotoImportFoldersST.close();
	    	mInsertPhotoBlockedFoldersST.close();
	    	mInsertVideoImportFoldersST.close();                 	
	    	mInsertVideoBlockedFoldersST.close();
		    
			mQueryDownloadUrlST.close();
			mQueryDownloadPathST.close();
			mInsertDownloadsST.close();
			mUpdateDownloadFilesizeST.close();
			mUpdateDownloadStatusST.close();
			mUpdateDownloadPriorityST.close();
			mUpdateDownloadAutoFlagST.close();
			mDeleteDownloadST.close();
			
			insertAudioStatement.close();
		    updateAudioStatement.close();
		    updateAlbumStatement.close();
		    updateArtistStatement.close();
		    insertPlaylsitMapStatement.close();
		    checkAudioByPathStatement.close();
		    checkAudioByIDStatement.close();
		    checkAudioByArtistStatement.close();
		    checkAudioByAlbumStatement.close();
		    checkArtistMapStatement.close();
		    insertAlbumStatement.close();
		    insertArtistStatement.close();
		    insertArtistMapStatement.close();
		    
		    deleteAudioStatement.close();
		    
		    queryIDByPathStatement.close();
    	} catch(Exception e) {
    		Log.e("RP-DataStore", "closeDBStatements:" + e.getMessage());
    	}
    }		
}
