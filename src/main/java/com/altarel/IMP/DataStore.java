/*
 * Keeps the player's local SQLite database, which sits at a fixed path on shared storage, and
 * answers queries that combine it with MediaStore rows read through the ContentResolver. The
 * context-aware getInstance stores the application context and resolver, and the private
 * constructor runs initDB. initDB opens the file, or deletes and recreates it when it is corrupt,
 * and checkForUpgrade then steps the schema version up to 8 and calls initTables. initTables
 * creates tables, indexes and triggers before prepareStatements compiles the reusable statements,
 * so any method that binds a statement depends on that whole chain having run. Audio tracks live
 * in audio_meta, and triggers keep the album, artist, artist-map and playlist tables consistent
 * with it, while play counts and ratings sit in a per-device table. mergePlaylistFromProvider and
 * mergeRealData remap MediaStore audio ids to local audio_meta ids by matching file paths, and
 * they act only when the schema was not already at version 8.
 */
package com.altarel.IMP;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import com.altarel.IMP.adapter.db.AudioStore;
import com.altarel.IMP.com.Constants;
import com.altarel.IMP.scanner.FileListItem;
import com.altarel.RealPlayer.R;
import com.altarel.streaming.DMUtils;
import com.altarel.streaming.Download;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;
import com.zaldevel.ndkplayer.HelixMetaInfo;
import com.zaldevel.ndkplayer.HelixRMScanner;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DataStore encapsulates the logic that talk with SQLITE database.
 *
 * Keeps play counts and ratings in REALDATA_TABLE_NAME and manages video thumbnail files together
 * with their MediaStore rows.
 *
 * Photo lookups go through MediaStore first and fall back to the app's own SQLite tables (PHOTO,
 * the photo and video folder tables, and downloads). Most methods need mContentResolver and mDB to
 * be set up first.
 *
 * Singleton around the realplayer database and its precompiled statements; the instance, context
 * and resolver are static and are reset together by cleanUp.
 *
 * SQLite-backed store for audio metadata, albums, artists, playlist maps, photos, folder lists and
 * downloads. It reads the MediaStore provider through a ContentResolver.
 *
 * Every public method synchronizes on this instance and swallows database errors instead of
 * throwing. Disk I/O and disk-full errors go to the matching IMPUtil alert, and anything else is
 * printed. Callers therefore get null, 0 or a partial result rather than an exception.
 */
