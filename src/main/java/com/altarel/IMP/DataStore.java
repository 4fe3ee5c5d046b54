package com.altarel.IMP;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.MediaStore;
import com.altarel.IMP.com.Constants;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

/**
 * DataStore encapsulates the logic that talk with SQLITE database.
 */
public class DataStore
        extends RPMedia {
    private static final String TAG = "RP-DataStore";

    private static final int APP_DB_VERSION = 8;

    public static final String DB_STORAGE_DIR = Constants.SD_PATH
            + "/" + ".helix" + ".thumbnails";
    public static final String DOWNLOAD_STORAGE_DIR = Constants.SD_PATH
            + "/" + "rn-downloads";
    public final static int DEFAULT = -1;
    public final static String IXDAVAN_STORAGE_DIR = DB_STORAGE_DIR + "/" + ".ixdavan";

    /**
     * The database file sits inside the hidden thumbnails directory on external storage, so
     * removing that directory also removes the database.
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
    public static final String DefaultPhotoThumbStoreDir = Constants.SD_PATH
            + "/" + ".helix" + ".thumbnails/photothumb";
    public static final String DefaultAlbumThumbStoreDir = Constants.SD_PATH
            + "/" + ".helix" + ".thumbnails/albumart";

    private static Context mContext = null;

    private static DataStore mInstance = null;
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

    private static final int WHAT_AUDIO_INSERT = 1;
    private static final int WHAT_AUDIO_UPDATE_AUDIO = 2;
    private static final int WHAT_AUDIO_UPDATE_ALUBM = 3;
    private static final int WHAT_AUDIO_UPDATE_ARTIST = 4;
    private static final int WHAT_PLAYLIST_MAP_INSERT = 5;
    private static final int WHAT_AUDIO_DELETE = 6;
    private static final int WHAT_ARTIST_MAP_INSERT = 7;

    /**
     * The column arrays and the type arrays that follow are matched by index, so each pair must
     * keep the same length and order. AUDIO_META has 13 entries in each, and VIDEO_META has 14.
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
     * The video tables use "id" as their key column, not "_id" as the audio tables do.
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

    private static boolean bErrorMessageIssued = false;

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

    private boolean isUpgraded = false;

    /**
     * 2097152 bytes is 2 * 1024 * 1024, which is 2 MiB.
     */
    final long SDCARD_THRESHHOLD_MEMORY = 2097152;

    private final Uri video_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    // the database on which all operations are carried out.
    private SQLiteDatabase mDB = null;

    private DataStore() {
        super();
        Log.v(TAG, "DataStore()");
        initDB();
    }

    /**
     * Does not set mContext. If this overload runs before any getInstance(Context) call, code that
     * needs the context will see null.
     */
    public static synchronized DataStore getInstance() {
        if (mInstance == null) {
            mInstance = new DataStore();
        }
        return mInstance;
    }

    /**
     * Keeps the application context instead of the caller's context, because the reference lives
     * in a static field. The content resolver is taken only from the first call. The database is
     * opened again if it is no longer initialized.
     */
    public static synchronized DataStore getInstance(Context context) {

        mContext = context.getApplicationContext();

        if (mContentResolver == null) {
            mContentResolver = context.getContentResolver();
        }

        Log.d(TAG, "In getInstance, mInstance is " + mInstance);
        if (mInstance == null) {
            mInstance = new DataStore();
            Log.d(TAG, "getInstance 2 " + mInstance);
        }
        if (!isDBInitialized()) {
            mInstance.initDB();
            Log.d(TAG, "getInstance 3 " + mInstance);
        }
        return mInstance;
    }

    /**
     * A failure to create the thumbnail folders is only logged, and the instance is returned
     * anyway.
     */
    public static synchronized DataStore getInstance(Context context,
            boolean checkThumbFolder) {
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
        int[] ids = null;

        if (c != null) {
            if (c.getCount() > 0) {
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
     * Reports whether the statement finds a row for the path. simpleQueryForLong throws
     * SQLiteDoneException when there are no rows, so the value it returns is ignored. The
     * statement must take the path as its only parameter, at index 1.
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

    public RealMediaStore.MediaFile getAudioById(int id, boolean getExtra) {
        RealMediaStore.MediaFile m = null;
        if (mDB == null)
            return m;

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
                    // If this throws, the catch below drops the exception and m is returned with
                    // only the fields set before this point.
                    m.setTrackOfAlbum(getAudioIDsByAlbumId(m.getAlbumId()).length);
                }
            } catch (Exception e) {
            } finally {
                closeCurosr(cursor);
            }
        }
        // When the lookup finds nothing or throws before m is created, callers get a placeholder
        // with id -1 instead of null. Null comes back only when there is no database.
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
                cursor = mDB.query(REALDATA_TABLE_NAME, columns, selection
                        .toString(), selectionArgs, null, null, null);
            } catch (SQLiteException e) {
                Log.e(TAG, e.getMessage());
            }
            // Play count and rating are applied only when exactly one RD row exists for the id.
            // With duplicate rows or no row, the values set on m stay as they were.
            if (cursor != null) {
                if (cursor.getCount() == 1) {
                    try {
                        int pOffCol = cursor.getColumnIndex(PLAY_COUNT);
                        int ratingCol = cursor.getColumnIndex(RATINGS);
                        // Both values stay -1 if the cursor cannot move to its first row.
                        int playCount = -1;
                        int rating = -1;
                        if (cursor.moveToFirst()) {
                            playCount = cursor.getInt(pOffCol);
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
            m.setThumbnail(getAlbumArtByAlbumId(m.getAlbumId()));
        }

        return m;
    }

    public RealMediaStore.MediaFile getAudioByPath(String path) {
        RealMediaStore.MediaFile file = null;
        if (path == null || mDB == null) {
            return null;
        }

        try {
            String prefix = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    .toString()
                    + "/";
            // A MediaStore audio content URI is first turned into a file path and then looked up
            // again. A null result from that conversion ends the recursion at the null check
            // above.
            if (path.startsWith(prefix)) {
                String filePath = IMPUtil.getFilePathByContentUri(mContext,
                        Uri.parse(path));
                return getAudioByPath(filePath);
            }
        } catch (NumberFormatException e) {
            // ignore
        }

        // The path goes straight into a quoted LIKE literal, so single quotes are doubled. The
        // leading % makes this a suffix match: "/music/a.mp3" also matches any stored _data that
        // ends in that text.
        String searchString = path;
        if (path.contains("'")) {
            searchString = DataStore.escapeSQL(path);
        }

        Cursor c = mDB.query("audio_meta", AUDIO_META_COLUMNS,
                "_data" + " like '%" + searchString + "'", null,
                null, null, null);
        if (c != null) {
            try {
                int[] ids = getIdsFromCursor("_id", c);
                if (ids != null && ids.length > 0) {
                    // Only the first matching id is used. The query has no ORDER BY, so when
                    // several rows match, which one is picked is not defined.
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
     * Returns null when no row has that id.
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
     * Counts RD rows with a rating above zero. Returns 0 when the database is missing or the query
     * fails.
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
     * Counts RD rows whose rating equals the given value exactly, so tracks with no RD row are not
     * counted for any value.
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

    /**
     * Uses the same rule as getAudioListByZeroRating, so tracks that have no RD row are included
     * in the count.
     */
    public int getAudioCountByZeroRating() {
        int[] idsOfRated = getAudioListByZeroRating();
        return (idsOfRated == null ? 0 : idsOfRated.length);
    }

    /**
     * Despite the name, this returns every audio_meta track that has no rating above zero, and
     * that includes tracks with no row at all in the RD table. Returns null when the database is
     * missing or no track qualifies.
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
            c = mDB.query(REALDATA_TABLE_NAME, columns,
                    "ratings > 0", null, null, null, "upper(title)");
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        // Builds the rated ids as a comma list for the NOT IN clause. For example, rated ids 3 and
        // 7 give "3,7", so the filter becomes "_id NOT IN (3,7)". With nothing rated the list is
        // empty, and SQLite accepts "NOT IN ()" as matching every track.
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
        selection.append("_id").append(" NOT IN (")
                .append(ratedIDs.toString()).append(")");

        Cursor audioC = mDB.query("audio_meta", columns1,
                selection.toString(), null, null, null, "title");

        ids = getIdsFromCursor("_id", audioC);
        if (audioC != null) {
            audioC.close();
        }
        return ids;
    }

    public int[] getAudioListByRating(int rating) {
        int[] ids = null;
        // A rating of 0 is sent to the unrated list rather than matched as ratings=0, so tracks
        // with no RD row also count as zero-rated.
        if (rating == 0) {
            ids = getAudioListByZeroRating();
            return ids;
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

            // Returns null when no RD row has this rating.
            ids = getIdsFromCursor(AUDIO_ID, c);

            if (c != null) {
                c.close();
            }

        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }

        return ids;
    }
}
