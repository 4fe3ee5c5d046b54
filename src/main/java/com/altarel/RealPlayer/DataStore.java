/*
 * Keeps one shared store that joins the Android media provider with a private SQLite database on
 * external storage, and serves audio, photo, video-thumbnail and download data to the rest of the
 * app. Audio lists and details come from content-resolver queries. Play counts and ratings, photo
 * and video thumbnail records, imported and blocked folders and the download queue live in local
 * tables, mostly reached through statements compiled once in prepareStatements. getAudioList,
 * getArtists, getAlbums, getGenres and getAudioPlaylists each replace one shared cursor and leave
 * it open, and the positional getters read rows of that cursor by index, so a list call must come
 * before the matching positional call. The constructor runs initDB, which opens the database,
 * applies version steps, creates tables and compiles statements, while cleanUp tears all of this
 * down on a background thread under the class lock.
 */
package com.altarel.RealPlayer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.telephony.TelephonyManager;

import com.altarel.streaming.DMUtils;
import com.altarel.streaming.Download;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Construction is private; getInstance(Context) is the entry point that also captures the context
 * and content resolver that most queries and initTables depend on.
 */
public class DataStore {
    private static final String TAG = "RP-DataStore";
    /**
     * Application context kept from getInstance(Context); initTables and deleteObsoleteFiles skip
     * their context-dependent work when it is null.
     */
    private static Context mContext = null;
    /**
     * Resolver behind every media-provider query in this class; only getInstance(Context) sets it,
     * and the cleanUp runnable clears it.
     */
    private static ContentResolver mContentResolver;
    /**
     * The single instance; the cleanUp runnable resets it to null, so a later getInstance call
     * builds a fresh one.
     */
    private static DataStore mInstance = null;

    public static final String EXTERNAL_STORAGE_DIR =
        Environment.getExternalStorageDirectory().toString();
    /**
     * Directory that holds the database file and both thumbnail directories below it.
     */
    public static final String DB_STORAGE_DIR =
        EXTERNAL_STORAGE_DIR + "/.helix.thumbnails";
    public static final String DOWNLOAD_STORAGE_DIR =
        EXTERNAL_STORAGE_DIR + "/rn-downloads";

    /**
     * Absolute path opened with SQLiteDatabase.openOrCreateDatabase, so the database sits on
     * external storage rather than in the app's private database directory.
     */
    private static final String DATABASE_NAME = DB_STORAGE_DIR+"/realplayer.db";

    /**
     * Target schema version compared with mDB.getVersion() in checkForUpgrade; raising it needs a
     * matching step there, because each step also writes its own version number.
     */
    private final int APP_DB_VERSION = 5;

    /**
     * Shared cursor set by the list methods and read by row position in the positional getters;
     * whoever replaces it closes the old one first.
     */
    private Cursor cursor;
    /**
     * Stays null until initDB opens the file; isDBInitialized reports on exactly this field.
     */
    private SQLiteDatabase mDB;

    /**
     * Free space, 2 * 1024 * 1024 = 2,097,152 bytes, that must remain on external storage after
     * all pending download bytes are subtracted in checkStorageSpace.
     */
    final long SDCARD_THRESHHOLD_MEMORY = 2 * 1024 * 1024;

    private final String VIDEO_TABLE_NAME = "VIDEO";
    private final String VIDEO_FOLDERS_IMPORTED_TABLE = "video_folders_imported";
    private final String VIDEO_FOLDERS_BLOCKED_TABLE = "video_folders_blocked";

    public final String PHOTO_TABLE_NAME = "PHOTO";
    public final String _ID = "_id";
    public final String MTIME = "mtime";
    public final String PATH = "path";
    public final String THUMBNAIL = "thumbnail";

    private final String PHOTO_FOLDERS_IMPORTED_TABLE = "photo_folders_imported";
    private final String PHOTO_FOLDERS_BLOCKED_TABLE = "photo_folders_blocked";

    private final String PREF_IMEI = "pref_imei";

    /**
     * Sentinel -1 meaning "no value given" for play count and rating in
     * updateAudioRatingsPlayCount, and "nothing found" in several reads.
     */
    public static final int DEFAULT = -1;

    /**
     * Statements are compiled once against mDB in prepareStatements and rebound on every call;
     * after closeDBStatements runs during cleanUp they cannot be used again.
     */
    private SQLiteStatement mQueryPhotoPathST;
    private SQLiteStatement mQueryPhotoIdByPathST;
    private SQLiteStatement mInsertPhotoST;
    private SQLiteStatement mInsertPhotoImportFoldersST;
    private SQLiteStatement mQueryPhotoImportFoldersST;
    private SQLiteStatement mInsertPhotoBlockedFoldersST;

    private SQLiteStatement mQueryVideoThumbPathST;
    private SQLiteStatement mInsertVideoThumbST;
    private SQLiteStatement mUpdateVideoThumbST;
    private SQLiteStatement mInsertVideoImportFoldersST;
    private SQLiteStatement mInsertVideoBlockedFoldersST;

    private SQLiteStatement mInsertPlayCountRatingsST;
    private SQLiteStatement mUpdatePlayCountRatingsST;
    private SQLiteStatement mDeletePlayCountRatingsST;

    private SQLiteStatement mInsertDownloadsST;
    private SQLiteStatement mQueryDownloadUrlST;
    private SQLiteStatement mQueryDownloadPathST;
    private SQLiteStatement mUpdateDownloadFilesizeST;
    private SQLiteStatement mUpdateDownloadStatusST;
    private SQLiteStatement mDeleteDownloadST;
    private SQLiteStatement mUpdateDownloadPriorityST;
    private SQLiteStatement mUpdateDownloadAutoFlagST;

    /**
     * File names stored in the PHOTO thumbnail column are resolved relative to this directory.
     */
    public static final String DefaultPhotoThumbStoreDir =
        DB_STORAGE_DIR + "/photothumb";
    /**
     * File names stored in the VIDEO thumbnail column are resolved relative to this directory.
     */
    public static final String DefaultVideoThumbStoreDir =
        DB_STORAGE_DIR + "/videothumb";

    private final int MOST_PLAYED_TRACKS_COUNT = 25;

    /**
     * Starts as "RD"; initTables may change it to "RD" followed by the saved device id. Statements
     * compiled after that point use the final name, and updateAudioRatingsPlayCount refuses to
     * write while the name is still plain "RD".
     */
    private String REALDATA_TABLE_NAME = "RD";
    private final String AUDIO_ID = "audio_id";
    private final String TITLE = "title";
    private final String PLAY_COUNT = "play_count";
    private final String RATINGS = "ratings";

    private final String DN_TABLE_NAME = "DOWNLOADS";
    private final String DN_URL = "download_url";
    private final String DN_LOCATION = "download_location";
    private final String DN_STATUS = "status";
    private final String DN_TYPE = "type";
    private final String DN_PRIORITY = "priority";
    private final String DN_FILE_SIZE = "file_size";
    private final String DN_DOWNLOADED = "downloaded";
    private final String DN_AUTO_DOWNLOAD = "autodownload";

    private Uri audio_uri = Audio.Media.EXTERNAL_CONTENT_URI;
    private Uri audio_genres_uri = Audio.Genres.EXTERNAL_CONTENT_URI;
    private Uri artists_uri = Audio.Artists.EXTERNAL_CONTENT_URI;
    private Uri albums_uri = Audio.Albums.EXTERNAL_CONTENT_URI;
    private Uri video_uri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;    
    private Uri playlist_uri = Audio.Playlists.EXTERNAL_CONTENT_URI;

    /**
     * Columns loaded for single tracks, for the shared cursor of getAudioList and for the
     * date-added queries; code here finds each column by name through getColumnIndex, not by these
     * positions.
     */
    String audio_projection[] = new String[] {
	     "_id",                 /* 0 */ 
	     "title",               /* 1 */
	     "album",               /* 2 */
	     "artist",              /* 3 */
	     "date_modified",       /* 4 */
	     "duration",            /* 5 */
	     "_data",               /* 6 */
	     "album_id",            /* 7 */
         "track"                /* 8 */
    };
    
	/**
	 * Runs initDB at once; if that leaves mDB null, getInstance(Context) calls initDB again on its
	 * next call.
	 */
	private DataStore() {
        LogEngine.v(TAG, "DataStore()");
        initDB();
	}

	/**
	 * Double-checked creation without a context: when this call is the one that creates the
	 * instance, mContext and mContentResolver are still unset, so initTables keeps the plain "RD"
	 * table name. Unlike the context variant, this one never retries initDB.
	 */
	public static DataStore getInstance() {
		if (mInstance == null) { 
		    synchronized (DataStore.class) {
		        if (mInstance == null) {
			        mInstance = new DataStore();
		        }
		    }
		}
        return mInstance;
	}

	/**
	 * To get the singelton instance of DataStore, keeping the application context
	 * and content resolver for later queries.
	 */
	public static DataStore getInstance(Context context) {
		LogEngine.d(TAG, "getInstance(context)");
        // The check, the creation and the retry all run under the class lock that the cleanUp
        // runnable also takes, so a teardown cannot interleave with them.
        synchronized (DataStore.class) {
            if (mInstance == null) { 
                // The application context is stored rather than the caller's, so the static field
                // does not hold on to a short-lived component.
                mContext = context.getApplicationContext();
                mContentResolver = context.getContentResolver();
                mInstance = new DataStore();
            }
            // Retries initDB when an earlier attempt left mDB null, for example when the
            // thumbnails folder could not be created.
            if (!isDBInitialized()) {
                mInstance.initDB();
            }
            return mInstance;
        }
	}

	/**
	 * Returns all the ID's present in the Cursor.
	 */
	public int[] getIdsFromCursor(String idStr, Cursor c) {
	    // Returns a zero-length array for a null cursor; otherwise the array has exactly
	    // getCount() slots, filled in row order from the first row. The cursor is left open and
	    // positioned past the last row, so closing it is the caller's job.
	    int ids[] = {};
	    if (c == null || c == null) {
	        return ids;
	    }
	    ids = new int[c.getCount()];
	    // If idStr is not one of the cursor's columns, getColumnIndex returns -1 and the first
	    // getInt call throws.
	    int idCol = c.getColumnIndex(idStr);
        int i = 0;
	    if(c.moveToFirst()) {
	        do {
                ids[i++] = c.getInt(idCol);
	        } while(c.moveToNext());
	    }
	    return ids;
	}

    /**
     * Returns all the ID's present in the Cursor.
     */
    public ArrayList<Integer> getIdsArrayListFromCursor(String idStr, Cursor c) {
        // List form of getIdsFromCursor with the same rules: empty on a null cursor, row order
        // kept, cursor left open for the caller.
        ArrayList<Integer> ids = new ArrayList<Integer>();

        if (c == null || c == null) {
            return ids;
        }
	    int idCol = c.getColumnIndex(idStr);
	    if(c.moveToFirst()) {
	        do {
                ids.add(Integer.valueOf(c.getInt(idCol)));
	        } while(c.moveToNext());
	    }
	    return ids;
    }

	/**
	 * Returns all the strings of the given column present in the Cursor.
	 */
	public String[] getStrFromCursor(String idStr, Cursor c) {
        // String form used for name lists; a NULL cell becomes a null entry at the same index, so
        // positions still line up with cursor rows.
        String str[] = {};
        if (c == null || c == null) {
            return str;
        }
        str = new String[c.getCount()];
        int idCol = c.getColumnIndex(idStr);
        int i = 0;
        if(c.moveToFirst()) {
            do {
                str[i++] = c.getString(idCol);
            } while(c.moveToNext());
        }
        return str;
	}

    /**
     * Binds the value into the given compiled statement and runs it: any matching row gives true,
     * and SQLiteDoneException, which simpleQueryForLong throws when no row matches, gives false.
     */
    private boolean exist(String path, SQLiteStatement st) {
        boolean retVal = true;

        st.bindString(1, path);
        try {
            st.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            retVal = false;
        }
        return retVal;
    }

    /**
	 * Closes the current cursor
	 */
	public void closeCursor() {
	    // Setting the field to null makes the positional getters fall back to their no-cursor
	    // results until a list method runs again.
	    LogEngine.v(TAG, "closeCursor()");
	    if (cursor != null) {
	        cursor.close();
	        cursor = null;
	    }
	}

    /**
     * Deactivating keeps the cursor object in the field, unlike closeCursor, so openCursor can
     * bring the same query back with requery.
     */
    public void closeAndPersistCursor() {
        LogEngine.v(TAG, "closeAndPersistCursor()");
        if (cursor != null) {
            cursor.deactivate();
        }
    }

    /**
     * Counterpart of closeAndPersistCursor: requery reloads the shared cursor's data; without a
     * cursor it does nothing.
     */
    public void openCursor() {
        LogEngine.v(TAG, "openCursor()");
        if (cursor != null) {
            cursor.requery();
        }
    }

    /**
     * Retrieves song information from the current cursor at the given position.
     */
	public RealMediaStore.MediaFile getAudioById(int id, int position) {
	    // Moves the shared cursor to the given row and builds the media item from that row's id,
	    // title, artist, album, duration and file path. The position must index the list from the
	    // call that set the cursor, such as getAudioList, whose projection carries all of these
	    // columns; a null cursor or any read failure yields the store's default error media
	    // instead of null.
	    if (cursor != null ) {
	        cursor.moveToPosition(position);
        }
	    RealMediaStore.MediaFile m = null;
	    RealMediaStore ms = RealMediaStore.getMediaStore();

        Cursor c = cursor;
        if (c == null) {
            LogEngine.e(TAG, "FATAL:Cursor should not be null here");
            m = ms.getDefaultErrorMedia();
        } else if (c != null) {
            try {
                int idCol = c.getColumnIndex(MediaStore.Audio.Media._ID);
                int titleCol = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int artistCol = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int albumCol = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int durationCol = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
                int uriCol = c.getColumnIndex(MediaStore.Audio.Media.DATA);
                m = ms.make(c.getInt(idCol));
                m.setTitle(c.getString(titleCol));
                m.setArtist(c.getString(artistCol));
                m.setAlbum(c.getString(albumCol));
                m.setDuration(c.getInt(durationCol));
                m.setUri(c.getString(uriCol));
            } catch (Exception e) {
                LogEngine.e(TAG, e.getMessage());
                m = ms.getDefaultErrorMedia();
            }
        }
        return m;
	}

