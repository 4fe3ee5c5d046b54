package com.altarel.IMP;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import com.altarel.IMP.scanner.FileListItem;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 *	This class is responsible for all the data store related operation
 *
 */
public class DataStore extends RPMedia {
	/**
	 * While null, every public operation returns its default value without touching storage.
	 */
	private SQLiteDatabase mDB = null;
	
	/* audio related tables columns and types */
	private static final String[] AUDIO_META_COLUMNS = {"_id", "title", 
		"artist_id", "album_id", 
		"genre", "track_number", 
		"total_track", "last_modified",
		"duration", "mime_type", "_data",
		"is_update", "year"};
	/**
	 * Must keep the same length and order as AUDIO_META_COLUMNS (13 entries); toSqlString pairs
	 * them by index.
	 */
	private static final String[] AUDIO_META_TYPES = {"integer PRIMARY KEY autoincrement", "text", "integer not null", 
		"integer not null", "text", "integer", "integer", "integer", "integer", "text", "text","integer","text"};
	private static final String[] AUDIO_ALBUM_COLUMNS = {"_id", "album", 
		"album_art", "album_thumbnail"};
	private static final String[] AUDIO_ALBUM_TYPES = {"integer PRIMARY KEY autoincrement", "text", "text", "text"};
	private static final String[] AUDIO_ARTIST_COLUMNS = {"_id", "artist"};
	private static final String[] AUDIO_ARTIST_TYPES = {"integer PRIMARY KEY autoincrement", "text"};
	private static final String[] AUDIO_ARTIST_MAP_COLUMNS = {"_id", 
		"artist_id", "album_id"};
	private static final String[] AUDIO_ARTIST_MAP_TYPES = {"integer PRIMARY KEY autoincrement", "integer not null", 
		"integer not null"};
	private static final String[] AUDIO_PLAYLIST_MAP_COLUMNS = {"_id", 
		"audio_id", "playlist_id", 
		"position"};
	private static final String[] AUDIO_PLAYLIST_MAP_TYPES = {"integer PRIMARY KEY autoincrement", "integer not null", 
		"integer not null", "integer not null"};
	private static final String[] AUDIO_PLAYLIST_COLUMNS = {"_id", "name", "last_modified"};
	private static final String[] AUDIO_PLAYLIST_TYPES = {"integer PRIMARY KEY autoincrement", "text", "integer"};
	/* video related tables columns and types */
	private static final String[] VIDEO_META_COLUMNS = {"id", "name", 
		"path", "fileType",
		"mediaType", "parent",
		"mediaCount", "cantPlay", 
		"fileSize", "keyDir",
		"thumbnail", "topDir",
		"playtime", "totaltime"};
	/**
	 * Must keep the same length and order as VIDEO_META_COLUMNS (14 entries).
	 */
	private static final String[] VIDEO_META_TYPES = {"integer PRIMARY KEY autoincrement", "varchar", "varchar", 
		"varchar", "varchar", "varchar", "integer", "integer", "long", "integer", "varchar", "varchar", "integer", "integer"};
	private static final String[] VIDEO_KEYDIR_COLUMNS = {"id", 
		"path", "extStorage"};
	private static final String[] VIDEO_KEYDIR_TYPES = {"integer PRIMARY KEY autoincrement", "varchar", "integer"};
	private static final String[] VIDEO_PLAYLIST_COLUMNS = {"id", 
		"path", "playtime", 
		"thumbnail"};
	private static final String[] VIDEO_PLAYLIST_TYPES = {"integer PRIMARY KEY autoincrement", "varchar", "integer", "varchar"};
	
	private String REALDATA_TABLE_NAME;

	private static Context mContext = null;

