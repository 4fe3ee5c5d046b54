package com.altarel.IMP;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import com.zaldevel.ndkplayer.HelixRMScanner;
import com.altarel.IMP.com.Constants;
import com.altarel.streaming.DMUtils;
import com.altarel.streaming.Download;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DataStore extends RPMedia {
	private SQLiteDatabase mDB = null;
	private static Context mContext = null;
    private static ContentResolver mContentResolver = null;	
    private boolean isUpgraded = false;
   	private String REALDATA_TABLE_NAME;
    public static final String IXDAVAN_STORAGE_DIR = DB_STORAGE_DIR  + "/.ixdavan";
    public static final String DefaultAlbumThumbStoreDir = Constants.SD_PATH + "/.helix.thumbnails/albumart";
    
    private static final String[] AUDIO_META_COLUMNS = new String[] {
        "_id",
        "title",
        "artist_id",
        "album_id",
        "genre",
        "track_number",
        "total_track",
        "last_modified",
        "duration",
        "mime_type",
        "_data",
        "is_update",
        "year",
    };

	private void checkForUpgrade() {
		
        // Runs under the mDB monitor, and notifyAll below wakes any thread waiting on mDB only
        // after the upgrade steps and initTables have finished.
        synchronized (mDB) {
            int oldVersion=mDB.getVersion();
            Log.i("RP-DataStore", "checkForUpgrade:old DB version:" + oldVersion);
            Log.i("RP-DataStore", "New App DB version:" + 8);
            // The steps are cumulative and run in ascending order, so a database at version 2
            // passes through every step from 3 up to 8. Each step records its version as soon as
            // it has run.
            if (oldVersion < 8) {
                if (oldVersion < 3) {
                	//Drop the previous real_data table.
                	Log.d("RP-DataStore", "Dropping previous real-data table");
                	try {					
                		mDB.execSQL("DROP TABLE " + REALDATA_TABLE_NAME  +  ";");
                	}catch(SQLiteException sqe){
                		Log.e("RP-DataStore", "checkForUpgrade:" + sqe.getMessage());
                	}
                    mDB.setVersion(3);
                    Log.i("RP-DataStore", "checkForUpgrade:DB version upgraded to:3");
                }
                if (oldVersion < 4) {
                	Log.d("RP-DataStore", "Need to create Photo and Video Folders tables");
                	deleteObsoleteFiles();
                    mDB.setVersion(4);
                    Log.i("RP-DataStore", "checkForUpgrade:DB version upgraded to:4");
                }
                if (oldVersion < 5) {
                	Log.d("RP-DataStore", "Photo/Video Imported/Blocked folders tables will be created");
                    mDB.setVersion(5);
                    Log.i("RP-DataStore", "checkForUpgrade:DB version upgraded to:5");
                }
                if (oldVersion < 6) {
                	try {
						mDB.execSQL("DROP TABLE IF EXISTS PHOTO;");
    				}catch(SQLiteException sqe){
                		Log.e("RP-DataStore", "checkForUpgrade:" + sqe.getMessage());
                	}
                    mDB.setVersion(6);
                }
                if (oldVersion < 7) {
            		Cursor c1 = null;
            		Cursor c2 = null;
                	try {
						String column1 = new String("COUNT(*)");
						String[] columns = {column1};
						c1 = mDB.query("photo_folders_blocked",  columns,  null, null, null, null, null);
						c2 = mDB.query("photo_folders_imported",  columns,  null, null, null, null, null);
						c1.moveToFirst();
						int c1v = c1.getInt(0);
						c2.moveToFirst();
						int c2v = c2.getInt(0);
						// Both folder tables are dropped only when both are empty. If either one
						// holds rows, both are kept and needInitImageTable is set to false.
						if((c1==null || c1v<=0) && (c2==null || c2v<=0)){
							mDB.execSQL("DROP TABLE IF EXISTS photo_folders_blocked;");
							mDB.execSQL("DROP TABLE IF EXISTS photo_folders_imported;");						
							IMPUtil.setPref(mContext, "needInitImageTable", true);
						} else {
							IMPUtil.setPref(mContext, "needInitImageTable", false);
						}
    				}catch(SQLiteException sqe){
                		Log.e("RP-DataStore", "checkForUpgrade:" + sqe.getMessage());
						mDB.execSQL("DROP TABLE IF EXISTS photo_folders_blocked;");
						mDB.execSQL("DROP TABLE IF EXISTS photo_folders_imported;");	
						IMPUtil.setPref(mContext, "needInitImageTable", true);
                	} finally{
                		 if (c1 != null) c1.close();
                		 if (c2 != null) c2.close();
                	}
                    mDB.setVersion(7);
                }
                if (oldVersion < 8) {
                    mDB.setVersion(8);
                }
            } else if (oldVersion > 8) {
            	Log.e("RP-DataStore", "FATAL: DB VERSION UNEXPECTED");
			} else {
            	isUpgraded = true;
            	Log.i("RP-DataStore", "NO DB UPGRADE REQUIRED");
            }
            initTables();
            mDB.notifyAll();
        }
    }

    private void deleteObsoleteFiles() {
    	//previous RealPlayer files
    	Log.i("RP-DataStore","Removing previous RPSP files");
    	String sdcardFolder = Constants.SD_PATH;
		// These paths are relative to the card root. Only files that exist are deleted.
		String[]rpspFiles={"/autorun.inf","/realplayerspgold.exe","/rpsp_install_wrapper.exe"};
		for (String fileName:rpspFiles){
			File file = new File(sdcardFolder + fileName);
			if(file.exists()){
				file.delete();
			}
		}
				
		Log.i("RP-DataStore","Removing previous Prefs files");
		
		// The stale playlist preference is removed only when a context is set; otherwise the
		// failure is logged.
		if(mContext != null){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( mContext );
			SharedPreferences.Editor ed = prefs.edit();
			ed.remove("playListPref");
			ed.commit();
		} else {
			Log.e("RP-DataStore","Error removing previous Prefs files");
		}
    } 
    
	public boolean checkStorageSpaceForDownloads( Context context){
    	Log.i("RP-DataStore","checkStorageSpaceForDownloads");
		Download[] dItems = getDownloadItems();
		
		long totalData=0;
		for (int i=0;i<dItems.length;i++){
			int dStatus=dItems[i].getDownloadStatus();
			long data=0;
			// Only statuses 1, 2 and 3 count toward the total. Each counts its remaining bytes, so
			// fileSize 10,000,000 with 4,000,000 downloaded adds 6,000,000. An unknown size (0 or
			// less) adds nothing.
			if(dStatus == 1 ||
			   dStatus == 2 ||
			   dStatus == 3){
				long fileSize=dItems[i].getFileSize();
				long downloaded=dItems[i].getDownloaded();
				if(fileSize>0 && downloaded>=0){
					data = fileSize-downloaded;
				}
			}
			totalData +=data;		 
		}
		boolean ok=true;
		// This only ever sets the full flag to true; nothing here clears it when space is
		// available again.
		if(!checkStorageSpace(totalData)){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		    SharedPreferences.Editor ed = prefs.edit();
		    ed.putBoolean(DMUtils.PREF_SDCARD_FULL, true);
			ed.commit();
			ok= false;
		}
		return ok;
	}


	public boolean checkStorageSpace(long saveDataRequired){
   		//check for available external storage space
   		Log.d("RP-DataStore", "checkStorageSpace");
		File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        
        // blockSize is a long, so these products are computed in 64 bits and large cards do not
        // overflow an int.
        long totalMemory = totalBlocks * blockSize;
        long availMemory = availableBlocks * blockSize;
        Log.d("RP-DataStore", "Total Memory (SDCard):" + totalMemory);
        Log.d("RP-DataStore", "Free Memory (SDCard):" + availMemory);
        Log.d("RP-DataStore", "saveDataRequired:" + saveDataRequired);
        
		long memoryLeft = availMemory-saveDataRequired;
		// The check is strict. With 4096-byte blocks and 1000 available, there are 4,096,000 free
		// bytes. A request for 2,000,000 leaves 2,096,000, which is not above 2,097,152, so this
		// returns false.
		if (memoryLeft > 2097152L) { //keep at least 2MB
          	return true;
		} else {
			Log.w("RP-DataStore", "checkStorageSpace: Not Enough Memory. memoryLeft:" + memoryLeft );
			return false;
		}      
    }

    

	private void checkForLowMemoryForDB() {
		//log the DB page size and maximum size (info only)
		long dbCurrentSize=mDB.getPageSize();
		long dbMaxSize=mDB.getMaximumSize();
		
		Log.i("RP-DataStore", "checkForLowMemoryForDB(info only): dbCurrentSize:" + dbCurrentSize);
		Log.i("RP-DataStore", "checkForLowMemoryForDB(info only): dbMaxSize:" + dbMaxSize);
	}
    	
	private String getColumnValue(Cursor cursor, String columnName) {
        return getColumnValue(cursor, columnName, null);
    }
    
    private String getColumnValue(Cursor cursor, String columnName, String def) {
        int index;
        try {
            index = cursor.getColumnIndexOrThrow(columnName);
        } catch (Exception e) {
            return def;
        }
        return cursor.getString(index);
    }
		
	
	public byte[] getIxdaVanArtwork(String imgPath) {
		File file = new File(imgPath);
		byte data[] = null;
		if (file != null && file.exists()) {
	        try {
	        	FileInputStream fis = new FileInputStream(file);
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            
	            int temp;
	            // The file is read one byte at a time until end of stream.
	            while((temp = fis.read()) != -1) {
	            	baos.write(temp);
	            }
	            data = baos.toByteArray();
	            baos.close();
	            fis.close();
	        } catch(Exception e) {
	        	e.printStackTrace();
	        }
	        // The same encryptionForIxdaVan call is applied before writing in
	        // saveAlbumArtToDatabase(int, byte[], String). It runs on whatever was read, which is
	        // null if reading failed.
	        data = BitmapUtils.encryptionForIxdaVan(data);
		}
        return data;
    }
	
	public boolean saveAlbumArtToDatabase(int album_id, String path, String album_thumbnail, String albumTitle){
		boolean ok =true;
		try {
			ContentValues value = new ContentValues();
	        // The art columns are filled only when path names an existing file.
	        if (path != null && !path.equals("")) {
	        	if (new File(path).exists()) {
	        		value.put("album_art", path);
	        		value.put("album_thumbnail", album_thumbnail);
	        	}
	        }
	        update("audio_album", value, "_id =?", 
	        		new String[] { String.valueOf(album_id) });
		}catch(SQLiteDiskIOException e){
			IMPUtil.diskIOAlert(mContext);
			ok = false;
		} catch(SQLiteFullException e){
			IMPUtil.diskFullAlert(mContext);
			ok = false;
		}
		return ok;
	}

	public boolean saveAlbumArtToDatabase(int album_id, byte data[], String albumTitle) {
    	boolean ok =false;
    	File ixdaVanFile = new File(IXDAVAN_STORAGE_DIR);
        if(!ixdaVanFile.exists()){
    		ixdaVanFile.mkdir();
    	}
    	
    	// The thumbnail is made from the raw image before encoding. The bitmap is recycled right
    	// after, so it must not be used past this point.
    	Bitmap bitmap = BitmapUtils.getBitmapFromBytes(data);
    	byte [] tn = BitmapUtils.miniThumbData(bitmap);
    	bitmap.recycle();
    	
    	data = BitmapUtils.encryptionForIxdaVan(data);
    	tn = BitmapUtils.encryptionForIxdaVan(tn);
    	
		String currentTime = String.valueOf(System.currentTimeMillis());
        // Names come from the current time in milliseconds, and the thumbnail sits next to the
        // image with a "-thumbnail" suffix.
        String filename = IXDAVAN_STORAGE_DIR + "/" + currentTime;
        String filename_tn = filename + "-thumbnail";
        
        // The database is updated only after both files are written. If the thumbnail write fails,
        // the image file stays on disk and the result is false.
        if(saveByteArrayToFile(data, filename) && saveByteArrayToFile(tn, filename_tn)){
        	ok = saveAlbumArtToDatabase(album_id, filename, filename_tn, albumTitle);
        }
        
        return ok;
    }
	    
    private boolean saveByteArrayToFile(byte data[], String filename){
    	File albumArtFile = new File(filename);
    	// Any earlier file at this name is removed before writing. The result is true only after
    	// the stream has been flushed and closed.
    	if(albumArtFile.exists()){
    		albumArtFile.delete();
    	}
    	
    	boolean ok= false;
    	FileOutputStream fos;
		try {
			fos = new FileOutputStream(filename);
			fos.write(data, 0, data.length);
			fos.flush();
			fos.close();
			ok=true;		
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return ok;
    }

    public String getImagePathById(int photo_id) {
        String img_path = null;
        Uri img_uri = ContentUris.withAppendedId(
        		MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo_id);
        
        Cursor img_cursor = mContentResolver.query(img_uri, new String[] {
                MediaStore.Images.Media.DATA },
                null, null, null);
        // Null is returned when MediaStore has no row for this id.
        if (!img_cursor.moveToFirst()) 
        	img_cursor.close();
        else {
            img_path = getColumnValue(
                    img_cursor, MediaStore.Images.Media.DATA);
            img_cursor.close();
        }
                
        return img_path;
    }   

    public Cursor getAudiosByIDs(int[] audio_ids) {
        Cursor cursor = mDB.rawQuery ("SELECT "
                + toSQLForSelectAudios()
                + " FROM audio_meta , audio_album , audio_artist WHERE "                
                + toSQLForWhereAudios() 
                + " AND audio_meta._id IN ( " + convertIDsToString( audio_ids ) + " ) "
                + " ORDER BY title , track_number", null);
        return cursor;
    }
    
    public int[] getAudioIDsByAlbumId(int album_id) {
    	return getAudioIDBySelection(new String[]{"album_id"}, new String[]{String.valueOf(album_id)});
    }
    
    public Cursor getAudiosByAlbumId(int album_id) {
        Cursor cursor =mDB.rawQuery("SELECT " + toSQLForSelectAudios() + " FROM audio_meta , audio_artist , audio_album "
                + "WHERE album_id = " + album_id + " AND " + toSQLForWhereAudios()
                + " ORDER BY track_number , title", null);
        
        return cursor;
    }
    
    public Cursor getAllAudios() {
    	// Returns null while the database is not open, so callers must handle a null cursor.
    	if(mDB!=null){
	        Cursor cursor = mDB.rawQuery("SELECT " + toSQLForSelectAudios() + " FROM audio_meta , audio_artist , audio_album "
	                + "WHERE " + toSQLForWhereAudios()
	                + " ORDER BY UPPER( title ) ", null);
	        
	        return cursor;
    	} else {
    		return null;
    	}
    }
    
    public int[] getAllAudioIDs() {
        Cursor cursor = getAllAudios();
        int[] all_audios = null;
        if (cursor != null) {
	        all_audios = getIdsFromCursor( "_id" , cursor );	        
	      }
        closeCurosr(cursor);
        return all_audios;
    }
    
    public Cursor getAudiosByRecentTime(long time) {
        Cursor cursor = mDB.rawQuery("SELECT " + toSQLForSelectAudios() + " FROM audio_meta , audio_artist , audio_album "
                + "WHERE " + toSQLForWhereAudios()
                + " AND last_modified >= ? ORDER BY last_modified DESC", new String[]{String.valueOf(time)});
        
        return cursor;
        
    }

    /** @return a Cursor with column names as: _id, album, album_art, artist, rp_count */
    public Cursor getAlbums() {
    	if(mDB!=null){	    
	    	Cursor cursor = mDB.rawQuery("SELECT audio_album._id , album , album_art " +
	    					", " +
	                    	"( SELECT artist FROM audio_artist , audio_artist_map " +
	                    	"WHERE audio_album._id = audio_artist_map.album_id " +
	                    	"AND audio_artist_map.artist_id = audio_artist._id) AS artist " +
	                    	", " + 
	                    	"(SELECT COUNT(*) FROM audio_meta , audio_artist " +
	                    	"WHERE audio_album._id = audio_meta.album_id " +
	                    	"AND audio_meta.artist_id = audio_artist._id) AS rp_count " +
	    					"FROM audio_album " +
	                    	"ORDER BY UPPER( album ) ", null);
	        
	    	return cursor;
    	} else {
    		return null;
    	}
    }
    
    public Cursor getAllArtists() {	    	
    	Cursor cursor = mDB.rawQuery("SELECT audio_artist._id , artist , " +
                    "( SELECT COUNT (*) FROM audio_artist_map " +
                    "WHERE artist_id = audio_artist._id) AS rp_count " +
                    "FROM audio_artist " +
                    "ORDER BY "+unknownToEndSQL("artist"), null);
    	return cursor;
    }
                        
    public Cursor getAllGenres() {
    	Cursor cursor = mDB.rawQuery("SELECT _id , genre , ( SELECT COUNT(*) " +
                    "FROM audio_meta AS B " +
                    "WHERE  A.genre =  B.genre ) AS rp_count " +
                    "FROM audio_meta AS A  " +
                    "GROUP BY genre " +
                    "ORDER BY "+ unknownToEndSQL("genre"), null);
        
    	return cursor;
    }

    public int[] getAudioIDsByGenre(String genre) {
    	return getAudioIDBySelection(new String[]{"genre"}, new String[]{genre});
    }
    
    public Cursor getAudioByIDs(int[] audio_ids) {

    	Cursor oCursor = mDB.query("audio_meta", AUDIO_META_COLUMNS, "_id IN ( " + convertIDsToString(audio_ids) +" ) ", null, null, null, null);

    	return oCursor;
    }
    
    public Cursor getAudiosByGenre(String genre) {
        Cursor cursor = mDB.rawQuery
        ("SELECT "
                + toSQLForSelectAudios()
                + " FROM audio_meta , audio_artist , audio_album "
                + "WHERE " 
                + toSQLForWhereAudios()
                + " AND genre = ? ORDER BY title , track_number", new String[]{genre});
        
        return cursor;
    }
    
    public int getAudioCountByArtistID(int artist_id) {
    	return getCountByWhere(new String[]{"artist_id"}, new String[]{String.valueOf(artist_id)});
    }
    
    public Cursor getAlbumsByArtistID(int artist_id) {    	
    	Cursor cursor = mDB.rawQuery("SELECT audio_album._id , album ,  "
                    + "( SELECT artist FROM audio_artist WHERE _id = artist_id ) AS artist, "
                    + " ( SELECT COUNT(*) FROM audio_meta "
                    + "WHERE artist_id = audio_artist_map.artist_id AND album_id = audio_artist_map.album_id ) AS rp_count "
                    + "FROM audio_artist_map , audio_album "
                    + "WHERE audio_artist_map.album_id = audio_album._id AND artist_id = " + artist_id + " "
                    + "ORDER BY audio_album.album", null);
        
    	return cursor;
    }
    
    public int[] getAudioIDsByArtistID(int artist_id) {
        int[] audio_ids = null;
        Cursor cursor = mDB.query ("audio_meta", new String[]{"_id"}, "artist_id = ?", 
                						new String[] { String.valueOf(artist_id) }, null, null, "title , track_number , album_id");
        if (null != cursor) {
            audio_ids = new int[cursor.getCount() ];
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                audio_ids[i] = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            closeCurosr(cursor);
        }      

        return audio_ids;
    }
    public int[] getAudioIDsByArtist(String artist) {
        int[] audio_ids = null;
        Cursor cursor = mDB.rawQuery(
                		" SELECT audio_meta._id FROM audio_meta , audio_artist "
                		+ "WHERE artist_id = audio_artist._id AND audio_artist.artist =? ORDER BY title", new String[]{artist});
        if (null != cursor) {
            audio_ids = new int[cursor.getCount() ];
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                audio_ids[i] = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            closeCurosr(cursor);
        }      

        return audio_ids;
    }

    public int[] getAudioIDsByArtistIDAndAlbumID(int artist_id, int album_id) {
    	 return getAudioIDBySelection(new String[]{"artist_id","album_id"}, new String[]{String.valueOf(artist_id), String.valueOf(album_id)});
    }
    
    public Cursor getAudiosByArtistIDAndAlbumID(int artist_id, int album_id) {
    	return mDB.rawQuery( " SELECT " + toSQLForSelectAudios()
	                + " FROM audio_meta , audio_artist , audio_album "
	                + "WHERE artist_id =? AND album_id =? AND " + toSQLForWhereAudios()
	                + " ORDER BY title , track_number", new String[]{String.valueOf(artist_id), String.valueOf(album_id)});
    }
    
    public Cursor getAudiosByArtistID(int artist_id) {
        Cursor cursor = mDB.rawQuery("SELECT " + toSQLForSelectAudios() + " FROM audio_meta , audio_album , audio_artist "
                + "WHERE " + toSQLForWhereAudios()
                + " AND artist_id =? ORDER BY title , track_number , album", new String[]{String.valueOf(artist_id)});
    
        return cursor;
    }
 
            
    public Cursor getAudiosByFolder(String folder_path) {

        Cursor cursor = mDB.rawQuery("SELECT " + toSQLForSelectAudios() + " FROM audio_meta , audio_album , audio_artist "
                + "WHERE " + toSQLForWhereAudios()
                + " AND _data LIKE ? ORDER BY title , track_number", new String[]{folder_path + File.separator + "%"});
        
        return cursor;
    }
    
    public String getAlbumArtByAlbumId(int album_id) {
        String album_art = null;
        String albumTitle = null;
        
        // When the current thread already holds the database lock, no lookup happens and null is
        // returned.
        if(mDB!=null && !mDB.isDbLockedByCurrentThread()){
	        Cursor cursor =mDB.query("audio_album", new String[]{"album", "album_art"}, "_id= ?", 
	                						new String[]{String.valueOf(album_id)}, null, null, null);
	        
	        if (cursor.getCount() > 0) {
	            if (cursor.moveToFirst()) {
	                album_art = cursor.getString(cursor.getColumnIndex("album_art"));
	                albumTitle = cursor.getString(cursor.getColumnIndex("album"));
	            }
	        } 
	        
	        // Fallback order: the stored album_art, then art from the provider looked up by album
	        // title, then a snapshot taken from a RealMedia track. Any art found is written back,
	        // using the same path for art and thumbnail.
	        if (null == album_art) {
	            album_art = getAlbumArtFromProvider(albumTitle);
	            if(album_art!=null){
		            updateAlbumArt(album_id, album_art, album_art);
	            } else  {
	            	closeCurosr(cursor);
	            	//fall back to a snapshot taken from a RealMedia track of the album
	                cursor = mDB.query("audio_meta", AUDIO_META_COLUMNS, "album_id =?", 
								new String[]{String.valueOf(album_id)}, "mime_type", null, null);
	                if (cursor.moveToFirst()) {
	                	String mime_type = cursor.getString(cursor.getColumnIndex("mime_type"));
	                	String filePath = cursor.getString(cursor.getColumnIndex("_data"));
	                	if(mime_type.equals("audio/x-pn-realaudio")  && !Constants.DisablePremiumFeatures){
	                		HelixRMScanner mHelixScanner = new HelixRMScanner(mContext);	
	                		
	                		Bitmap mBitmap = mHelixScanner.GetSnapshot(filePath);
	                		if(mBitmap!=null){
	                			// The snapshot file is named after the album id, so a later
	                			// snapshot for the same album reuses that path.
	                			album_art = DefaultAlbumThumbStoreDir + "/" + album_id;
	    	                	if(BitmapUtils.saveBitmapToFile(mBitmap, album_art)){
	    	                		updateAlbumArt(album_id, album_art, album_art);
	    	                	} else {
	    	                		// If the bitmap cannot be saved, the result is null and the
	    	                		// database is left unchanged.
	    	                		album_art = null;
	    	                	}
	                		}
	                	}
	                }
	            }
	         }
	        
	         closeCurosr(cursor);
         }

        return album_art;
    }
    
    
    
    public int getAlbumIDByAudioID(int audio_id){
    	// -1 means no track has this id.
    	int album_id = -1;
    	Cursor cursor = mDB.query("audio_meta", AUDIO_META_COLUMNS, "_id =? ", new String[]{String.valueOf(audio_id)}, null, null, null);
    	if (cursor != null) {
    		if (cursor.moveToFirst()) {
    			album_id = cursor.getInt(cursor.getColumnIndex("album_id"));
    		}
    		closeCurosr(cursor);
    	}
    	return album_id;
    }
}