public class DataStore
        extends RPMedia {
    private static final String TAG = "RP-DataStore";

    /**
     * Target schema version. checkForUpgrade compares against the literal 8 rather than this
     * field, so a schema bump has to change both places.
     */
    private static final int APP_DB_VERSION = 8;

    /**
     * Hidden folder under the shared storage root. The database file, the default thumbnail
     * folders and IXDAVAN_STORAGE_DIR are all built from this path, so removing the folder also
     * removes the database.
     */
    public static final String DB_STORAGE_DIR = Constants.SD_PATH
            + "/" + ".helix" + ".thumbnails";
    public static final String DOWNLOAD_STORAGE_DIR = Constants.SD_PATH
            + "/" + "rn-downloads";
    public final static int DEFAULT = -1;
    /**
     * Holds album art files written by saveAlbumArtToDatabase(int, byte[], String). That method
     * creates the folder with mkdir, which only succeeds when DB_STORAGE_DIR already exists.
     */
    public final static String IXDAVAN_STORAGE_DIR = DB_STORAGE_DIR + "/" + ".ixdavan";

    /**
     * Absolute file path, so initDB opens it directly with SQLiteDatabase.openOrCreateDatabase
     * instead of going through the app's private database folder. dbExist and removeDBAsLastOption
     * both act on this same path.
     */
    private static final String DATABASE_NAME = DB_STORAGE_DIR
            + "/" + "realplayer.db";

    /*
     *  Path of all custom video thumbnails
     */
    public static final String CustomVideoThumbStoreDir = Constants.SD_PATH
            + "/" + ".helix" + ".customthumbnails/videothumb";

    /*
     *  Path of all default video thumbnails.
     */
    public static final String DefaultVideoThumbStoreDir = Constants.SD_PATH
            + "/" + ".helix" + ".thumbnails/videothumb";
    /**
     * scanImageFile writes generated photo thumbnails here as files named by
     * System.currentTimeMillis() with a .jpg suffix.
     */
    public static final String DefaultPhotoThumbStoreDir = Constants.SD_PATH
            + "/" + ".helix" + ".thumbnails/photothumb";
    /**
     * getAlbumArtByAlbumId writes snapshot album art here, using the album id as the file name, so
     * a later snapshot for the same album overwrites the earlier file.
     */
    public static final String DefaultAlbumThumbStoreDir = Constants.SD_PATH
            + "/" + ".helix" + ".thumbnails/albumart";

    /**
     * Application context set by getInstance(Context). It is null before that call and again after
     * cleanUp, and the code that shows alerts, reads resources, creates the Helix scanner or runs
     * initTables needs it.
     */
    private static Context mContext = null;

    /**
     * The single instance. getInstance creates it, cleanUp clears it, and getInstance(Context)
     * re-runs initDB on it when isDBInitialized reports false.
     */
    private static DataStore mInstance = null;
    /**
     * Static resolver used for every MediaStore query and delete. It is set only when null, so the
     * first context passed to getInstance(Context) supplies it until cleanUp clears it.
     */
    private static ContentResolver mContentResolver;
    private final String VIDEO_FOLDERS_IMPORTED_TABLE = "video_folders_imported";
    private final String VIDEO_FOLDERS_BLOCKED_TABLE = "video_folders_blocked";
    private final String PHOTO_FOLDERS_IMPORTED_TABLE = "photo_folders_imported";
    private final String PHOTO_FOLDERS_BLOCKED_TABLE = "photo_folders_blocked";
    private static final String AUDIO_META_TABLE = "audio_meta";
    private static final String AUDIO_ALBUM_TABLE = "audio_album";
    private static final String AUDIO_ARTIST_TABLE = "audio_artist";
    private static final String AUDIO_ARTIST_MAP_TABLE = "audio_artist_map";
    private static final String AUDIO_PLAYLIST_MAP_TABLE = "audio_playlist_map";
    private static final String AUDIO_PLAYLIST_TABLE = "audio_playlist";
    private static final String VIDEO_META_TABLE = "video_meta";
    private static final String VIDEO_KEYDIR_TABLE = "video_keydir";
    private static final String VIDEO_PLAYLIST_TABLE = "video_playlist";
    public static final String PHOTO_TABLE_NAME = "PHOTO";
    /**
     * Name of the play count and rating table. It starts as "RD", and initTables appends the
     * stored device id to it, so each device id gets its own table, and the play count statements
     * are compiled against whichever name is current at that moment.
     */
    private String REALDATA_TABLE_NAME = "RD";
    private final String MINI_THUMB_DATA = "mini_thumb_data";
    private static final String PRESET_BANDS_TABLE = "preset_bands";
    private static final String PREF_IMEI = "pref_imei";
    /**
     * Download table
     */
    private final String DN_TABLE_NAME = "DOWNLOADS";
    private final String DN_URL = "download_url";
    private final String DN_LOCATION = "download_location";
    private final String DN_STATUS = "status";
    private final String DN_TYPE = "type";
    private final String DN_PRIORITY = "priority";
    private final String DN_FILE_SIZE = "file_size";
    private final String DN_DOWNLOADED = "downloaded";
    private final String DN_AUTO_DOWNLOAD = "autodownload";

    // column table values
    public static final String _ID = "_id";
    public static final String PATH = "path";
    public static final String MTIME = "mtime";
    public static final String AUDIO_ID = "audio_id";
    public static final String IMAGE_ID = "image_id";
    public static final String BAND_NAME = "band_name";
    public static final String PRESET_GAINS = "preset_gains";
    public static final String PLAY_COUNT = "play_count";
    public static final String RATINGS = "ratings";
    public static final String THUMBNAIL = "thumbnail";
    public static final String TITLE = "title";

    /**
     * Operation codes that bindStatement passes on to bindStatementOrThrows, each one choosing a
     * precompiled statement and its binding order.
     */
    private static final int WHAT_AUDIO_INSERT = 1;
    private static final int WHAT_AUDIO_UPDATE_AUDIO = 2;
    private static final int WHAT_AUDIO_UPDATE_ALUBM = 3;
    private static final int WHAT_AUDIO_UPDATE_ARTIST = 4;
    private static final int WHAT_PLAYLIST_MAP_INSERT = 5;
    private static final int WHAT_AUDIO_DELETE = 6;
    private static final int WHAT_ARTIST_MAP_INSERT = 7;

    /**
     * Each column list serves twice: toSqlString pairs it index by index with the matching types
     * array to build CREATE TABLE, and several queries use it as the projection. If the two arrays
     * differ in length, toSqlString returns null and creating that table fails.
     */
    private static final String[] AUDIO_META_COLUMNS = {"_id", "title", "artist_id", "album_id", "genre",
            "track_number", "total_track", "last_modified", "duration", "mime_type", "_data", "is_update", "year"};
    private static final String[] AUDIO_META_TYPES = {"integer PRIMARY KEY autoincrement", "text", "integer not null",
            "integer not null", "text", "integer", "integer", "integer", "integer", "text", "text", "integer", "text"};
    private static final String[] AUDIO_ALBUM_COLUMNS = {"_id", "album", "album_art", "album_thumbnail"};
    private static final String[] AUDIO_ALBUM_TYPES = {"integer PRIMARY KEY autoincrement", "text", "text", "text"};
    private static final String[] AUDIO_ARTIST_COLUMNS = {"_id", "artist"};
    private static final String[] AUDIO_ARTIST_TYPES = {"integer PRIMARY KEY autoincrement", "text"};
    private static final String[] AUDIO_ARTIST_MAP_COLUMNS = {"_id", "artist_id", "album_id"};
    private static final String[] AUDIO_ARTIST_MAP_TYPES = {"integer PRIMARY KEY autoincrement", "integer not null",
            "integer not null"};
    private static final String[] AUDIO_PLAYLIST_MAP_COLUMNS = {"_id", "audio_id", "playlist_id", "position"};
    private static final String[] AUDIO_PLAYLIST_MAP_TYPES = {"integer PRIMARY KEY autoincrement", "integer not null",
            "integer not null", "integer not null"};
    private static final String[] AUDIO_PLAYLIST_COLUMNS = {"_id", "name", "last_modified"};
    private static final String[] AUDIO_PLAYLIST_TYPES = {"integer PRIMARY KEY autoincrement", "text", "integer"};
    /**
     * Unlike the audio tables, the video tables name their primary key "id" rather than "_id". The
     * video methods read rows with SELECT * and look columns up by name.
     */
    private static final String[] VIDEO_META_COLUMNS = {"id", "name", "path", "fileType", "mediaType", "parent",
            "mediaCount", "cantPlay", "fileSize", "keyDir", "thumbnail", "topDir", "playtime", "totaltime"};
    private static final String[] VIDEO_META_TYPES = {"integer PRIMARY KEY autoincrement", "varchar", "varchar",
            "varchar", "varchar", "varchar", "integer", "integer", "long", "integer", "varchar", "varchar", "integer",
            "integer"};
    private static final String[] VIDEO_KEYDIR_COLUMNS = {"id", "path", "extStorage"};
    private static final String[] VIDEO_KEYDIR_TYPES = {"integer PRIMARY KEY autoincrement", "varchar", "integer"};
    private static final String[] VIDEO_PLAYLIST_COLUMNS = {"id", "path", "playtime", "thumbnail"};
    private static final String[] VIDEO_PLAYLIST_TYPES = {"integer PRIMARY KEY autoincrement", "varchar", "integer",
            "varchar"};

    /**
     * Static, so it outlives any one instance. After the first VerifyError from
     * VersionedThumbGenerator, generatePhotoThumb never tries that generator again in this process
     * and goes straight to scanImageFile.
     */
    private static boolean bErrorMessageIssued = false;

    /**
     * These statements are compiled once in prepareStatements and reused by rebinding their
     * parameters. A bound value stays in place until it is rebound or cleared, and
     * closeDBStatements releases them all when cleanUp runs.
     */
    private SQLiteStatement checkArtistMapStatement;
    private SQLiteStatement checkAudioByAlbumStatement;
    private SQLiteStatement checkAudioByArtistStatement;
    private SQLiteStatement checkAudioByIDStatement;
    private SQLiteStatement checkAudioByPathStatement;
    private SQLiteStatement deleteAudioStatement;
    private SQLiteStatement insertAlbumStatement;
    private SQLiteStatement insertArtistMapStatement;
    private SQLiteStatement insertArtistStatement;
    private SQLiteStatement insertAudioStatement;
    private SQLiteStatement insertPlaylsitMapStatement;
    private SQLiteStatement mDeleteDownloadST;
    private SQLiteStatement mInsertDownloadsST;
    private SQLiteStatement mInsertPhotoBlockedFoldersST;
    private SQLiteStatement mInsertPhotoImportFoldersST;
    private SQLiteStatement mInsertPhotoST;
    private SQLiteStatement mInsertPlayCountRatingsST;
    private SQLiteStatement mInsertVideoBlockedFoldersST;
    private SQLiteStatement mInsertVideoImportFoldersST;
    private SQLiteStatement mQueryDownloadPathST;
    private SQLiteStatement mQueryDownloadUrlST;
    private SQLiteStatement mQueryPhotoIdByPathST;
    private SQLiteStatement mQueryPhotoImportFoldersST;
    private SQLiteStatement mQueryPhotoPathST;
    private SQLiteStatement mUpdateDownloadAutoFlagST;
    private SQLiteStatement mUpdateDownloadFilesizeST;
    private SQLiteStatement mUpdateDownloadPriorityST;
    private SQLiteStatement mUpdateDownloadStatusST;
    private SQLiteStatement mUpdatePlayCountRatingsST;
    private SQLiteStatement queryIDByPathStatement;
    private SQLiteStatement updateAlbumStatement;
    private SQLiteStatement updateArtistStatement;
    private SQLiteStatement updateAudioStatement;

    /**
     * Set to true only when the stored schema version was already 8. mergePlaylistFromProvider and
     * mergeRealData return at once when it is true, so they only act on a database that was
     * created or upgraded during this initDB.
     */
    private boolean isUpgraded = false;

    /**
     * 2097152 bytes is 2 MiB. checkStorageSpace uses the same amount as a literal reserve that
     * must remain free after a write.
     */
    final long SDCARD_THRESHHOLD_MEMORY = 2097152;

    /**
     * MediaStore's external video table. The video thumbnail methods query and update it, using
     * mini_thumb_data to hold a thumbnail file path.
     */
    private final Uri video_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    // the database on which all operations are carried out.
    private SQLiteDatabase mDB = null;

    /**
     * Opens the database at once. If the no-argument getInstance created the instance before any
     * context was set, initTables logs and returns early, and no tables or statements are
     * prepared.
     */
    private DataStore() {
        super();
        Log.v(TAG, "DataStore()");
        initDB();
    }

    /**
     * Creates the instance without setting a context or resolver. It therefore depends on an
     * earlier getInstance(Context) call for anything that uses mContext or mContentResolver.
     */
    public static synchronized DataStore getInstance() {
        if (mInstance == null) {
            mInstance = new DataStore();
        }
        return mInstance;
    }

    /**
     * Entry point that sets up the static state. The context is replaced on every call, but the
     * resolver is only set when it is null, and the database is re-initialised whenever
     * isDBInitialized fails, for example when the database file was deleted from storage while the
     * instance was alive.
     */
    public static synchronized DataStore getInstance(Context context) {

        // The application context is stored rather than the caller's context, so the static field
        // does not keep an Activity alive.
        mContext = context.getApplicationContext();

        if (mContentResolver == null) {
            mContentResolver = context.getContentResolver();
        }

        Log.d(TAG, "In getInstance, mInstance is " + mInstance);
        if (mInstance == null) {
            mInstance = new DataStore();
            Log.d(TAG, "getInstance 2 " + mInstance);
        }
        // isDBInitialized also checks that the file exists, so a missing file triggers a fresh
        // initDB on the existing instance, which closes the old handle and opens a new one.
        if (!isDBInitialized()) {
            mInstance.initDB();
            Log.d(TAG, "getInstance 3 " + mInstance);
        }
        return mInstance;
    }

    public static synchronized DataStore getInstance(Context context,
            boolean checkThumbFolder) {
        // Runs the full context-aware setup first. A failure to create the thumbnail folders is
        // only logged, and the instance is returned either way.
        getInstance(context);

        // here we should check if all critical folders has been created or not
        if (checkThumbFolder && !RealMediaStore.getMediaStore().ensureThumbnailsFolderExist()) {
            Log.w(TAG, "DataStore: Cannot create critical folders");
        }
        return mInstance;
    }

    /**
     * This method doubles every single quote so the string can be used
     * inside a quoted SQL literal
     *
     * @param input - An input string to be placed in a SQL statement
     * @return - Modified input string
     */
    public static String escapeSQL(String input) {
        // Doubles each single quote and leaves every other character alone. For example, it's
        // becomes it''s, which is safe inside a '...' SQL literal. A null input throws
        // NullPointerException at input.length().
        StringBuffer output = new StringBuffer();
        char c;

        int len = input.length();
        for (int i = 0; i < len; i++) {
            c = input.charAt(i);

            if (c == '\'') {
                output.append('\'');
            }
            output.append(c);
        }

        return output.toString();
    }

    /**
     * This method is used to read an integer column from all rows of a cursor
     *
     * @param idStr - name of the column to read
     * @param c - Cursor used to search particular data
     * @return - the column values, or null if the cursor is null or empty
     */
    public int[] getIdsFromCursor(String idStr, Cursor c) {
        // The cursor is not closed here and ends up past its last row, so the caller still owns
        // it. If the column name is absent, getColumnIndex returns -1 and getInt then throws.
        int[] ids = null;

        if (c != null) {
            if (c.getCount() > 0) {
                // The array is sized from getCount, so every slot is filled by the loop below. An
                // empty cursor skips all of this and null is returned, which callers such as
                // getAudioCountByZeroRating treat as zero.
                ids = new int[c.getCount()];
                int idCol = c.getColumnIndex(idStr);
                int i = 0;

                if (c.moveToFirst()) {
                    do {
                        ids[i++] = c.getInt(idCol);
                    } while (c.moveToNext());
                }
            }
        }
        return ids;
    }

    /**
     * This method is used to read a string column from all rows of a cursor
     *
     * @param idStr - name of the column to read
     * @param c - Cursor used to search particular data
     * @return - the column values, or null if the cursor is null or empty
     */
    public String[] getStrFromCursor(String idStr, Cursor c) {
        // Works the same way as getIdsFromCursor but reads strings. A SQL NULL in the column
        // becomes a null element.
        String[] str = null;

        if (c != null) {
            if (c.getCount() > 0) {
                str = new String[c.getCount()];
                int idCol = c.getColumnIndex(idStr);
                int i = 0;

                if (c.moveToFirst()) {
                    do {
                        str[i++] = c.getString(idCol);
                    } while (c.moveToNext());
                }
            }
        }
        return str;
    }

    /**
     * A single-value query raises SQLiteDoneException when it finds no row, so that exception is
     * the not-found signal, and any returned id counts as a match. The path stays bound on the
     * shared statement until the next call rebinds it.
     */
    private boolean exist(String path, SQLiteStatement st) {
        st.bindString(1, path);
        boolean retVal = true;

        try {
            st.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            retVal = false;
        }

        return retVal;
    }

    public RealMediaStore.MediaFile getAudioById(int id) {
        return getAudioById(id, true);
    }

    /**
     * Always returns a MediaFile and never null. A failed lookup yields a placeholder with id -1,
     * and getExtra adds play count, rating and album art, where the album art lookup can itself
     * write to the database and the disk.
     */
    public RealMediaStore.MediaFile getAudioById(int id, boolean getExtra) {
        RealMediaStore.MediaFile m = null;
        if (mDB == null)
            return m;

        // Inner join of audio_meta, audio_artist and audio_album through toSQLForWhereAudios. A
        // track whose album or artist row is missing produces no row and ends up as the
        // placeholder.
        Cursor cursor = mDB.rawQuery(
                "SELECT "
                + toSQLForSelectAudios() + " FROM "
                + "audio_meta" + " , " + "audio_artist"
                + " , " + "audio_album" + " WHERE "
                + toSQLForWhereAudios() + " AND "
                + "audio_meta" + "." + "_id" + " = ?",
                new String[] {
                    String.valueOf(id)
                });
        RealMediaStore ms = RealMediaStore.getMediaStore();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    m = ms.make(cursor.getInt(cursor
                            .getColumnIndex("_id")));
                    m.setMtime(cursor.getLong(cursor
                            .getColumnIndex("last_modified")));
                    m.setDuration(cursor.getInt(cursor
                            .getColumnIndex("duration")));
                    m.setTitle(cursor.getString(cursor
                            .getColumnIndex("title")));
                    m.setArtistId(cursor.getInt(cursor
                            .getColumnIndex("artist_id")));
                    m.setArtist(cursor.getString(cursor
                            .getColumnIndex("artist")));
                    m.setAlbum(cursor.getString(cursor
                            .getColumnIndex("album")));
                    m.setAlbumId(cursor.getInt(cursor
                            .getColumnIndex("album_id")));
                    m.setUri(cursor.getString(cursor
                            .getColumnIndex("_data")));
                    m.setMimeType(cursor.getString(cursor
                            .getColumnIndex("mime_type")));
                    m.setGenre(cursor.getString(cursor
                            .getColumnIndex("genre")));
                    m.setYear(cursor.getString(cursor
                            .getColumnIndex("year")));
                    m.setTrackNumber(cursor.getInt(cursor
                            .getColumnIndex("track_number")));
                    // The number of tracks in the album comes from a second query. If that lookup
                    // returns null, .length throws inside this try, and the exception is
                    // swallowed, leaving m with only the fields set so far.
                    m.setTrackOfAlbum(getAudioIDsByAlbumId(m.getAlbumId()).length);
                }
            } catch (Exception e) {
            } finally {
                closeCurosr(cursor);
            }
        }
        // This branch is reached when the cursor was null, no row matched, or reading threw before
        // make ran.
        if (m == null) {
            Log.e(TAG, "FATAL:Cursor should not be null here");
            m = ms.make(-1);
            m.setTitle("Cannot get MediaFile...");
            m.setArtist("Artist");
            m.setAlbum("Album");
        } else if (getExtra && mDB != null) {
            String[] columns = {
                    PLAY_COUNT, RATINGS
            };

            StringBuilder selection = new StringBuilder();
            selection.append(AUDIO_ID).append("=?");

            String[] selectionArgs = {
                    String.valueOf(id)
            };

            try {
                // Reads the per-device play count and rating table. A SQLiteException is logged
                // and the cursor keeps its earlier, already closed value, which closeCurosr skips.
                cursor = mDB.query(REALDATA_TABLE_NAME, columns, selection
                        .toString(), selectionArgs, null, null, null);
            } catch (SQLiteException e) {
                Log.e(TAG, e.getMessage());
            }
            if (cursor != null) {
                // Only exactly one row sets the values. With no row or several rows, play count
                // and rating stay at whatever make initialised them to.
                if (cursor.getCount() == 1) {
                    try {
                        int playCountCol = cursor.getColumnIndex(PLAY_COUNT);
                        int ratingCol = cursor.getColumnIndex(RATINGS);
                        int playCount = -1;
                        int rating = -1;
                        if (cursor.moveToFirst()) {
                            playCount = cursor.getInt(playCountCol);
                            rating = cursor.getInt(ratingCol);
                        }
                        m.setPlayCount(playCount);
                        m.setRating(rating);
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
            closeCurosr(cursor);
            // getAlbumArtByAlbumId can fall back to MediaStore album art or a generated snapshot,
            // so this call may query the provider and write files.
            m.setThumbnail(getAlbumArtByAlbumId(m.getAlbumId()));
        }

        return m;
    }

    /**
     * Resolves a MediaStore audio content URI to a file path and recurses with that path. A plain
     * path is matched by its suffix, and the first matching audio_meta id is returned through
     * getAudioById.
     */
    public RealMediaStore.MediaFile getAudioByPath(String path) {
        RealMediaStore.MediaFile file = null;
        if (path == null || mDB == null) {
            return null;
        }

        try {
            String prefix = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    .toString()
                    + "/";
            // For example, a path of the form EXTERNAL_CONTENT_URI/42 is converted by IMPUtil into
            // the file path of MediaStore row 42, and the lookup starts again with that path.
            if (path.startsWith(prefix)) {
                String filePath = IMPUtil.getFilePathByContentUri(mContext,
                        Uri.parse(path));
                return getAudioByPath(filePath);
            }
        } catch (NumberFormatException e) {
            // ignore
        }

        String searchString = path;
        // The path is inlined into a quoted LIKE literal below, so single quotes have to be
        // doubled first.
        if (path.contains("'")) {
            searchString = DataStore.escapeSQL(path);
        }

        // LIKE '%path' matches every _data value that ends with path, so a short tail such as a
        // bare file name can match tracks in several folders. Only the first id is used, and % or
        // _ inside the path also act as wildcards.
        Cursor c = mDB.query("audio_meta", AUDIO_META_COLUMNS,
                "_data" + " like '%" + searchString + "'", null,
                null, null, null);
        if (c != null) {
            try {
                int[] ids = getIdsFromCursor("_id", c);
                if (ids != null && ids.length > 0) {
                    file = this.getAudioById(ids[0]);
                }

            } catch (Exception e) {
            } finally {
                closeCurosr(c);
            }
        }
        return file;
    }

    /**
     * Returns the stored _data for the id, or null when there is no such row. Unlike the
     * neighbouring methods, it does not guard against a null mDB.
     */
    public String getAudioPath(int audioId) {
        String path = null;

        Cursor cursor = mDB.query("audio_meta", AUDIO_META_COLUMNS,
                "_id" + " =?", new String[] {String
                        .valueOf(audioId
                )}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            path = cursor.getString(cursor.getColumnIndex("_data"));
        }

        closeCurosr(cursor);

        return path;
    }

    /**
     * Counts the rows of the play count and rating table whose rating is above zero. It returns 0
     * when there is no database or the query fails.
     */
    public int getRatedAudioCount() {
        if (mDB == null) {
            return 0;
        }
        int count = 0;
        String[] columns = {
            AUDIO_ID
        };
        try {
            Cursor c = mDB.query(REALDATA_TABLE_NAME, columns,
                    "ratings > 0", null, null, null, null);

            if (c != null) {
                try {
                    count = c.getCount();
                } catch (Exception ex) {
                	//ignore
                } finally {
                    c.close();
                }
            }

        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return count;
    }

    /**
     * The rating is inlined as a number, so no quoting is needed. Rows with rating 0 are counted
     * here as well, whereas getAudioListByRating(0) goes through the complement query instead.
     */
    public int getAudioCountByRating(int rating) {
        if (mDB == null) {
            return 0;
        }
        int count = 0;

        String[] columns = {
            AUDIO_ID
        };
        try {
            Cursor c = mDB.query(REALDATA_TABLE_NAME, columns,
                    RATINGS + "=" + rating, null, null, null, null);

            if (c != null) {
                try {
                    count = c.getCount();
                } catch (Exception ex) {
                	// ignore...
                } finally {
                    c.close();
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }

        return count;
    }

    public int getAudioCountByZeroRating() {
        // The count is the length of the unrated id list, so it costs the same two queries as
        // getAudioListByZeroRating.
        int[] unratedIds = getAudioListByZeroRating();
        return (unratedIds == null ? 0 : unratedIds.length);
    }

    /**
     * Works in two steps. It first collects every rated audio id from the per-device table into a
     * comma list, then selects the audio_meta ids that are not in that list, ordered by title.
     * Tracks that have no rating row at all therefore count as unrated.
     */
    public int[] getAudioListByZeroRating() {
        int[] ids = null;
        if (mDB == null) {
            return ids;
        }

        String[] columns = {
            AUDIO_ID
        };
        Cursor c = null;
        try {
            // The ORDER BY only affects how the list is built, and the list is used as a set in
            // the NOT IN clause.
            c = mDB.query(REALDATA_TABLE_NAME, columns,
                    "ratings > 0", null, null, null, "upper(title)");
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        StringBuffer ratedIDs = new StringBuffer();
        if (c != null) {
            int audioIDCol = c.getColumnIndex(AUDIO_ID);
            if (c.moveToFirst()) {
                do {
                    ratedIDs.append(c.getInt(audioIDCol));
                    // the last one doesn't have ','
                    if (c.getPosition() != c.getCount() - 1) {
                        ratedIDs.append(",");
                    }
                } while (c.moveToNext());
            }

            c.close();
        }

        String[] columns1 = {
                "_id", "title"
        };

        StringBuilder selection = new StringBuilder();
        // When no track is rated the list is empty, and SQLite treats "_id NOT IN ()" as true for
        // every row, so every track is returned.
        selection.append("_id").append(" NOT IN (")
                .append(ratedIDs.toString()).append(")");

        Cursor audioC = mDB.query("audio_meta", columns1,
                selection.toString(), null, null, null, "title");

        // null when audio_meta is empty or every track is rated.
        ids = getIdsFromCursor("_id", audioC);
        if (audioC != null) {
            audioC.close();
        }
        return ids;
    }

    /**
     * A rating of 0 goes to the complement query. Any other value is matched exactly in the
     * per-device table and sorted by the title stored there.
     */
    public int[] getAudioListByRating(int rating) {
        int[] ids = null;
        if (rating == 0) {
            return getAudioListByZeroRating();
        }

        if (mDB == null) {
            return ids;
        }

        String[] columns = {
            AUDIO_ID
        };

        StringBuilder selection = new StringBuilder();
        selection.append(RATINGS).append("=?");
        String[] selectionArgs = {
            String.valueOf(rating)
        };

        try {
            Cursor c = mDB.query(REALDATA_TABLE_NAME, columns,
                    selection.toString(), selectionArgs, null, null, "upper(title)");

            ids = getIdsFromCursor(AUDIO_ID, c);

            if (c != null) {
                c.close();
            }

        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }

        return ids;
    }



    // Deletes the play count and rating rows of the given audio ids
    public void deleteTracksFromRP(int[] audio_IDs)
    {
        // Removes only rows from the play count and rating table, never audio_meta rows. The ids
        // are inlined, so for example [4,9] gives "audio_id IN (4,9)".
        if (mDB != null && audio_IDs != null && audio_IDs.length > 0)
        {
            StringBuilder audio_id_str = new StringBuilder();

            for (int i = 0; i < audio_IDs.length; i++)
            {
                audio_id_str.append(audio_IDs[i]);
                if(i<audio_IDs.length - 1)
                {
                    audio_id_str.append(",");
                }
            }
            try
            {
                mDB.execSQL("DELETE FROM " + REALDATA_TABLE_NAME + " WHERE audio_id IN ("
                        + audio_id_str.toString() + ");");
            }
            catch(SQLiteDiskIOException e)
            {
                IMPUtil.diskIOAlert(mContext);
            }
            catch(SQLiteFullException e)
            {
                IMPUtil.diskFullAlert(mContext);
            }
            catch(SQLException e)
            {
                Log.e("RP-DataStore", e.getMessage());
            }
        }
    }
    /**
     * Wraps MediaStore.Video.Thumbnails.getThumbnail with MICRO_KIND and inSampleSize 1.
     * createVideoThumbnail calls it only when the SDK level is 5 or higher.
     */
    static class VideoThumbGenHelper {
    	static Bitmap generateVideoThumb(ContentResolver cr, long id) {
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inSampleSize = 1;    				 		
    		return MediaStore.Video.Thumbnails.getThumbnail(cr, id,
    				MediaStore.Video.Thumbnails.MICRO_KIND, options);    		
    	}
    }
    
    
 // ------------------------- All audio sources
    // --------------------------------------------------------
    /**
     * Get the ids of audios played at least once, sorted by play count
     * (highest first).
     * 
     * @param limit: 
     * @return
     */
    public int[] getAudioListByPlayCount(int limit)
    {
        // Returns the audio ids from the per-device table that have a play count of at least 1,
        // highest count first. It returns null when there is no database, the query fails, or
        // nothing has been played.
        int[] ids = null;

        if (mDB != null)
        {
        	String column[] = {"audio_id","play_count"};

        	// create query
        	StringBuilder clause = new StringBuilder();;
        	clause.append("play_count").append(">=?");

            String[] values = {String.valueOf(1)};
            try
            {
                Cursor c = mDB.query(REALDATA_TABLE_NAME, column, clause.toString(),
                        values, null,null, "play_count" + " DESC");
                ids = getIdsFromCursor("audio_id",c);
                //Close the cursor returned by query
                if(c != null)
                {
                    c.close();
                }
            }
            catch(SQLException e)
            {
                Log.e("RP-DataStore", e.getMessage());
            }
        }
        return ids;        
    }
    /**
     * getTitleOrderedAudiosByIDs: 
     * @param track_ids
     * @return
     */
    public Cursor getTitleOrderedAudiosByIDs(int[] track_ids)
    {
        // Builds the same three-table join as the other audio queries but limits it to the given
        // ids. An empty array gives "IN (  )" and no rows, a null array throws, and the caller has
        // to close the returned cursor.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(toSQLForSelectAudios())
		  .append(" FROM audio_meta , audio_album , audio_artist WHERE ")
		  .append(toSQLForWhereAudios()) //Condition for audio_album table 
        .append(" AND audio_meta._id IN ( ")
        .append(convertIDsToString(track_ids))
		.append(" )  ORDER BY UPPER ( " + "title" + " )");

        return mDB.rawQuery(sb.toString(), null);
    }

    /**
     * getTitleOrderedAudioIDsByIDs: 
     * @param track_ids
     * @return
     */
    public int[] getTitleOrderedAudioIDsByIDs(int[] track_ids)
    {
        // Starts as the input array, so a SQLException leaves the ids in their original order.
        // Otherwise the result is reordered by upper-case title and is null when none of the ids
        // still exist.
        int[] ids = track_ids;
        try
        {
            Cursor c = getTitleOrderedAudiosByIDs(track_ids);
            ids = getIdsFromCursor("_id", c);
            closeCurosr(c);
        }
        catch(SQLException e)
        {
            Log.e("RP-DataStore", e.getMessage());
        }
        return ids;    
    }
    /**
     * getAudioIDsByRecentTime:Get Media IDs - "Recently Added Audio"
     * @return
     */
    public int[] getAudioIDsByRecentTime(Context context)
    {
        int ids[] = null;
        // The start time is in milliseconds and last_modified is compared in seconds, hence the
        // division by 1000. insertAudio stores the provider's date_added value in that column.
        long addedOnStartTime = getAddedonStartTime(context);
        Cursor c = getAudiosByRecentTime(addedOnStartTime / 1000);
        if (c != null)
        {
            try
            {
                ids = getIdsFromCursor("_id", c);
            }
            catch (Exception e)
            {
            	
            }
            finally
            {
                c.close();
            }
        }
        return ids;
    }
    /**
     * Maps the "pref_recently_ad_key" preference to a start time. "1" means 14 days ago, "2" means
     * 60 days ago, and any other number falls back to 14 days.
     */
    public long getAddedonStartTime(Context context)
    {
          SharedPreferences sh;
          sh = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
          // A stored value that is not numeric makes parseInt throw NumberFormatException, which
          // reaches the caller.
          int key = Integer.parseInt(sh.getString("pref_recently_ad_key", "0"));
          sh.getLong(RealMediaStore.SYNC_SESSION_CONTEXT, 0);
          long current_time = System.currentTimeMillis();
          long startTime = 0;

          switch (key)
          {
              case 1: // two weeks
                  // The trailing long literal makes the last multiplication long: 14*24*3600 =
                  // 1,209,600 as an int, times 1000 gives 1,209,600,000 ms. For 60 days the result
                  // is 5,184,000,000, which only fits because the product is long.
                  startTime = current_time - 14 * 24 * 3600 * 1000l;
                  break;

              case 2: // two months
                  startTime = current_time - 60 * 24 * 3600 * 1000l;
                  break;

              default:
                  startTime = current_time - 14 * 24 * 3600 * 1000l;
                  break;
          }
          
          return startTime;

    }
    /**
     * getAudioIDsByFolder
     * 
     * @return
     */
    public int[] getAudioIDsByFolder(Context context)
    {
        int ids[] = null;
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // No stored folder means no query and a null result.
        String folder = sh.getString("pref_playBackFolder", null);
        if (folder != null)
        {
            // The query matches _data LIKE folder/%, so tracks in nested subfolders are included
            // as well.
            Cursor c = getAudiosByFolder(folder);
            ids = getIdsFromCursor("_id", c);
            closeCurosr(c);
        }
        return ids;
    }
               
    /**
     * updateAudioRating
     * @param audioid: Audio Id in MediaStore 
     * @param title: Title of the playing audio
     * @param rating: Current Rating
     * @return
     */
    public boolean updateAudioRating(int audioid, String title, int rating)
    {
        // A play count of -1 is the keep-existing marker, so only the rating changes on an
        // existing row.
        return updateAudioRatingsPlayCount(audioid, title, -1, rating);
    }

    /**
     * updateAudioPlayCount
     * @param audioId
     * @param title
     * @param playCount
     */
    public void updateAudioPlayCount(int audioId, String title, int playCount)
    {
        updateAudioRatingsPlayCount(audioId, title, playCount, -1);
    } 
    /**
     * updateAudioRatingsPlayCount
     * @param audioId
     * @param title
     * @param playCount
     * @param rating
     * @return
     */
    private boolean updateAudioRatingsPlayCount(int audioId, String title, int playCount, int rating)
    {
        // Updates the row if one exists and inserts it otherwise. -1 means keep the stored value
        // on the update path and store 0 on the insert path. For example, with a stored row of (5,
        // 3), a call with (-1, 4) writes (5, 4), and a first call with (1, -1) inserts (1, 0).
        boolean isSuccess = false;
        if (mDB == null || audioId < 0)
        {
            return isSuccess;
        }

        String column[] = {"play_count","ratings"};

        // create query
        StringBuilder clause = new StringBuilder();;
        clause.append("audio_id").append("=?");

        String[] selectionArgs = {String.valueOf(audioId)};
        Cursor c = null;

        try
        {
            c = mDB.query(REALDATA_TABLE_NAME,column,clause.toString(),selectionArgs, null, null, null);
        }
        catch(SQLException e)
        {
           Log.e("RP-DataStore", e.getMessage());
        }

        // Only exactly one existing row takes the update path. No row, or a query that failed and
        // left the cursor null, goes to the insert branch.
        if (c != null && c.getCount() == 1)
        {
            int iplayCount = c.getColumnIndex("play_count");
            int ratings = c.getColumnIndex("ratings");

            int tplayCount = -1;
            int tRating = -1;

            if (c.moveToFirst())
            {
                tplayCount = c.getInt(iplayCount);
                tRating = c.getInt(ratings);
            }

            // update with new data
            try
            {
                playCount = (playCount == -1) ? tplayCount : playCount;
                rating = (rating == -1) ? tRating : rating;

                // Bind order follows mUpdatePlayCountRatingsST: play_count, ratings, then the
                // audio_id in the WHERE clause.
                mUpdatePlayCountRatingsST.bindLong(1, playCount);
                mUpdatePlayCountRatingsST.bindLong(2, rating);
                mUpdatePlayCountRatingsST.bindLong(3, audioId);

                mUpdatePlayCountRatingsST.execute();
                isSuccess = true;
            }
            catch(SQLiteDiskIOException e)
            {
                IMPUtil.diskIOAlert(mContext);
            }
            catch(SQLiteFullException e)
            {
                IMPUtil.diskFullAlert(mContext);
            }
           catch (Exception e)
           {
                Log.e("RP-DataStore", e.getMessage());
           }
        }
        else
        {
            // insert
            try
            {
            	playCount = (playCount == -1) ? 0 : playCount;
                rating = (rating == -1) ? 0 : rating;

                mInsertPlayCountRatingsST.bindLong(1, audioId);
                // The title has to be non-null, because bindString rejects null with
                // IllegalArgumentException, and none of the catch blocks below handle that.
                mInsertPlayCountRatingsST.bindString(2, title);
                mInsertPlayCountRatingsST.bindLong(3, playCount);
                mInsertPlayCountRatingsST.bindLong(4, rating);

                mInsertPlayCountRatingsST.executeInsert();
                isSuccess = true;
            }
            catch(SQLiteDiskIOException e)
            {
                IMPUtil.diskIOAlert(mContext);
            }
            catch(SQLiteFullException e)
            {
                IMPUtil.diskFullAlert(mContext);
            }
            catch(SQLException e)
            {
                Log.e("RP-DataStore", e.getMessage());
            }
        }

        //closing the cursor returned by query
        if(c != null)
        {
            c.close();
        }
        return isSuccess;
    }
   /**
    * Scan a single video file and alloc a thumbnail file.
    * 
    * @param context
    * @param uri video file path
    */
    public synchronized void scanVideoFile(Context context,String uri) 
    {
    	// Regenerates the MediaStore thumbnail file for one video. It reads the current thumbnail
    	// path and id, deletes the old file, writes a new JPEG (or the default icon) and stores
    	// the new path in mini_thumb_data.
    	if (context == null || uri == null || mDB == null)
    		return;
    	int videoId = -1;
    	String thumbFilename = null;
    	
    	String tmpUri = uri;
    	
    	// The path is inlined in a quoted equality literal for the provider query, so single
    	// quotes are doubled.
    	if (uri != null && uri.contains("'"))
    	{
    		tmpUri = escapeSQL(uri);
    	}
    	
    	Cursor c = mContentResolver.query(video_uri, 
    			new String[] 
  			             { MediaStore.Video.Media._ID, "mini_thumb_data" },
  			             MediaStore.Video.Media.DATA + "= '" + tmpUri + "'", null, null);
    	
    	if (c != null) {
    		try {
    			if (c.moveToFirst()) {
    				thumbFilename = c.getString(c.getColumnIndex("mini_thumb_data"));
    				videoId = c.getInt(c.getColumnIndex(MediaStore.Video.Media._ID));
    			}
    		} catch (Exception e) {
    		}
    		finally {
    			c.close();
    		}
    	}
    	
    	// Create a new filename and delete the existing one
    	String thumbPathDir = DefaultVideoThumbStoreDir+"/";
    	// The previous thumbnail file is removed before the new one is written, so each video
    	// keeps at most one thumbnail file in the folder.
    	if (thumbFilename != null && thumbFilename.length() != 0) {
    		File file = new File(thumbFilename);
    		if (file.exists()) 
    		{
    			file.delete();
    		}
    	}
    	
    	Log.v("RP-DataStore", "scanVideoFile():Video uri: :"+uri);
    	
    	boolean result = false;
    	
    	// Create the file path to save thumb
    	String finalThumbName = thumbPathDir+String.valueOf(System.currentTimeMillis())+".jpg";
    		
		//Grab the thumbnail from video file
		Bitmap b = createVideoThumbnail(uri);
		
		// A null bitmap means frame capture failed. The same fallback below then writes the
		// default icon.
		if (b != null) {
			byte []data = BitmapUtils.miniThumbData(b);
			try {
				result = BitmapUtils.saveMiniThumbToFile(data, finalThumbName);
			} catch (IOException ioe) {
				result = false;
				Log.d("RP-DataStore", "scanVideoFile:Cannot save thumbFile:"+ioe.getMessage());
			} catch (Exception e) {
				result = false;
				Log.d("RP-DataStore", "scanVideoFile:Cannot save thumbFile:"+e.getMessage());
			}
			finally {
				// The captured bitmap is recycled whether or not the save succeeded, and only its
				// compressed bytes are kept.
				b.recycle();
			}
		}

		// if result is false, save the default thumbnail
		if (!result) {
			// Guarantees that a thumbnail file exists for the video even when no frame could be
			// captured or saved.
			Bitmap defThumbnail = BitmapFactory.decodeResource(context.getResources(),R.drawable.video_default_icon);
			defThumbnail = BitmapUtils.extractMiniThumbnail(defThumbnail);
			BitmapUtils.saveBitmapToFile(defThumbnail, finalThumbName);
			Log.v("RP-DataStore", "scanVideoFile: defThumbnail saved at: "+finalThumbName);
			defThumbnail.recycle();
		}

		ContentValues values = new ContentValues();
		values.put("mini_thumb_data",finalThumbName);
		
		// videoId stays -1 when the path had no MediaStore row, and the update is then aimed at
		// that appended id.
		Uri vuri = ContentUris.withAppendedId(video_uri, videoId);
		context.getContentResolver().update(vuri, values, null,null);
    }
   
    /**
     * Delete the thumbnail files in the video thumbnail directory
     * that are no longer referenced by the video MediaStore.
     */
    public void pruneVideoDB() {
    	Log.d("RP-DataStore", "pruneVideoDB start");
    	
    	// The trailing slash is added when the folder path is built here, while the set below
    	// keeps the exact strings stored in MediaStore, so a file is only kept when its absolute
    	// path is exactly one of those strings.
    	String folderName = DefaultVideoThumbStoreDir+"/";
    	
    	// Thumbnail paths referenced by the MediaStore
    	Map<String, Integer> thumbsInDB = new HashMap<String, Integer>();

    	String []columns = { "mini_thumb_data" };
    	
    	// Without a resolver the referenced paths cannot be read, so the method stops before
    	// touching any files.
    	if (mContentResolver == null)
    		return;
    		
    	Cursor c = mContentResolver.query(video_uri, columns, null, null, null);
    	
    	if (c != null) {
    		 try {
    			int mediaThumbnailIndex = c.getColumnIndex("mini_thumb_data");
    			 
    			if (c.moveToFirst()) {
    				do {
    					thumbsInDB.put(c.getString(mediaThumbnailIndex), 0); 
    				} while(c.moveToNext());
    			}
    		 }
    		 catch(Exception e) {
    			// A read error stops the whole prune, and the finally block still closes the
    			// cursor, so a partly built set never causes deletions.
    			return;
    		 }
    		 finally{
    			 c.close();
    		 }
    	}
    	else {
    		// Without the referenced paths every thumbnail would look unreferenced.
    		return;
    	}
    	
    
    	// Scan all the files in the thumb dir
    	File helixThumbnails = new File(folderName);
    	if (helixThumbnails!= null && helixThumbnails.exists()) {
    		// Only regular files whose names do not end in .db are candidates for deletion, so
    		// subfolders and any .db file in this folder are kept.
    		File[] thumbnails = helixThumbnails.listFiles(new FileFilter() {

    			@Override
    			public boolean accept(File pathname) {
    				
    				// Allow only files, ignore directories
    				if (!pathname.isDirectory()) {
    					// Exclude *.db file
    					if (pathname.getName().endsWith(".db") == true)
    					{	
    						return false;
    					}
    					else
    					{	
    						return true;
    					}
    				}
    					
    				return false;
    				
    			}
    			
    		});
    		
    		// If the DB does not reference a thumbnail file, delete it
    		if (thumbnails == null || thumbnails.length == 0)
    			return;
 
    		
    		for (int i = 0; i < thumbnails.length; i++) {
    			String name = thumbnails[i].getAbsolutePath();
    			{
    				// A HashMap lookup on the absolute path. Any file not recorded as some video's
    				// mini_thumb_data is deleted.
    				if (thumbsInDB.get(name) == null) {
    					thumbnails[i].delete();
    					Log.v("RP-DataStore", "proneVideoThumbnails:deleted:"+thumbnails[i]);
    				}
    			}
    			// Yields after each file so that other threads get CPU time during a long folder
    			// walk.
    			Thread.yield();
    		} // for (thumbnails)
 
    		thumbsInDB.clear();
    		Log.d("RP-DataStore", "pruneVideoDB complete");
    	} // if(helixThumbnails)
    	else {
    		Log.e("RP-DataStore", "proneThumbnails(): FATAL: helixThumbnails does not exist");
    	}
    } // function pruneVideoDB
    
    /**
     * pruneImageDB.
     */
    public void pruneImageDB() {
    	// validate the image DB with image_IDs from the MediaStore's DB
    	Log.d("RP-DataStore", "pruneImageDB start");

    	// Without the resolver the MediaStore id list cannot be built, and the method returns
    	// without pruning anything.
    	if (mContentResolver == null)
    		return;
		// Compare each row of image DB with image_id in mediastore db if there is no entry, 
    	// delete the image thumb file and the row.
    	
    	String []columns = { MediaStore.Images.Media._ID };
    	
    	Cursor c = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
    									  columns, null, null, null);
		// We've the projection, get the list of all image IDs into a string, save
		// the string and query all ID's from image_table and check with this string
		// if this does not exist, then remove the ID '_id'.
    	StringBuffer imageIDs = new StringBuffer();
    	boolean idsRead = false;
    	if (c != null) {
    		try {
    			int colIndex = c.getColumnIndex(MediaStore.Images.Media._ID);		 
    			if (c.moveToFirst()) {
    				do {
    					imageIDs.append(c.getInt(colIndex));
        				// Commas go between ids only, so the list can be inlined directly into the
        				// NOT IN clause.
        				if (c.getPosition() != (c.getCount() - 1)) {
        					imageIDs.append(",");	
        				}
    					Thread.yield();
    				} while(c.moveToNext());
    			}
    			// This is set even when the cursor had no rows. An empty list gives "image_id NOT
    			// IN ()", which matches every PHOTO row, so every cached thumbnail row is removed
    			// when MediaStore has no images.
    			idsRead = true;
    		}
    		catch(Exception e) {
    			// Do nothing, continue
    		}
    		finally{
    			c.close();
    		}
    	}
    	
    	if (mDB != null && idsRead) {
    		// Run a query to get all image IDs (other than present in string), for each
    		// query the IMAGE table with each image ID and if does not exist, remove the entry
    		try {
    			// Selects the local PHOTO rows whose image no longer exists in MediaStore,
    			// together with their thumbnail file paths.
    			c = mDB.query(false, "PHOTO", new String[]{"_id","thumbnail"},
						 "image_id NOT IN ("+imageIDs.toString()+")", 
						 null, null, null, null, null);
    			} catch (SQLException e) {
    				Log.e("RP-DataStore", e.getMessage());
    			}
    		if (c != null) {
    			try {
    				int imageIdIndex = c.getColumnIndex("_id");
    				int colIndex = c.getColumnIndex("thumbnail");
    			 
    				if (c.moveToFirst()) {
    					do {
    						int _id = c.getInt(imageIdIndex);
    						String thumbFilePath = c.getString(colIndex);
    						// Delete the thumbnail file
    						if (thumbFilePath != null && thumbFilePath.length() != 0) {
    							File f = new File(thumbFilePath);
    							if (f.exists()) {
    								f.delete();
    					        	Log.v("RP-DataStore", "pruneImageDB delete thumbnail File = "+thumbFilePath);
    							}
    						}
    						
    						// delete the entry of this row
    						delete(_id, "PHOTO");
    						
    						Thread.yield();
    					} while(c.moveToNext());
    				}
    			}
    		 	catch(Exception e) {
    		 		// Do nothing, continue
    		 	}
    		 	finally{
    		 		c.close();
    		 	}
    		}
        	
    		Log.d("RP-DataStore", "pruneImageDB complete");
    	} // if (mDB)
    	
	} // function: pruneImageDB
	
	/* deleteVideo
	 * @param _id: the media_id is passed from the caller 
	 * This API first removes the entry from the MediaStore,
	 * then deletes the video file and the video thumb from storage
	 */
    public void deleteVideo(int _id) {
    	// Deletes in this order: read the data and thumbnail paths, remove the MediaStore row,
    	// then remove both files. The paths have to be read first because they cannot be looked up
    	// once the row is gone.
    	ContentResolver resolver = mContext.getContentResolver();
    	
    	// Get the data and thumbnail path for removing video files
    	Cursor c = resolver.query(video_uri,new String[] {MediaStore.Video.Media.DATA, 
    					"mini_thumb_data"},
    					MediaStore.Video.Media._ID + "=" + _id, 
    					null, null);
    	
    	String videoName = null, thumbnailName = null;
    	
    	if (c != null) {
	        try {
	            if (c.moveToFirst()) {
	            	videoName = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
	            	thumbnailName = c.getString(c.getColumnIndexOrThrow("mini_thumb_data"));
	            }
	        } catch (Exception e) {
    		}
    		finally {
	            c.close();
    		}
        }
    	
    	// Delete the entry from the MediaStore
    	resolver.delete(video_uri, MediaStore.Video.Media._ID + "=" + _id, null);
    	
    	// After MediaStore returns the video file path, delete it from the folder
    	if (videoName != null) {
    		File f = new File(videoName);
    		if (f.exists()) {
    			f.delete();
    		}
    	}
    	
    	// delete thumbnail
    	if (thumbnailName != null) {
    		File f = new File(thumbnailName);
    		if (f.exists()) {
    			f.delete();
    		}
    	}
    }
    /**
     * fetchVideoMiniThumbnail
     * 
     * @param uri video file path name
     * @return the stored thumbnail, null otherwise
     */
    public Bitmap fetchVideoMiniThumbnail(String uri) {
    	Bitmap b = null;
    	String thumbFilename = null;
    	
    	String tmpUri;
    	// The uri has to be non-null, since contains() is called on it before any check. Quotes
    	// are doubled because the path is inlined into the selection.
    	if (uri.contains("'"))
    	{
    		tmpUri = escapeSQL(uri);
    	}
    	else
    	{
    		tmpUri = uri;
    	}
    	Cursor c = mContentResolver.query(video_uri, 
    			new String[] 
  			             { "mini_thumb_data" },
  			             MediaStore.Video.Media.DATA + "= '" + tmpUri + "'", null, null);

    	if (c != null) {
    		try{
    			if (c.moveToFirst()) {
    				thumbFilename = c.getString(c.getColumnIndex("mini_thumb_data"));
    			}
    		} catch (Exception e) {
    		}
    		finally {
    			c.close();
    		}
    	}
    	
        // Create bitmap from stored file
        Log.d("RP-DataStore", "fetchVideoMiniThumbail():"+uri+":Loading from file:"+thumbFilename);
        
    	// Returns null when MediaStore has no thumbnail path for the video or the file is missing.
    	// getOrCreateVideoThumbnail relies on that null to decide whether to regenerate.
    	if (thumbFilename != null && thumbFilename.length() != 0) {
    		File file = new File(thumbFilename);
    		if (file.exists()) {
                b = BitmapUtils.getThumbnailBitmap(thumbFilename); 
    		}
    
    	}
        return b;
    }

    /**
     * createVideoThumbnail ::
     * 
     * Grabs a frame with MediaMetadataRetriever on SDK versions below 5,
     * otherwise asks the MediaStore for the video thumbnail.
     */
    public Bitmap createVideoThumbnail(String fileName) {
        Bitmap bitmap = null;

        // Build.VERSION.SDK is the SDK level as a string. Below 5 a frame is captured directly
        // from the file, and otherwise the system thumbnail of the matching MediaStore row is
        // used.
        if(Integer.parseInt(Build.VERSION.SDK) < 5)
        {
        	MediaMetadataRetriever retriever = new MediaMetadataRetriever();        
            try {        	        	
            	retriever.setDataSource(fileName);            	
                // getFrameAtTime() with no argument lets the retriever choose the frame.
                bitmap = retriever.getFrameAtTime();
            }
            catch (IllegalArgumentException ex) {
            } catch (RuntimeException ex) {
            } catch(Exception e) {
            	Log.e("RP-DataStore","retriever:"+retriever);
            }
            catch(Error py_error){
            	Log.e("RP-DataStore","error:retriever:"+retriever);
            }
            finally {
                if(bitmap == null){
                	Log.e("RP-DataStore", "MediaMetadataRetriever failed on " + fileName);
                }
                // The retriever is released on every path, including after a failed capture. A
                // RuntimeException or IOException from release is ignored.
                try {
                    if(retriever != null)
                    	retriever.release();
                } catch (RuntimeException ex) {
                } catch (IOException ex) {
                }
            }
        }
        else
        {
        	// In this branch the file name is inlined into a LIKE literal with a leading %, so
        	// quotes are doubled and any MediaStore path ending with the name can match. The first
        	// id found is used.
        	if (fileName.contains("'"))
        	{
        		fileName = escapeSQL(fileName);
        	}
        	int []ids = null;
        	String []columns = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
        	Cursor cur = mContext.getContentResolver().query(video_uri, 
        			columns, 
        			MediaStore.Video.Media.DATA + " like '%" + fileName + "'", 
        			null, null);
        	if (cur != null) {
        		ids = getIdsFromCursor(MediaStore.Video.Media._ID, cur);
        		if (ids != null) {
        			if (ids.length > 0) {
        				if(Integer.parseInt(Build.VERSION.SDK) >= 5)
        					bitmap = VideoThumbGenHelper.generateVideoThumb(mContentResolver, ids[0]);
        			}
        		}
        		cur.close();
        	}
        }
                
        if (bitmap == null) {
        	Log.e("RP-DataStore", "Could not create thumbnail for: "
                        +fileName);
        }
        
        return bitmap;
    }
    /**
     * getOrCreateVideoThumbnail::
     * Load the stored thumbnail of the video. If there is none, create and
     * save it, falling back to the default video icon
     * 
     * @param videoName
     * @return
     */
     public Bitmap getOrCreateVideoThumbnail(String videoName) {

         Bitmap bmThumb = null;
                 
         if (videoName != null) {
        	// Tries in order: the stored thumbnail, then regeneration through scanVideoFile when
        	// there is room, then the bundled default icon.
        	bmThumb = fetchVideoMiniThumbnail(videoName);
        	if (bmThumb == null) {
        	   // free  = number of bytes needed approx, as min thumbnail is very small
               if (checkStorageSpace(512*1024)) {
                   // we have the storage to create/save the thumbnail, now do a scan
                   scanVideoFile(mContext, videoName);
                   // now load the bitmap from the saved file and return
                   bmThumb = fetchVideoMiniThumbnail(videoName);
                 }
                 // all this failed, so lets go with the default icon
                 if (bmThumb == null) { 
                	 bmThumb = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.video_default_icon);
                 }
               } // if (bmThumb)
             } else {
                // load default thumbnail for a null path
                bmThumb = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.video_default_icon);
              }
           return bmThumb;
         }
	   public ArrayList<Integer> getPhotoList(Context context)
	    {
	        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
	        // Only the exact value "ascending" sorts oldest first. Any other value, including the
	        // default, sorts newest first.
	        String order = sh.getString("pref_gallery_sort_key", "descending");
	        boolean order_mtime = true;

	        if(!order.equals("ascending")) // default is descending
	        {
	            order_mtime = false;
	        }
	        return getPhotoListByFolders(order_mtime);
	    }


    /**
     * Lists MediaStore image ids ordered by DATE_TAKEN. It drops files that no longer exist on
     * disk and keeps only those whose parent folder MediaUtils.checkIfImported accepts against the
     * photo import and block lists.
     */
    private ArrayList<Integer> getPhotoListByFolders(boolean ascendingMTIME) {
        String selection = null;
        String[] columns = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
        String orderBy = MediaStore.Images.Media.DATE_TAKEN;
        if (!ascendingMTIME) {
            orderBy += " DESC";
        }
        // selection is null, so every external image is read, and the folder filtering happens in
        // Java below.
        Cursor c = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                columns, selection, null, orderBy);
        ArrayList<Integer> picIds = new ArrayList<Integer>();
        
        if (c != null) {
            // Media type 2 selects the photo folder tables. If the database is missing, both sets
            // are null and checkIfImported receives null.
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
                        // Inside a do-while, continue jumps to the moveToNext condition, so the
                        // missing file is simply skipped.
                        if (!f.exists()) {
                            Log.i("RP-DataStore", picPath + " deleted by 3rd part app");
                            continue;
                        }
                        
                        // Drops the file name. For example, /sdcard/DCIM/Camera/a.jpg gives
                        // /sdcard/DCIM/Camera. A path without '/' makes substring throw, and the
                        // catch below ends the loop with the ids collected so far.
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
     * Builds the MediaFile from the MediaStore row, then sets the ID and thumbnail path from the
     * argument. If no row was read or the image file no longer exists, the default error media is
     * returned instead.
     */
    public RealMediaStore.MediaFile getPhotoById(int id) {
        RealMediaStore.MediaFile m = null;
        RealMediaStore ms = RealMediaStore.getMediaStore();
        
        Uri singlePhotoUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        // A null projection reads every column of the single row. Orientation is read only when
        // that column is present.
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
                    // getColumnIndex returns -1 when the column is absent, so that case leaves
                    // orientation at its default.
                    if (iOrientation >= 0) {
                        m.setOrientation(c.getInt(iOrientation));
                    }
                }
            } catch (Exception e) {
            } finally {
                c.close();
            }
        }
        
        if (m == null) {
            // Returns the shared error placeholder rather than null, so callers can always read
            // the result.
            return RealMediaStore.getMediaStore().getDefaultErrorMedia();
        }
        m.setID(id);
        // The thumbnail path may be null when neither MediaStore nor the PHOTO table has one.
        m.setThumbnail(getPhotoThumbPath(id));
        if (!IMPUtil.fileExists(m.getUri())) {
            Log.d("RP-DataStore", 
                    m.getUri() + " was deleted outside of the app, so hiding the item");
            c.close();
            m = RealMediaStore.getMediaStore().getDefaultErrorMedia();
        }
        return m;
    }
    
    public Bitmap getPhotoThumb(int id) {
        Bitmap bitmap = null;
        // Resolves the path, loads the file if it exists, generates a thumbnail otherwise, and
        // finally rotates the bitmap by the MediaStore orientation.
        String thumbnailFile = getPhotoThumbPath(id);
        
        if (thumbnailFile != null && IMPUtil.fileExists(thumbnailFile)) {
            bitmap = BitmapUtils.getThumbnailBitmap(thumbnailFile);
        }
        
        if (bitmap == null) {
            // Also reached when thumbnailFile is null. generatePhotoThumb then skips the versioned
            // generator and goes straight to scanImageFile.
            bitmap = generatePhotoThumb(id, thumbnailFile);
        }
        
        if (bitmap != null) {
            // A separate MediaStore query for the orientation. A value of 0 or a missing value
            // leaves the bitmap unrotated.
            int orientation = getPhotoOrientation(id);
            if (orientation != 0) {
                bitmap = BitmapUtils.rotateBitmap(bitmap, orientation);
            }
        }
        
        return bitmap;
    }
    
    public int getPhotoOrientation(int id) {
        // Returns 0 when the row or the orientation column is missing, which getPhotoThumb treats
        // as no rotation.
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
    
    public String getPhotoThumbPath(int id) {

        // The MediaStore micro thumbnail has priority, and the app's own PHOTO table is only
        // consulted when MediaStore has none.
        String thumbPath = getSystemPhotoThumbPath(id);
        // Fall back to the thumbnail stored in the app's own PHOTO table.
        if (thumbPath == null && mDB != null) { 
            StringBuilder selection = new StringBuilder();
            selection.append("image_id");
            selection.append("=");
            // The id is an int inlined as a number, so no quoting is needed.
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
        // Restricted to MICRO_KIND rows, so a larger thumbnail kind for the same image is never
        // returned.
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
    public int getPhotoIdByUri(String uri) {
        // Returns the PHOTO table's own _id for the path, not the MediaStore image_id, or -1 when
        // the path is absent. mQueryPhotoIdByPathST must already be prepared.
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

    private Bitmap generatePhotoThumb(int id, String filePath) {
        Bitmap bitmap = null;
        // Skips the versioned generator when there is no target path or an earlier call already
        // hit VerifyError.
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
                // Out of memory returns null directly and does not fall through to scanImageFile.
                return null ;
            }
        }
        
        if (bitmap == null) {
            // scanImageFile is the fallback whenever the generator produced nothing.
            bitmap = scanImageFile(id);
        }

        return bitmap;
    }
    
    private Bitmap scanImageFile(int id) {
        Bitmap bitmap = null;
        if (mDB == null)
            return bitmap;

        // 524,288 bytes plus the 2 MiB reserve in checkStorageSpace must be free, otherwise no
        // thumbnail is made and null is returned.
        boolean sdCardOk = checkStorageSpace(524288L);
        if(	!sdCardOk){
			// Called from a thumbnail worker thread, so the dialog is shown on the main thread.
			final Context context = mContext;
			// Posted to the main looper so that the alert is shown from the UI thread, while this
			// method returns null at once.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					IMPUtil.diskFullAlert(context);
				}
			});
        } else {
            RealMediaStore.MediaFile m = getPhotoById(id);
            // Decodes the full image file and reduces it to a mini thumbnail. If that gives null,
            // the bundled default thumbnail is used instead, so a file is still saved.
            bitmap = BitmapUtils.extractMiniThumbnail(BitmapUtils.getBitmapFromFile(m.getUri()));
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(mContext.getResources(),
                             R.drawable.default_thumbnail);
            }
            StringBuilder thumbnailFile = new StringBuilder(
                    DefaultPhotoThumbStoreDir + "/"); 
            
            thumbnailFile.append(System.currentTimeMillis());
            thumbnailFile.append(".jpg");
            Log.v("RP-DataStore", "ID = " + id + " scanImageFile thumbnail File = " + thumbnailFile);
            
            if (BitmapUtils.saveBitmapToFile(bitmap, thumbnailFile.toString())) {
                // MediaUtils.sSystemUsingDB is raised around the delete and re-insert of the PHOTO
                // row and lowered afterwards.
                MediaUtils.sSystemUsingDB = true;
                // Deleting by image_id before inserting keeps at most one PHOTO row per image.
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

    public void insertPhoto(RealMediaStore.MediaFile m) {
        // mDB must not be null, because isOpen is called on it. The bind order follows
        // mInsertPhotoST: mtime, path, thumbnail, image_id, with _id assigned by SQLite.
        if (mDB.isOpen()) {
            try {
                mInsertPhotoST.clearBindings();
                mInsertPhotoST.bindLong(1, m.getMtime());
                mInsertPhotoST.bindString(2, m.getUri());
                // bindString throws IllegalArgumentException for a null path or thumbnail, and
                // none of the catches below handle it.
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
     * Deletes the thumbnail file, the MediaStore row, the PHOTO row and then the image file. It
     * returns true only when MediaStore reported at least one deleted row, and any exception gives
     * false.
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
            // Deleting the MediaStore row by its id URI comes before the local cleanup, so
            // rowsDeleted reflects the provider's view.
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
    
    public Set<String> getMediaFolders(int mediaType, boolean importedFolders) {
        if (mDB == null){
        	Log.w("RP-DataStore", "getMediaFolders: mDB is null");
            return null;
        }
        
        String tableName = null;
        Set<String> folders = new HashSet<String>();
        // Media type 2 selects the photo tables and 1 the video tables. Any other value returns
        // null, while a failed query returns an empty set.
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
    public void insertMediaFolders(Set<String> folders, int mediaType, boolean toImportedFolder) {
        String tableName = null;
        SQLiteStatement statement = null;
        
        // The table and statement are chosen together. Any other media type leaves tableName null,
        // the DELETE then fails with a SQLException that is logged, and the transaction rolls
        // back.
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
            // Clearing and refilling the table in one transaction means that any failure leaves
            // the previous folder list in place.
            mDB.beginTransaction();
            mDB.execSQL("DELETE FROM " + tableName + ";");
            
            // A null set throws NullPointerException here. The finally block still ends the
            // transaction, which rolls it back because it was never marked successful.
            Iterator<String> iter = folders.iterator();
            while (iter.hasNext()) {
                String path = iter.next();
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

    public void updateDownloadStatus(int id, int downloadedSize, int state) {
        
        // a size of -2 or a state of 5 resets the progress to 0
        if ((downloadedSize != Download.SIZE_RESET) && (state != Download.DN_STATUS_CANCELLED)) {
            // Negative sizes are clamped to 0 first, but the value is then replaced by the file's
            // length on disk whenever the file exists.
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
                // The cast to int wraps for files of 2 GiB or more.
                downloadedSize = (int)f.length();
            }
        } else {
            downloadedSize = 0;
        }

        Log.v("RP-DataStore", "updateDownloadStatus:" + "id:" + id + ", downloaded:" + downloadedSize + ", status:" + state);

        // The statement is null when prepareStatements failed, and the update is then silently
        // skipped.
        if (mUpdateDownloadStatusST != null) {
            try {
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
    public void updateDownloadFilesize(int id, int filesize) {
        Log.v("RP-DataStore", "updateDownloadFilesize:" + "id:" + id + ", filesize:" + filesize);

        // Same null guard and error handling as the status update. Only file_size changes.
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
    public void updateDownloadPriority(int id, int rating) {
        Log.v("RP-DataStore", "updateDownloadPriority:" + "id:" + id + ", rating:" + rating);

        if (mUpdateDownloadPriorityST != null) {
            try {
                // The rating argument is stored as the row's priority, which getDownloadItems and
                // getNextDownloadId sort on in descending order.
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
    public void updateDownloadAutoFlag(int id, int flag) {
        Log.v("RP-DataStore", "updateDownloadAutoFlag:" + "id:" + id + ", flag:" + flag);

        if (mUpdateDownloadAutoFlagST != null) {
            try {
                // Stores the auto-download flag. getNextDownloadId only considers rows whose flag
                // equals Download.AUTO_DOWNLOAD_ON.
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

    public int checkToAddDownload(String url, String path) 
    {
        int returnCode = Download.AD_DOWNLOAD_ALREADY_QUEUED; // default, returned for duplicate requests

        // Checks in order: same URL already queued, then same target path already queued, then an
        // existing file at the path. The first two return the already-queued code, the third the
        // overwrite code, and only a fully new request returns OK.
        if (exist(url, mQueryDownloadUrlST)) {
            Log.v("RP-DataStore", "Duplicate URI dowload request");
        } else if (exist(path, mQueryDownloadPathST)) {
            Log.v("RP-DataStore", "Duplicate PATH dowload request");
        } else {
            File file = new File(path);
            if (file.exists()) {
                Log.v("RP-DataStore", "File with the same name already exists in the folder");
                returnCode = Download.AD_DOWNLOAD_FILE_OVERWRITE;            
            } else {
                returnCode = Download.AD_DOWNLOAD_OK;
            }
        }
        return returnCode;
    }
	
	/*
	 * Adds Download item data to the database
	 */
	public int addDownload(Download dItem) {
		// Starts at 0, so a failed insert returns 0. On success the new row id is returned as an
		// int.
		long insertedId = 0;
		try {
			// The URL and path must be non-null, because bindString rejects null with
			// IllegalArgumentException, which is not caught here.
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
			IMPUtil.diskIOAlert(mContext);
		} catch (SQLiteFullException e) {
			IMPUtil.diskFullAlert(mContext);
		} catch (SQLException e) {
			Log.e("RP-DataStore", e.getMessage());
		}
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
			// There is no guard against a null mDB, so that case throws NullPointerException
			// rather than returning null.
			c = mDB.query(table, columns, where.toString(), args, null, null,
					null);
		} catch (SQLException e) {
			Log.e("RP-DataStore", e.getMessage());
			return dItem;
		}
		// Only a single matching row builds a Download, and any other count returns null.
		if (c != null && c.getCount() == 1) {
			int urlCol = c.getColumnIndex("download_url");
			int locationCol = c.getColumnIndex("download_location");
			int fileSizeCol = c.getColumnIndex("file_size");
			int downloadedCol = c.getColumnIndex("downloaded");
			int statusCol = c.getColumnIndex("status");
			int typeCol = c.getColumnIndex("type");
			int priorityCol = c.getColumnIndex("priority");
			int autoDownloadCol = c.getColumnIndex("autodownload");
			if (c.moveToFirst()) {
				String url = c.getString(urlCol);
				String location = c.getString(locationCol);
				int fileSize = c.getInt(fileSizeCol);
				int downloaded = c.getInt(downloadedCol);
				int status = c.getInt(statusCol);
				int type = c.getInt(typeCol);
				int priority = c.getInt(priorityCol);
				int autoDownload = c.getInt(autoDownloadCol);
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
		// null when there is no database, an empty array when there are no rows, and otherwise
		// every row sorted by priority, highest first.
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
						int autoDownloadCol = c.getColumnIndex("autodownload");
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
								int autoDownload = c.getInt(autoDownloadCol);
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
		// Only rows whose autodownload flag equals AUTO_DOWNLOAD_ON are considered.
		String[] args = { String.valueOf(Download.AUTO_DOWNLOAD_ON) };
		StringBuilder statusArgs = new StringBuilder();

		statusArgs.append("status");
		statusArgs.append(" IN (");
		statusArgs.append(Download.DN_STATUS_NOT_STARTED);
		statusArgs.append(',');
		statusArgs.append(Download.DN_STATUS_PAUSED);
		statusArgs.append(',');
		statusArgs.append(Download.DN_STATUS_STOPPED);
		statusArgs.append(')');

		SQLiteQueryBuilder sqBuilder = new SQLiteQueryBuilder();
		sqBuilder.setTables(table);
		// appendWhere adds the status list, and SQLiteQueryBuilder joins it to the where argument
		// with AND. The highest-priority row whose status is not started, paused or stopped wins.
		sqBuilder.appendWhere(statusArgs.toString());
		// When the current thread already holds the database lock the query is skipped and -1 is
		// returned.
		if (mDB != null && !mDB.isDbLockedByCurrentThread()) {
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
			// A null statement, which happens when preparation failed, skips the delete. Any SQL
			// error from execute reaches the caller.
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
		// Builds the status list from the flags. For example, completed and failed give "IN
		// (complete,failed)" using the Download constants. With no flag set the list is "IN ()",
		// which deletes nothing.
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("DELETE FROM DOWNLOADS WHERE status IN (");
		if (deleteCompleted) {
			sBuilder.append(Download.DN_STATUS_COMPLETE);
		}
		if (deleteCancelled) {
			if (deleteCompleted) {
				sBuilder.append(",");
			}
			sBuilder.append(Download.DN_STATUS_CANCELLED);
		}
		if (deleteFailed) {
			if (deleteCompleted || deleteCancelled) {
				sBuilder.append(",");
			}
			sBuilder.append(Download.DN_STATUS_FAILED);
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
			mDB.endTransaction();
		}
	}
	public boolean updateOrInsertPresetBand(int id, String bandName, String presetGains) {
		// Updates when exactly one row has the id, otherwise inserts with that explicit _id. false
		// means the update or insert helper reported -1.
		Cursor update_cursor = query("preset_bands", null,
				"_id=?", new String[] { String.valueOf(id) }, null, null, null);
		int status = -1;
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
		return !(status == -1);

	}
	
	public Cursor getPresetBands() {
		// A DISTINCT query over the whole table, and the caller closes the cursor.
		return query(true, "preset_bands", new String[] {
				"_id", "band_name", "preset_gains" }, null, null, null, null,
				null, null);
	}
	/**
     * @return true if db initialized
     */
    public synchronized static boolean isDBInitialized() {
        // Checks the instance, the resolver, the open handle and the file on disk, so deleting the
        // file is enough to make getInstance(Context) re-initialise.
        return mInstance != null && mContentResolver != null
                && mInstance.mDB != null && dbExist();
    }

	public static boolean dbExist() {
		File f = new File(DATABASE_NAME);
		return f.exists();
	}
	private void delete(int id, String TABLE) {
		// Deletes by image_id, which only the PHOTO table has, so table names passed here must
		// have that column. When a transaction is already open, this one nests inside it.
		try {
			mDB.beginTransaction();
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
			try {
				mDB.endTransaction();
			} catch (IllegalStateException e) {
				Log.e("RP-DataStore", e.getMessage());
			}
		}
	}

	public boolean isVideoThumbDirEmpty() {
		File file = new File(DefaultVideoThumbStoreDir);
		// listFiles returns null for a missing or unreadable folder, which also counts as empty.
		File[] Thumb = file.listFiles();

		if (Thumb == null || Thumb.length == 0) {
			return true; // No thumbnails present
		}
		
		return false;
	}

	public static void cleanUp() {
		Log.v("RP-DataStore", "cleanUp()");
		// Locks the class and then the instance, the same monitors that static synchronized and
		// instance synchronized methods use, so no such call runs during teardown.
		synchronized (DataStore.class) {
			if (mInstance != null) {
				synchronized (mInstance) {
					mInstance.closeDBStatements();
					if (mInstance.mDB != null) {
						try {
							mInstance.mDB.close();
						} catch(Exception e) {
							e.printStackTrace();
							Log.e("RP-DataStore", e.getMessage());
						}
					}
					// After this, getInstance(Context) builds a new instance and runs initDB
					// again.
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
	    		// Counts rows of the local audio_meta table, not MediaStore, so it is false until
	    		// insertAudio or insertRAAudio has filled the table.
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

    /**
     * @return true if the MediaStore, which VideoListView lists, has video files
     */
    public boolean hasVideoFiles() {
    	Cursor c = null;
    	int totalCnt = 0;
    	try {
    		// Counts MediaStore videos through the resolver, not rows of video_meta.
    		c = mContentResolver.query(video_uri, new String[] {MediaStore.Video.Media._ID}, null, null, null);
    		if(c != null) {
    			totalCnt = c.getCount();
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	} finally {
    		closeCursor(c);
    	}
    	return totalCnt > 0;
    }

    /**
     * Counts the MediaStore audio files added at or after startTime (milliseconds).
     */
    public int getAudioCountByAddedOn(Context context, long startTime) {
    	String time = String.valueOf(startTime);
    	// DATE_ADDED is in seconds: dropping the last three digits turns milliseconds into seconds.
    	if(time.length() > 3) {
    		// For example, a startTime of 123456789 ms becomes "123456" seconds, which is
    		// truncation rather than rounding. Values of three digits or fewer are passed
    		// unchanged.
    		time = time.substring(0, time.length()-3);
    	}
    	String selection = MediaStore.Audio.Media.DATE_ADDED + ">=?";
    	String selectionArgs[] = {time};

    	Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
    			new String[] {MediaStore.Audio.Media._ID}, selection, selectionArgs, null);
    	int count = 0;
    	if (c != null) {
    		count = c.getCount();
    		c.close();
    	}
    	return count;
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
			// The database lives inside the thumbnail folder tree. If those folders cannot be
			// created, nothing is opened and any existing handle is left untouched.
			if (!RealMediaStore.getMediaStore().ensureThumbnailsFolderExist()) {
				Log.w("RP-DataStore", "DataStore: Cannot create critical folders");
			} else {
				Log.i("RP-DataStore", "Opening photo thumb db..." + DATABASE_NAME );
				// Closes the previous handle first, so a repeated initDB replaces it instead of
				// leaking it.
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
						// Matches the SQLite error text for a damaged or non-database file. Only
						// then is the file deleted, so that a fresh one can be created.
						if( errorMsg.indexOf( "file is encrypted or is not a database" ) != -1 ) {
							dbReomved = removeDBAsLastOption();
						}
					}
					if( !dbReomved ) {
						// Any other open failure tries a read-only open. If that throws too, the
						// outer catch logs it and mDB stays null.
						mDB = SQLiteDatabase.openDatabase(DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
					}
				}
				
				// After a deletion, a new writable database is created in place of the removed
				// file.
				if( dbReomved ) {
					mDB = SQLiteDatabase.openOrCreateDatabase(DATABASE_NAME, null);
				}
				
				// Logging only, before the schema work.
				checkForLowMemoryForDB();
				// checkForUpgrade also creates the tables and compiles the statements through
				// initTables.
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
				// File.delete returns false when the file could not be removed, and initDB then
				// falls back to the read-only open.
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
		// The three accepted casings of the camera folder. A folder named DCIM in any other casing
		// fails the equals check.
		String[] sFolder = new String[] {
				Constants.SD_PATH + "/DCIM", Constants.SD_PATH + "/dcim",
				Constants.SD_PATH + "/Dcim" };

		File[] files = new File(Constants.SD_PATH).listFiles();
		
		if (files != null) {
			for (int i = 0; i < files.length; ++i) {
				// Only the top level of the storage root is scanned. For example, /sdcard/DCIM
				// becomes the single imported folder.
				if (files[i].getName().equalsIgnoreCase("DCIM")) {
					for (int j = 0; j < sFolder.length; ++j) {
						if (files[i].getAbsolutePath().equals(sFolder[j])) {
							defImageFolder = sFolder[j];
							break;
						}
					}
				}
			}
			
			if(defImageFolder != null) {
				try {
					// The folder path is inlined in a quoted literal, and a failure is only
					// logged.
					mDB.execSQL("INSERT INTO photo_folders_imported (_id,path) VALUES (NULL,'"
							+ defImageFolder + "');");
				} catch (SQLException e) {
					Log.e("RP-DataStore", e.getMessage());
				}					
				
				// Every other visible top-level folder is recorded as blocked, so by default only
				// the camera folder feeds the photo list.
				File[] otherFolders = new File(Constants.SD_PATH).listFiles(new FileFilter() {
							@Override
							public boolean accept(File pathname) {
								return pathname.isDirectory()
										&& !pathname.isHidden();
							}
						});
				
				// The blocked-folder inserts share one transaction, and a failed insert is logged
				// while the rest continue.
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
    	
    	try {
	    	// A single try surrounds all the closes, so the first null statement throws, the catch
	    	// logs it, and every statement after it stays open.
	    	mInsertPhotoST.close();
	    	mQueryPhotoPathST.close();
	    	mQueryPhotoIdByPathST.close();
	    	mQueryPhotoImportFoldersST.close(); 
	    	mInsertPhotoImportFoldersST.close();
	    	mInsertPhotoBlockedFoldersST.close();
	    	mInsertVideoImportFoldersST.close();                 	
	    	mInsertVideoBlockedFoldersST.close();
	    	mInsertPlayCountRatingsST.close();
	    	mUpdatePlayCountRatingsST.close();
		    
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


	private void checkForUpgrade() {
		
        // Runs under the mDB monitor and ends with notifyAll, which wakes threads waiting on that
        // monitor after the schema is ready.
        synchronized (mDB) {
            int oldVersion=mDB.getVersion();
            Log.i("RP-DataStore", "checkForUpgrade:old DB version:" + oldVersion);
            Log.i("RP-DataStore", "New App DB version:" + 8);
            // Each step raises the stored version as soon as it finishes, so an interrupted
            // upgrade resumes from the first step that is still missing.
            if (oldVersion < 8) {
                // Drops the play count and rating table. On the first initDB of an instance the
                // name is still "RD", because initTables has not yet added the device id.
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
                // Version 4 removes leftover files from the storage root and one old preference.
                if (oldVersion < 4) {
                	Log.d("RP-DataStore", "Need to create Photo and Video Folders tables");
                	deleteObsoleteFiles();
                    mDB.setVersion(4);
                    Log.i("RP-DataStore", "checkForUpgrade:DB version upgraded to:4");
                }
                // Nothing to migrate here: initTables creates the folder tables with IF NOT
                // EXISTS.
                if (oldVersion < 5) {
                	Log.d("RP-DataStore", "Photo/Video Imported/Blocked folders tables will be created");
                    mDB.setVersion(5);
                    Log.i("RP-DataStore", "checkForUpgrade:DB version upgraded to:5");
                }
                // PHOTO is dropped and recreated empty by initTables, and thumbnails are then
                // regenerated on demand.
                if (oldVersion < 6) {
                	try {
						mDB.execSQL("DROP TABLE IF EXISTS PHOTO;");
    				}catch(SQLiteException sqe){
                		Log.e("RP-DataStore", "checkForUpgrade:" + sqe.getMessage());
                	}
                    mDB.setVersion(6);
                }
                // When both photo folder tables are empty they are dropped and needInitImageTable
                // is set, so initTables seeds them again from the camera folder. On a new database
                // the tables do not exist yet, so the query throws and the catch takes the same
                // path.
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
            // Table creation and statement compilation run on every open, upgraded or not, and
            // always after the version steps.
            initTables();
            mDB.notifyAll();
        }
    }

    private void deleteObsoleteFiles() {
    	//previous RealPlayer files
    	Log.i("RP-DataStore","Removing previous RPSP files");
    	String sdcardFolder = Constants.SD_PATH;
		// Three fixed file names at the storage root are deleted if present.
		String[]rpspFiles={"/autorun.inf","/realplayerspgold.exe","/rpsp_install_wrapper.exe"};
		for (String fileName:rpspFiles){
			File file = new File(sdcardFolder + fileName);
			if(file.exists()){
				file.delete();
			}
		}
				
		Log.i("RP-DataStore","Removing previous Prefs files");
		
		if(mContext != null){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( mContext );
			SharedPreferences.Editor ed = prefs.edit();
			// The removal is committed synchronously with commit().
			ed.remove("playListPref");
			ed.commit();
		} else {
			Log.e("RP-DataStore","Error removing previous Prefs files");
		}
    } 
    
	public boolean checkStorageSpaceForDownloads( Context context){
    	Log.i("RP-DataStore","checkStorageSpaceForDownloads");
		// getDownloadItems returns null without a database, and the loop below then throws
		// NullPointerException.
		Download[] dItems = getDownloadItems();
		
		long totalData=0;
		for (int i=0;i<dItems.length;i++){
			int dStatus=dItems[i].getDownloadStatus();
			long data=0;
			// Only queued, active or paused items with a known size count. For example, a
			// 10,000,000-byte file with 4,000,000 downloaded needs 6,000,000 more bytes.
			if(dStatus == Download.DN_STATUS_NOT_STARTED ||
			   dStatus == Download.DN_STATUS_DOWNLOADING ||
			   dStatus == Download.DN_STATUS_PAUSED){
				long fileSize=dItems[i].getFileSize();
				long downloaded=dItems[i].getDownloaded();
				if(fileSize>0 && downloaded>=0){
					data = fileSize-downloaded;
				}
			}
			totalData +=data;		 
		}
		boolean ok=true;
		// Sets PREF_SDCARD_FULL when the remaining total would leave 2 MiB or less. This method
		// only ever sets the flag to true.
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
		// Always measures the primary external storage, whatever folder the data will later be
		// written to.
		File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        
        long totalMemory = totalBlocks * blockSize;
        // Both operands are long, so the product cannot overflow int on large cards.
        long availMemory = availableBlocks * blockSize;
        Log.d("RP-DataStore", "Total Memory (SDCard):" + totalMemory);
        Log.d("RP-DataStore", "Free Memory (SDCard):" + availMemory);
        Log.d("RP-DataStore", "saveDataRequired:" + saveDataRequired);
        
		// For example, with 3,000,000 bytes free and 524,288 required, 2,475,712 remain, which is
		// more than 2,097,152, so the result is true.
		long memoryLeft = availMemory-saveDataRequired;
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
            // Returns def when the column is absent. When it is present, the stored value is
            // returned even if it is null.
            index = cursor.getColumnIndexOrThrow(columnName);
        } catch (Exception e) {
            return def;
        }
        return cursor.getString(index);
    }
		
	
	public byte[] getIxdaVanArtwork(String imgPath) {
		File file = new File(imgPath);
		byte data[] = null;
		// Reads the whole file into memory one byte at a time and returns null when it does not
		// exist.
		if (file != null && file.exists()) {
	        try {
	        	FileInputStream fis = new FileInputStream(file);
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            
	            int temp;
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
	        // The art path and thumbnail path are only stored when the art file exists. Otherwise
	        // the ContentValues stay empty.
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
        // mkdir creates only the last folder level, so DB_STORAGE_DIR has to exist already.
        if(!ixdaVanFile.exists()){
    		ixdaVanFile.mkdir();
    	}
    	
    	// Decodes the art once to build the mini thumbnail bytes, and the bitmap is recycled
    	// immediately afterwards.
    	Bitmap bitmap = BitmapUtils.getBitmapFromBytes(data);
    	byte [] tn = BitmapUtils.miniThumbData(bitmap);
    	bitmap.recycle();
    	
    	data = BitmapUtils.encryptionForIxdaVan(data);
    	tn = BitmapUtils.encryptionForIxdaVan(tn);
    	
		String currentTime = String.valueOf(System.currentTimeMillis());
        // Both files share a timestamp name, and the thumbnail adds a "-thumbnail" suffix, so each
        // pair is kept together.
        String filename = IXDAVAN_STORAGE_DIR + "/" + currentTime;
        String filename_tn = filename + "-thumbnail";
        
        // The database is only updated when both files were written. If the second write fails,
        // the first file remains on disk.
        if(saveByteArrayToFile(data, filename) && saveByteArrayToFile(tn, filename_tn)){
        	ok = saveAlbumArtToDatabase(album_id, filename, filename_tn, albumTitle);
        }
        
        return ok;
    }
	    
    private boolean saveByteArrayToFile(byte data[], String filename){
    	File albumArtFile = new File(filename);
    	// Any old file at the name is removed before writing.
    	if(albumArtFile.exists()){
    		albumArtFile.delete();
    	}
    	
    	boolean ok= false;
    	FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filename);
			fos.write(data, 0, data.length);
			fos.flush();
			fos.close();
			ok=true;		
		} catch (Exception e) {
			e.printStackTrace();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ioe) {
				}
			}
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
        // Returns null when the image row is gone. A null cursor from the provider throws here.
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
        // The returned cursor is owned by the caller and ordered by title and then track number.
        // The id list is inlined.
        Cursor cursor = mDB.rawQuery ("SELECT "
                + toSQLForSelectAudios()
                + " FROM audio_meta , audio_album , audio_artist WHERE "                
                + toSQLForWhereAudios() 
                + " AND audio_meta._id IN ( " + convertIDsToString( audio_ids ) + " ) "
                + " ORDER BY title , track_number", null);
        return cursor;
    }
    
    public int[] getAudioIDsByAlbumId(int album_id) {
    	// Selects audio_meta by album_id, ordered by track number and then title, through
    	// getAudioIDBySelection.
    	return getAudioIDBySelection(new String[]{"album_id"}, new String[]{String.valueOf(album_id)});
    }
    
    public Cursor getAudiosByAlbumId(int album_id) {
        // album_id is an int inlined into the SQL, so no escaping is needed.
        Cursor cursor =mDB.rawQuery("SELECT " + toSQLForSelectAudios() + " FROM audio_meta , audio_artist , audio_album "
                + "WHERE album_id = " + album_id + " AND " + toSQLForWhereAudios()
                + " ORDER BY track_number , title", null);
        
        return cursor;
    }
    
    public Cursor getAllAudios() {
    	if(mDB!=null){
	        // Returns null without a database. Otherwise every joined track is returned, sorted
	        // case-insensitively by title.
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
	        // The cursor is closed below whether or not it was null.
	        all_audios = getIdsFromCursor( "_id" , cursor );	        
	      }
        closeCurosr(cursor);
        return all_audios;
    }
    
    public Cursor getAudiosByRecentTime(long time) {
        // time is in seconds, the same unit as the stored last_modified, and the newest tracks
        // come first.
        Cursor cursor = mDB.rawQuery("SELECT " + toSQLForSelectAudios() + " FROM audio_meta , audio_artist , audio_album "
                + "WHERE " + toSQLForWhereAudios()
                + " AND last_modified >= ? ORDER BY last_modified DESC", new String[]{String.valueOf(time)});
        
        return cursor;
        
    }

    /** @return a Cursor with column names as: _id, album, album_art, artist, rp_count */
    public Cursor getAlbums() {
    	if(mDB!=null){	    
	    	// One row per album. The artist comes from a correlated subquery on the artist map,
	    	// and when several artists share an album SQLite returns one of them. rp_count counts
	    	// the album's tracks whose artist row exists.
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
    	// rp_count here is the number of albums mapped to the artist, not a number of tracks.
    	Cursor cursor = mDB.rawQuery("SELECT audio_artist._id , artist , " +
                    "( SELECT COUNT (*) FROM audio_artist_map " +
                    "WHERE artist_id = audio_artist._id) AS rp_count " +
                    "FROM audio_artist " +
                    "ORDER BY "+unknownToEndSQL("artist"), null);
    	return cursor;
    }
                        
    public Cursor getAllGenres() {
    	// One row per genre. _id is taken from one of that genre's tracks by SQLite's bare-column
    	// rule, and rp_count counts every track with that genre.
    	Cursor cursor = mDB.rawQuery("SELECT _id , genre , ( SELECT COUNT(*) " +
                    "FROM audio_meta AS B " +
                    "WHERE  A.genre =  B.genre ) AS rp_count " +
                    "FROM audio_meta AS A  " +
                    "GROUP BY genre " +
                    "ORDER BY "+ unknownToEndSQL("genre"), null);
        
    	return cursor;
    }

    public int[] getAudioIDsByGenre(String genre) {
    	// Matches the genre exactly, as stored. Blank genres were saved as "<unknown>".
    	return getAudioIDBySelection(new String[]{"genre"}, new String[]{genre});
    }
    
    public Cursor getAudioByIDs(int[] audio_ids) {

    	// Reads audio_meta only, without joins, so album and artist names are not included. The
    	// ids are inlined.
    	return mDB.query("audio_meta", AUDIO_META_COLUMNS, "_id IN ( " + convertIDsToString(audio_ids) +" ) ", null, null, null, null);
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
    	// Counts audio_meta rows with that artist_id.
    	return getCountByWhere(new String[]{"artist_id"}, new String[]{String.valueOf(artist_id)});
    }
    
    public Cursor getAlbumsByArtistID(int artist_id) {    	
    	// One row per artist-map entry of the artist, with rp_count counting the tracks that have
    	// both that artist and that album.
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
        // Ordered by title, track number and album id. The array is never null when the cursor is
        // non-null, though it may be empty.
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
        // Matches by artist name through the join instead of by id.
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
    	 // Builds "artist_id =?  AND album_id =? " and passes both ids as arguments.
    	 return getAudioIDBySelection(new String[]{"artist_id","album_id"}, new String[]{String.valueOf(artist_id), String.valueOf(album_id)});
    }
    
    public Cursor getAudiosByArtistIDAndAlbumID(int artist_id, int album_id) {
    	// The artist and album ids are bound as arguments, and the usual join keeps album and
    	// artist names in the rows.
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
        
        // Skipped entirely, returning null, when there is no database or the current thread
        // already holds the database lock.
        if(mDB!=null && !mDB.isDbLockedByCurrentThread()){
	        Cursor cursor =mDB.query("audio_album", new String[]{"album", "album_art"}, "_id= ?", 
	                						new String[]{String.valueOf(album_id)}, null, null, null);
	        
	        // Tries in order: the stored album_art, then MediaStore's art for the album title,
	        // then a snapshot taken from one of the album's tracks.
	        if (cursor.getCount() > 0) {
	            if (cursor.moveToFirst()) {
	                album_art = cursor.getString(cursor.getColumnIndex("album_art"));
	                albumTitle = cursor.getString(cursor.getColumnIndex("album"));
	            }
	        } 
	        
	        // When no album row exists, albumTitle is null and getAlbumArtFromProvider returns
	        // null, so the snapshot path is tried next.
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
	                	// Snapshots are only taken for tracks with this MIME type and only while
	                	// premium features are enabled.
	                	if(mime_type.equals("audio/x-pn-realaudio")  && !Constants.DisablePremiumFeatures){
	                		HelixRMScanner mHelixScanner = new HelixRMScanner(mContext);	
	                		
	                		Bitmap mBitmap = mHelixScanner.GetSnapshot(filePath);
	                		if(mBitmap!=null){
	                			// Named by album id, so a later snapshot for the same album
	                			// overwrites this file.
	                			album_art = DefaultAlbumThumbStoreDir + "/" + album_id;
	    	                	if(BitmapUtils.saveBitmapToFile(mBitmap, album_art)){
	    	                		updateAlbumArt(album_id, album_art, album_art);
	    	                	} else {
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
    	// Returns -1 when no track has the id.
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


    public boolean updateAudio(int id, String title, int albumId, String album, String albumArt,
            int artistId, String artist, String genre, int track, String year) {
        // Only the non-null arguments go into the update. Album and artist are looked up by name
        // and created when missing, a blank genre becomes "<unknown>", and the track number is
        // only written when it is positive.
        boolean ret = true;
        ContentValues values = new ContentValues();
        if (title != null)
            values.put("title", title);
        // With a null or blank album name, the given albumId comes back unchanged and is written
        // again when positive.
        long newAlbumID = updateAlbumArt(albumId, album, albumArt, null);
        if (newAlbumID > 0)
            values.put("album_id", newAlbumID);

        if (artist != null) {
            long newArtistID = updateArtist(artistId, artist);
            if (newArtistID > 0)
                values.put("artist_id", newArtistID);
        }

        if (genre != null) {
            if (genre == null || genre.trim().equals(""))
                genre = "<unknown>";
            values.put("genre", genre);
        }
        if (track > 0)
            values.put("track_number", track);
        if (year != null)
            values.put("year", year);

        // update returns -1 only when it caught an exception, and a count of 0 rows still counts
        // as success. An empty ContentValues makes SQLiteDatabase.update throw, which gives false.
        if (update("audio_meta", values, "_id = " + id, null) == -1)
            ret = false;
        else
            checkArtistMapAndCreate();
        return ret;
    }

    public long updateAlbumArt(int albumId, String albumArt, String thumbnail) {
        return updateAlbumArt(albumId, null, albumArt, thumbnail);
    }

    // Retrieve the Local Related Audios from Provider
    public void insertAudio(Cursor cursor) {
        // Imports MediaStore audio rows in one transaction. A row is skipped when its canonical
        // path is already in audio_meta. Otherwise the album and artist are found or created, a
        // map row is added when needed, and the track is inserted.
        if (mDB != null) {
            try {
                mDB.beginTransaction();

                if (cursor.moveToFirst()) {
                    do {
                        String path = cursor.getString(cursor.getColumnIndex("_data"));
                        // The canonical form is what gets stored and compared, so symlinked or
                        // relative variants of the same file count as one track. A null _data
                        // throws, and the transaction is then not committed.
                        path = new File(path).getCanonicalPath();

                        if (path == null || checkAudioByProviderPath(path) != 0)
                            continue;

                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        String album = cursor.getString(cursor.getColumnIndex("album"));
                        String artist = cursor.getString(cursor.getColumnIndex("artist"));
                        long duration = cursor.getLong(cursor.getColumnIndex("duration"));
                        long date = cursor.getLong(cursor.getColumnIndex("date_added"));
                        String mime_type = cursor.getString(cursor.getColumnIndex("mime_type"));
                        int track = cursor.getInt(cursor.getColumnIndex("track"));
                        String year = cursor.getString(cursor.getColumnIndex("year"));
                        long albumId;
                        long artistId;
                        ContentValues values = new ContentValues();

                        if (album == null) {
                            // With no album tag, the parent folder name is used. For example,
                            // /sdcard/Music/Live/a.mp3 files under "Live".
                            album = new File(path).getParentFile().getName();
                        }

                        // Returns the existing album _id, or -1 when none matches, in which case
                        // the album is inserted.
                        albumId = checkAudioAlbum(album);
                        if (albumId == -1) {
                            values.put("album", album);
                            albumId = insertAlbum(values);
                        }

                        if (artist == null)
                            artist = "<unknown>";

                        artistId = checkAudioArtist(artist);
                        if (artistId == -1) {

                            values.put("artist", artist);
                            artistId = insertArtist(values);
                        }
                        // checkArtistMap returns a count, so 0 means this artist and album pair
                        // has no map row yet.
                        if (checkArtistMap(artistId, albumId) == 0) {
                            values.put("artist_id", artistId);
                            values.put("album_id", albumId);
                            bindStatement(WHAT_ARTIST_MAP_INSERT, values);
                        }

                        // Audio
                        createAudio(title, albumId, artistId, duration, date, mime_type,
                                getGenreFromProvider(cursor.getInt(cursor.getColumnIndex("_id"))),
                                path, track, year);

                    } while (cursor.moveToNext());
                }
                // An exception here skips the commit; the finally block closes the cursor and
                // ends the transaction either way.
                mDB.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("RP-DataStore", e.getMessage());
            } finally {
                closeCurosr(cursor);
                endTransaction();
            }
        }
    }

    public void insertRAAudio(ArrayList<FileListItem> mList) {
        if (mDB != null) {
            mDB.beginTransaction();
            // Reads tags with HelixRMScanner and applies fallbacks: file name for the title, the
            // item's album, and "<unknown>" for the artist and genre. The stored MIME type is
            // fixed.
            HelixRMScanner rmScanner = new HelixRMScanner(mContext);
            for (int i = 0; i < mList.size(); i++) {
                FileListItem mItem = mList.get(i);
                String path = mItem.getPath();
                if (checkAudioByProviderPath(path) != 0)
                    continue;
                HelixMetaInfo mInfo = rmScanner.GetMetaData(mItem.getPath());
                String title;
                if (mInfo.sTitle == null || mInfo.sTitle.equals(""))
                    title = mItem.getName();
                else
                    title = mInfo.sTitle;

                // replace removes every '/', not just the leading one. For example, "/a/b" becomes
                // "ab".
                if (title.startsWith("/"))
                    title = title.replace("/", "");

                String album;
                if (mInfo.sAlbum == null || mInfo.sAlbum.equals(""))
                    album = mItem.getAlbum();

                else
                    album = mInfo.sAlbum;

                String artist;
                if (mInfo.sArtist == null || mInfo.sArtist.equals(""))
                    artist = "<unknown>";

                else
                    artist = mInfo.sArtist;

                String genre;

                if (mInfo.sGenre == null || mInfo.sGenre.equals(""))
                    genre = "<unknown>";
                else
                    genre = mInfo.sGenre;

                long date = mItem.getLastModified();

                long albumId;
                long artistId;
                long duration = 0;
                if (mInfo.sDuration == null || mInfo.sDuration.equals(""))
                    duration = 0L;
                else {
                    try {
                        // A duration that cannot be parsed leaves 0.
                        duration = Long.parseLong(mInfo.sDuration);
                    } catch (NumberFormatException nfe) {
                    }
                }
                ContentValues values = new ContentValues();

                albumId = checkAudioAlbum(album);
                if (albumId == -1) {
                    values.put("album", album);
                    albumId = insertAlbum(values);
                }

                if (artist == null)
                    artist = "<unknown>";

                artistId = checkAudioArtist(artist);
                if (artistId == -1) {

                    values.put("artist", artist);
                    artistId = insertArtist(values);
                }

                if (checkArtistMap(artistId, albumId) == 0) {
                    values.put("artist_id", artistId);
                    values.put("album_id", albumId);
                    bindStatement(WHAT_ARTIST_MAP_INSERT, values);
                }

                // Audio
                createAudio(title, albumId, artistId, duration, date, "audio/x-pn-realaudio", genre,
                        path, 0, mInfo.sYear);
            }
            mDB.setTransactionSuccessful();
            mDB.endTransaction();
        }
    }

    public void checkEmptyAudioToDelete() {
        // Runs two cleanup passes in one transaction. It deletes tracks whose files are gone along
        // with their rating rows, then deletes rating rows whose audio_id no longer exists in
        // audio_meta.
        Cursor cursor = null;
        if (mDB != null) {
            try {
                beginTransaction();
                cursor = getAllAudios();
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String path = cursor.getString(cursor
                                .getColumnIndex("_data"));

                        File file = new File(path);
                        if (!file.exists()) {
                            int id = cursor.getInt(cursor.getColumnIndex("_id"));
                            // Deleting from audio_meta fires rp_audio_meta_deleted, which also
                            // removes playlist entries and any album, artist or map rows left
                            // empty.
                            mDB.delete("audio_meta",
                                    "_id =?", new String[] {
                                        String.valueOf(id)
                                    });
                            mDB.delete(REALDATA_TABLE_NAME, "audio_id =?", new String[] {
                                    String.valueOf(id)
                                });
                        }
                    } while (cursor.moveToNext());
                }

                cursor = mDB.query(REALDATA_TABLE_NAME, null, null, null, null,
                        null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int audioId = cursor.getInt(cursor
                                .getColumnIndex("audio_id"));
                        // checkAudioByID returns 0 for ids of 0 or below, so rating rows with such
                        // ids are always removed.
                        if (checkAudioByID(audioId) == 0) {
                            int id = cursor.getInt(cursor
                                    .getColumnIndex("audio_id"));
                            mDB.delete(REALDATA_TABLE_NAME, "audio_id =?", new String[] {
                                    String.valueOf(id)
                            });
                        }
                    } while (cursor.moveToNext());

                }
                setTransactionSuccessful();
            } catch (SQLiteDiskIOException diskIO) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException diskFull) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeCursor(cursor);
                endTransaction();
            }
        }
    }

    public void deleteAudioByID(int audioId) {
        // The track is read first so that its file path is known. The local row is deleted next,
        // and then the MediaStore row with the same _data.
        RealMediaStore.MediaFile mFile = getAudioById(audioId);
        mDB.delete("audio_meta", "_id =? ", new String[] {
                String.valueOf(audioId)
        });
        if (mFile != null && mFile.getUri() != null)
            mContentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    "_data =?", new String[] {
                        mFile.getUri()
                    });
    }

    /**
     * Gets the playlists.
     * 
     * @return the playlists
     */
    public Cursor getPlaylists() {
        // Sorted case-insensitively by name. Stored names carry the trailing space added by
        // createPlaylist.
        return query("audio_playlist", AUDIO_PLAYLIST_COLUMNS, null, null,
                null, null, "UPPER(name ) ");
    }

    public long createPlaylist(String playlist) {
        ContentValues values = new ContentValues();
        if (playlist != null) {
            // Trims the name and adds one trailing space. For example, "  Road " is stored as
            // "Road ". getPlaylistIDByName and updatePlaylistNameByID apply the same step, so
            // lookups still match.
            playlist = playlist.trim();
            playlist += " ";
        }
        values.put("name", playlist);
        values.put("last_modified", new Date().getTime());
        return insertOrThrow("audio_playlist", null, values);
    }

    public void deletePlaylist(int playlistId) {
        // The rp_playlist_deleted trigger removes the playlist's map rows.
        delete("audio_playlist", "_id = ?", new String[] {
            String.valueOf(playlistId)
        });
    }

    public int getPlaylistAudioCountByID(int playlistId) {
        int ret = 0;
        Cursor cursor = query("audio_playlist_map",
                AUDIO_PLAYLIST_MAP_COLUMNS, "playlist_id = ?", new String[] {
                    String.valueOf(playlistId)
                }, null, null, null);
        // The count of map rows for the playlist, including rows whose track no longer joins.
        if (cursor != null && cursor.getCount() > 0)
            ret = cursor.getCount();
        closeCurosr(cursor);
        return ret;
    }

    public int[] getAudioIDsByPlaylistID(int playlistId) {
        int[] ret = null;
        int i;
        // There is no ORDER BY, so ids come back in table order rather than by position.
        Cursor cursor = query("audio_playlist_map",
                AUDIO_PLAYLIST_MAP_COLUMNS, "playlist_id = ?", new String[] {
                    String.valueOf(playlistId)
                }, null, null, null);

        if (cursor != null) {
            ret = new int[cursor.getCount()];
            for (i = 0; i < ret.length; i++) {
                cursor.moveToPosition(i);
                ret[i] = cursor.getInt(cursor.getColumnIndex("audio_id"));
            }
            closeCurosr(cursor);
        }
        return ret;
    }

    public String getPlaylistNameByID(int playlistId) {
        // The returned name includes the trailing space that was stored.
        Cursor cursor = query("audio_playlist", AUDIO_PLAYLIST_COLUMNS,
                "_id = ?", new String[] {
                    String.valueOf(playlistId)
                }, null, null, "last_modified");
        String mName = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            mName = cursor.getString(cursor.getColumnIndex("name"));
        }
        closeCurosr(cursor);
        return mName;
    }

    public long getPlaylistIDByName(String playlistName) {
        if (playlistName != null) {
            // Normalised the same way as createPlaylist. -1 means no playlist has that name.
            playlistName = playlistName.trim();
            playlistName += " ";
        }
        Cursor cursor = query("audio_playlist", AUDIO_PLAYLIST_COLUMNS,
                "name = ?", new String[] {
                    playlistName
                }, null, null, "last_modified");
        long id = -1L;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            id = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        closeCurosr(cursor);
        return id;
    }

    public void reorderPlaylistSongs(int playlistId, List<Integer> ids) {
        // Clears the playlist and rewrites it with positions 0 to n-1 in list order. For example,
        // ids [7,3,9] get positions 0, 1 and 2.
        delete("audio_playlist_map", "playlist_id = ? ",
                new String[] {
                    String.valueOf(playlistId)
                });

        beginTransaction();

        try {
            int len = ids.size();
            for (int i = 0; i < len; i++) {
                // Bind order follows insertPlaylsitMapStatement: audio_id, playlist_id, position.
                insertPlaylsitMapStatement.bindLong(1, (int) ids.get(i));
                insertPlaylsitMapStatement.bindLong(2, playlistId);
                insertPlaylsitMapStatement.bindLong(3, i);
                insertPlaylsitMapStatement.execute();
            }
        } catch (SQLiteDiskIOException diskIO) {
            IMPUtil.diskIOAlert(mContext);
        } catch (SQLiteFullException diskFull) {
            IMPUtil.diskFullAlert(mContext);
        } catch (Exception e) {
        }
        setTransactionSuccessful();
        endTransaction();
    }

    public void removeAudioInPlaylist(int audioId, int playlistId) {
        // Matches the map row's own _id, which getAudiosByPlaylistId exposes as pl_id, not the
        // track's audio_id.
        delete("audio_playlist_map", "_id = ? AND playlist_id = ?", new String[] {
                    String.valueOf(audioId), String.valueOf(playlistId)
                });
    }

    public boolean insertAudioToPlaylist(int[] audioIds, int playlistId) {
        // Passes no explicit positions, so new entries are appended after the existing ones.
        return insertAudioToPlaylist(audioIds, null, playlistId);
    }

    /**
     * Gets the audios by playlist id.
     * 
     * @param playlistId the playlist id
     * @return the audios by playlist id
     */
    public Cursor getAudiosByPlaylistId(int playlistId) {
        Cursor cursor = mDB
                .rawQuery(
                        " SELECT "
                                + toSQLForSelectAudios()
                                + " , audio_playlist_map._id AS pl_id FROM "
                                + "audio_playlist_map , audio_meta , audio_album , audio_artist"
                                + " WHERE playlist_id =? AND "
                                + "audio_playlist_map.audio_id = audio_meta._id AND "
                                + toSQLForWhereAudios()
                                + " ORDER BY position", new String[] {
                            String.valueOf(playlistId)
                        });
        return cursor;
    }

    public int updatePlaylistNameByID(int playlistId, String playlistName) {
        if (playlistName != null) {
            playlistName = playlistName.trim();
            // Normalised like createPlaylist so that later name lookups still match. Returns the
            // row count, or -1 on error.
            playlistName += " ";
        }
        ContentValues values = new ContentValues();
        values.put("name", playlistName);

        return update("audio_playlist", values, "_id =?",
                new String[] {
                    String.valueOf(playlistId)
                });
    }

    public void mergePlaylistFromProvider(Cursor providerCusor) {
        if (!isUpgraded) {
            // Replaces all local playlists with the provider's, but only when the provider has at
            // least one playlist. Member ids are mapped to local ids by path, and the provider's
            // play_order becomes the position.
            if (providerCusor != null && providerCusor.getCount() > 0) {
                mDB.delete("audio_playlist", null, null);
                if (providerCusor.moveToFirst()) {
                    do {
                        String playlist = providerCusor.getString(providerCusor
                                .getColumnIndex("name"));
                        int id = providerCusor.getInt(providerCusor
                                .getColumnIndex("_id"));
                        // Reads the members of one MediaStore playlist, as audio ids with their
                        // play order.
                        Cursor cursor = mContentResolver
                                .query(MediaStore.Audio.Playlists.Members
                                        .getContentUri("external", id), new String[] {
                                    "audio_id", "play_order"
                                }, null, null,
                                        null);
                        int[] providerIDs = null;
                        int[] providerPositions = null;

                        if (cursor != null) {
                            providerIDs = new int[cursor.getCount()];
                            providerPositions = new int[cursor.getCount()];
                            for (int i = 0; i < cursor.getCount(); i++) {
                                cursor.moveToPosition(i);
                                providerIDs[i] = cursor.getInt(cursor
                                        .getColumnIndex("audio_id"));
                                providerPositions[i] = cursor.getInt(cursor
                                        .getColumnIndex("play_order"));
                            }
                            closeCurosr(cursor);
                        }

                        // Retrieve the relative IDs in Local
                        int[] localAudioIds = getAudioIDsFromProviderAudioIds(providerIDs);

                        // remap the playlist id in local
                        long localPlaylistId = createPlaylist(playlist);

                        // map the playlist
                        insertAudioToPlaylist(localAudioIds, providerPositions,
                                (int) localPlaylistId);
                    } while (providerCusor.moveToNext());
                } // moveToFirst
            }
            // The provider cursor is closed only on this path, so when isUpgraded is true the
            // caller still owns it.
            closeCurosr(providerCusor);
        }
    }

    public void mergeRealData() {
        // Rewrites the audio_id of every rating row from a MediaStore id to the local id with the
        // same path, and deletes rows that have no local match. It runs only while isUpgraded is
        // false.
        if (mDB != null && !isUpgraded) {
            try {
                Cursor c = mDB.query(REALDATA_TABLE_NAME, new String[] {
                        "_id",
                        "audio_id"
                }, null, null, null, null, null);
                if (c != null) {
                    try {
                        for (int i = 0; i < c.getCount(); i++) {
                            c.moveToPosition(i);
                            int id = c.getInt(c.getColumnIndex("_id"));
                            int provideID = c.getInt(c
                                    .getColumnIndex("audio_id"));
                            int localID = getAudioIDFromProviderAudioID(provideID);
                            // 0 means the provider row is gone or its path is not in audio_meta.
                            if (localID == 0) {
                                mDB.delete(REALDATA_TABLE_NAME, "_id =?",
                                        new String[] {
                                            String.valueOf(id)
                                        });
                            } else {
                                ContentValues values = new ContentValues();
                                values.put("audio_id", localID);
                                mDB.update(REALDATA_TABLE_NAME, values, "_id =?",
                                        new String[] {
                                            String.valueOf(id)
                                        });
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        closeCurosr(c);
                    }
                }
            } catch (SQLException e) {
                Log.e("RP-DataStore", e.getMessage());
            }
        }
    }

    private long updateAlbumArt(int albumId, String album, String albumArt, String thumbnail) {
        long newAlbumID = albumId;
        // With a non-blank album name, the row with that name is updated or created. The art and
        // thumbnail are written only when the art file exists. Otherwise the given id is returned
        // unchanged.
        if (album != null && !album.trim().equals("")) {
            newAlbumID = checkAudioAlbum(album);
            ContentValues values = new ContentValues();
            values.put("album", album);
            if (albumArt != null && !albumArt.equals("") && new File(albumArt).exists()) {
                values.put("album_art", albumArt);
                values.put("album_thumbnail", thumbnail);
            }
            // checkAudioAlbum returns -1 when no album matches, which leads to the insert.
            if (newAlbumID > 0)
                update("audio_album", values, "_id =?",
                        new String[] {
                            String.valueOf(newAlbumID)
                        });
            else
                newAlbumID = insertAlbum(values);
        }
        return newAlbumID;
    }

    private long updateArtist(int artistId, String artist) {
        long newArtistID = artistId;
        // Finds the artist by name or inserts it. An existing row is never renamed, and a blank
        // name keeps the given id.
        if (artist != null && !artist.trim().equals("")) {
            newArtistID = checkAudioArtist(artist);
            if (newArtistID <= 0) {
                ContentValues values = new ContentValues();
                values.put("artist", artist);
                newArtistID = insertArtist(values);
            }
        }
        return newArtistID;
    }

    // Check album/artist once when update
    private void checkArtistMapAndCreate() {
        // Selects every track whose artist and album pair has no artist-map row, and inserts a map
        // row for each result.
        Cursor cursor = mDB.rawQuery(" SELECT artist_id , album_id FROM audio_meta WHERE "
                + "( SELECT COUNT(*) FROM audio_artist_map WHERE "
                + "audio_meta.album_id = album_id"
                + " AND audio_meta.artist_id = artist_id"
                + " ) = 0", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();

                values.put("album_id", cursor.getInt(cursor
                        .getColumnIndex("album_id")));
                values.put("artist_id", cursor.getInt(cursor
                        .getColumnIndex("artist_id")));

                mDB.insert("audio_artist_map", null, values);
            } while (cursor.moveToNext());
        }
        closeCurosr(cursor);
    }

    private void createAudio(String title, long albumId, long artistId, long duration, long date,
            String mime_type, String genre, String _data, int track, String year) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist_id", artistId);
        values.put("album_id", albumId);
        values.put("genre", genre);
        values.put("track_number", track);
        values.put("_data", _data);
        // total_track and is_update start at 0, and the insert goes through bindStatement, so a
        // failure is reported through alerts or logs rather than thrown.
        values.put("total_track", 0);
        values.put("last_modified", date);
        values.put("duration", duration);
        values.put("mime_type", mime_type);
        values.put("is_update", 0);
        values.put("year", year);
        bindStatement(WHAT_AUDIO_INSERT, values);
    }

    private String toSQLForSelectAudios() {
        // Unqualified names such as album, title and genre exist in only one of the three joined
        // tables. _id and artist need the table prefix because more than one table has them.
        return "audio_meta._id , album , audio_artist.artist , duration , title , _data , "
                + "album_id , artist_id , mime_type , last_modified , year , genre , track_number";
    }

    /**
     * To sql for where audios.
     * 
     * @return the string
     */
    private String toSQLForWhereAudios() {
        return "album_id = audio_album._id AND audio_artist._id = artist_id";
    }

    private String convertIDsToString(int[] ids) {
        // Joins with commas. For example, [4,9,12] gives "4,9,12", and an empty array gives "", so
        // an IN clause built from it matches nothing.
        StringBuffer idStr = new StringBuffer();
        for (int index = 0; index < ids.length; index++) {
            idStr.append(ids[index]);
            if (index != ids.length - 1)
                idStr.append(",");
        }
        return idStr.toString();
    }

    private String getGenreFromProvider(int providerAudioId) {
        // Defaults to "<unknown>" when the provider has no genre for the track.
        String genre = "<unknown>";
        Cursor cursor = mContentResolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[] {
            "name"
        }, "_id = ( SELECT genre_id FROM audio_genres_map WHERE audio_id = ?)", new String[] {
            String.valueOf(providerAudioId)
        }, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            genre = cursor.getString(0);
        }
        closeCurosr(cursor);
        return genre;
    }

    private int[] getAudioIDsFromProviderAudioIds(int[] ids) {
        // The result has the same length as the input, holding the matching local id or 0 for each
        // entry. There is one provider query per id, and the path lookups share one transaction on
        // mDB.
        int[] newIds = null;
        if (ids != null) {
            Cursor cursor = null;
            newIds = new int[ids.length];
            try {
                mDB.beginTransaction();
                for (int i = 0; i < ids.length; i++) {
                    cursor = mContentResolver.query(MediaStore.Audio.Media.
                            EXTERNAL_CONTENT_URI, new String[] {
                            "_id",
                            "_data"
                    }, "_id =?",
                            new String[] {
                                String.valueOf(ids[i])
                            }, null);
                    if (cursor.moveToFirst()) {
                        queryIDByPathStatement.bindString(1, cursor.getString(cursor
                                .getColumnIndex("_data")));
                        try {
                            newIds[i] = (int) queryIDByPathStatement.simpleQueryForLong();
                        } catch (SQLiteDoneException e) {
                            // path not in audio_meta, this slot stays 0
                        }
                    }
                    closeCurosr(cursor);
                }
            } catch (Exception e) {
            } finally {
                closeCurosr(cursor);
                mDB.setTransactionSuccessful();
                mDB.endTransaction();
            }
        }
        return newIds;
    }


    private int getAudioIDFromProviderAudioID(int id){
    	int loacalID=0;
    	// Returns 0 when the provider row or the matching local path is missing, because the
    	// SQLiteDoneException is caught below.
    	Cursor cursor = mContentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media.DATA}, "_id =? ", new String[] { String.valueOf(id) },
                null);
    	if(cursor != null){
    		try{
    			mDB.beginTransaction();
    			if(cursor.moveToFirst()){
    				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
    				queryIDByPathStatement.bindString(1, path);
    				loacalID = (int)queryIDByPathStatement.simpleQueryForLong();
    			}
    		}catch(Exception e){
    			e.printStackTrace();
    		}finally{
    			closeCurosr(cursor);
    			mDB.setTransactionSuccessful();
    			mDB.endTransaction();
    		}
    		
    	}
    	return loacalID;
    }
    
	private String getAlbumArtFromProvider(String album) {
		String path = null;
		if (album != null && mContentResolver != null) {
			// Asks MediaStore for the art path of the first album with that exact name.
			Cursor cursor = mContentResolver.query(
			        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
			        new String[] { MediaStore.Audio.Albums.ALBUM_ART }, "album= ?", new String[] { album },
			        null);
			if(cursor != null){
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					path = cursor.getString(cursor
					        .getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
				}
				closeCurosr(cursor);
			}
		}
		return path;
	}

    private int[] getAudioIDBySelection(String[] selection, String[] selectArgs) {
        // Builds "a =? " clauses joined with AND. For example, [artist_id, album_id] gives
        // "artist_id =?  AND album_id =? ". Results are ordered by track number and then title.
        StringBuffer mSB = new StringBuffer();
        for (int i = 0; i < selection.length && selection.length == selectArgs.length; i++) {
            mSB.append(selection[i]);
            mSB.append(" =? ");
            if (i != selection.length - 1) {
                mSB.append(" AND ");
            }
        }
		Cursor cursor = mDB.query("audio_meta", new String[] { "_id" },
                mSB.toString(), selectArgs, null, null, "track_number ,title");
        int[] audioID = null;
        if (cursor != null) {
            audioID = new int[cursor.getCount()];

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                audioID[i] = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }
        return audioID;
    }

    private int getCountByWhere(String[] select, String[] arg) {
        // The selection columns are also used as the projection. Only the row count is returned.
        StringBuffer mSb = new StringBuffer();
        if (select != null && arg != null) {
            for (int i = 0; i < select.length; i++) {
                mSb.append(select[i]);
                mSb.append(" = ");
                mSb.append("?");
                if (i != select.length - 1) {
                    mSb.append(" AND ");
                }
            }
        }
        Cursor mc = mDB
                .query("audio_meta", select, mSb.toString(), arg, null, null,
                        null);
        int count = mc.getCount();
        closeCurosr(mc);
        return count;
    }

    // Sort expression that puts '<unknown>' values last
    private String unknownToEndSQL(String columnName) {
        // For example, "CASE artist WHEN '<unknown>' THEN 1 END, artist". Non-matching names get
        // NULL, which sorts first in ascending order, so "<unknown>" comes last.
        return "CASE " + columnName + " WHEN '<unknown>' THEN 1 END, "
                + columnName;
    }

    private long checkAudioByProviderPath(String path) {
       // A null path counts as already present, so the import loops skip it.
       long count = 1;
        if (path != null) {
            checkAudioByPathStatement.bindString(1, path);
            count = checkAudioByPathStatement.simpleQueryForLong();
        }
        return count;
    }

    private long checkAudioByID(int id) {
        long count = 0;
        // Ids of 0 or below count as missing without running a query.
        if (id > 0) {
            checkAudioByIDStatement.bindLong(1, id);
            count = checkAudioByIDStatement.simpleQueryForLong();
        }
        return count;
    }

    private long checkAudioAlbum(String album) {
        // Returns the album's _id rather than a count, or -1 when no album has that name.
        long count = -1;
        try {
            checkAudioByAlbumStatement.bindString(1, album);
            count = checkAudioByAlbumStatement.simpleQueryForLong();
        } catch (Exception e) {
        }
        return count;

    }

    private long checkAudioArtist(String artist) {
        checkAudioByArtistStatement.bindString(1, artist);
        long id = -1;
        try {
            // Returns the artist's _id, or -1 when the name is not found.
            id = checkAudioByArtistStatement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {

        }
        return id;
    }

    private long checkArtistMap(long artistID, long albumID) {
        // Returns the number of map rows for the pair, 0 when none exist.
        checkArtistMapStatement.bindLong(1, artistID);
        checkArtistMapStatement.bindLong(2, albumID);
        long id = 0;
        try {
            id = checkArtistMapStatement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {

        }
        return id;
    }

    private long insertAlbum(ContentValues value) {
        // Returns the new album _id, or -1 after an alert or any other failure. A null art or
        // thumbnail is stored as NULL.
        try {
            if (value.getAsString("album") != null) {
                insertAlbumStatement.bindString(1,
                        value.getAsString("album"));
            }
            if (value.getAsString("album_art") != null) {
                insertAlbumStatement.bindString(2,
                        value.getAsString("album_art"));
            } else {
                insertAlbumStatement.bindNull(2);
            }
            if (value.getAsString("album_thumbnail") != null) {
                insertAlbumStatement.bindString(3,
                        value.getAsString("album_thumbnail"));
            } else {
                insertAlbumStatement.bindNull(3);
            }
            return insertAlbumStatement.executeInsert();
        } catch (SQLiteDiskIOException e) {
            IMPUtil.diskIOAlert(mContext);

        } catch (SQLiteFullException e) {
            IMPUtil.diskFullAlert(mContext);
        } catch (Exception e) {

        }
        return -1;
    }

    private long insertArtist(ContentValues value) {
        // Returns the new artist _id, or -1 on failure.
        if (value.getAsString("artist") != null) {
            insertArtistStatement.bindString(1, value
                    .getAsString("artist"));
        }
        try {
            return insertArtistStatement.executeInsert();
        } catch (SQLiteDiskIOException e) {
            IMPUtil.diskIOAlert(mContext);
        } catch (SQLiteFullException e) {
            IMPUtil.diskFullAlert(mContext);
        } catch (Exception e) {

        }
        return -1;
    }

    private boolean insertAudioToPlaylist(int[] audioIDArray, int[] position,
            int playListID) {
        boolean result = false;
        // New entries start after the current members. For example, a playlist with 3 tracks that
        // gets [5,6] stores them at positions 3 and 4. The positions array is only used when its
        // length matches the ids.
        beginTransaction();
        Cursor cursor = getAudiosByPlaylistId(playListID);
        // Counts only the members whose track still joins to an album and artist.
        int startPosition = cursor.getCount();
        closeCurosr(cursor);
        for (int i = 0; playListID > 0 && audioIDArray != null
                && i < audioIDArray.length; i++) {
            ContentValues values = new ContentValues();
            values.put("audio_id", audioIDArray[i]);
            values.put("playlist_id", playListID);
            if (position != null && position.length == audioIDArray.length) {
                values.put("position", position[i]);
            } else {
                // append after the entries already in the playlist
                values.put("position", startPosition + i);
            }
            // The result reflects only the last insert. A playlist id of 0 or below, or a null
            // array, skips the loop and returns false.
            result = bindStatement(WHAT_PLAYLIST_MAP_INSERT, values);
        }
        setTransactionSuccessful();
        endTransaction();
        return result;
    }

    private void closeCurosr(Cursor cursor) {
        // Safe to call with null or with an already closed cursor.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    private void prepareStatements() {
        // Has to run after the tables exist and after REALDATA_TABLE_NAME has its final value,
        // since compiled statements keep the table name they were built with. A failure part way
        // through leaves the remaining statements null.
        try {
        	 // play count and ratings
            mInsertPlayCountRatingsST = mDB.compileStatement("INSERT INTO " + REALDATA_TABLE_NAME + " (audio_id, title, play_count, ratings) VALUES (?,?,?,?)");
            // The parameters are bound as play_count, ratings, audio_id, in that order.
            mUpdatePlayCountRatingsST = mDB.compileStatement("UPDATE "+REALDATA_TABLE_NAME + " SET play_count=?, ratings=?  WHERE audio_id=?");

        // Photo
        mInsertPhotoST = mDB.compileStatement("INSERT INTO PHOTO (_id, mtime, path, thumbnail, image_id) VALUES (NULL,?,?,?,?)");
        mQueryPhotoPathST = mDB.compileStatement("SELECT _id FROM PHOTO WHERE path =?");

        // Photo
        mQueryPhotoIdByPathST = mDB.compileStatement("SELECT _id FROM PHOTO WHERE path =?");

        // Photo
        mQueryPhotoImportFoldersST = mDB.compileStatement("SELECT _id FROM photo_folders_imported WHERE path LIKE ?");
        mInsertPhotoImportFoldersST = mDB.compileStatement("INSERT INTO photo_folders_imported (_id, path) VALUES (NULL,?)");

        // Photo
        mInsertPhotoBlockedFoldersST = mDB.compileStatement("INSERT INTO photo_folders_blocked (_id, path) VALUES (NULL,?)");

        // Videos
        mInsertVideoImportFoldersST = mDB.compileStatement("INSERT INTO video_folders_imported (_id, path) VALUES (NULL,?)");

        // Videos
        mInsertVideoBlockedFoldersST = mDB.compileStatement("INSERT INTO video_folders_blocked (_id, path) VALUES (NULL,?)");

       // download
        mInsertDownloadsST = mDB.compileStatement("INSERT INTO DOWNLOADS (_id, download_url, download_location, file_size, downloaded, status, type, priority, autodownload) VALUES (NULL,?,?,?,?,?,?,?,?)");
        mQueryDownloadUrlST = mDB.compileStatement("SELECT _id FROM DOWNLOADS WHERE download_url =?");
        mQueryDownloadPathST = mDB.compileStatement("SELECT _id FROM DOWNLOADS WHERE download_location =?");
        mUpdateDownloadFilesizeST = mDB.compileStatement("UPDATE DOWNLOADS SET file_size=?  WHERE _id=?");
        mUpdateDownloadStatusST = mDB.compileStatement("UPDATE DOWNLOADS SET downloaded=?, status=?  WHERE _id=?");
        mDeleteDownloadST = mDB.compileStatement("DELETE FROM DOWNLOADS WHERE _id=?");

        mUpdateDownloadPriorityST = mDB.compileStatement("UPDATE DOWNLOADS SET priority=?  WHERE _id=?");
        mUpdateDownloadAutoFlagST = mDB.compileStatement("UPDATE DOWNLOADS SET autodownload=?  WHERE _id=?");

            insertAudioStatement = mDB
                    .compileStatement("INSERT INTO "
                            + "audio_meta"
                            + "( title, artist_id , album_id, genre, _data, "
                            + "track_number, total_track, last_modified, duration, mime_type, is_update, year ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
            updateAudioStatement = mDB
                    .compileStatement("UPDATE "
                            + "audio_meta"
                            + " SET title=?, artist_id=?, genre=?, year=?, track_number=?, is_update=? WHERE _id=? ");

            updateAlbumStatement = mDB
                    .compileStatement("UPDATE "
                            + "audio_album"
                            + " SET album=?, album_art=?  WHERE _id=? ");

            updateArtistStatement = mDB.compileStatement("UPDATE " + "audio_artist"
                    + " SET artist=?  WHERE _id=? ");

            insertPlaylsitMapStatement = mDB
                    .compileStatement("INSERT INTO "
                            + "audio_playlist_map"
                            + "( audio_id, playlist_id, position ) VALUES (?,?,?)");
            checkAudioByPathStatement = mDB
                    .compileStatement(" SELECT COUNT(*) FROM " + "audio_meta"
                            + " WHERE _data=?");

            checkAudioByIDStatement = mDB.compileStatement(" SELECT COUNT(*) FROM "
                    + "audio_meta"
                    + " WHERE _id=?");

            checkAudioByArtistStatement = mDB.compileStatement(" SELECT _id FROM "
                    + "audio_artist" + " WHERE artist=?");

            checkAudioByAlbumStatement = mDB
                    .compileStatement(" SELECT _id FROM " + "audio_album"
                            + " WHERE album=?");

            insertAlbumStatement = mDB.compileStatement(" INSERT INTO " + "audio_album"
                    + " ( album , album_art , album_thumbnail ) VALUES (?,?,?)");

            insertArtistStatement = mDB.compileStatement(" INSERT INTO " + "audio_artist"
                    + " ( artist ) VALUES (?)");

            insertArtistMapStatement = mDB.compileStatement(" INSERT INTO "
                    + "audio_artist_map"
                    + " ( artist_id , album_id ) VALUES (?,?)");
            checkArtistMapStatement = mDB.compileStatement(" SELECT COUNT(*) FROM "
                    + "audio_artist_map" + " WHERE artist_id =? AND album_id =?");
            deleteAudioStatement = mDB
                    .compileStatement(" DELETE FROM " + "audio_meta" + " WHERE _id = ?");
            queryIDByPathStatement = mDB.compileStatement(" SELECT _id FROM "
                    + "audio_meta"
                    + " WHERE _data =?");
        } catch (SQLException e) {

            String error = e.toString();

            Log.e("RP-DataStore", "RP-Exception:" + error);
        }
    }

    private boolean bindStatement(int flag, ContentValues value) {
        // Turns the throwing variant into a boolean, showing disk alerts for I/O and full-disk
        // errors.
        boolean result = false;
        try {
            bindStatementOrThrows(flag, value);
            result = true;
        } catch (SQLiteDiskIOException e) {
            IMPUtil.diskIOAlert(mContext);

        } catch (SQLiteFullException e) {
            IMPUtil.diskFullAlert(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // flag: 1 insert audio, 2 update audio, 3 update album, 4 update artist,
    // 5 add audio to playlist, 6 delete audio, 7 insert artist map
    private void bindStatementOrThrows(int flag, ContentValues value) {

        // Each field is bound when present and bound to NULL when absent, then the chosen
        // statement runs once.
        switch (flag) {
        case WHAT_AUDIO_INSERT:
            if (value.getAsString("title") != null) {
                insertAudioStatement.bindString(1, value
                        .getAsString("title"));
            } else {
                insertAudioStatement.bindNull(1);
            }
            if (value.getAsInteger("artist_id") != null) {
                insertAudioStatement.bindLong(2, value
                        .getAsInteger("artist_id"));
            } else {
                insertAudioStatement.bindNull(2);
            }

            if (value.getAsInteger("album_id") != null) {
                insertAudioStatement.bindLong(3, value
                        .getAsInteger("album_id"));
            } else {
                insertAudioStatement.bindNull(3);
            }

            if (value.getAsString("genre") != null) {
                insertAudioStatement.bindString(4, value
                        .getAsString("genre"));
            } else {
                insertAudioStatement.bindNull(4);
            }

            if (value.getAsString("_data") != null) {
                insertAudioStatement.bindString(5, value
                        .getAsString("_data"));
            } else {
                insertAudioStatement.bindNull(5);
            }

            if (value.getAsInteger("track_number") != null) {
                insertAudioStatement.bindLong(6, value
                        .getAsInteger("track_number"));
            } else {
                insertAudioStatement.bindNull(6);
            }

            if (value.getAsInteger("total_track") != null) {
                insertAudioStatement.bindLong(7, value
                        .getAsInteger("total_track"));
            } else {
                insertAudioStatement.bindNull(7);
            }

            if (value.getAsLong("last_modified") != null) {
                insertAudioStatement.bindLong(8, value
                        .getAsLong("last_modified"));
            } else {
                insertAudioStatement.bindNull(8);
            }

            if (value.getAsLong("duration") != null) {
                insertAudioStatement.bindLong(9, value
                        .getAsLong("duration"));
            } else {
                insertAudioStatement.bindNull(9);
            }

            if (value.getAsString("mime_type") != null) {
                insertAudioStatement.bindString(10, value
                        .getAsString("mime_type"));
            } else {
                insertAudioStatement.bindNull(10);
            }

            // is_update is always inserted as 0.
            insertAudioStatement.bindLong(11, 0);

            if (value.getAsString("year") != null) {
                insertAudioStatement.bindString(12, value
                        .getAsString("year"));
            } else {
                insertAudioStatement.bindNull(12);
            }
            insertAudioStatement.executeInsert();
            break;
        case WHAT_AUDIO_UPDATE_AUDIO:
            if (value.getAsString("title") != null) {
                updateAudioStatement.bindString(1, value
                        .getAsString("title"));
            } else {
                updateAudioStatement.bindNull(1);
            }
            if (value.getAsInteger("artist_id") != null) {
                updateAudioStatement.bindLong(2, value
                        .getAsInteger("artist_id"));
            } else {
                updateAudioStatement.bindNull(2);
            }

            if (value.getAsString("genre") != null) {
                updateAudioStatement.bindString(3, value
                        .getAsString("genre"));
            } else {
                updateAudioStatement.bindNull(3);
            }

            if (value.getAsInteger("year") != null) {
                updateAudioStatement.bindString(4, value
                        .getAsString("year"));
            } else {
                updateAudioStatement.bindNull(4);
            }

            if (value.getAsInteger("track_number") != null) {
                updateAudioStatement.bindLong(5, value
                        .getAsInteger("track_number"));
            } else {
                updateAudioStatement.bindNull(5);
            }
            // is_update is always set to 1 on this path.
            updateAudioStatement.bindLong(6, 1);

            // The rp_where key carries the _id of the track to update.
            if (value.getAsInteger("rp_where") != null) {
                updateAudioStatement.bindLong(7, value
                        .getAsInteger("rp_where"));
            } else {
                updateAudioStatement.bindNull(7);
            }
            updateAudioStatement.execute();

            break;
        case WHAT_AUDIO_UPDATE_ALUBM:

            if (value.getAsString("album") != null) {
                updateAlbumStatement.bindString(1, value
                        .getAsString("album"));
            } else {
                updateAlbumStatement.bindNull(1);
            }
            if (value.getAsString("album_art") != null) {
                updateAlbumStatement.bindString(2, value
                        .getAsString("album_art"));
            } else {
                updateAlbumStatement.bindNull(2);
            }
            updateAlbumStatement.bindLong(3, 1);

            if (value.getAsString("rp_where") != null) {
                updateAlbumStatement.bindString(4, value
                        .getAsString("rp_where"));
            } else {
                updateAlbumStatement.bindNull(4);
            }

            updateAlbumStatement.execute();
            break;
        case WHAT_AUDIO_UPDATE_ARTIST:
            if (value.getAsInteger("artist_id") != null) {
                updateArtistStatement.bindLong(1, value
                        .getAsInteger("artist_id"));
            } else {
                updateArtistStatement.bindNull(1);
            }

            updateAlbumStatement.bindLong(2, 1);

            if (value.getAsString("rp_where") != null) {
                updateArtistStatement.bindString(3, value
                        .getAsString("rp_where"));
            } else {
                updateArtistStatement.bindNull(3);
            }

            updateArtistStatement.execute();
            break;
        case WHAT_PLAYLIST_MAP_INSERT:
            // A missing key leaves that parameter with whatever the previous call bound.
            if (value.getAsInteger("audio_id") != null) {
                insertPlaylsitMapStatement.bindLong(1, value
                        .getAsInteger("audio_id"));
            }

            if (value.getAsInteger("playlist_id") != null) {
                insertPlaylsitMapStatement.bindLong(2, value
                        .getAsInteger("playlist_id"));
            }

            if (value.getAsInteger("position") != null) {
                insertPlaylsitMapStatement.bindLong(3, value
                        .getAsInteger("position"));
            }
            insertPlaylsitMapStatement.execute();
            break;
        case WHAT_AUDIO_DELETE:
            // Deletion by _id. The delete trigger then removes dependent rows.
            if (value.getAsInteger("_id") != null) {
                deleteAudioStatement.bindLong(1, value.getAsInteger("_id"));
            }
            deleteAudioStatement.execute();

            break;
        case WHAT_ARTIST_MAP_INSERT:
            if (value.getAsInteger("artist_id") != null) {
                insertArtistMapStatement.bindLong(1, value
                        .getAsInteger("artist_id"));
            }
            if (value.getAsInteger("album_id") != null) {
                insertArtistMapStatement.bindLong(2, value
                        .getAsInteger("album_id"));
            }
            insertArtistMapStatement.executeInsert();
            break;
        default:
            break;
        }
    }


	private void initTables() {
		// Without a context neither the device id nor the preferences can be read, so nothing is
		// created and the statements stay unprepared.
		if (mContext == null) {
			Log.e("RP-DataStore", "initTables: mContext is NULL");
			return;
		}
		
		TelephonyManager tManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// The device id may be null, in which case the stored preference is left as it is.
		String IMEI = tManager.getDeviceId();
		// When IMEI is obtained, we store it to a shared preference
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (IMEI != null) {
			// Only change the pref if the new IMEI is different
			String prefIMEI = prefs.getString("pref_imei", "");
			// The preference is written only when the id changed.
			if (prefIMEI.equals(IMEI) == false) {
				Log.d("RP-DataStore", "Saving new IMEI:" + IMEI);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("pref_imei", IMEI);
				editor.commit();
			}

		}
		
		// The stored id is read back, so an id saved earlier is still used when the current read
		// returns null.
		IMEI = prefs.getString("pref_imei", null);		
		if (IMEI == null) {
			REALDATA_TABLE_NAME = "RD";
		} else {
			// For example, a stored id "123" gives the table name "RD123". Without any stored id
			// the table is plain "RD".
			REALDATA_TABLE_NAME = "RD" + IMEI;
		}
		
		Log.d("RP-DataStore", "REALDATA_TABLE_NAME:"+REALDATA_TABLE_NAME);

		// Every statement uses IF NOT EXISTS, so running this on each open keeps existing data.
		mDB.execSQL("CREATE TABLE IF NOT EXISTS PHOTO (_id INTEGER PRIMARY KEY,mtime INTEGER,path TEXT,thumbnail TEXT,image_id INTEGER);"); 
		mDB.execSQL("CREATE INDEX IF NOT EXISTS PhotoMediaPath on PHOTO (path);");
		
		mDB.execSQL("CREATE TABLE IF NOT EXISTS "+REALDATA_TABLE_NAME+ " (_id INTEGER PRIMARY KEY,audio_id INTEGER,title TEXT,play_count INTEGER,ratings INTEGER);");
		// Indexed on audio_id, which all of the per-device table's lookups use.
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
		
		// Removing a playlist also removes all of its map rows.
		mDB.execSQL("CREATE TRIGGER IF NOT EXISTS rp_playlist_deleted " +
				"DELETE ON audio_playlist BEGIN " + 
				" DELETE FROM audio_playlist_map WHERE playlist_id" + 
				" = old._id; " + " END");
		
		// The cleanup only fires for changes of album_id or artist_id, and each delete also
		// requires the old value to differ from the new one.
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
		
		// Compiled only after every table above exists.
		prepareStatements();
		
		// The default true means a new install seeds the photo folder tables once, and the flag is
		// then cleared.
		boolean needInitImageTable = IMPUtil.getPref(mContext, "needInitImageTable", true);
		if (needInitImageTable) {
			initPhotoRelatedTables();
			IMPUtil.setPref(mContext, "needInitImageTable", false);
		}
		
	}

	private String toSqlString(String tableName, String[] columns, String[] types) {
		// For example, audio_artist gives "CREATE TABLE IF NOT EXISTS audio_artist(_id integer
		// PRIMARY KEY autoincrement,artist text)". Arrays of different lengths give null, and
		// execSQL fails on that.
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

	public synchronized void insertVideo(FileListItem parent, List<FileListItem> items) {
		if (mDB == null) return;
		// Inserts a whole folder's items and then sets the parent's mediaCount, all in one
		// transaction. Booleans such as isKeyDir are bound as 1 or 0.
		String sql = "INSERT INTO  video_meta (name, path, mediaType, fileType, parent, mediaCount,fileSize, keyDir, topDir, playtime, totaltime, thumbnail) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
		try {
			beginTransaction();
			for (FileListItem item : items) {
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
			// This return still runs the finally block, so the transaction is ended and rolled
			// back.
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
				// Counts every non-directory row, across both keyDir values.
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
				if (isExternal) {
					// isExternal selects keyDir '0' and otherwise keyDir '1'. The quoted digits
					// compare as numbers because the column has integer affinity.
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
		
		if (mDB == null) return item;
		
		try {
			// The item is created before the query, so a path with no row returns an empty
			// FileListItem. null is returned only when there is no database.
			item = new FileListItem();
			cursor = mDB.rawQuery("SELECT * FROM video_meta" + 
					" WHERE path = ?", new String[]{path});
			if (cursor.moveToFirst()) {
				item.setName(cursor.getString(cursor.getColumnIndex("name")));
				item.setPath(cursor.getString(cursor.getColumnIndex("path")));
				item.setMediaType(cursor.getString(cursor.getColumnIndex("mediaType")));
				item.setFileType(cursor.getString(cursor.getColumnIndex("fileType")));
				item.setParentPath(cursor.getString(cursor.getColumnIndex("parent")));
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
			// Deletes the item, then decrements mediaCount on each ancestor directory row. For
			// example, /sdcard/Movies/a.mp4 updates /sdcard/Movies and then /sdcard, and the walk
			// stops once the external storage root has been updated.
			mDB.execSQL("DELETE FROM video_meta WHERE path = ?", new Object[] {path});
			
			// decrement the media count of each parent directory up to the external storage root
			while (path.indexOf("/") != -1) {
				path = path.substring(0, path.lastIndexOf("/"));
				mDB.execSQL("UPDATE video_meta SET " +
						"mediaCount = " + 
						"mediaCount - 1 where mediaType = 'Directory' and " +
						"path = ?", new Object[]{path});
				// When the root is never reached, the walk continues until the path has no '/'
				// left.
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
		if ((path == null) || (mDB == null)) return;
		
		try {
			beginTransaction();
			// Removes every video_playlist row with the path, in its own transaction.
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
			
			if (cursor.moveToFirst()) {
				// Returns the stored mediaCount, or 0 when the path has no row.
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
		
		if (mDB == null) return vItems;
		
		try {
			vItems = new ArrayList<String>();
			if (mDB != null) {
				// keyDir paths with extStorage 0, sorted by path.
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


    public synchronized ArrayList<String> getExtDirPathList() {
        ArrayList<String> vItems = null;
        Cursor c = null;

        if (mDB != null) {
            try {
                vItems = new ArrayList<>();
                if (mDB != null) {
                    // Paths with extStorage 1, sorted by path.
                    c = mDB.rawQuery("SELECT path FROM video_keydir WHERE extStorage = '1' order by path asc ", null);

                    while (c.moveToNext()) {
                        vItems.add(c.getString(c.getColumnIndex("path")));
                    }
                }

            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeCursor(c);
            }

        }

        return vItems;
    }

    public synchronized int saveToKeyDir(HashSet<String> selectedPaths) {

        int iCount = 0;

        if (mDB != null) {
            try {
                beginTransaction();

                // Clears every key folder row, including those with extStorage 1, before inserting
                // the selected paths with extStorage 0. Only paths that exist on disk are stored
                // and counted.
                mDB.execSQL("DELETE FROM  video_keydir");

                for (String path : selectedPaths) {

                    String pPath = path;

                    File file = new File(pPath);

                    if (file.exists()) {
                        mDB.execSQL("insert into  video_keydir(path, " +
                                        "extStorage)" +
                                        " VALUES(?,?)",
                                new Object[]{path, 0});

                        iCount++;
                    }
                }

                setTransactionSuccessful();
            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                endTransaction();
            }
        }

        return iCount;
    }

    public synchronized int saveToExtDir(HashSet<String> selectedPaths) {

        int iCount = 0;

        if (mDB != null) {
            try {
                beginTransaction();

                // Appends without clearing, with extStorage 1. A caller replacing the whole set
                // runs saveToKeyDir first, since that is what clears the table.
                for (String path : selectedPaths) {

                    String pPath = path;

                    File file = new File(pPath);

                    if (file.exists()) {
                        mDB.execSQL("INSERT INTO  video_keydir(path, " +
                                        "extStorage) VALUES(?,?)",
                                new Object[]{pPath, 1});

                        iCount++;
                    }
                }

                setTransactionSuccessful();
            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                endTransaction();
            }
        }

        return iCount;
    }

    public synchronized FileListItem addDefautKeyDir() {
        FileListItem item = null;
        if (mDB != null) {
            item = new FileListItem();
            item.setName("sdcard");
            item.setPath(IMPUtil.getExternalStoragePath());
            item.setMediaType("Directory");
            item.setFileType("Directory");
            item.setParentPath("root");
            item.setMediaCount(0);
            item.setKeyDir(true);
            item.setFileSize(0L);
            item.setTopDirName("root");

            try {
                // Clears the whole video tree and starts it over with one root directory row named
                // "sdcard" whose parent is "root". These statements do not run inside a
                // transaction.
                mDB.execSQL("delete from  video_meta");
                mDB.execSQL("INSERT INTO  video_meta(name," +
                                " path," +
                                " mediaType," +
                                " fileType," +
                                " parent," +
                                " mediaCount," +
                                " fileSize," +
                                " keyDir," +
                                " topDir) VALUES(?,?,?,?,?,?,?,?,?)",
                        new Object[]{item.getName(), item.getPath(),
                                item.getMediaType(), item.getFileType(),
                                item.getParentPath(), item.getMediaCount(),
                                item.getFileSize(), item.isKeyDir(),
                                item.getTopDirName()});
            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return item;
    }

    public synchronized FileListItem addSpecialKeyDir(String rootPath) {
        FileListItem item = null;
        if (mDB != null) {
            item = new FileListItem();
            item.setName("sdcard");
            item.setPath(rootPath);
            item.setMediaType("Directory");
            item.setFileType("Directory");
            item.setParentPath("root");
            item.setMediaCount(0);
            item.setKeyDir(true);
            item.setFileSize(0L);
            item.setTopDirName("root");

            try {
                // Same reset as addDefautKeyDir, but the root row points at rootPath.
                mDB.execSQL("delete from  video_meta");
                mDB.execSQL("INSERT INTO  video_meta(name," +
                                " path," +
                                " mediaType," +
                                " fileType," +
                                " parent," +
                                " mediaCount," +
                                " fileSize," +
                                " keyDir," +
                                " topDir) VALUES(?,?,?,?,?,?,?,?,?)",
                        new Object[]{item.getName(), item.getPath(),
                                item.getMediaType(), item.getFileType(),
                                item.getParentPath(), item.getMediaCount(),
                                item.getFileSize(), item.isKeyDir(),
                                item.getTopDirName()});
            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return item;
    }

    public synchronized FileListItem addExternalKeyDir(String extStorePath) {
        FileListItem item = null;

        if (mDB != null) {
            item = new FileListItem();
            item.setName("sdcard");
            item.setPath(extStorePath);
            item.setMediaType("Directory");
            item.setFileType("Directory");
            item.setParentPath("root");
            item.setMediaCount(0);
            item.setKeyDir(true);
            item.setFileSize(0L);
            item.setTopDirName("root");

            try {

                // Adds a root directory row without clearing the tree, so it sits next to the
                // existing root.
                mDB.execSQL("INSERT INTO  video_meta(name," +
                                " path," +
                                " mediaType," +
                                " fileType," +
                                " parent," +
                                " mediaCount," +
                                " fileSize," +
                                " keyDir," +
                                " topDir) VALUES(?,?,?,?,?,?,?,?,?)",
                        new Object[]{item.getName(), item.getPath(),
                                item.getMediaType(), item.getFileType(),
                                item.getParentPath(), item.getMediaCount(),
                                item.getFileSize(), item.isKeyDir(),
                                item.getTopDirName()});
            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return item;
    }

    public synchronized int getMediaCntAtSDRootDir(String storePath, boolean extStorage) {
        int count = 0;

        Cursor c = null;

        if (mDB != null) {
            try {
                // extStorage selects keyDir '0' and otherwise '1'. Only files directly under
                // storePath whose topdir is "unknown" are counted.
                if (extStorage) {
                    c = mDB.rawQuery("SELECT count(*) FROM "
                                    + " video_meta WHERE mediaType != 'Directory' and keyDir = '0' and topdir = ? "
                                    + "and parent = ?",
                            new String[]{"unknown", storePath});
                } else {
                    c = mDB.rawQuery("SELECT count(*) FROM "
                                    + " video_meta WHERE mediaType != 'Directory' and keyDir = '1' and topdir = ? "
                                    + "and parent = ?",
                            new String[]{"unknown", storePath});
                }

                if (c.moveToFirst()) {
                    count = c.getInt(0);
                }
            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception err) {
                err.printStackTrace();
            } finally {
                closeCursor(c);
            }
        }

        return count;
    }

    public synchronized ArrayList<FileListItem> getFileListAtSDRootDir(String storePath, boolean extStorage) {
        ArrayList<FileListItem> list = null;

        Cursor c = null;
        FileListItem item;

        if (mDB != null) {
            try {
                list = new ArrayList<>();

                // Uses the same filter as getMediaCntAtSDRootDir, returning full items ordered by
                // name.
                if (extStorage) {
                    c = mDB.rawQuery("select * from  video_meta  where mediaType != "
                                    + "'Directory' and keyDir = '0' and topdir = ? and parent = ? order by name asc",
                            new String[]{"unknown", storePath});
                } else {
                    c = mDB.rawQuery("select * from  video_meta  where mediaType != "
                                    + "'Directory' and keyDir = '1' and topdir = ? and parent = ? order by name asc",
                            new String[]{"unknown", storePath});
                }

                while (c.moveToNext()) {
                    item = new FileListItem();

                    item.setName(c.getString(c.getColumnIndex("name")));
                    item.setPath(c.getString(c.getColumnIndex("path")));
                    item.setMediaType(c.getString(c.getColumnIndex("mediaType")));
                    item.setFileType(c.getString(c.getColumnIndex("fileType")));
                    item.setParentPath(c.getString(c.getColumnIndex("parent")));
                    item.setMediaCount(c.getInt(c.getColumnIndex("mediaCount")));
                    item.setCantPlay(c.getInt(c.getColumnIndex("cantPlay")) != 0);
                    item.setFileSize(c.getLong(c.getColumnIndex("fileSize")));
                    item.setTotalTime(c.getInt(c.getColumnIndex("totaltime")));
                    item.setThumbnail(c.getString(c.getColumnIndex("thumbnail")));

                    list.add(item);
                }
            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception err) {
                err.printStackTrace();
            } finally {
                closeCursor(c);
            }
        }

        return list;
    }

    public synchronized ArrayList<FileListItem> getFileListAtTopDir(String topDirpath, boolean extStorage) {
        ArrayList<FileListItem> list = null;

        Cursor c = null;
        FileListItem item;

        if (mDB != null) {
            try {
                list = new ArrayList<>();

                // Returns the files under one top folder, with extStorage mapping to keyDir '0' as
                // elsewhere.
                if (extStorage) {
                    c = mDB.rawQuery("select * from  video_meta  where mediaType != "
                                    + "'Directory' and topDir = ? and keyDir = '0' order by name asc",
                            new String[]{topDirpath});
                } else {
                    c = mDB.rawQuery("select * from  video_meta  where mediaType != "
                                    + "'Directory' and topDir = ? and keyDir = '1' order by name asc",
                            new String[]{topDirpath});
                }


                while (c.moveToNext()) {
                    item = new FileListItem();

                    item.setName(c.getString(c.getColumnIndex("name")));
                    item.setPath(c.getString(c.getColumnIndex("path")));
                    item.setMediaType(c.getString(c.getColumnIndex("mediaType")));
                    item.setFileType(c.getString(c.getColumnIndex("fileType")));
                    item.setParentPath(c.getString(c.getColumnIndex("parent")));
                    item.setMediaCount(c.getInt(c.getColumnIndex("mediaCount")));
                    item.setCantPlay(c.getInt(c.getColumnIndex("cantPlay")) != 0);
                    item.setFileSize(c.getLong(c.getColumnIndex("fileSize")));
                    item.setTotalTime(c.getInt(c.getColumnIndex("totaltime")));
                    item.setThumbnail(c.getString(c.getColumnIndex("thumbnail")));

                    list.add(item);
                }
            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception err) {
                err.printStackTrace();
            } finally {
                closeCursor(c);
            }
        }

        return list;
    }

    public synchronized ArrayList<FileListItem> getAllSubFileListAtSDRootDir(boolean extStorage) {
        ArrayList<FileListItem> list = null;
        Cursor c = null;
        FileListItem item;

        if (mDB != null) {
            try {
                list = new ArrayList<>();

                // extStorage returns every file regardless of keyDir. Otherwise only keyDir '1'
                // rows are returned.
                if (extStorage) {
                    c = mDB.rawQuery("select * from video_meta where mediaType != "
                            + "'Directory' order by name asc", null);
                } else {
                    c = mDB.rawQuery("select * from video_meta where mediaType != "
                                    + "'Directory' and keyDir = '1' order by name asc",
                            null);
                }

                while (c.moveToNext()) {
                    item = new FileListItem();

                    item.setName(c.getString(c.getColumnIndex("name")));
                    item.setPath(c.getString(c.getColumnIndex("path")));
                    item.setMediaType(c.getString(c.getColumnIndex("mediaType")));
                    item.setFileType(c.getString(c.getColumnIndex("fileType")));
                    item.setParentPath(c.getString(c.getColumnIndex("parent")));
                    item.setMediaCount(c.getInt(c.getColumnIndex("mediaCount")));
                    item.setCantPlay(c.getInt(c.getColumnIndex("cantPlay")) != 0);
                    item.setFileSize(c.getLong(c.getColumnIndex("fileSize")));
                    item.setTotalTime(c.getInt(c.getColumnIndex("totaltime")));
                    item.setThumbnail(c.getString(c.getColumnIndex("thumbnail")));

                    list.add(item);
                }
            } catch (SQLiteDiskIOException err) {
                IMPUtil.diskIOAlert(mContext);
            } catch (SQLiteFullException err) {
                IMPUtil.diskFullAlert(mContext);
            } catch (Exception err) {
                err.printStackTrace();
            } finally {
                closeCursor(c);
            }
        }

        return list;
    }



	public synchronized FileListItem	doFindNextMedia(String szPath, String topDir, boolean isAllVideos, boolean cycle)
	{
		FileListItem file = null;

		if (mDB != null)
		{
			ArrayList<FileListItem> vItems = null;
			Cursor	c = null;
			int position = 0;
			int curPosition = 0;
			int nextPosition = 0;

			try
			{
				vItems = new ArrayList<FileListItem>();
				// Loads the name-ordered file list and records the 1-based position of szPath. For
				// example, with [A,B,C] and B current, curPosition is 2, which gives index 2, so C
				// is returned.
				if(isAllVideos){
					c = mDB.rawQuery("select * from video_meta where mediaType != 'Directory' order by name asc",null);
				}
				else{
					c = mDB.rawQuery("select * from video_meta where mediaType != ? and topDir = ? order by name asc", new String[]{"Directory",topDir});
				}
				while(c.moveToNext()){
					position++;
					String temppath = c.getString(c.getColumnIndex("path"));
					if(szPath.equals(temppath)){
						curPosition = position;
					}
					FileListItem item = new FileListItem();
					item.setName(c.getString(c.getColumnIndex("name")));
					item.setPath(c.getString(c.getColumnIndex("path")));
					item.setFileType(c.getString(c.getColumnIndex("fileType")));
					item.setMediaType(c.getString(c.getColumnIndex("mediaType")));
					item.setPlayTime(c.getInt(c.getColumnIndex("playtime")));
					item.setTotalTime(c.getInt(c.getColumnIndex("totaltime")));
					item.setFileSize(c.getLong(c.getColumnIndex("fileSize")));
					item.setTopDirName(c.getString(c.getColumnIndex("topDir")));

					vItems.add(item);
				}
				// curPosition is 1-based, so as a list index it already points at the next item
				nextPosition = curPosition + 1;
				// When C is current, 4 exceeds the size of 3, so cycling wraps to index 0 (A) and
				// otherwise null is returned. A path not in the list leaves curPosition at 0 and
				// returns the first item.
				if(nextPosition > vItems.size()){
					if(!cycle){
						return null;
					}
					else{
						nextPosition = 0;
					}
				}
				else{
					nextPosition = curPosition;
				}
			}
			catch (SQLiteDiskIOException diskIOE)
			{
				IMPUtil.diskIOAlert(mContext);
			}
			catch (SQLiteFullException diskFullE)
			{
				IMPUtil.diskFullAlert(mContext);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				closeCursor(c);
			}
			if(vItems.size() > 0){
				file = vItems.get(nextPosition);
			}
		}

		return file;
	}

	public synchronized FileListItem	doFindPrevMedia(String szPath, String topDir, boolean isAllVideos, boolean cycle)
	{
		FileListItem file = null;

		if (mDB != null)
		{
			ArrayList<FileListItem> vItems = null;
			Cursor	c = null;
			int position = 0;
			int curPosition = 0;
			int prePosition = 0;

			try
			{
				vItems = new ArrayList<FileListItem>();
				if(isAllVideos){
					c = mDB.rawQuery("select * from video_meta where mediaType != 'Directory' order by name asc",null);
				}
				else{
					c = mDB.rawQuery("select * from video_meta where mediaType != ? and topDir = ? order by name asc", new String[]{"Directory",topDir});
				}
				while(c.moveToNext()){
					position++;
					String temppath = c.getString(c.getColumnIndex("path"));
					if(szPath.equals(temppath)){
						curPosition = position;
					}
					FileListItem item = new FileListItem();
					item.setName(c.getString(c.getColumnIndex("name")));
					item.setPath(c.getString(c.getColumnIndex("path")));
					item.setFileType(c.getString(c.getColumnIndex("fileType")));
					item.setMediaType(c.getString(c.getColumnIndex("mediaType")));
					item.setPlayTime(c.getInt(c.getColumnIndex("playtime")));
					item.setTotalTime(c.getInt(c.getColumnIndex("totaltime")));
					item.setFileSize(c.getLong(c.getColumnIndex("fileSize")));
					item.setTopDirName(c.getString(c.getColumnIndex("topDir")));

					vItems.add(item);
				}
				// For example, with [A,B,C] and C current, position 3 gives index 1, so B is
				// returned. When A is current or the path is absent, cycling gives the last item
				// and otherwise null is returned.
				if(curPosition <=1){
					if(!cycle){
						return null;
					}
					else{
						prePosition = vItems.size()-1;
					}
				}
				else{
					prePosition = curPosition - 2;
				}
			}
			catch (SQLiteDiskIOException diskIOE)
			{
				IMPUtil.diskIOAlert(mContext);
			}
			catch (SQLiteFullException diskFullE)
			{
				IMPUtil.diskFullAlert(mContext);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				closeCursor(c);
			}
			if(vItems.size() > 0){
				file = vItems.get(prePosition);
			}
		}

		return file;
	}

	public synchronized String getThumbnailByPath(String szPath)
	{
		String thumbnail = null;

		if (mDB != null)
		{
			Cursor	c = null;

			try
			{
				String sql = "select * from  video_playlist where path = ?";

				c = mDB.rawQuery(sql, new String[]{ szPath });

				// Returns null when there is no row or the column is NULL, and otherwise the first
				// row's stored thumbnail string.
				if (c.moveToFirst())
				{
					thumbnail = c.getString(c.getColumnIndex("thumbnail"));
					if(thumbnail==null ){
						return null;
					}
					else if("".equals(thumbnail)){
						return thumbnail;
					}
				}
			}
			catch (SQLiteDiskIOException diskIOE)
			{
				IMPUtil.diskIOAlert(mContext);
			}
			catch (SQLiteFullException diskFullE)
			{
				IMPUtil.diskFullAlert(mContext);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				closeCursor(c);
			}
		}

		return thumbnail;
	}

	public synchronized void saveThumbnailToPlaylist(String szPath, String szThumbnail)
	{
		if (mDB != null)
		{
			try
			{
				beginTransaction();
				// A plain insert with no uniqueness check, so repeated saves add more rows for the
				// same path, and getThumbnailByPath reads the first one.
				mDB.execSQL("insert into video_playlist (path,thumbnail) values(?,?)", (new Object[]{ szPath, szThumbnail }));
				setTransactionSuccessful();
			}
			catch (SQLiteDiskIOException diskIOE)
			{
				IMPUtil.diskIOAlert(mContext);
			}
			catch (SQLiteFullException diskFullE)
			{
				IMPUtil.diskFullAlert(mContext);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				endTransaction();
			}
		}
	}
	public synchronized void doUpdateThumbnailInPlaylist(String szPath, String szThumbnail)
	{
		if (mDB != null)
		{
			try
			{
				beginTransaction();
				// Updates every row with the path, in its own transaction.
				mDB.execSQL("update video_playlist set thumbnail = ? where path = ?", new String[]{ szThumbnail,szPath });
				setTransactionSuccessful();
			}
			catch (SQLiteDiskIOException diskIOE)
			{
				IMPUtil.diskIOAlert(mContext);
			}
			catch (SQLiteFullException diskFullE)
			{
				IMPUtil.diskFullAlert(mContext);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				endTransaction();
			}
		}
	}


	public ArrayList<FileListItem> getSearchFileListItem(String str){
		ArrayList<FileListItem> vItems = null;
		if (mDB != null)
		{
			Cursor	c = null;

			try
			{
				vItems = new ArrayList<FileListItem>();
				String where = " and fileType != 'Directory' COLLATE NOCASE";
				// For example, "cat,dog" gives "(name like '%cat%' or name like '%dog%')" followed
				// by the directory filter. COLLATE NOCASE applies only to that fileType
				// comparison.
				String sql = "select * from  video_meta where (name " + videoSearchLike(str) + ")" + where;
				c = mDB.rawQuery(sql, null);

				while(c.moveToNext()){
					FileListItem item = new FileListItem();
					item.setName(c.getString(c.getColumnIndex("name")));
					item.setPath(c.getString(c.getColumnIndex("path")));
					item.setMediaType(c.getString(c.getColumnIndex("mediaType")));
					item.setFileType(c.getString(c.getColumnIndex("fileType")));
					item.setParentPath(c.getString(c.getColumnIndex("parent")));
					item.setMediaCount(c.getInt(c.getColumnIndex("mediaCount")));
					item.setCantPlay( (c.getInt(c.getColumnIndex("cantPlay"))==0) ? false:true );
					item.setFileSize(c.getLong(c.getColumnIndex("fileSize")));
					vItems.add(item);
				}
			}
			catch (SQLiteDiskIOException diskIOE)
			{
				IMPUtil.diskIOAlert(mContext);
			}
			catch (SQLiteFullException diskFullE)
			{
				IMPUtil.diskFullAlert(mContext);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				closeCursor(c);
			}
		}
		return vItems;
	}
	public synchronized int	 doUpdatePlayTime(FileListItem item, int nPlayTime)
	{
		// Returns 1 on success and also when there is no database, -1 for a disk I/O error, -2 for
		// a full disk and -3 for anything else. No alert is shown.
		int result = 1;

		if (mDB != null)
		{
			try
			{
				beginTransaction();
				mDB.execSQL("update video_meta set playtime = ? where path = ?",new String[]{nPlayTime+"",item.getPath()});
				setTransactionSuccessful();
				result = 1;
			}
			catch (SQLiteDiskIOException diskIOE)
			{
				result = -1;
			}
			catch (SQLiteFullException diskFullE)
			{
				result = -2;
			}
			catch (Exception e)
			{
				result = -3;
				e.printStackTrace();
			}
			finally
			{
				endTransaction();
			}
		}

		return result;

	}
	public synchronized int getPlayTime(String szPath)
	{
		int duration = 0;
		if (mDB != null)
		{
			Cursor	c = null;
			try
			{

				String sql = "SELECT playtime FROM video_meta WHERE path = ?";

				c= mDB.rawQuery(sql,new String[]{szPath});
				if(c.moveToFirst())
				{
					// The stored play position, or 0 when the path has no row.
					duration = c.getInt(c.getColumnIndex("playtime"));
					return duration;
				}
			}
			catch (SQLiteDiskIOException diskIOE)
			{
				IMPUtil.diskIOAlert(mContext);
			}
			catch (SQLiteFullException diskFullE)
			{
				IMPUtil.diskFullAlert(mContext);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				closeCursor(c);
			}
		}
		return duration;

	}
	private String videoSearchLike(String key)
	{
		int i;
		//check ' character
		if( key.contains("'") )
		{
			StringBuffer tmp = new StringBuffer();
			for(i =0; i<key.length() ; i++)
			{
				char c = key.charAt(i);
				tmp.append(c);
				if( c == '\'')
				{
					tmp.append(c);
				}
			}
			key = tmp.toString();
		}

		StringBuffer parseAdd = new StringBuffer();
		// split drops trailing empty parts, so "a," splits into one part and goes to the
		// single-term branch with the literal "a,".
		if( key.split(",").length > 1 )//seperate multiple search with ','
		{
			String key_splits[] = key.split(",");
			for( i = 0 ; i < key_splits.length ; i++ )
			{
				parseAdd.append(" like '%");
				parseAdd.append(key_splits[i]);
				parseAdd.append("%'");

				parseAdd.append( ( i == key_splits.length - 1 ) ? "" : " or name " );
			}
		}
		else
		{
			parseAdd.append(" like '%");
			parseAdd.append(key);
			parseAdd.append("%'");
		}
		return parseAdd.toString();
	}

	private void closeCursor(Cursor c)
	{
		// Also tolerates null and already closed cursors, and close errors are only printed.
		if (c != null && !c.isClosed())
		{
			try
			{
				c.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public Cursor searchAudioByArtist(String key)
	{
		// The LIKE clause built by AudioStore.parseLike is inlined, and the caller closes the
		// cursor.
		String sql = "SELECT * FROM audio_artist WHERE "
						+ AudioStore.parseLike(MediaStore.Audio.AlbumColumns.ARTIST, key)
						+ " ORDER BY " + MediaStore.Audio.AlbumColumns.ARTIST;

		return mDB.rawQuery(sql, null);
	}

	public Cursor searchAudioByAlbum(String key)
	{		
		// Uses the same correlated artist and count subqueries as getAlbums, filtered by album
		// name.
		String sql = "SELECT audio_album._id , album , album_art , " +
					 "( SELECT artist FROM audio_artist , audio_artist_map WHERE audio_album._id = audio_artist_map.album_id AND audio_artist_map.artist_id = audio_artist._id) " +
					 "AS artist , " +
					 "(SELECT COUNT(*) FROM audio_meta , audio_artist WHERE audio_album._id = audio_meta.album_id AND audio_meta.artist_id = audio_artist._id) AS rp_count " +
					 "FROM audio_album WHERE " + AudioStore.parseLike("album", key) + " ORDER BY " + "album";
		
		return mDB.rawQuery(sql, null);
	}
	
	public Cursor searchAudioBySongTitle(String key)
	{	
		// Matches titles and returns each track with its artist name.
		String sql	= "SELECT audio_meta._id , title , duration , " +
					  "audio_artist" + "." + "artist";
		sql += " FROM " + "audio_meta" + "," + "audio_artist";
		sql += " WHERE " + "audio_meta" + "." + "artist_id";
		sql += " = " + "audio_artist" + "." + "_id";
		sql += " AND " + AudioStore.parseLike("title", key);
		sql += " ORDER BY " + "title";
		
		return mDB.rawQuery(sql, null);
	}

	private Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
	{
		return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}
	
	private Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
	{
		return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	private Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
	{
		Cursor	cursor = null;

		try
		{
			// Any exception gives null, so callers need a null check before reading.
			cursor = mDB.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}
		catch (Exception e){}

		return cursor;
	}
	
	private void beginTransaction()
	{
		try
		{
			// Failures are only logged, so the set and end helpers below check inTransaction
			// before acting.
			mDB.beginTransaction();
		}
		catch (Exception e)
		{
			Log.e("RP-DataStore", "Exception beginTransaction() : " + e.getMessage());
		}
	}
	
	private void setTransactionSuccessful()
	{
		try
		{
			// Does nothing when no transaction is open, for example when beginTransaction failed.
			if (mDB.inTransaction())
			{
				mDB.setTransactionSuccessful();
			}
		}
		catch (Exception e)
		{
			Log.e("RP-DataStore", "Exception setTransactionSuccessful() : " + e.getMessage());
		}
	}
	
	private void endTransaction()
	{
		try
		{
			// Ends only an open transaction. Nested calls end the innermost one.
			if (mDB.inTransaction())
			{
				mDB.endTransaction();
			}
		}
		catch (Exception e)
		{
			Log.e("RP-DataStore", "Exception endTransaction() : " + e.getMessage());
		}
	}
	
	private long insertOrThrow(String table, String nullColumnHack, ContentValues values)
	{
		try
		{
			// Returns the new row id, or -1 after an alert or a printed exception.
			return mDB.insertOrThrow(table, nullColumnHack, values);
		}
		catch (SQLiteDiskIOException diskIOE)
		{
			IMPUtil.diskIOAlert(mContext);
		}
		catch (SQLiteFullException diskFullE)
		{
			IMPUtil.diskFullAlert(mContext);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return -1;
	}

	private void delete(String table, String whereClause, String[] whereArgs)
	{
		try
		{
			// Errors are reported through alerts or printing, and the caller cannot tell whether
			// anything was deleted.
			mDB.delete(table, whereClause, whereArgs);
		}
		catch (SQLiteDiskIOException diskIOE)
		{
			IMPUtil.diskIOAlert(mContext);
		}
		catch (SQLiteFullException diskFullE)
		{
			IMPUtil.diskFullAlert(mContext);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private int update(String table, ContentValues values, String whereClause, String[] whereArgs)
	{
		try
		{
			// Returns the number of rows changed, which may be 0, or -1 when an exception was
			// caught.
			return mDB.update(table, values, whereClause, whereArgs);
		}
		catch (SQLiteDiskIOException diskIOE)
		{
			IMPUtil.diskIOAlert(mContext);
		}
		catch (SQLiteFullException diskFullE)
		{
			IMPUtil.diskFullAlert(mContext);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return -1;
	}
	
	/**
	 * Get the provider id for media file by media path
	 * @param context The context
	 * @param path The path for media
	 * @return The id for media, or -1 if not found
	 */
	public int getProviderIdByMediaPath(Context context, String path) {
		     ContentResolver cr = context.getContentResolver();
		     // Requires an exact _data match in MediaStore and returns -1 when there is none.
		     Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
		                             new String[] {MediaStore.Audio.Media._ID},
		                             MediaStore.Audio.Media.DATA + "=?",
		                             new String[]{path}, null);
		     if (cursor.moveToFirst()) {
		             int id = cursor.getInt(0);
		             cursor.close();
		             return id;
		     }
		     cursor.close();
		     return -1;
	}
}