	/**
	 * mContext is static and must be set first, or no table is created. mDB must already be open;
	 * it is not checked here.
	 */
	private void initTables() {
		if (mContext == null) {
			Log.e("RP-DataStore", "initTables: mContext is NULL");
			return;
		}
		
		TelephonyManager tManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String IMEI = tManager.getDeviceId();
		// When IMEI is obtained, we store it to a shared preference
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (IMEI != null) {
			// Only change the pref if the new IMEI is different
			String prefIMEI = prefs.getString("pref_imei", "");
			// The preference is committed only on a change, so a normal start does no write.
			if (prefIMEI.equals(IMEI) == false) {
				Log.d("RP-DataStore", "Saving new IMEI:" + IMEI);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("pref_imei", IMEI);
				editor.commit();
			}

		}
		
		// The saved value is read back rather than the live one, so the name stays stable when the
		// device id is unavailable on a later start. It is "RD" only if no id has ever been saved.
		IMEI = prefs.getString("pref_imei", null);		
		if (IMEI == null) {
			REALDATA_TABLE_NAME = "RD";
		} else {
			REALDATA_TABLE_NAME = "RD" + IMEI;
		}
		
		Log.d("RP-DataStore", "REALDATA_TABLE_NAME:"+REALDATA_TABLE_NAME);

		mDB.execSQL("CREATE TABLE IF NOT EXISTS PHOTO (_id INTEGER PRIMARY KEY,mtime INTEGER,path TEXT,thumbnail TEXT,image_id INTEGER);"); 
		mDB.execSQL("CREATE INDEX IF NOT EXISTS PhotoMediaPath on PHOTO (path);");
		
		mDB.execSQL("CREATE TABLE IF NOT EXISTS "+REALDATA_TABLE_NAME+ " (_id INTEGER PRIMARY KEY,audio_id INTEGER,title TEXT,play_count INTEGER,ratings INTEGER);");
		mDB.execSQL("CREATE INDEX IF NOT EXISTS RealDataAudioIdIndex on "+REALDATA_TABLE_NAME+" (audio_id);");
		
		mDB.execSQL("CREATE TABLE IF NOT EXISTS photo_folders_blocked (_id INTEGER PRIMARY KEY,path TEXT);");
		mDB.execSQL("CREATE INDEX IF NOT EXISTS PhotoFoldersBlockedIndex on photo_folders_blocked (path);");
		
		mDB.execSQL("CREATE TABLE IF NOT EXISTS photo_folders_imported (_id INTEGER PRIMARY KEY,path TEXT);");
		mDB.execSQL("CREATE INDEX IF NOT EXISTS PhotoFoldersImportIndex on photo_folders_imported (path);");
		
		mDB.execSQL("CREATE TABLE IF NOT EXISTS video_folders_blocked (_id INTEGER PRIMARY KEY,path TEXT);");
		mDB.execSQL("CREATE INDEX IF NOT EXISTS VideoFoldersBlockedIndex on video_folders_blocked (path);");
		
		mDB.execSQL("CREATE TABLE IF NOT EXISTS video_folders_imported (_id INTEGER PRIMARY KEY,path TEXT);");
		mDB.execSQL("CREATE INDEX IF NOT EXISTS VideoFoldersImportIndex on video_folders_imported (path);");
		
		/* table for download management */
		mDB.execSQL("CREATE TABLE IF NOT EXISTS DOWNLOADS (_id INTEGER PRIMARY KEY,download_url TEXT,download_location TEXT,file_size INTEGER,downloaded INTEGER,status INTEGER,type INTEGER,priority INTEGER,autodownload INTEGER);");
		mDB.execSQL("CREATE INDEX IF NOT EXISTS DownloadUrlIndex on DOWNLOADS (download_url);");
		
		mDB.execSQL("CREATE TABLE IF NOT EXISTS preset_bands (_id INTEGER PRIMARY KEY,band_name TEXT,preset_gains TEXT);");

		/* audio media data related tables */
		mDB.execSQL(toSqlString("audio_meta", AUDIO_META_COLUMNS, AUDIO_META_TYPES));
		mDB.execSQL(toSqlString("audio_album", AUDIO_ALBUM_COLUMNS, AUDIO_ALBUM_TYPES));
		mDB.execSQL(toSqlString("audio_artist", AUDIO_ARTIST_COLUMNS, AUDIO_ARTIST_TYPES));
		mDB.execSQL(toSqlString("audio_artist_map", AUDIO_ARTIST_MAP_COLUMNS, AUDIO_ARTIST_MAP_TYPES));
		mDB.execSQL(toSqlString("audio_playlist_map", AUDIO_PLAYLIST_MAP_COLUMNS, AUDIO_PLAYLIST_MAP_TYPES));
		mDB.execSQL(toSqlString("audio_playlist", AUDIO_PLAYLIST_COLUMNS, AUDIO_PLAYLIST_TYPES));
		
		/* audio media data related triggers */
		mDB.execSQL("CREATE TRIGGER IF NOT EXISTS rp_audio_meta_deleted " +
				"DELETE ON audio_meta BEGIN " + 
				" DELETE FROM audio_playlist_map WHERE audio_id = old._id; " +
				"DELETE FROM audio_album" +
				" WHERE ( SELECT COUNT(*) FROM audio_meta WHERE " +
				"album_id = OLD.album_id" + 
				" ) = 1 " + " AND audio_album._id = OLD.album_id ; " +
				" DELETE FROM audio_artist" + 
				" WHERE ( SELECT COUNT(*) FROM audio_meta WHERE " +
				"artist_id = OLD.artist_id" + 
				" ) = 1 " + " AND audio_artist._id = OLD.artist_id ; " + 
				" DELETE FROM audio_artist_map" + 
				" WHERE ( SELECT COUNT(*) FROM " +
				"audio_meta WHERE album_id = OLD." + 
				"album_id AND artist_id" + 
				" = OLD.artist_id) = 1 " +
				" AND audio_artist_map.artist_id = OLD." + 
				"artist_id AND audio_artist_map" +
				".album_id = OLD.album_id ; " + " END");
		
		mDB.execSQL("CREATE TRIGGER IF NOT EXISTS rp_playlist_deleted " +
				"DELETE ON audio_playlist BEGIN " + 
				" DELETE FROM audio_playlist_map WHERE playlist_id" + 
				" = old._id; " + " END");
		
		// Also a BEFORE trigger, so the row still carries its old ids. The album or artist is
		// dropped only when this row was its last user and the id really changes. Updates to other
		// columns do not fire it.
		mDB.execSQL("CREATE TRIGGER IF NOT EXISTS rp_audio_meta_updated " +
				"UPDATE OF album_id , artist_id ON " + 
				"audio_meta BEGIN  DELETE FROM audio_album" + 
				" WHERE ( SELECT COUNT(*) FROM audio_meta WHERE " + 
				"album_id = OLD.album_id ) = 1 " + 
				" AND audio_album._id = OLD.album_id" + 
				" AND OLD.album_id != NEW.album_id ; " +
				" DELETE FROM audio_artist" + 
				" WHERE ( SELECT COUNT(*) FROM audio_meta WHERE artist_id" + 
				" = OLD.artist_id ) = 1 " + 
				" AND audio_artist._id = OLD.artist_id AND OLD." +
				"artist_id != NEW.artist_id ; " + 
				" DELETE FROM audio_artist_map WHERE ( SELECT COUNT(*) FROM audio_meta" + 
				" WHERE album_id = OLD.album_id AND " + 
				"artist_id = OLD.artist_id) = 1 " +
				" AND audio_artist_map.artist_id = OLD." +
				"artist_id AND audio_artist_map." + 
				"album_id = OLD.album_id ; " + " END");
		/* video media data related tables */
		mDB.execSQL(toSqlString("video_meta", VIDEO_META_COLUMNS, VIDEO_META_TYPES));
		mDB.execSQL(toSqlString("video_keydir", VIDEO_KEYDIR_COLUMNS, VIDEO_KEYDIR_TYPES));
		mDB.execSQL(toSqlString("video_playlist", VIDEO_PLAYLIST_COLUMNS, VIDEO_PLAYLIST_TYPES));
		
		// Kept after every CREATE, since SQLite cannot compile a statement against a table that
		// does not yet exist.
		prepareStatements();
		
		// The flag defaults to true, so the photo tables are set up on first run. It is cleared
		// only after initPhotoRelatedTables returns, so a throw there leads to a retry next time.
		boolean needInitImageTable = IMPUtil.getPref(mContext, "needInitImageTable", true);
		if (needInitImageTable) {
			initPhotoRelatedTables();
			IMPUtil.setPref(mContext, "needInitImageTable", false);
		}
		
	}