    /**
     * Retrieves song information from the media database.
     */
	public RealMediaStore.MediaFile getAudioById(int id, boolean requiresRPMetaData, boolean requiresAlbumArt) {
        RealMediaStore.MediaFile m = null;
        RealMediaStore ms = RealMediaStore.getMediaStore();

        // Appending the id to the audio content URI addresses a single track, so the query returns
        // at most that one row.
        Uri my_audio_uri = ContentUris.withAppendedId(audio_uri, (long) id);
        Cursor c = mContentResolver.query(my_audio_uri, audio_projection, null, null, null);
        int albumID = -1;
        if (c != null) {
            int idCol = c.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleCol = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int albumCol = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int artistCol = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);            
            int mtimeCol = c.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
            int durationCol = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int uriCol = c.getColumnIndex(MediaStore.Audio.Media.DATA);
            int albumIDCol = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int trackNoCol = c.getColumnIndex(MediaStore.Audio.Media.TRACK);
            
            // Only the first row is read; if the track no longer exists the cursor is empty, m
            // stays null and the error media is returned below.
            if(c.moveToFirst()){            
                m = ms.make(c.getInt(idCol));
                m.setMtime(c.getLong(mtimeCol));
                m.setDuration(c.getInt(durationCol));
                m.setTitle(c.getString(titleCol));
                m.setArtist(c.getString(artistCol));                
                m.setAlbum(c.getString(albumCol));
                m.setUri(c.getString(uriCol));
                
                albumID = c.getInt(albumIDCol);
                m.setAlbumId(albumID);
                
                m.setTrackNumber(c.getInt(trackNoCol));
            }
            
            c.close();
        }
        if (m == null) {
            LogEngine.e(TAG, "FATAL:Cursor should not be null here");
            m = ms.getDefaultErrorMedia();
        } else {
            // Play count and rating come from the local per-device table and are applied only when
            // exactly one row exists for this audio id; otherwise the item keeps the values make()
            // gave it.
            if (requiresRPMetaData) {
                String[] columns = {PLAY_COUNT, RATINGS};
                String selection = AUDIO_ID + "=?";
                String selectionArgs[] =  {String.valueOf(id)};
                c = mDB.query(REALDATA_TABLE_NAME, columns, selection, selectionArgs, null, null, null);
                if ((c != null) && (c.getCount() == 1)) {
                    int playCountCol = c.getColumnIndex(PLAY_COUNT);
                    int ratingCol = c.getColumnIndex(RATINGS);
                    int playCount = DEFAULT;
                    int rating = DEFAULT;
    
                    if (c.moveToFirst()) {
                        playCount = c.getInt(playCountCol);
                        rating = c.getInt(ratingCol);
                    }
                    m.setPlayCount(playCount);
                    m.setRating(rating);
                }
                if (c != null) {
                    c.close();
                }
            }
            // A null art path leaves the item's thumbnail unchanged.
            if (requiresAlbumArt) {
                String albumArt = getAlbumArtByAlbumId(albumID);
                if (albumArt != null) {
                    m.setThumbnail(albumArt);
                }
            }
        }
        return m;
	}

    /**
     * Queries the albums provider for one album and returns its album_art path, or null when
     * albumID is -1, the album has no row, or the column is absent. The query runs before the -1
     * check, which is why that branch still closes the cursor.
     */
    public String getAlbumArtByAlbumId(int albumID) {
	    String[] projection = {
                "_id",                 /* 0 */ 
                "album",               /* 1 */
                "album_art"
	    };

        Uri my_audio_uri = ContentUris.withAppendedId(albums_uri, (long) albumID);
        String albumArt = null;
        Cursor c = mContentResolver.query(my_audio_uri, projection, null, null, null);
        if (albumID != -1) {
            if (c != null) {
                int count = c.getCount();
                if (count > 0) {
                    int albumArtCol = c.getColumnIndex("album_art");
                    if (c.moveToFirst() && albumArtCol >= 0) {
                        albumArt = c.getString(albumArtCol);
                    }
                } else {
                    LogEngine.e(TAG, "FATAL:getAudioById():cursor:count:" + count);
                }
                c.close();
            } else {
                LogEngine.e(TAG, "FATAL:getAudioById():cursor is NULL or records=0");
            }
        } else if (c != null) {
            c.close();
        }
        return albumArt;
	}

    /**
     * Removes a track everywhere this class tracks it: the provider row, the file on storage and
     * the local play-count/rating row. getAudioById runs first because the file path is needed
     * after the provider row is gone. The result reflects only the provider delete: true when at
     * least one row was removed.
     */
    public boolean deleteAudioById(int id) {
        RealMediaStore.MediaFile m = getAudioById(id, false, false); 
        Uri my_audio_uri = ContentUris.withAppendedId(audio_uri, (long) id);
        int val = mContentResolver.delete(my_audio_uri, null, null);
        LogEngine.v(TAG, "deleteAudioById:id: val" + id + ": " + val);
        File file = new File(m.getUri());
        synchronized (file) {
            if (file.exists()) {
                file.delete();
            }
        }
        // The local row is removed by audio id whatever the provider delete returned.
        mDeletePlayCountRatingsST.bindLong(1, (long) id);
        mDeletePlayCountRatingsST.execute();
        LogEngine.v(TAG, "deleteAudioById:id:" + id + " removed from db");
        if (val >= 1) {
            // file get deleted this notification will triger MediaProvider to delete its entry in DB.
            mContentResolver.notifyChange(Uri.parse("content://media"), null);
            return true;
        } else {
            return false;
        }
	}

	/**
	 * Replaces the shared cursor with a title-ordered query of all tracks and leaves it open, so
	 * getAudioById(id, position) can read row n for the n-th id returned here; upper(title) makes
	 * the order case-insensitive.
	 */
	public ArrayList<Integer> getAudioList() {
        closeCursor();
        Cursor c = mContentResolver.query(audio_uri, audio_projection, null, null, "upper(title)");
        cursor = c;
	    ArrayList<Integer> ids = getIdsArrayListFromCursor(Audio.Media._ID, c);
	    return ids;
	}

    /**
     * Same query and ordering, but the cursor is closed here and the shared cursor is left
     * untouched; suited to callers that need only the ids.
     */
    public ArrayList<Integer> getAudioList(boolean closeCursor) {
        Cursor c = mContentResolver.query(audio_uri, audio_projection, null, null, "upper(title)");
        ArrayList<Integer> ids = getIdsArrayListFromCursor(Audio.Media._ID, c);
        if (c != null) {
            c.close();
            c = null;
        }
        return ids;
    }

	/*
	 * Returns a list of audio files when requested based on the key and the type of audio(artist/album).
	 */
		private ArrayList<Integer> getAudioListByKey(String key, String KEY_COLUMN, String orderBy) {
    	// Exact-match lookup of tracks whose KEY_COLUMN equals key, returning ids only.
    	String[] columns = {Audio.Media._ID};
    	String selection = KEY_COLUMN + "=?";
    	// A null key is replaced by the two-character text '' so that no null is bound as a
    	// selection argument; it then matches only values equal to that text.
    	String selectionArgs[] =  {(key == null ? "''" : key)};

        // track holds a number and is sorted as stored; any other column is wrapped in upper() for
        // case-insensitive text order. So getAudioListByAlbum returns track order and
        // getAudioListByArtist title order.
        Cursor c = mContentResolver.query(audio_uri, columns, selection, selectionArgs,
        		(orderBy.equals("track") ? orderBy : "upper("+orderBy+")"));
    	ArrayList<Integer> ids = getIdsArrayListFromCursor(Audio.Media._ID,c);
    	c.close();
    	return ids;
	}

    /**
     * Reads an integer column from the shared cursor at the given row; this is how album counts
     * per artist and song counts per album are read from the lists of getArtists and getAlbums.
     * Returns 0 when no shared cursor is open.
     */
    private int getAudioContentCountByKey(String key, String KEY_COLUMN, int position) {
        Cursor c = cursor;
        if (c != null) {
            int keyCountCol = c.getColumnIndex(KEY_COLUMN);
            c.moveToPosition(position);
            return c.getInt(keyCountCol);
        }
        return 0;
    }
    /**
     * Reads a text column from the shared cursor at the given row; returns an empty string when no
     * shared cursor is open.
     */
    public String getStringByName(String KEY_COLUMN, int position) {
        Cursor c = cursor;
        if (c != null) {
            int keyCountCol = c.getColumnIndex(KEY_COLUMN);
            c.moveToPosition(position);
            return c.getString(keyCountCol);
        }
        return "";
            
    }
    
    /**
     * Reads album art from whatever row the shared cursor is already on, without moving it, so a
     * positional call such as getStringByName or getAudioCountByAlbum on the cursor from getAlbums
     * must come first. Returns null when no shared cursor is open.
     */
    public String getAlbumArtByAlbum(String album) {
        String s = null; 
        if (cursor == null) {
            return s;
        }
        Cursor c = cursor;
        int albumArtCol = c.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART);
        s = c.getString(albumArtCol);
        return s;
    }
    /*
     * Returns a list of audio files of an artist, sorted by title.
     */
	public ArrayList<Integer> getAudioListByArtist(String artist) {
		String KEY_COLUMN = Audio.AudioColumns.ARTIST;
		return getAudioListByKey(artist, KEY_COLUMN, Audio.Media.TITLE);
	}
	
	/**
	 * NUMBER_OF_ALBUMS is only in the projection of getArtists, so the position must index that
	 * list.
	 */
	public int getAlbumCountByArtist(String artist, int position) {
	    String KEY_COLUMN = Audio.ArtistColumns.NUMBER_OF_ALBUMS;
        return getAudioContentCountByKey(artist, KEY_COLUMN, position);
    }

	/*
	 * Returns a list of all audio files based on album, by sort order of track
	 */
	public ArrayList<Integer> getAudioListByAlbum(String album) {
	    String KEY_COLUMN = Audio.AlbumColumns.ALBUM;
		return getAudioListByKey(album, KEY_COLUMN, Audio.Media.TRACK);
	}	

    /**
     * NUMSONGS is only in the projection of getAlbums, so the position must index that list.
     */
    public int getAudioCountByAlbum(String album, int position) {
        String KEY_COLUMN = Audio.AlbumColumns.NUMSONGS;
        return getAudioContentCountByKey(album, KEY_COLUMN, position);
    }

    /**
     * Get audio list by a specific genre
 * @param genre The string indicating the genre from which we have to get the
     * list of songs.
	 * @return Array list of id's for all the songs present in the 
	 * passed 'genre'
	 */
	public int[] getAudioListByGenre(String genre) {
   	 	// Two steps: find the genre id by exact name, then list that genre's member tracks ordered
   	 	// by title. Returns null, not an empty array, when the genres query gives no cursor or the
   	 	// member query throws; an unknown name leaves genreID at -1 and the members URI is built
   	 	// with that value.
   	 	int ids[] = null;
   	 	String[] projection = { Audio.Genres._ID, Audio.GenresColumns.NAME };
		String selection = Audio.GenresColumns.NAME + "=?";
    	String selectionArgs[] =  {(genre == null ? "''" : genre)};
    	Cursor c = mContentResolver.query(audio_genres_uri, projection, selection, selectionArgs, "upper(" + Audio.Genres.NAME +")");
		if(c != null){
			int genreIDCol = c.getColumnIndex(Audio.Genres._ID);
			int genreID = DEFAULT;
			if(c.moveToFirst()){
				genreID = c.getInt(genreIDCol);
			}
			c.close();
            c = null;
	        try {
	            String[] projection1 = { Audio.Media._ID };
	            // Genre members live under their own URI per genre id on the external volume.
	            Uri uri = Audio.Genres.Members.getContentUri("external", genreID);
	            if(uri != null) {
                    c = mContentResolver.query(uri, projection1, null, null, "upper(" + Audio.Media.TITLE +")");
	            }
	            if(c != null) {
		            ids = getIdsFromCursor(Audio.Media._ID, c);
	            }
	        }
	        catch (Exception e) {
	            // Returning from the catch still runs the finally block, so the members cursor is
	            // closed on this path too.
	            return ids;
	        } finally {
                if (c != null) {
                    c.close();
                    c = null;
                }
	        }
		}
		return ids;
	}

    /**
     * The method returns the List of Audio IDs for the genre at the given position of the current cursor
     * @param genre The name of the genre
     * @return An arraylist of IDs.
     */
    public ArrayList<Integer> getAudioListByGenre(String genre, int position) {
        // Takes the genre id from the shared cursor at the given row, which getGenres sets with
        // _ID in its projection; with no shared cursor genreID stays -1. Returns null when the
        // member query gives no cursor or throws.
        Cursor c = cursor;
        ArrayList<Integer> ids = null;
        int genreIDCol = DEFAULT;
        int genreID = DEFAULT;
        if (c != null ) {
            genreIDCol = c.getColumnIndex(Audio.Genres._ID);
            c.moveToPosition(position);
            genreID = c.getInt(genreIDCol);
        }
        c = null;
        try {
            String[] projection = { Audio.Media._ID };
            Uri uri = Audio.Genres.Members.getContentUri("external", genreID);
            if(uri != null) {
                    c = mContentResolver.query(uri, projection, null, null, "upper(" + Audio.Media.TITLE +")");
            }
            if(c != null) {
                ids = getIdsArrayListFromCursor(Audio.Media._ID, c);
            }
        } catch (Exception e) {
            return ids;
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        return ids;
    }

    /**
     * Get all audio files without a rating,
     * sorted by title.
     * @return Array list of the ID's of the unrated audio files sorted by title.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<Integer> getAudioListByZeroRating() {
        // "Zero rating" means no local row with rating 1 or higher; tracks that have no local row
        // at all therefore count as unrated too.
        String[] columns1 = {AUDIO_ID};
        String selection = RATINGS + ">=?";
        String selectionArgs[] =  {"1"};

        // Only membership in the rated set is used later, so the order of this query has no effect
        // on the result.
        Cursor c = mDB.query(REALDATA_TABLE_NAME, columns1, selection, selectionArgs, null, null, "upper(" + TITLE + ")");

        HashSet<Integer> AudioWithRating = null;
        if (c != null) {
            AudioWithRating = new HashSet<Integer>(c.getCount());
            int[] ids = new int[c.getCount()];
            int idCol = c.getColumnIndex(AUDIO_ID);
            int i = 0;
            if(c.moveToFirst()) {
                do {
                    ids[i] = c.getInt(idCol);
                    AudioWithRating.add(ids[i]);
                    i++;
                } while(c.moveToNext());
            }
            c.close();
            ids = null;
        }

        if (AudioWithRating == null) {
            AudioWithRating = new HashSet<Integer>(0);
        }

        // get all audio
        String[] columns2 = {Audio.Media._ID, Audio.Media.TITLE};

        // Every track the provider knows, as a map from id to title, from which the rated ids are
        // removed below.
        Cursor c1 = mContentResolver.query(audio_uri, columns2, null, null, "upper(" + Audio.Media.TITLE + ")");

        TreeMap<Integer,String> AllAudioMap = new TreeMap<Integer,String>();

        if (c1 != null) {
            int idCol = c1.getColumnIndex(Audio.Media._ID);
            int titleCol = c1.getColumnIndex(Audio.Media.TITLE);
            int i = 0;
            if(c1.moveToFirst()) {
                do {
                    AllAudioMap.put(c1.getInt(idCol), c1.getString(titleCol));
                    i++;
                } while(c1.moveToNext());
            }
            c1.close();
        }
        for (Integer elem : AudioWithRating) {
            AllAudioMap.remove(elem);
        }
        AudioWithRating.clear();

        ArrayList<Map.Entry<Integer, String>> audioList = new ArrayList(AllAudioMap.entrySet());       
        // Sorts the remaining entries by title ignoring case. Example: provider ids 3 "beta", 5
        // "Alpha", 7 "gamma" with only 7 rated leave {3, 5}, sorted to "Alpha", "beta", so the
        // result is [5, 3].
        Collections.sort(audioList, new Comparator<Map.Entry<Integer, String>>(){
            public int compare(Map.Entry<Integer, String> o1, Map.Entry<Integer, String> o2) {
                String first = o1.getValue();
                String second = o2.getValue();
                return first.compareToIgnoreCase(second);
            }});
        AllAudioMap.clear();
    
        if (audioList == null || audioList.size() == 0) {
            return new ArrayList<Integer>(0);
        } else {
            ArrayList<Integer> ids = new ArrayList<Integer>(audioList.size());
            Iterator<Map.Entry<Integer,String>> i = audioList.iterator();
            while(i.hasNext()) {
                ids.add(i.next().getKey());
            }
            audioList.clear();
            return ids;
        }
    }

	/*
	 * Returns a list of all audio files have a specific rating.
	 * sorted by title.
	 */
	public ArrayList<Integer> getAudioListByRating(int rating) {
	    
        // 0 delegates to the unrated path; any other value matches that exact rating in the local
        // table in title order. These ids come from the local table alone and are not checked
        // against the provider.
        if (rating == 0) {
            return getAudioListByZeroRating();
        } else {
            String[] columns = {AUDIO_ID};
            String selection = RATINGS + "=?";
            String selectionArgs[] =  {String.valueOf(rating)};

            Cursor c = mDB.query(REALDATA_TABLE_NAME, columns, selection, selectionArgs, null, null, "upper(" + TITLE + ")");
            ArrayList<Integer> ids = getIdsArrayListFromCursor(AUDIO_ID,c);
            if (c != null) {
                c.close();
            }
            return ids;
        }
	}    

	/*
	 * Returns a list of all audio files sorted by play count.
	 * 
	 */
	public ArrayList<Integer> getAudioListByPlayCount(int trackCount) {
        // Returns ids with a play count of at least 1 that still exist in the provider, most
        // played first. Step one joins local ids with provider ids; step two re-reads local rows
        // ordered by play count and keeps only the joined ids.
        ArrayList<Integer> ids = new ArrayList<Integer>();
	    String[] columns = {AUDIO_ID};
	    String selection = PLAY_COUNT + ">=?";
	    String selectionArgs[] =  {"1"};

        // Both cursors are ordered by the id the joiner compares, AUDIO_ID locally and _ID in the
        // provider.
        Cursor realDataCursor = mDB.query(REALDATA_TABLE_NAME, columns, selection, selectionArgs, null, null, AUDIO_ID);
        Cursor allSongsCursor = mContentResolver.query(audio_uri, new String[]{Audio.Media._ID}, null, null, Audio.Media._ID);

        // If either side is missing or empty there is nothing to join, so both cursors are closed
        // and an empty list returned.
        if ((realDataCursor == null) || (allSongsCursor == null) ||
            (realDataCursor.getCount() == 0) || (allSongsCursor.getCount() == 0)) {
            if (realDataCursor != null) {
                realDataCursor.close();
            }
            if (allSongsCursor != null) {
                allSongsCursor.close();
            }
            return ids;
        }
        ArrayList<Integer> realDataIDs = new ArrayList<Integer>();
        @SuppressWarnings("rawtypes")
        RPCursorJoiner joiner = new RPCursorJoiner(realDataCursor,   new String[]{AUDIO_ID},
                                                   allSongsCursor, new String[]{Audio.Media._ID});
        if (joiner != null) {            
            for (RPCursorJoiner.Result joinerResult : joiner) {
                switch (joinerResult) {
                    // BOTH marks an id present on both sides; column 0 is AUDIO_ID, the only
                    // projected local column, at the row the joiner stopped on.
                    case BOTH:
                        realDataIDs.add(Integer.valueOf(realDataCursor.getInt(0)));
                        break;
                }
            }
        } else {
            if (realDataCursor != null) {
                realDataCursor.close();
            }
            if (allSongsCursor != null) {
                allSongsCursor.close();
            }
            return ids;
        }

        realDataCursor.close();
        allSongsCursor.close();

        // Grouping by upper(title) yields one row per case-insensitive title, and the groups are
        // then ordered by play count, highest first. Example: local rows (audio 4, count 9),
        // (audio 8, count 5), (audio 2, count 3) where 8 is gone from the provider give a joined
        // set {2, 4} and a result of [4, 2].
        realDataCursor = mDB.query(REALDATA_TABLE_NAME,
                                   columns,
                                   selection,
                                   selectionArgs,
                                   "upper(" + TITLE + ")",
                                   null,
                                   PLAY_COUNT + " DESC");
        LogEngine.v(TAG, "getAudioListByPlayCount:After joining, realDataIDs.size():" + realDataIDs.size());
        LogEngine.v(TAG, "getAudioListByPlayCount:realDataCursor sorted by title:realDataCursor.getCount:" + realDataCursor.getCount());
        
        if (realDataCursor != null) {
            if (realDataCursor != null) {
                int idCol = realDataCursor.getColumnIndex(AUDIO_ID);
                if(realDataCursor.moveToFirst()) {
                    do {
                        int audio_id = realDataCursor.getInt(idCol);
                        LogEngine.v(TAG, "Loop: audio_id:" + audio_id);
                        // contains on an ArrayList scans it linearly, once per local row.
                        if (realDataIDs.contains(audio_id)) {
                            ids.add(audio_id);
                            LogEngine.v(TAG, "Loop: Adding audio_id:" + audio_id);
                        }
                    } while(realDataCursor.moveToNext());
                }

                realDataCursor.close();
            }
            realDataIDs.clear();
            LogEngine.v(TAG, "getAudioListByPlayCount:ids.size():" + ids.size());
        }
        return ids;
	}
    
	// Returns the List of audio files based on the pref_recently_ad_key value.
	public ArrayList<Integer> getAudioListByAddedon(Context context) {
		// The preference value chooses the window start: 0 uses the stored sync-session time, 1
		// the last 14 days, 2 the last 60 days; any other number falls through to the stored time.
		// A non-numeric value makes parseInt throw NumberFormatException.
		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        int key = Integer.parseInt(sh.getString("pref_recently_ad_key", "0"));
        long startTime=sh.getLong(RealMediaStore.SYNC_SESSION_CONTEXT,0);
        long current_time = System.currentTimeMillis();
        LogEngine.v(TAG, "getAudioListByAddedon:key:" + key);
        switch(key) {
            case 0:
                break;
            case 1:
                // 2*7*24*60*60*1000 = 1,209,600,000 ms fits in an int, while the 60-day value of
                // 5,184,000,000 ms would not, which is why the next case starts from a long
                // literal.
                startTime = current_time - 2*7*24*60*60*1000;
                break;
            case 2:
                startTime = current_time - 60L*24*60*60*1000;
                break;
        }
        LogEngine.v(TAG, "getAudioListByAddedon:startTime:" + startTime);
        // 0 means no usable start: key 0 (or an unknown key) with no stored sync time gives an
        // empty list.
        if(startTime==0) {
			return new ArrayList<Integer>(0);
		}
        
        return getAudioListByAddedon(context, startTime);
	}
	
	/**
	 * Counts tracks added at or after startTime. Dropping the last three digits turns milliseconds
	 * into seconds, for example 123456 becomes "123"; a value of three or fewer digits is passed
	 * unchanged. This count uses the passed context's resolver rather than the stored one.
	 */
	public int getAudioCountByAddedOn(Context context, long startTime) {
    	String time = String.valueOf(startTime);
    	if(time.length() > 3) {
    		time = time.substring(0, time.length()-3);
    	}
		// MediaStore DATE_ADDED holds seconds, which is why the millisecond value was shortened
		// above.
		String selection = MediaStore.Audio.Media.DATE_ADDED + ">=?"; 
    	String selectionArgs[] =  {time};

    	Cursor c = context.getContentResolver().query(audio_uri, audio_projection, selection, selectionArgs, "upper(" + Audio.Media.TITLE + ")");
        int count = 0;
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
	}
	
	/**
	 * Same window rule as the count method, but returns the matching ids ordered by title and
	 * closes its cursor.
	 */
	public ArrayList<Integer> getAudioListByAddedon(Context context, long startTime) {
	    // remove 3 digits from the end.
    	String time = String.valueOf(startTime);
    	if(time.length() > 3) {
    		time = time.substring(0, time.length()-3);
    	}
		String selection = MediaStore.Audio.Media.DATE_ADDED + ">=?"; 
    	String selectionArgs[] =  {time};

        /* Audio */
        Cursor c = mContentResolver.query(audio_uri, audio_projection, selection, selectionArgs, "upper(" + Audio.Media.TITLE + ")");
        ArrayList<Integer> ids = getIdsArrayListFromCursor(Audio.Media._ID, c);
        if (c != null) {
            c.close();
            c = null;
        }
    	    	
    	return ids;
	}
	
	/**
	 * Returns title-ordered ids of tracks under the folder saved in pref_playBackFolder, or an
	 * empty list when that preference is unset.
	 */
	public ArrayList<Integer> getAudioListByFolder(Context context) {
        ArrayList<Integer> ids = new ArrayList<Integer>(0);

		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String folderPath = sh.getString("pref_playBackFolder",null);

        if (folderPath == null) {
            return ids;
        }

        String[] projection = {Audio.Media._ID};
        String selection = Audio.Media.DATA + " LIKE ?";
        // The trailing % turns this into a prefix match on the stored file path; SQLite LIKE also
        // treats any % or _ inside folderPath as wildcards.
        String []selectionArgs = { folderPath + "%"};
        Cursor c = mContentResolver.query(audio_uri, projection, selection, selectionArgs, "upper(" + Audio.Media.TITLE + ")");
        if (c != null && c.getCount() > 0) {
            ids = getIdsArrayListFromCursor(Audio.Media._ID,c);
        }
        if (c != null) {
            c.close();
        }

        return ids;
	}

	/**
	 * Replaces the shared cursor with all playlists ordered by name, keeping _ID so that index i
	 * of the returned names is row i for getAudioListByPlaylistPos and getPlaylistTrackCount.
	 */
	public String[] getAudioPlaylists(Context context) {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
		Cursor c = mContentResolver.query(playlist_uri,
				new String[]{Audio.Playlists._ID, Audio.Playlists.NAME}, null, null, "upper(" + Audio.Playlists.NAME +")");

        cursor = c;
		String[] playlists = getStrFromCursor(Audio.Playlists.NAME, c);
		return playlists;
	}

	/**
	 * Function that returns list of audio ids of a selected playlist
	 * @param pos - Position where the Playlist was selected 
	 * @return Array list of id's for all the audids present in the 
	 * passed 'Playlist'
	 */
    public ArrayList<Integer> getAudioListByPlaylistPos(int pos) {
        // Reads the playlist id at pos from the shared cursor and returns its member audio ids; no
        // sort order is requested, so the provider's default order applies. With no shared cursor
        // or no member cursor the list is empty.
        ArrayList<Integer> list = null;
        if (cursor == null) {
            list = new ArrayList<Integer> (0);
        } else {
            cursor.moveToPosition(pos);
            int idCol = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int playlistId = cursor.getInt(idCol);
      
            String[] columns = { Audio.Playlists.Members.AUDIO_ID };
            Cursor c = mContentResolver.query(Audio.Playlists.Members.getContentUri("external", playlistId),
                    columns, null, null, null);
            if(c != null) {
                list = getIdsArrayListFromCursor(Audio.Playlists.Members.AUDIO_ID, c);
                c.close();
                c = null;
            }
            else {
                list = new ArrayList<Integer> (0);
            }
        }
        return list;
    }

    /**
     * Same lookup as getAudioListByPlaylistPos, but returns the member count only, 0 when no
     * cursor is available.
     */
    public int getPlaylistTrackCount(int pos) {
        int count = 0;
        if (cursor == null) {
            count = 0;
        } else {
            cursor.moveToPosition(pos);
            int idCol = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int playlistId = cursor.getInt(idCol);
                    
            String[] columns = { Audio.Playlists.Members.AUDIO_ID };
            Cursor c = mContentResolver.query(Audio.Playlists.Members.getContentUri("external", playlistId),
                    columns, null, null, null);
            if(c != null) {
                count = c.getCount();
                c.close();
                c = null;
            }
            else {
                count = 0;
            }
        }
        return count;
    }


	/**
	 * Gets the Id from a media file.
	 */
	public int getAudioIdByPath(String path) {
	    // Exact match on the stored file path; returns -1 unless exactly one track matches.
	    int id = DEFAULT;
	    String[] projection = { Audio.Media._ID };
	    String selection = android.provider.MediaStore.Audio.Media.DATA
	            + "=?";
	    String[] selectionArgs = { path };
	    Cursor c = mContentResolver.query(audio_uri, projection, selection, selectionArgs, null);
	    if ((c != null) && (c.getCount() == 1)) {
	        int idCol = c.getColumnIndex(Audio.Media._ID);
	        if (c.moveToFirst()) {
	            id = c.getInt(idCol);
	        }
	    }
	    if (c != null) {
	        c.close();
	        c = null;
	    }
	    return id;
	}

	/* Get a list of artists */
	public String[] getArtists() {
        // The shared cursor keeps NUMBER_OF_ALBUMS next to each artist name, for
        // getAlbumCountByArtist.
        String[] columns = {Audio.ArtistColumns.ARTIST, Audio.ArtistColumns.NUMBER_OF_ALBUMS};
		
		closeCursor();
		Cursor c = mContentResolver.query(artists_uri, columns, null, null, "upper(artist)");
		cursor = c;
		return getStrFromCursor(Audio.AudioColumns.ARTIST, c);
	}

	/* Get a list of albums */
	public String[] getAlbums() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
		// NUMSONGS and ALBUM_ART stay on the shared cursor for getAudioCountByAlbum and
		// getAlbumArtByAlbum.
		String[] projection = { Audio.AlbumColumns.ALBUM, Audio.AlbumColumns.ARTIST, Audio.AlbumColumns.NUMSONGS, Audio.AlbumColumns.ALBUM_ART};
		Cursor c = mContentResolver.query(albums_uri, projection, null, null,
		    "upper(" + Audio.Albums.ALBUM + ")");
		
		cursor = c;
		String[] albums = getStrFromCursor(Audio.AlbumColumns.ALBUM, c);
		return albums;
	}

	/* Get a list of genres */
	public String[] getGenres() {
        // _ID is projected so that getAudioListByGenre(genre, position) can read the genre id from
        // the shared cursor.
        closeCursor();
        String[] projection = { Audio.Genres._ID, Audio.GenresColumns.NAME };
        Cursor c = mContentResolver.query(audio_genres_uri, projection, null, null, "upper(" + Audio.Genres.NAME +")");
		String[] genres = getStrFromCursor(Audio.GenresColumns.NAME, c);
		cursor = c;
		return genres;
	}

    /**
     * Passing DEFAULT as play count leaves the stored count unchanged while the rating is
     * replaced.
     */
    public void updateAudioRating(int id, String title, int rating) {
            updateAudioRatingsPlayCount(id, title, DEFAULT,rating);
    }

    /**
     * The given value is an increment added to the stored count, not a new total.
     */
    public void updateAudioPlayCount(int id, String title, int playCount) {
            updateAudioRatingsPlayCount(id, title, playCount, DEFAULT);
    }

    /**
     * Updates the single local row for this id or inserts one. Play count is added to the stored
     * count, rating replaces it, and DEFAULT keeps the stored value. Example: stored count 4 and
     * rating 3, then updateAudioPlayCount(id, t, 1) stores count 5 and rating 3.
     */
    private void updateAudioRatingsPlayCount(int id, String title, int playCount, int rating) {
        // While the table name is still plain "RD" (no saved device id, or initTables ran without
        // a context) nothing is written.
        if (REALDATA_TABLE_NAME.equals("RD")) {
            LogEngine.e(TAG, "updateAudioRatingsPlayCount: RealData table is RD");
            return;
        }
        String[] columns = {PLAY_COUNT, RATINGS};
        String selection = AUDIO_ID + "=?";
        String selectionArgs[] =  {String.valueOf(id)};
        Cursor c = mDB.query(REALDATA_TABLE_NAME, columns, selection, selectionArgs, null, null, null);

        // Exactly one row takes the update path; zero rows, or any other count, takes the insert
        // path.
        if ((c != null) && (c.getCount() == 1)) {
            int playCountCol = c.getColumnIndex(PLAY_COUNT);
            int ratingCol = c.getColumnIndex(RATINGS);
            int tplayCount = DEFAULT;
            int tRating = DEFAULT;
                        
            if (c.moveToFirst()) {
                tplayCount = c.getInt(playCountCol);
                tRating = c.getInt(ratingCol);
            }
                    
            if (playCount != DEFAULT) {
                tplayCount += playCount;
            }
            if (rating == DEFAULT) {
                rating = tRating;
            }

            mUpdatePlayCountRatingsST.bindLong(1, (long)tplayCount);
            mUpdatePlayCountRatingsST.bindLong(2, (long)rating);
            mUpdatePlayCountRatingsST.bindLong(3, (long)id);
            mUpdatePlayCountRatingsST.execute();
        } else {
            // A new row stores 0 for any value passed as DEFAULT, so updateAudioRating(id, t, 5)
            // on an unseen track inserts count 0 and rating 5.
            if (playCount == DEFAULT) {
                playCount = 0;
            }
            if (rating == DEFAULT) {
                rating = 0;
            }
            mInsertPlayCountRatingsST.bindLong(1, (long)id);
            mInsertPlayCountRatingsST.bindString(2, title);
            mInsertPlayCountRatingsST.bindLong(3, (long)playCount);
            mInsertPlayCountRatingsST.bindLong(4, (long)rating);
            mInsertPlayCountRatingsST.executeInsert();
        }
        if (c != null) {
            c.close(); 
            c = null;
        }
    }

    /**
     * Creates or refreshes the mini thumbnail of a video file.
     *
     */
    synchronized public void scanVideoFile(Context context, String path) {

        // Rebuilds the mini thumbnail of one video whatever its current state: makes sure a VIDEO
        // row exists, deletes any old thumbnail file, captures a frame (or falls back to the
        // default image) and stores the resulting file name on the row. The whole method holds
        // this object's lock.
        if (context == null) {
            return;
        }
        if (path == null) {
            return;
        }
        // First check whether a Database entry already exists. If not create one
        String thumbFileName = null;

        boolean entryExists = false;

        String[] columns = {THUMBNAIL};

        String selection = PATH + "=?";

        String[] selectionArgs = {path};

        // Exactly one matching row counts as an existing entry, and its stored file name is reused
        // below.
        Cursor c = mDB.query(VIDEO_TABLE_NAME, columns, selection, selectionArgs,
                             null, null, null);

        if ((c != null) && (c.getCount() == 1)) {
            entryExists = true;

            int thumbCol = c.getColumnIndex(THUMBNAIL);

            if (c.moveToFirst()) {
                thumbFileName = c.getString(thumbCol);
            }
        }

        if (c != null) {
            c.close();
            c = null;
        }

        // A placeholder row with an empty thumbnail name is inserted so the UPDATE by path at the
        // end has a row to change.
        if (!entryExists) {
            mInsertVideoThumbST.bindString(1, path);
            mInsertVideoThumbST.bindString(2, "");

            mInsertVideoThumbST.executeInsert();
        }

        // Create the default Thumbnail and extract the Minithumbnail before creating a
        // minithumbnail
        Bitmap defThumbnail = BitmapFactory.decodeResource(context.getResources(),
                                                           R.drawable.missing_video);

        // The default image is prepared before capture so it can be written whenever capture or
        // saving fails.
        defThumbnail = BitmapUtils.extractMiniThumbnail(defThumbnail);

        // If a thumbnail file already exists for this video, delete it before it is recreated.
        String thumbPathDir = DataStore.DefaultVideoThumbStoreDir + "/";

        if ((thumbFileName != null) && (thumbFileName.length() != 0)) {
            File file = new File(thumbPathDir + thumbFileName);

            if (file.exists()) {
                file.delete();
            } // if
        } // if

        // Need to create Minithumbnail for the Video.
        LogEngine.v(TAG, "scanVideoFile():Video uri: :" + path);
        String finalThumbName = null;
        // A new name comes from the current time in milliseconds; an existing name is kept so the
        // row's reference stays the same.
        if ((thumbFileName == null) || (thumbFileName.length() == 0)) {
            finalThumbName = String.valueOf(System.currentTimeMillis());
        } else {
            finalThumbName = thumbFileName; // Delete the existing file and reuse.
        }

        boolean result = false;

        Bitmap b = createVideoThumbnail(path);

        // The captured bitmap is recycled in finally once its bytes are encoded, whether or not
        // saving succeeded.
        if (b != null) {
            byte[] data = BitmapUtils.miniThumbData(b);

            try {
                result = BitmapUtils.saveMiniThumbToFile(data, thumbPathDir + finalThumbName);
            } catch (IOException ioe) {
                result = false;
                LogEngine.d(TAG, "scanVideoFile:Cannot save thumbFile:" +
                                   ioe.getMessage());
            } catch (Exception e) {
                result = false;
                LogEngine.d(TAG, "scanVideoFile:Cannot save thumbFile:" +
                                   e.getMessage());
            } finally {
                data = null;
                b.recycle();
            }
        }

        // Capture failed, returned no frame or could not be saved, so the default mini thumbnail
        // is written under the same name.
        if (!result) {
            BitmapUtils.saveBitmapToFile(defThumbnail, thumbPathDir + finalThumbName);
            LogEngine.v(TAG, "scanVideoFile: defThumbnail saved at:" + thumbPathDir +
                                 finalThumbName);
        }

        // Both paths end here, so the row always names the file that was just written.
        mUpdateVideoThumbST.bindString(1, finalThumbName);
        mUpdateVideoThumbST.bindString(2, path);
        mUpdateVideoThumbST.execute();
        defThumbnail.recycle();
        defThumbnail = null;
    }
    
    /**
     * Walks every video in the provider and creates a mini thumbnail only where the stored name is
     * empty or its file is missing; unlike scanVideoFile, existing thumbnail files are left alone.
     * The method holds this object's lock for the whole pass.
     */
    synchronized public void checkVideoMiniThumbails(Context context) {
        LogEngine.v(TAG, "checkVideoMiniThumbails()");
        int[] ids = null;
        String[] uri = null;
        String[] projection = { Video.Media._ID, Video.Media.DATA };
        // Ids and paths are copied into arrays first so the provider cursor is closed before the
        // slow per-video work.
        Cursor cur = mContentResolver.query(video_uri, projection, null, null, null);
        if (cur != null) {
            ids = new int[cur.getCount()];
            uri = new String[cur.getCount()];
            int idCol = cur.getColumnIndex(Video.Media._ID);
            int uriCol = cur.getColumnIndex(Video.Media.DATA);
            int i = 0;
            if(cur.moveToFirst()){
                 do {
                     ids[i] = cur.getInt(idCol);
                     uri[i] = cur.getString(uriCol);
                     i++;
                 }while(cur.moveToNext());
            }
            cur.close();
            cur = null;
        }
        
        // No videos means nothing to do, so the default image is never decoded.
        if (ids == null || ids.length == 0) {
            LogEngine.v(TAG, "checkVideoMiniThumbails():ids null or 0");
            return;
        }

        // Create the default Thumbnail and extract the Minithumbnail before creating a
        // minithumbnail
        Bitmap defThumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.missing_video);
        defThumbnail = BitmapUtils.extractMiniThumbnail(defThumbnail);

        // A new thumbnail is created for every video whose thumbnail file is missing.
        String thumbPathDir = DataStore.DefaultVideoThumbStoreDir + "/";

        for (int j = 0; j < ids.length; j++) {
            String thumbFileName = null;
            boolean entryExists = false;
            String[] columns = {THUMBNAIL};
            String selection = PATH + "=?";
            String[] selectionArgs = {uri[j]};
            Cursor c = mDB.query(VIDEO_TABLE_NAME, columns, selection, selectionArgs,
                                 null, null, null);

            if ((c != null) && (c.getCount() == 1)) {
                entryExists = true;
    
                int thumbCol = c.getColumnIndex(THUMBNAIL);
    
                if (c.moveToFirst()) {
                    thumbFileName = c.getString(thumbCol);
                }
            }
    
            if (c != null) {
                c.close();
                c = null;
            }
            
            if (!entryExists) {
                mInsertVideoThumbST.bindString(1, uri[j]);
                mInsertVideoThumbST.bindString(2, "");
                mInsertVideoThumbST.executeInsert();
            }

            // A thumbnail is needed when the row has no name yet or the named file no longer
            // exists on storage.
            boolean createNewThumb = false;
            if ((thumbFileName != null) && (thumbFileName.length() != 0)) {
                File file = new File(thumbPathDir + thumbFileName);
                if (!file.exists()) {
                    createNewThumb = true;
                }
            } else  {
                createNewThumb = true;
            }

            // Need to create Minithumbnail for the Video.
            LogEngine.v(TAG, "checkVideoMiniThumbails():Video uri: :" + uri[j]);
            if (createNewThumb) {
                String finalThumbName = null;
                if ((thumbFileName == null) || (thumbFileName.length() == 0)) {
                    finalThumbName = String.valueOf(System.currentTimeMillis());
                } else {
                    finalThumbName = thumbFileName; // Reuse the existing name.
                }

                boolean result = false;
                
                Bitmap b = createVideoThumbnail(uri[j]);

                if (b != null) {
                    byte[] data = BitmapUtils.miniThumbData(b);
            
                    try {
                        result = BitmapUtils.saveMiniThumbToFile(data, thumbPathDir + finalThumbName);
                    } catch (IOException ioe) {
                        result = false;
                        LogEngine.d(TAG, "checkVideoMiniThumbails:Cannot save thumbFile:" +
                                           ioe.getMessage());
                    } catch (Exception e) {
                        result = false;
                        LogEngine.d(TAG, "checkVideoMiniThumbails:Cannot save thumbFile:" +
                                           e.getMessage());
                    } finally {
                        data = null;
                        b.recycle();
                    }
                }
                        
                if (!result) {
                    BitmapUtils.saveBitmapToFile(defThumbnail, thumbPathDir + finalThumbName);
                    LogEngine.v(TAG, "checkVideoMiniThumbails: defThumbnail saved at:" +
                                         thumbPathDir + finalThumbName);
                }

                mUpdateVideoThumbST.bindString(1, finalThumbName);
                mUpdateVideoThumbST.bindString(2, uri[j]);
                mUpdateVideoThumbST.execute();
                // The 500 ms pause after each created thumbnail spreads the work out and
                // guarantees the next time-based file name differs. An interrupt restores the
                // thread's interrupt flag and ends the pass early.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ioe) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        defThumbnail.recycle();
        defThumbnail = null;
    }
    /**
     * Deletes VIDEO rows whose video file no longer exists, together with their thumbnail files.
     */
    public  void proneVideoDB(){
        LogEngine.d(TAG, "proneVideoDB start");
        String[] columes = {PATH, THUMBNAIL};
        Cursor c = mDB.query(VIDEO_TABLE_NAME, columes, null, null, null, null, null, null);
        if(c != null){
            int pathCol = c.getColumnIndex(PATH);
            int thumbCol = c.getColumnIndex(THUMBNAIL);
            if(c.moveToFirst()){
                do{
                    String path = c.getString(pathCol);
                    String thumbFilename = c.getString(thumbCol);
                    // continue in a do-while still evaluates moveToNext, so rows without a path
                    // are skipped and the loop advances.
                    if ((path == null ) || (path.length() == 0)) {
                        continue;
                    }
                    File f = new File(path);
                    
                    if(!f.exists()){
                        deleteVideo(path);
                        if ((thumbFilename != null ) && (thumbFilename.length() != 0)) {
                            File thumbFile = new File(DefaultVideoThumbStoreDir + "/" + thumbFilename);
                            if (thumbFile.exists()) {
                                thumbFile.delete();
                                LogEngine.v(TAG, "proneVideoDB:deleted:" +
                                                     thumbFile);
                            }
                        }
                    }
                    // Yielding after each row lets other threads run during a long pass.
                    Thread.yield();
                }while(c.moveToNext());
            }
            c.close();
            c = null;
        }
        LogEngine.d(TAG, "proneVideoDB complete");
    }

    /**
     * Deletes files in the video thumbnail directory that no VIDEO row names, skipping
     * subdirectories and files ending in .db.
     */
    public void proneVideoThumbnails() {
        LogEngine.d(TAG, "proneVideoThumbnails start");
        String folderName = DefaultVideoThumbStoreDir + "/";
        Map<String, Integer> thumbsInDB = new HashMap<String, Integer>();

        String[] columes = {THUMBNAIL};
        // The map works as a set of referenced files; keys are folder plus file name, built the
        // same way as the absolute paths they are compared against.
        Cursor c = mDB.query(true, VIDEO_TABLE_NAME, columes, null, null, null, null, null, null);

        if (c != null) {
            int thumbnailCol = c.getColumnIndex(THUMBNAIL);
            if (c.moveToFirst()) {
                do{
                    thumbsInDB.put(folderName + c.getString(thumbnailCol), 0);
                } while(c.moveToNext());
            }
            c.close();
            c = null;
        }

        File helixThumbnails = new File(folderName);
        if (helixThumbnails != null && helixThumbnails.exists()) {
            File[] thumbnails = helixThumbnails.listFiles(new FileFilter() {

                public boolean accept(File pathname) {
                    // only check files
                    if (pathname.isDirectory()) {
                        return false;
                    }

                    String fileName = pathname.getName();
                    return !fileName.endsWith(".db"); // exclude any DB files
                }
            });

            if (thumbnails != null && thumbnails.length != 0) {
                for (int i = 0; i < thumbnails.length; i++) {
                    String name = thumbnails[i].getAbsolutePath();
                    if (thumbsInDB.get(name) == null) {
                        thumbnails[i].delete();
                        LogEngine.v(TAG, "proneVideoThumbnails:deleted:" +
                                             thumbnails[i]);
                    }
                    // The pause runs for every listed file, kept or deleted, so 20 files take at
                    // least 10 seconds; an interrupt restores the flag and stops the pass.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ioe) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                LogEngine.d(TAG, "proneVideoThumbnails complete");
            }
        } else {
            LogEngine.e(TAG, "proneThumbnails(): FATAL: helixThumbnails does " + "not exist");
        }
    }

    /**
     * Removes the VIDEO row for one path with a bound argument; on SQLException the transaction
     * ends without being marked successful, so it is rolled back.
     */
    private  void deleteVideo(String path){

        mDB.beginTransaction();
        try{
            mDB.execSQL("DELETE FROM " + VIDEO_TABLE_NAME + " WHERE " + PATH +
                        "=?;", new Object[] {path});
            mDB.setTransactionSuccessful();
            LogEngine.v(TAG, "deleteVideo:deleted:" + path);
        }catch (SQLException e){
            String s = e.toString();
            LogEngine.e(TAG, s);
        }finally{
            mDB.endTransaction();
        }
    }

	/**
	 * Returns the stored thumbnail file name for a video path, or null when no row exists, which
	 * SQLiteDoneException signals.
	 */
	public String getVideoThumbPath(String path){
	    String  thumbFilename = null;
	    mQueryVideoThumbPathST.bindString(1, path);
	    try {
	        thumbFilename = mQueryVideoThumbPathST.simpleQueryForString();
	    } catch (SQLiteDoneException e) {
	        // means scanVideoFile() has not been called. Should not be the case.
	    }
	    return thumbFilename;
	}

	/**
	 * Method takes a file uri as the input and loads the stored Minithumbnail image
	 * of that video, or returns null if none is stored.
	 * @param path
	 */
	public Bitmap fetchVideoMiniThumbnail(String path) {

	    // Returns null when no name is stored or the named file is gone; otherwise BitmapUtils
	    // loads the file.
	    Bitmap b = null;

	    String thumbFilename = getVideoThumbPath(path);

	    if ((thumbFilename != null ) && (thumbFilename.length() != 0)) {
	        String thumbPath = DataStore.DefaultVideoThumbStoreDir + "/" + thumbFilename;
	        LogEngine.d(TAG, "fetchVideoMiniThumbail():" + path + ":Loading from file:" + thumbPath);
	        File v = new File(thumbPath);
            if (v.exists()) {
                b = BitmapUtils.getThumbnailFromFile(thumbPath);
            }
	    } else {
	        b = null;
	    }
	    return b;
	}
    
    /**
     * Captures one frame of the video; any exception or error during capture gives null, and the
     * retriever is released in finally with cleanup failures ignored.
     */
    private Bitmap createVideoThumbnail(String filePath) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setMode(MediaMetadataRetriever.MODE_CAPTURE_FRAME_ONLY);
            retriever.setDataSource(filePath);
            bitmap = retriever.captureFrame();
        } catch (IllegalArgumentException ex) {
            // Assume this is a corrupt video file
        } catch (RuntimeException ex) {
            // Assume this is a corrupt video file.
        } catch (Exception ex) {
            LogEngine.e(TAG,"retriever:" + retriever);
        } catch (Error err) {
            LogEngine.e(TAG,"error:retriever:" + retriever);
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException ex) {
                // Ignore failures while cleaning up.
            }
        }
        return bitmap;
	}

	/**
	 *  Returns the ids of the photos for Gallery view, sorted by modification time
	 *  in the order set in the preferences.
	 */
	public ArrayList<Integer> getPhotoList(Context context) {
	    // Only the exact value "ascending", the default, sorts oldest first; any other value sorts
	    // newest first.
	    SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);  
	    String order = sh.getString("pref_gallery_sort_key", "ascending");
	    boolean sortOrderAscendingMTIME = (order.equals("ascending") ? true : false);
        return getPhotoListByFolders(sortOrderAscendingMTIME);
	}

	/**
	 * Returns photo ids by modification time, keeping only photos whose file still exists and
	 * whose folder passes MediaUtils.checkIfImported against the imported and blocked photo folder
	 * sets.
	 */
	private ArrayList<Integer> getPhotoListByFolders(boolean ascendingMTIME) {
	    String[] columns = new String[] {_ID, PATH};
        // SQLite column names are case-insensitive, so MTIME sorts by the mtime column.
        Cursor c = mDB.query (PHOTO_TABLE_NAME, columns, null, null, null, null, (ascendingMTIME ? "MTIME" : "MTIME DESC"));

        ArrayList<Integer> ids = new ArrayList<Integer>();
        if(c != null) {
            // Both folder sets are loaded once per call; type 2 selects the photo tables in
            // getMediaFolders.
            Set<String> importedFolders = getMediaFolders(2, true);
            Set<String> blockedFolders  = getMediaFolders(2, false);

            int idCol = c.getColumnIndex(_ID);
            int pathCol = c.getColumnIndex(PATH);
            if(c.moveToFirst()) {
                do {
                    int id = c.getInt(idCol);

                    String folderPath = c.getString(pathCol);

                    // MediaStore thinks that this photo exits, however user has manually deleted it
                    // in this case we need to un-show this item on Home Screen
                    File f = new File (folderPath);
                    // A missing file is only skipped here; its row stays until proneDB removes it.
                    if (!f.exists()) {
                        LogEngine.i(TAG, folderPath.concat(" deleted by 3rd part app"));
                        continue;
                    }

                    // The folder is everything before the last '/', for example "/a/b/c.jpg" gives
                    // "/a/b"; a path with no '/' makes substring throw
                    // StringIndexOutOfBoundsException.
                    folderPath = folderPath.substring(0, folderPath.lastIndexOf('/'));
                    // Some filter
                    if (MediaUtils.checkIfImported(importedFolders, blockedFolders, folderPath) == true) {
                        ids.add(id);
                    }

                } while(c.moveToNext());
            }
            c.close();
            c = null;
        }
        return ids;
	}

	/**
	 * Create a MediaFile instance with the given Id and returns it
	 *
	 * @param id - Id of the MediaFile
	 */
    RealMediaStore.MediaFile getPhotoById(int id) {
      // Loads all columns of the PHOTO row with this id and returns the store's default error
      // media when the row is absent or its file no longer exists on storage.
      RealMediaStore.MediaFile m = null;
      RealMediaStore ms = RealMediaStore.getMediaStore();

      String MTIME = "mtime";
      String PATH = "path";
      String _ID = "_id";
      String THUMBNAIL = "thumbnail";
  
      StringBuilder selection = new StringBuilder();
      // The id is an int, so appending it directly yields a plain numeric comparison.
      selection.append(_ID).append("=").append(id);
      
      Cursor c = mDB.query(PHOTO_TABLE_NAME,
                           null,              // columns 
                           selection.toString(),      // selection
                           null,              // selectionArgs[]
                           null,              // groupBy
                           null,              // having
                           null);             // orderBy
  
      if (c != null) {
          int idCol = c.getColumnIndex(_ID);
          int mtimeCol = c.getColumnIndex(MTIME);
          int pathCol = c.getColumnIndex(PATH);
          int thumbnailCol = c.getColumnIndex(THUMBNAIL);
  
          if (c.moveToFirst()) {
              m = ms.make(c.getInt(idCol));
              m.setMtime(c.getLong(mtimeCol));
              m.setUri(c.getString(pathCol));
              m.setThumbnail(c.getString(thumbnailCol));
          }
          c.close();
      }
      // Check if the Item still exists
      if (m == null) {
          m = RealMediaStore.getMediaStore().getDefaultErrorMedia();
      } else if(!new File(m.getUri()).exists()) {
    	  LogEngine.d(TAG, m.getUri() + " was deleted outside of the app, so hiding the item");
    	  c.close();
    	  m = RealMediaStore.getMediaStore().getDefaultErrorMedia();
      }
      
      return m;
    }

    /**
     * Returns the id of the first PHOTO row with this exact path, or -1 when none matches; the
     * media item is created only to carry the id.
     */
    int getPhotoIdByPath(String path) {
        RealMediaStore.MediaFile m = null;
        RealMediaStore ms = RealMediaStore.getMediaStore();

        String PATH = "path";
        String _ID = "_id";
        String[] projection = new String[] {_ID};
  
        StringBuilder selection = new StringBuilder();
        selection.append(PATH).append("=?");

        String selectionArgs[] = new String[1];
        // A null path is replaced by the text ' ' so no null is bound as an argument.
        selectionArgs[0] = path == null ? "' '" : path;
      
        Cursor c = mDB.query(PHOTO_TABLE_NAME,
                             projection,        // columns 
                             selection.toString(),      // selection
                             selectionArgs,     // selectionArgs[]
                             null,              // groupBy
                             null,              // having
                             null);             // orderBy
  
        if (c != null) {
          int idCol = c.getColumnIndex(_ID);
  
          if (c.moveToFirst()) {
              m = ms.make(c.getInt(idCol));
          }
          c.close();
        }
        return (m == null ? -1 : m.getId());
    }

	/**
	 * Checks whether a media file exists in the database and returns a id, if the
	 * file exist in the database, else returns -1.
	 */
	public int getPhotoIdByUri(String uri) {
	    // Same lookup as getPhotoIdByPath through a compiled statement: the first matching id, or
	    // -1 when SQLiteDoneException signals no row.
	    int id = -1;
	    mQueryPhotoIdByPathST.bindString(1, uri);
        try {
            id = (int)mQueryPhotoIdByPathST.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            // means no row or value found, so do nothing and just return -1
        }
        return id;
	}

	/**
	 * Checks whether a media file exists in the database.
	 */
    public boolean existPhoto(String path) {
        // Runs the same path query as getPhotoIdByUri, but on its own statement object, and
        // reports only whether a row matched.
        return exist(path, mQueryPhotoPathST);
    }

    /**
     * Binds mtime, path and thumbnail file name in the column order of the INSERT and writes the
     * new row id back onto the item; executeInsert returns -1 on failure, and bindString throws
     * IllegalArgumentException for a null value.
     */
    public void insertPhoto(RealMediaStore.MediaFile m) {
        mInsertPhotoST.bindLong(1, m.getMtime());
        mInsertPhotoST.bindString(2, m.getUri());
        mInsertPhotoST.bindString(3, m.getThumbnailFile());

        long ret = mInsertPhotoST.executeInsert();
        m.setID((int)ret);
    }

    /**
     * Removes only the PHOTO row; files and the provider entry are untouched.
     */
    public void deletePhoto(int id) {
        delete(id, PHOTO_TABLE_NAME);
    }

    /**
     * Deletes in this order: the thumbnail file, the provider row, the local PHOTO row, then the
     * photo file. The result is true only when the provider removed at least one row; any
     * exception is logged and gives false.
     */
    public boolean deletePhotoById(int id) {
        String pictureUri = null;
        try {
            RealMediaStore.MediaFile photo = getPhotoById(id);
            String thumbUri = photo.getThumbnailFullname();
            if(thumbUri != null) {
                File f = new File(thumbUri);
                f.delete();
                LogEngine.v(TAG, "Deleted thumbUri :: ".concat(thumbUri));
            }

            Uri my_photo_uri = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, (long) id);
            int val = mContentResolver.delete(my_photo_uri, null, null);
            LogEngine.v(TAG, "deletePhotoById:id: val" + id + ": " + val);
            deletePhoto(id);
            LogEngine.v(TAG, "Deleted file db entry for :: " + pictureUri);

            File file = new File(photo.getUri());
            synchronized (file) {
                if (file.exists()) {
                    file.delete();
                }
            }
            if (val >= 1) {
                // file get deleted this notification will triger MediaProvider to delete its entry in DB.
                mContentResolver.notifyChange(Uri.parse("content://images"), null);
                return true;
            }else {
                return false;
            }
        } catch (Exception e) {
            LogEngine.v(TAG, "Could not delete :: " + e.getMessage());
            return false;
        }
    }

    /**
     * Get the list of imported/blocked photo/video folders
     *
     */
    public Set<String> getMediaFolders(int mediaType, boolean importedFolders) {
        // mediaType 2 selects the photo tables and 1 the video tables; importedFolders picks
        // imported over blocked. Any other type returns null, while a query without a cursor
        // returns an empty set.
        Set<String> folders = new HashSet<String>();
        String tableName = null;

        switch (mediaType) {
            case 2:
                tableName = importedFolders ? PHOTO_FOLDERS_IMPORTED_TABLE : PHOTO_FOLDERS_BLOCKED_TABLE;
                break;
            case 1:
                tableName = importedFolders ? VIDEO_FOLDERS_IMPORTED_TABLE : VIDEO_FOLDERS_BLOCKED_TABLE;
                break;
            default:
                return null;
        }
        String[] columns = {PATH};

        Cursor c = mDB.query(tableName, columns, null, null, null, null, null);

        if (c == null) {
            return folders;
        }

        int pathCol = c.getColumnIndex(PATH);

        if (c.moveToFirst()) {
            do {
                folders.add(c.getString(pathCol));
            } while(c.moveToNext());
        }
        if (c != null) {
            c.close();
            c = null;
        }
        return folders;
    }

    // Replaces the stored imported/blocked folders with the given set
    public void insertMediaFolders(Set<String> folders, int mediaType, boolean toImportedFolder) {
        // Replaces the whole imported or blocked folder table for mediaType 2 (photo) or 1 (video)
        // with the given set. The delete and all inserts share one transaction, so on SQLException
        // endTransaction rolls back and the old contents remain.
        String tableName = null;
        SQLiteStatement st = null;

        switch (mediaType) {
            case 2:
                tableName = toImportedFolder ? PHOTO_FOLDERS_IMPORTED_TABLE : PHOTO_FOLDERS_BLOCKED_TABLE;
                st = toImportedFolder ? mInsertPhotoImportFoldersST : mInsertPhotoBlockedFoldersST;
                break;
            case 1:
                tableName = toImportedFolder ? VIDEO_FOLDERS_IMPORTED_TABLE : VIDEO_FOLDERS_BLOCKED_TABLE;
                st = toImportedFolder ? mInsertVideoImportFoldersST : mInsertVideoBlockedFoldersST;
                break;
            default:
                break;
        }

        mDB.beginTransaction();
        try{
            // to clear all the existing entries from the DB
            // so that new entries from the HashSet can be inserted
            mDB.execSQL("DELETE FROM " + tableName + ";");

            Iterator<String> itr = folders.iterator();
            while (itr.hasNext()) {
                String folder = itr.next();
                st.bindString(1, folder);
                st.executeInsert();
            }
            mDB.setTransactionSuccessful();
        }catch (SQLException e){
            LogEngine.e(TAG, "insertMediaFolders:db transation failed:"+e.getMessage());
        }finally{
            mDB.endTransaction();
        }
    }

    /**
     * Stores progress and status. A value of -2 or a cancelled status forces downloaded to 0;
     * otherwise the size of the file on storage replaces the reported value when the file exists.
     * Example: reported 500 with a 480-byte file stores 480, and reported -5 with no file stores
     * 0.
     */
    public void updateDownloadStatus(int id, int downloaded, int status) {
        if ((downloaded == -2) || (status == Download.DN_STATUS_CANCELLED)) {
            downloaded = 0;
        } else {
            //We need to verify the downloded size from the actual file instead of
            //with what is reported
            if (downloaded < 0) {
                downloaded = 0;
            }
            Download d = getDownloadItem(id);
            File f = new File(d.getPath());
            if (f.exists()) {
                downloaded = (int) f.length();
            }
        }
        LogEngine.v(TAG, "updateDownloadStatus:id:" + id + ", downloaded:" + downloaded + ", status:" + status);
        mUpdateDownloadStatusST.bindLong(1, downloaded);
        mUpdateDownloadStatusST.bindLong(2, status);
        mUpdateDownloadStatusST.bindLong(3, id);
        mUpdateDownloadStatusST.execute();
    }

    /**
     * Overwrites the stored total size for one download row.
     */
    public void updateDownloadFilesize(int id, int filesize) {
            LogEngine.v(TAG, "updateDownloadFilesize:id:" + id + ", filesize:" + filesize);
            mUpdateDownloadFilesizeST.bindLong(1, filesize);
            mUpdateDownloadFilesizeST.bindLong(2, id);
            mUpdateDownloadFilesizeST.execute();
    }

    /**
     * The value goes into the priority column, which getDownloadItems and getNextDownloadId sort
     * on, highest first.
     */
    public void updateDownloadPriority(int id, int rating) {
        LogEngine.v(TAG, "updateDownloadPriority:id:" + id + ", rating:" + rating);
        mUpdateDownloadPriorityST.bindLong(1, rating);
        mUpdateDownloadPriorityST.bindLong(2, id);
        mUpdateDownloadPriorityST.execute();
    }
    
    /**
     * getNextDownloadId only considers rows whose flag is exactly 1.
     */
    public void updateDownloadAutoFlag(int id, int flag) {
        LogEngine.v(TAG, "updateDownloadAutoFlag:id:" + id + ", flag:" + flag);
        mUpdateDownloadAutoFlagST.bindLong(1, flag);
        mUpdateDownloadAutoFlagST.bindLong(2, id);
        mUpdateDownloadAutoFlagST.execute();
    }

    /**
     * Checks in order: same URL already queued, same target path already queued, then an existing
     * file at that path. The first hit decides the result, so a duplicate URL is reported even
     * when the file also exists.
     */
    public int checkToAddDownload(String url, String path) {
        int downloadRetVal = Download.AD_DOWNLOAD_OK;
        if (exist(url, mQueryDownloadUrlST) == true) {
            downloadRetVal = Download.AD_DOWNLOAD_ALREADY_QUEUED;
            LogEngine.v(TAG, "Duplicate URI dowload request");            
        } else  {
            if (exist(path, mQueryDownloadPathST)) {
                downloadRetVal = Download.AD_DOWNLOAD_ALREADY_QUEUED;
                LogEngine.v(TAG, "Duplicate PATH dowload request");
            }
            else  {
                File file = new File(path);
                if (file.exists() == true) {
                    downloadRetVal = Download.AD_DOWNLOAD_FILE_OVERWRITE;
                    LogEngine.v(TAG, "File with the same name already exists in the folder");
                }
            }
        }
        return downloadRetVal;
    }

    /**
     * Bind positions follow the INSERT column list: url, path, size, downloaded, status, type,
     * priority, auto flag stored as 1 or 0. Returns the new row id cast to int, -1 if the insert
     * failed.
     */
    public int addDownload(Download dItem) {
            mInsertDownloadsST.bindString(1, dItem.getUrl());
            mInsertDownloadsST.bindString(2, dItem.getPath());
            mInsertDownloadsST.bindLong(3, dItem.getFileSize());
            mInsertDownloadsST.bindLong(4, dItem.getDownloaded());
            mInsertDownloadsST.bindLong(5, dItem.getDownloadStatus());
            mInsertDownloadsST.bindLong(6, dItem.getType());
            mInsertDownloadsST.bindLong(7, dItem.getPriority());
            mInsertDownloadsST.bindLong(8, (dItem.isAutoDownload() ? 1 : 0));
            long id = mInsertDownloadsST.executeInsert();
            return (int) id;
    }

    /**
     * Returns null unless exactly one row has this id.
     */
    public Download getDownloadItem(int id) {
        Download dItem = null;
        String [] projection = {DN_URL, DN_LOCATION, DN_FILE_SIZE, DN_DOWNLOADED, DN_STATUS, DN_TYPE, DN_PRIORITY, DN_AUTO_DOWNLOAD};
        String selection = _ID + "=?";
        String selectionArgs[] =  {String.valueOf(id)};
        Cursor c = mDB.query(DN_TABLE_NAME, projection, selection, selectionArgs, null, null, null);

        if ((c != null) && (c.getCount() == 1)) {
            int urlCol = c.getColumnIndex(DN_URL);
            int locationCol = c.getColumnIndex(DN_LOCATION);
            int fileSizeCol = c.getColumnIndex(DN_FILE_SIZE);
            int downloadedCol = c.getColumnIndex(DN_DOWNLOADED);
            int statusCol = c.getColumnIndex(DN_STATUS);
            int typeCol = c.getColumnIndex(DN_TYPE);
            int priorityCol = c.getColumnIndex(DN_PRIORITY);
            int auto_download = c.getColumnIndex(DN_AUTO_DOWNLOAD);

            if (c.moveToFirst()) {
                String url = c.getString(urlCol);
                String location = c.getString(locationCol);
                int fileSize = c.getInt(fileSizeCol);
                int downloaded = c.getInt(downloadedCol);
                int status = c.getInt(statusCol);
                int type = c.getInt(typeCol);
                int priority = c.getInt(priorityCol);
                int autoDownload = c.getInt(auto_download);
                dItem = new Download (id, url, location, fileSize, downloaded, status, type, priority, autoDownload);
            }
        }
        if (c != null) {
            c.close();
            c = null;
        }
        return dItem;
    }

    /**
     * Returns every download ordered by priority, highest first; with no rows the result is a
     * zero-length array rather than null.
     */
    public Download[] getDownloadItems() {
        Download[] dItems = new Download[0];
        String [] projection = {_ID, DN_URL, DN_LOCATION, DN_FILE_SIZE, DN_DOWNLOADED, DN_STATUS, DN_TYPE, DN_PRIORITY, DN_AUTO_DOWNLOAD};
        Cursor c = mDB.query(DN_TABLE_NAME, projection, null, null, null, null, DN_PRIORITY + " DESC");

        if (c != null) {
            int count = c.getCount();
            if (count > 0) {
                dItems = new Download[count];
                int i = 0;
                int idCol = c.getColumnIndex(_ID);
                int urlCol = c.getColumnIndex(DN_URL);
                int locationCol = c.getColumnIndex(DN_LOCATION);
                int fileSizeCol = c.getColumnIndex(DN_FILE_SIZE);
                int downloadedCol = c.getColumnIndex(DN_DOWNLOADED);
                int statusCol = c.getColumnIndex(DN_STATUS);
                int typeCol = c.getColumnIndex(DN_TYPE);
                int priorityCol = c.getColumnIndex(DN_PRIORITY);
                int auto_download = c.getColumnIndex(DN_AUTO_DOWNLOAD);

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
                        dItems[i++] = new Download (id, url, location, fileSize, downloaded, status, type, priority, autoDownload);
                    } while(c.moveToNext());
                }
            }
        }
        if (c != null) {
            c.close();
            c = null;
        }
        return dItems;
    }

    /**
     * SQLiteQueryBuilder ANDs the appended status condition with the autodownload selection, so
     * the result is the highest-priority row with the auto flag 1 and status not started, paused
     * or stopped, or -1 when none qualifies.
     */
    public int getNextDownloadId(Context context) {
        int id = -1;
        String [] projection = {_ID, DN_STATUS, DN_PRIORITY};
        StringBuilder selection = new StringBuilder();
    	selection.append(DN_AUTO_DOWNLOAD).append(" = ?");
    	String selectionArgs[] =  {String.valueOf(1)};

    	StringBuilder sb = new StringBuilder();
        // a file is valid for download only if its status is one of these
        sb.append(DN_STATUS).append(" IN (").append(Download.DN_STATUS_NOT_STARTED).append(',').append(Download.DN_STATUS_PAUSED).append(',').append(Download.DN_STATUS_STOPPED).append(')');
        
        SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
        sqBuilder.setTables(DN_TABLE_NAME);
        sqBuilder.appendWhere(sb.toString());
        Cursor c = sqBuilder.query(mDB, projection, selection.toString(), selectionArgs, null, null, DN_PRIORITY + " DESC");
        int count = c.getCount();
        if ((c != null) &&  (count > 0)) {
            int idCol = c.getColumnIndex(_ID);
            if (c.moveToFirst()) {
                id = c.getInt(idCol);
            }
        }
        if (c != null) {
            c.close();
            c = null;
        }
        return id;
    }

    /**
     * Removes only the database row; the downloaded file is not touched.
     */
    public void deleteDownload(int id) {
        mDeleteDownloadST.bindLong(1, id);
        mDeleteDownloadST.execute();
        LogEngine.v(TAG, "deleteDownload:id:" + id + " removed from db");
    }

    /**
     * Builds an IN list from the chosen statuses with commas only between chosen items; for
     * example completed and failed give "(completed, failed)" using the Download constants. The
     * delete runs in a transaction that rolls back on SQLException.
     */
    public void deleteDownloads(boolean deleteCompleted, boolean deleteCancelled, boolean deleteFailed) {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ").append(DN_TABLE_NAME).append(" WHERE ").append("status").append(" IN ").append("(");

        if (deleteCompleted) {
                sb.append(Download.DN_STATUS_COMPLETE);
        }
        if (deleteCancelled) {
                if (deleteCompleted) {
                    sb.append(",");
                }
            sb.append(Download.DN_STATUS_CANCELLED);
        }
        if (deleteFailed) {
            if ((deleteCompleted) || (deleteCancelled)) {
                sb.append(",");
            }
            sb.append(Download.DN_STATUS_FAILED);
        }
        sb.append (")");
        mDB.beginTransaction();
        try{
            mDB.execSQL(sb.toString());
            mDB.setTransactionSuccessful();
        }catch (SQLException e){
            String s = e.toString();
            LogEngine.e(TAG, "Exception:" + s);
        }finally{
            mDB.endTransaction();
        }
    }

    /**
     * True only when an instance exists and its database has been opened.
     */
    public static boolean isDBInitialized() {
        return  (mInstance == null ? false : (mInstance.mDB == null ? false : true));
    }

    /**
     * Checks only that the database file exists; it does not open it.
     */
    public static boolean dbExist() {
        File f = new File(DATABASE_NAME);
        return f.exists();
    }

    /**
     * Types 0 and 2 check the local play-count table and 1 the VIDEO table; the result is true
     * when the table has no rows. A closed or missing database makes it throw
     * NullPointerException.
     */
    public boolean empty(int mediaType) {
        String table = null;
        switch (mediaType) {
            case 0:
            case 2:
                 table = REALDATA_TABLE_NAME;
                 break;
            case 1:
                 table = VIDEO_TABLE_NAME;
                 break;

        }
            
        boolean isEmpty = true;

        if ((mDB == null) || (!mDB.isOpen())) {
            LogEngine.e(TAG, "empty():FATAL: database not open");
            throw new NullPointerException();
        }
        String query = "select " + _ID + " from " + table;
        Cursor c = mDB.rawQuery(query, null);
        if ((c != null) && (c.getCount() > 0)) {
            isEmpty = false;
        }
        if (c != null) {
            c.close();
            c = null;
        }
        return isEmpty;
    }


    /**
     * Generic function to delete a row by id from a table
     * @param id
     */
     private void delete(int id, String TABLE) {
         // The numeric id is appended to the DELETE; on SQLException the transaction ends unmarked
         // and is rolled back.
         mDB.beginTransaction();
         try{
             mDB.execSQL("DELETE FROM " + TABLE + " WHERE " + _ID + " =" + id + ";");
             mDB.setTransactionSuccessful();
         }catch (SQLException e){
             String s = e.toString();
             LogEngine.e(TAG, s);
         }finally{
             mDB.endTransaction();
         }
     }

     /**
      * Deletes PHOTO rows whose files no longer exist; their thumbnail files then become
      * unreferenced and proneThumbnails removes them on its next pass.
      */
     public void proneDB(){
         LogEngine.d(TAG, "proneDB start");
         String[] columes = {_ID, PATH};
         Cursor c = mDB.query(PHOTO_TABLE_NAME, columes, null, null, null, null, null, null);
         if(c != null){
             int idCol = c.getColumnIndex(_ID);
             int pathCol = c.getColumnIndex(PATH);
             if(c.moveToFirst()){
                 do{
                     File f = new File(c.getString(pathCol));
                     if(!f.exists()){
                         deletePhoto(c.getInt(idCol));
                     }
                    // Yielding after each row lets other threads run during a long pass.
                    Thread.yield();
                 }while(c.moveToNext());
             }
             c.close();
             c = null;
         }
         LogEngine.d(TAG, "proneDB complete");
     }

    /**
     * Deletes files in the photo thumbnail directory that no PHOTO row names, skipping
     * subdirectories and .db files and pausing 500 ms per file; an interrupt restores the flag and
     * stops the pass.
     */
    public void proneThumbnails() {
        LogEngine.d(TAG, "proneThumbnails start");
        String folderName = DefaultPhotoThumbStoreDir + "/";
        Map<String, Integer> thumbsInDB = new HashMap<String, Integer>();

        String[] columes = {THUMBNAIL};
        Cursor c = mDB.query(true, PHOTO_TABLE_NAME, columes, null, null, null, null, null, null);

        if (c != null) {
            int thumbnailCol = c.getColumnIndex(THUMBNAIL);
            if (c.moveToFirst()) {
                do{
                    thumbsInDB.put(folderName + c.getString(thumbnailCol), 0);
                } while(c.moveToNext());
            }
            c.close();
            c = null;
        }

        File helixThumbnails = new File(folderName);
        if (helixThumbnails != null && helixThumbnails.exists()) {
            File[] thumbnails = helixThumbnails.listFiles(new FileFilter() {

                public boolean accept(File pathname) {
                    // only check files
                    if (pathname.isDirectory()) {
                        return false;
                    }

                    String fileName = pathname.getName();
                    return !fileName.endsWith(".db"); // exclude any DB files
                }
            });

            if (thumbnails != null && thumbnails.length != 0) {
                for (int i = 0; i < thumbnails.length; i++) {
                    String name = thumbnails[i].getAbsolutePath();
                    if (thumbsInDB.get(name) == null) {
                        thumbnails[i].delete();
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ioe) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                LogEngine.d(TAG, "proneThumbnails complete");
            }
        } else {
            LogEngine.e(TAG, "proneThumbnails(): FATAL: helixThumbnails does " + "not exist");
        }
    }


    /**
     * True when the directory has no entries or does not exist, since listFiles returns null then;
     * subdirectories count as entries.
     */
    public boolean isVideoThumbDirEmpty() {
       boolean empty = false;

       File file = new File(DataStore.DefaultVideoThumbStoreDir);
       File[] thumb = file.listFiles();
       if (thumb == null || thumb.length == 0) {
    	   empty = true;
       }
       return empty;
   } // isVideoThumbDirEmpty()

   /**
    * Teardown runs on a new thread, so this returns before anything is closed; a
    * getInstance(Context) that takes the class lock afterwards builds a fresh instance.
    */
   static  public void cleanUp() {
        LogEngine.v(TAG, "cleanUp()");
        Thread thread = new Thread(null, doBgCleanUp, "RP-BgCleanUpThread");
        thread.start();
    }
   
    /**
     * Under the class lock, closes the shared cursor, then the compiled statements, then the
     * database, and clears every static reference so the next getInstance starts over.
     */
    static private Runnable doBgCleanUp = new Runnable() {
        public void run() {
            synchronized (DataStore.class) {
                if (mInstance != null) {
                    if (mInstance.cursor != null) {
                        LogEngine.e(TAG, "doBgCleanUp: cursor:" + mInstance.cursor);
                        mInstance.cursor.close();
                    }
                    mInstance.closeDBStatements();
                    if (mInstance.mDB != null) {
                        mInstance.mDB.close();
                    }
                    mInstance.cursor = null;
                    mInstance.mDB = null;
                    mContentResolver = null;
                    mContext = null;
                    mInstance = null;
                    LogEngine.v(TAG, "cleanUp(): finished normally");
                } else {
                    LogEngine.d(TAG, "cleanUp(): mInstance is NULL, skipping the cleanup procedure");
                }
            }
        }};

    /* To verify that the records present in RealData have a corresponding entry in the
       Media Database, if not, we delete that record from the RealData table.
     */
    synchronized public boolean verifyRealData() {
        // Deletes local play-count/rating rows whose audio id no longer exists in the provider and
        // returns true when any row was removed; any exception is logged and the current flag
        // returned.
        LogEngine.d(TAG, "verifyRealData starts");

        boolean sendBroadcastForUpdate = false;

        String[] columes = {AUDIO_ID};

        try {
            Cursor c = mDB.query(REALDATA_TABLE_NAME, columes, null, null, null, null, AUDIO_ID);

            @SuppressWarnings("rawtypes")
            int[] ids;
            HashSet<Integer> RealDataSet;
            if (c != null) {
                RealDataSet = new HashSet<Integer>(c.getCount());
                ids = new int[c.getCount()];
                int idCol = c.getColumnIndex(AUDIO_ID);
                int i = 0;
                if(c.moveToFirst()) {
                     do {
                         ids[i] = c.getInt(idCol);
                         RealDataSet.add(new Integer(ids[i]));
                         i++;
                     } while(c.moveToNext());
                }
                c.close();
                c = null;
                ids = null;
            } else {
                LogEngine.d(TAG, "verifyRealData complete");
                return sendBroadcastForUpdate;
            }
        
            if (RealDataSet == null || RealDataSet.size() == 0) {
                LogEngine.d(TAG, "verifyRealData complete");
                return sendBroadcastForUpdate;
            }
            
            // some audio files that are present in RealData may be deleted from the SDCard
            // so need to verify if the audio_id in RealData are valid for each of the audio files present in the SDCard
            String[] columns1 = new String[] {Audio.Media._ID};
            Cursor c1 = mContentResolver.query(audio_uri, columns1, null, null, Audio.Media._ID);
            HashSet<Integer> AudioSet;
            if (c1 != null) {
                AudioSet = new HashSet<Integer>(c1.getCount());
                ids = new int[c1.getCount()];
                int idCol = c1.getColumnIndex(Audio.Media._ID);
                int i = 0;
                if(c1.moveToFirst()) {
                    do {
                        ids[i] = c1.getInt(idCol);
                        AudioSet.add(new Integer(ids[i]));
                        i++;
                    } while(c1.moveToNext());
                }
                c1.close();
                c1 = null;
                ids = null;
            }
            else {
                RealDataSet.clear();
                LogEngine.d(TAG, "verifyRealData complete");
                return sendBroadcastForUpdate;
            }
            
            // remove all the records of AudioSet from RealDataSet
            RealDataSet.removeAll(AudioSet);
            AudioSet.clear();
            
            Iterator<Integer> i = RealDataSet.iterator();
            StringBuilder sb = new StringBuilder();
            if (RealDataSet.size() > 0) {
                LogEngine.v(TAG,"verifyRealData(): Some Audio files were deleted, RealData needs sync");
                boolean firstElement = true;
                while (i.hasNext()) {
                    int idVal = i.next();
                    if (firstElement) {
                        firstElement = false;
                    } else {
                        sb.append(", ");
                    }
                    sb.append(String.valueOf(idVal));                
                }
                // remove all the records from the RealData table who are invalid.              
                mDB.execSQL("DELETE FROM " + REALDATA_TABLE_NAME + " WHERE " + AUDIO_ID + " in (" + sb.toString() + ");");
                sendBroadcastForUpdate = true;
            } else {
                LogEngine.v(TAG, "verifyRealData(): No sync required to RealData");
            }
            RealDataSet.clear();
        } catch (Exception e) {
            LogEngine.e(TAG, "verifyRealData(): showing stack trace");
            e.printStackTrace();
        }
        LogEngine.d(TAG, "verifyRealData complete");
        return sendBroadcastForUpdate;
    } // verifyRealData

    /**
     * Compiles every reusable statement against mDB; initTables calls it last because the tables
     * must already exist and the final table name is fixed into the SQL at this point. An
     * SQLException stops compiling and leaves the remaining statements null.
     */
    private void prepareStatements(){
        try {
            mInsertPhotoST = mDB.compileStatement("INSERT INTO PHOTO (_id, mtime, path, thumbnail) VALUES (NULL,?,?,?)");
            mQueryPhotoPathST = mDB.compileStatement("SELECT " + _ID + " FROM PHOTO WHERE " + PATH + " =?");
            mQueryPhotoIdByPathST = mDB.compileStatement("SELECT " + _ID + " FROM PHOTO WHERE " + PATH + " =?");
            mQueryPhotoImportFoldersST = mDB.compileStatement("SELECT " + _ID + " FROM " + PHOTO_FOLDERS_IMPORTED_TABLE + " WHERE " + PATH + " LIKE ?");

            // Statements used for storing Video ThumbNails
            mInsertVideoThumbST = mDB.compileStatement("INSERT INTO " +
                                                VIDEO_TABLE_NAME + " (_id, path, thumbnail) VALUES (NULL,?,?)");
            mQueryVideoThumbPathST = mDB.compileStatement("SELECT " + THUMBNAIL + " FROM " + VIDEO_TABLE_NAME + " WHERE " +
                                                       PATH + "=?");

            mUpdateVideoThumbST = mDB.compileStatement("UPDATE " + VIDEO_TABLE_NAME + " SET " + THUMBNAIL + "=? WHERE " +
                                                                PATH + "=?");

            // Statements used for Saving/Retrieving Audio Ratings and Play Counts
            mInsertPlayCountRatingsST = mDB.compileStatement("INSERT INTO " + REALDATA_TABLE_NAME + " (_id, audio_id, title, play_count, ratings) VALUES (NULL,?,?,?,?)");
            mUpdatePlayCountRatingsST = mDB.compileStatement("UPDATE " + REALDATA_TABLE_NAME + " SET " + PLAY_COUNT + "=?, " + RATINGS + "=?  WHERE " + AUDIO_ID + "=?");
            mDeletePlayCountRatingsST = mDB.compileStatement("DELETE FROM " + REALDATA_TABLE_NAME + " WHERE " + AUDIO_ID + "=?");

            // Statements for downloads
            mInsertDownloadsST = mDB.compileStatement("INSERT INTO " + DN_TABLE_NAME + " (_id, download_url, download_location, file_size, downloaded, status, type, priority, autodownload) VALUES (NULL,?,?,?,?,?,?,?,?)");
            mQueryDownloadUrlST = mDB.compileStatement("SELECT " + _ID + " FROM " + DN_TABLE_NAME + " WHERE " + DN_URL + " =?");
            mQueryDownloadPathST = mDB.compileStatement("SELECT " + _ID + " FROM " + DN_TABLE_NAME + " WHERE " + DN_LOCATION + " =?");
            mUpdateDownloadFilesizeST = mDB.compileStatement("UPDATE " + DN_TABLE_NAME + " SET " + DN_FILE_SIZE + "=?  WHERE " + _ID + "=?");
            mUpdateDownloadStatusST = mDB.compileStatement("UPDATE " + DN_TABLE_NAME + " SET " + DN_DOWNLOADED + "=?, " + DN_STATUS + "=?  WHERE " + _ID + "=?");
            mDeleteDownloadST = mDB.compileStatement("DELETE FROM " + DN_TABLE_NAME + " WHERE " + _ID + "=?");
            mUpdateDownloadPriorityST = mDB.compileStatement("UPDATE " + DN_TABLE_NAME + " SET " + DN_PRIORITY + "=?  WHERE " + _ID + "=?");
            mUpdateDownloadAutoFlagST = mDB.compileStatement("UPDATE " + DN_TABLE_NAME + " SET " + DN_AUTO_DOWNLOAD + "=?  WHERE " + _ID + "=?");

            // Statements used to manipulate with Photo/Video Blocked/Imported Folders
            mInsertPhotoBlockedFoldersST = mDB.compileStatement("INSERT INTO " + PHOTO_FOLDERS_BLOCKED_TABLE + " (_id, path) VALUES (NULL,?)");
            mInsertVideoBlockedFoldersST = mDB.compileStatement("INSERT INTO " + VIDEO_FOLDERS_BLOCKED_TABLE + " (_id, path) VALUES (NULL,?)");

            mInsertPhotoImportFoldersST  = mDB.compileStatement("INSERT INTO " + PHOTO_FOLDERS_IMPORTED_TABLE + " (_id, path) VALUES (NULL,?)");
            mInsertVideoImportFoldersST  = mDB.compileStatement("INSERT INTO " + VIDEO_FOLDERS_IMPORTED_TABLE + " (_id, path) VALUES (NULL,?)");

        }catch (SQLException e){
            String s = e.toString();
            LogEngine.e(TAG, "RP-Exception:"+s);
        }
    }

    /**
     * A null database triggers getInstance(context), which can rerun initDB; the field is returned
     * afterwards whether or not that worked.
     */
    public SQLiteDatabase getRealDatabase(Context context) {
        if (mDB == null) {
            getInstance(context);
        }
        return mDB;
    }
    
    /**
     * Makes sure the thumbnails folder exists, opens or creates the database file, then logs its
     * size limits and runs checkForUpgrade, which also creates tables and compiles statements. A
     * missing folder returns early with mDB still null; any exception is logged and also leaves
     * setup incomplete.
     */
    private void initDB() {
        try {
            // First create the .helix.thumbnails folder on external storage
            RealMediaStore mediaStore = RealMediaStore.getMediaStore();

            if (!mediaStore.ensureThumbnailsFolderExist()) {
                LogEngine.w(TAG, "DataStore: Cannot create critical folders");
                return;
            }

            // Opened directly by path, without a Context, so the file can live under external
            // storage.
            mDB = SQLiteDatabase.openOrCreateDatabase(DATABASE_NAME, null);

            checkForLowMemoryForDB();
            checkForUpgrade();
        } catch (Exception e) {
            LogEngine.e(TAG, "DataStore():FATAL:Showing stack trace:"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Resolves the per-device table name, creates every table and index if absent, then compiles
     * the statements. Without a context the table name keeps its current value.
     */
    private void initTables() {

        if (mContext == null) {
            LogEngine.e(TAG, "initTables: mContext is NULL");
        } else {
            String imei;
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId can return null; then no new id is saved but a previously saved one is
            // still used below.
            imei = tm.getDeviceId();

            SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(mContext);

            if (imei != null) {
                LogEngine.d(TAG, "getInstance:imei:".concat(imei));
                String prefIMEI = sh.getString(PREF_IMEI, "");
                if (!prefIMEI.equals(imei)) {
                    LogEngine.d(TAG, "Saving new IMEI:" + imei);
                    SharedPreferences.Editor ed = sh.edit();
                    ed.putString(PREF_IMEI, imei);
                    ed.commit();
                }
            }
            // Reading the value back means a saved id decides the table name even when the current
            // lookup failed.
            String savedIMEI = sh.getString(PREF_IMEI, null);

            if (savedIMEI == null || savedIMEI.length() == 0) {
                REALDATA_TABLE_NAME = "RD";
            } else {
                REALDATA_TABLE_NAME = "RD" + savedIMEI;
            }
        }
        LogEngine.d(TAG, "REALDATA_TABLE_NAME:" + REALDATA_TABLE_NAME);

        // IF NOT EXISTS makes every statement here harmless to repeat on each start.
        mDB.execSQL("CREATE TABLE IF NOT EXISTS PHOTO (_id INTEGER PRIMARY KEY,mtime INTEGER,path TEXT,thumbnail TEXT);");
        mDB.execSQL("CREATE INDEX IF NOT EXISTS PhotoMediaPath on PHOTO (path);");
        mDB.execSQL("CREATE TABLE IF NOT EXISTS VIDEO (_id INTEGER PRIMARY KEY,path TEXT,thumbnail TEXT);");
        mDB.execSQL("CREATE INDEX IF NOT EXISTS PhotoMediaPath on VIDEO (path);");
        mDB.execSQL("CREATE TABLE IF NOT EXISTS " + REALDATA_TABLE_NAME + " (_id INTEGER PRIMARY KEY,audio_id INTEGER,title TEXT,play_count INTEGER,ratings INTEGER);");
        mDB.execSQL("CREATE INDEX IF NOT EXISTS RealDataAudioIdIndex on " + REALDATA_TABLE_NAME + " (audio_id);");
        mDB.execSQL("CREATE TABLE IF NOT EXISTS " + DN_TABLE_NAME + " (_id INTEGER PRIMARY KEY,download_url TEXT,download_location TEXT,file_size INTEGER,downloaded INTEGER,status INTEGER,type INTEGER,priority INTEGER,autodownload INTEGER);");
        mDB.execSQL("CREATE INDEX IF NOT EXISTS DownloadUrlIndex on " + DN_TABLE_NAME + " (" + DN_URL + ");");

        mDB.execSQL("CREATE TABLE IF NOT EXISTS " + PHOTO_FOLDERS_BLOCKED_TABLE   + " (_id INTEGER PRIMARY KEY," + PATH + " TEXT);");
        mDB.execSQL("CREATE INDEX IF NOT EXISTS " + "PhotoFoldersBlockedIndex on " + PHOTO_FOLDERS_BLOCKED_TABLE + " (" + PATH + ");");

        mDB.execSQL("CREATE TABLE IF NOT EXISTS " + PHOTO_FOLDERS_IMPORTED_TABLE  + " (_id INTEGER PRIMARY KEY," + PATH + " TEXT);");
        mDB.execSQL("CREATE INDEX IF NOT EXISTS " + "PhotoFoldersImportIndex on " + PHOTO_FOLDERS_IMPORTED_TABLE + " (" + PATH + ");");

        mDB.execSQL("CREATE TABLE IF NOT EXISTS " + VIDEO_FOLDERS_BLOCKED_TABLE   + " (_id INTEGER PRIMARY KEY," + PATH + " TEXT);");
        mDB.execSQL("CREATE INDEX IF NOT EXISTS " + "VideoFoldersBlockedIndex on " + VIDEO_FOLDERS_BLOCKED_TABLE + " (" + PATH + ");");

        mDB.execSQL("CREATE TABLE IF NOT EXISTS " + VIDEO_FOLDERS_IMPORTED_TABLE  + " (_id INTEGER PRIMARY KEY," + PATH + " TEXT);");
        mDB.execSQL("CREATE INDEX IF NOT EXISTS " + "VideoFoldersImportIndex on " + VIDEO_FOLDERS_IMPORTED_TABLE + " (" + PATH + ");");

        // Statements are compiled last, against tables that now exist and the final table name.
        prepareStatements();
    }

    /**
     * Closes every compiled statement; the first failure, such as a statement left null by
     * prepareStatements, stops the remaining closes and is only logged.
     */
    private void closeDBStatements() {
        LogEngine.d(TAG, "closeDBStatements");
        try {
            mQueryPhotoPathST.close();
            mQueryPhotoIdByPathST.close();
            mQueryPhotoImportFoldersST.close();
            mInsertPhotoST.close();
            mInsertPhotoImportFoldersST.close();
            mInsertPhotoBlockedFoldersST.close();
            mInsertPlayCountRatingsST.close();
            mUpdatePlayCountRatingsST.close();
            mDeletePlayCountRatingsST.close();
            mQueryVideoThumbPathST.close();
            mInsertVideoThumbST.close();
            mInsertVideoBlockedFoldersST.close();
            mInsertVideoImportFoldersST.close();
            mUpdateVideoThumbST.close();
            mQueryDownloadUrlST.close();
            mQueryDownloadPathST.close();
            mInsertDownloadsST.close();
            mUpdateDownloadFilesizeST.close();
            mUpdateDownloadStatusST.close();
            mUpdateDownloadPriorityST.close();
            mUpdateDownloadAutoFlagST.close();
            mDeleteDownloadST.close();
        } catch (Exception e) {
            LogEngine.e(TAG, "closeDBStatements:" + e.getMessage());
        }
    }

    /**
     * Steps the stored schema version up to APP_DB_VERSION one step at a time, then creates tables
     * for every version and wakes threads waiting on the database object.
     */
    private void checkForUpgrade() {
        synchronized(mDB) {
                int oldVersion = mDB.getVersion();
                LogEngine.i(TAG, "checkForUpgrade:old DB version:" + oldVersion);
                LogEngine.i(TAG, "New App DB version:"+APP_DB_VERSION);
                if (oldVersion < APP_DB_VERSION) {
                    // Do upgrade
                    if (oldVersion < 3) {
                        LogEngine.d(TAG, "Dropping previous real-data table");
                        try {
                            mDB.execSQL("DROP TABLE " + REALDATA_TABLE_NAME + ";");
                        } catch (SQLiteException sqe) {
                            LogEngine.e(TAG, "checkForUpgrade:" + sqe.getMessage());
                        }
                        mDB.setVersion(3);
                        LogEngine.i(TAG, "checkForUpgrade:DB version upgraded to:"+3);
                    }
                    if (oldVersion < 4) {
                        LogEngine.d(TAG, "Need to create Photo and Video Folders tables");
                        // Step 4 removes leftover files on storage and an old preference; the
                        // folder tables themselves come from initTables.
                        deleteObsoleteFiles();
                        mDB.setVersion(4);
                        LogEngine.i(TAG, "checkForUpgrade:DB version upgraded to:"+4);
                    }
                    // Step 5 only records the version; the imported and blocked folder tables are
                    // created by initTables below.
                    if (oldVersion < 5) {
                        LogEngine.d(TAG, "Photo/Video Imported/Blocked folders tables will be created");
                        mDB.setVersion(5);
                        LogEngine.i(TAG, "checkForUpgrade:DB version upgraded to:"+5);
                    }
                } else if (oldVersion > APP_DB_VERSION) {
                    LogEngine.e(TAG, "FATAL: DB VERSION UNEXPECTED");
                }
                else {
                        LogEngine.i(TAG, "NO DB UPGRADE REQUIRED");
                }
            
            // Table creation runs for every version, including an unexpected newer one.
            initTables();
            // notifyAll needs the monitor of mDB, which the enclosing synchronized block holds;
            // without it the call would throw IllegalMonitorStateException.
            mDB.notifyAll();
        }
    }

    /**
     * Sums the bytes still to fetch for downloads that are not started, downloading or paused and
     * have a known size. Example: size 10,000,000 with 4,000,000 downloaded adds 6,000,000. A
     * shortage sets PREF_SDCARD_FULL to true; this method never sets it back to false.
     */
    public boolean checkStorageSpaceForDownloads(Context context) {
        Download[] dItems = getDownloadItems();
        long totalData = 0;
        for (int i = 0; i < dItems.length; i++) {
            int dStatus = dItems[i].getDownloadStatus();
            long data = 0;
            if ((dStatus == Download.DN_STATUS_NOT_STARTED) || (dStatus == Download.DN_STATUS_DOWNLOADING) || (dStatus == Download.DN_STATUS_PAUSED)) {
                long fileSize = dItems[i].getFileSize();
                long downloaded = dItems[i].getDownloaded();
                if ((fileSize > 0) && (downloaded >= 0)) {
                    data = fileSize - downloaded;
                }
            }
            totalData += data;
        }
        boolean ret = true;
        if (!checkStorageSpace(totalData)) {
            SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor ed = sh.edit();
            ed.putBoolean(DMUtils.PREF_SDCARD_FULL, true);
            ed.commit();
            ret = false;
        }
        return ret;
    }

    /**
     * Subtracts the required bytes from the free space on external storage and requires more than
     * 2,097,152 to remain. Example: 10,000,000 free minus 7,000,000 required leaves 3,000,000,
     * which passes; 9,000,000 required leaves 1,000,000, which fails.
     */
    private boolean checkStorageSpace(long saveDataRequired) {
        LogEngine.d(TAG,"checkStorageSpace");
        boolean result = true;

        File path = Environment.getExternalStorageDirectory();

        StatFs stat = new StatFs(path.getPath());

        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        long totalMemory = (totalBlocks * blockSize);
        long availMemory = (availableBlocks * blockSize);

        LogEngine.d(TAG, "Total Memory (SDCard):" + totalMemory);
        LogEngine.d(TAG, "Free Memory (SDCard):" + availMemory);
        LogEngine.d(TAG, "saveDataRequired:" + saveDataRequired);
        long memoryLeft = availMemory - saveDataRequired;
        if (memoryLeft > SDCARD_THRESHHOLD_MEMORY) {
            result = true;
        } else {
            LogEngine.w(TAG, "checkStorageSpace: Not Enough Memory. memoryLeft:" + memoryLeft);
            result = false;
        }
        return result;
      }

    /**
     * Logs the database page size and its maximum size; nothing is decided from them.
     */
    private void checkForLowMemoryForDB() {
        // info only: log the database page size and maximum size
        long dbCurrentSize = mDB.getPageSize();
        long dbMaxSize = mDB.getMaximumSize();
        LogEngine.i(TAG,"checkForLowMemoryForDB(info only): dbCurrentSize:" + dbCurrentSize);
        LogEngine.i(TAG,"checkForLowMemoryForDB(info only): dbMaxSize:" + dbMaxSize);
    }

    /**
     * Deletes three named files from the root of external storage if present and removes the
     * "playListPref" preference; without a context only the files are deleted.
     */
    private void deleteObsoleteFiles() {
        LogEngine.i(TAG, "Removing previous RPSP files");
        String sdcardFolder = EXTERNAL_STORAGE_DIR;
        String files[] = new String[] {"/autorun.inf", "/realplayerspgold.exe", "/rpsp_install_wrapper.exe"};

        for (String f : files) {
            File file = new File(sdcardFolder+f);
            if (file.exists()) {
                file.delete();
            }
        }
        LogEngine.i(TAG, "Removing previous Prefs files");
        if (mContext != null) {
                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                ed.remove("playListPref");
                ed.commit();
        } else {
                LogEngine.e(TAG, "Error removing previous Prefs files");
        }
    }
}