	/**
	 * columns and types are parallel arrays: types[i] belongs to columns[i]. A length mismatch
	 * yields null instead of SQL. For audio_artist the result is " CREATE TABLE IF NOT EXISTS
	 * audio_artist(_id integer PRIMARY KEY autoincrement,artist text)".
	 */
	private String toSqlString(String tableName, String[] columns, String[] types) {
		if (columns.length != types.length) return null;
		StringBuffer sb = new StringBuffer();
		sb.append(" CREATE TABLE IF NOT EXISTS").append(" ").append(tableName).append("(");
		for (int i = 0; i < columns.length; i++) {
			sb.append(columns[i]).append(" ").append(types[i]);
			if (i != (columns.length - 1)) {
				sb.append(",");
			}
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * All inserts and the parent's count update run in one transaction. setTransactionSuccessful
	 * is reached only if every statement succeeded. The parent row is matched by path; with no
	 * such row nothing is updated.
	 */
	public synchronized void insertVideo(FileListItem parent, List<FileListItem> items) {
		if (mDB == null) return;
		String sql = "INSERT INTO  video_meta (name, path, mediaType, fileType, parent, mediaCount,fileSize, keyDir, topDir, playtime, totaltime, thumbnail) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
		try {
			beginTransaction();
			for (FileListItem item : items) {
				// Binding order must follow the column list in sql, which differs from the table's
				// column order.
				mDB.execSQL(sql, new Object[] { item.getName(), item.getPath(), item.getMediaType(), 
						item.getFileType(), item.getParentPath(), item.getMediaCount(),
						item.getFileSize(), item.isKeyDir(), item.getTopDirName(), 
						item.getPlayTime(), item.getTotalTime(), item.getThumbnail()});
			}
			
			mDB.execSQL("UPDATE video_meta SET " +
					"mediaCount = ? WHERE " +
					"path = ?", new Object[]{parent.getMediaCount(), parent.getPath()});
			setTransactionSuccessful();
		} catch (SQLiteDiskIOException e) {
			IMPUtil.diskIOAlert(mContext);
		} catch (SQLiteFullException e) {
			IMPUtil.diskFullAlert(mContext);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction();
		}
	}
	
	/**
	 * @return count of video entries that are not directories
	 */
	public synchronized int getTotalCount() {
		Cursor cursor = null;
		if (mDB != null) {
			try {
				// Empty table and query failure both return 0.
				cursor = mDB.rawQuery("SELECT count(*) FROM  video_meta " + 
						" WHERE mediaType != 'Directory'", null);
				if (cursor.moveToFirst()) {
					return cursor.getInt(0);
				}
			} catch (SQLiteDiskIOException e) {
				IMPUtil.diskIOAlert(mContext);
			} catch (SQLiteFullException e) {
				IMPUtil.diskFullAlert(mContext);
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeCursor(cursor);
			}
		}
		return 0;
	}
	
	public synchronized int getMediaCntFromStorage(boolean isExternal) {
		Cursor cursor = null;
		if (mDB != null) {
			try {
				// isExternal true matches keyDir '0', false matches '1'. Because keyDir has
				// INTEGER affinity, SQLite compares the quoted literal as a number.
				if (isExternal) {
					cursor = mDB.rawQuery("SELECT count(*) FROM  video_meta" + 
							" WHERE mediaType != 'Directory' and " +
							"keyDir = '0' ", null);
				} else {
					cursor = mDB.rawQuery("SELECT count(*) FROM  video_meta" + 
							" WHERE mediaType != 'Directory' and " +
							"keyDir = '1' ", null);
				}
				
				if (cursor.moveToFirst()) {
					return cursor.getInt(0);
				}
			} catch (SQLiteDiskIOException e) {
				IMPUtil.diskIOAlert(mContext);
			} catch (SQLiteFullException e) {
				IMPUtil.diskFullAlert(mContext);
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeCursor(cursor);
			}
		}
		
		return 0;
		
		
	}
	
	public synchronized FileListItem getFileListItemByPath(String path) {
		Cursor cursor = null;
		FileListItem item = null;
		
		// Null only when there is no database. A path with no row, or a failed query, gives an
		// empty FileListItem instead.
		if (mDB == null) return item;
		
		try {
			item = new FileListItem();
			cursor = mDB.rawQuery("SELECT * FROM video_meta" + 
					" WHERE path = ?", new String[]{path});
			if (cursor.moveToFirst()) {
				item.setName(cursor.getString(cursor.getColumnIndex("name")));
				item.setPath(cursor.getString(cursor.getColumnIndex("path")));
				item.setMediaType(cursor.getString(cursor.getColumnIndex("mediaType")));
				item.setFileType(cursor.getString(cursor.getColumnIndex("fileType")));
				item.setParentPath(cursor.getString(cursor.getColumnIndex("parent")));
				// Any non-zero value counts as unplayable.
				boolean cantPlay = (cursor.getInt(cursor.getColumnIndex("cantPlay")) == 0) ? false : true;
				item.setCantPlay(cantPlay);
				item.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
				item.setTopDirName(cursor.getString(cursor.getColumnIndex("topDir")));
				return item;
			}
		} catch (SQLiteDiskIOException e) {
			IMPUtil.diskIOAlert(mContext);
		} catch (SQLiteFullException e) {
			IMPUtil.diskFullAlert(mContext);
			return item;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		
		return item;
	}
	
	public synchronized boolean delFileListItem(String path) {
		if (mDB == null) return false;
		
		try {
			beginTransaction();
			mDB.execSQL("DELETE FROM video_meta WHERE path = ?", new Object[] {path});
			
			// decrement the media count of each parent directory up to the external storage root
			while (path.indexOf("/") != -1) {
				path = path.substring(0, path.lastIndexOf("/"));
				// Only rows marked 'Directory' are decremented, so a missing ancestor row is a
				// no-op. The delete and every decrement share one transaction.
				mDB.execSQL("UPDATE video_meta SET " +
						"mediaCount = " + 
						"mediaCount - 1 where mediaType = 'Directory' and " +
						"path = ?", new Object[]{path});
				if (path.equalsIgnoreCase(IMPUtil.getExternalStoragePath())) {
					break;
				}
			}
			
			setTransactionSuccessful();
			return true;
		} catch (SQLiteDiskIOException e) {
			IMPUtil.diskIOAlert(mContext);
			return false;
		} catch (SQLiteFullException e) {
			IMPUtil.diskFullAlert(mContext);
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			endTransaction();
		}
	}
	
	/**
	 *  delete thumbnail item from playlist
	 */
	public synchronized void delThumbnailItem(String path) {
		// A null path returns before any transaction is opened.
		if ((path == null) || (mDB == null)) return;
		
		try {
			beginTransaction();
			mDB.execSQL("DELETE FROM video_playlist WHERE path = ?", new Object[] {path});
			setTransactionSuccessful();
		} catch (SQLiteDiskIOException e) {
			IMPUtil.diskIOAlert(mContext);
		} catch (SQLiteFullException e) {
			IMPUtil.diskFullAlert(mContext);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction();
		}
	}
	
	/**
	 * Get the current media count of this folder
	 * @param path
	 * @return media count
	 */
	public synchronized int getCurMediaCount(String path) {
		Cursor cursor = null;
		
		if (mDB == null) return 0;
		
		try {
			cursor = mDB.rawQuery("SELECT * FROM video_meta where " +
					"path = ?", new String[]{path});
			
			// A missing row and a folder with zero media both return 0.
			if (cursor.moveToFirst()) {
				return cursor.getInt(cursor.getColumnIndex("mediaCount"));
			}
		} catch (SQLiteDiskIOException e) {
			IMPUtil.diskIOAlert(mContext);
		} catch (SQLiteFullException e) {
			IMPUtil.diskFullAlert(mContext);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		
		return 0;
	}
	
	/**
	 * Get key dir path list
	 * @return paths of key dirs that are not on external storage
	 */
	public synchronized ArrayList<String> getKeyDirPathList(){
		Cursor cursor = null;
		ArrayList<String> vItems = null;
		
		// Null only without a database. No rows or a failed query give an empty list, sorted by
		// path ascending otherwise.
		if (mDB == null) return vItems;
		
		try {
			vItems = new ArrayList<String>();
			if (mDB != null) {
				cursor = mDB.rawQuery("SELECT path FROM video_keydir WHERE " +
						"extStorage = '0' " + "order by " + 
						"path asc ", null);
				while(cursor.moveToNext()) {
					vItems.add(cursor.getString(cursor.getColumnIndex("path")));
				}
			}
			
		} catch (SQLiteDiskIOException e) {
			IMPUtil.diskIOAlert(mContext);
		} catch (SQLiteFullException e) {
			IMPUtil.diskFullAlert(mContext);
			return vItems;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}
		
		return vItems;
	}
}
