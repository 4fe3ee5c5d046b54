package com.altarel.IMP;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteStatement;
import android.provider.MediaStore;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

/**
 * SQLite-backed store for audio metadata, albums, artists, playlist maps, photos, folder lists and
 * downloads. It reads the MediaStore provider through a ContentResolver.
 */
public class DataStore extends RPMedia {

	/**
	 * Static, so every instance shares it; it is passed to the disk I/O and disk-full alerts.
	 */
	private static Context mContext = null;

    private SQLiteDatabase mDB;

    /**
     * Static and shared; getAlbumArtFromProvider checks it for null before querying.
     */
    private static ContentResolver mContentResolver;
    private SQLiteStatement insertAudioStatement;
    private SQLiteStatement updateAudioStatement;
    private SQLiteStatement updateAlbumStatement;
    private SQLiteStatement updateArtistStatement;
    private SQLiteStatement insertPlaylsitMapStatement;
    private SQLiteStatement insertAlbumStatement;
    private SQLiteStatement insertArtistStatement;
    private SQLiteStatement insertArtistMapStatement;

    private SQLiteStatement checkAudioByPathStatement;
    private SQLiteStatement checkAudioByIDStatement;
    private SQLiteStatement checkAudioByAlbumStatement;
    private SQLiteStatement checkAudioByArtistStatement;
    private SQLiteStatement checkArtistMapStatement;
    private SQLiteStatement deleteAudioStatement;
    private SQLiteStatement queryIDByPathStatement;
    
    /**
     * Table for play counts and ratings; it is concatenated into the SQL in prepareStatements, so
     * it must be set first.
     */
    private String REALDATA_TABLE_NAME;
    private SQLiteStatement mInsertPlayCountRatingsST;
    private SQLiteStatement mUpdatePlayCountRatingsST;
    private SQLiteStatement mInsertPhotoST;
    private SQLiteStatement mQueryPhotoPathST;
    private SQLiteStatement mQueryPhotoIdByPathST;
    private SQLiteStatement mQueryPhotoImportFoldersST;
    private SQLiteStatement mInsertPhotoImportFoldersST;
    private SQLiteStatement mInsertPhotoBlockedFoldersST;
    private SQLiteStatement mInsertVideoImportFoldersST;
    private SQLiteStatement mInsertVideoBlockedFoldersST;
    private SQLiteStatement mInsertDownloadsST;
    private SQLiteStatement mQueryDownloadUrlST;
    private SQLiteStatement mQueryDownloadPathST;
    private SQLiteStatement mUpdateDownloadFilesizeST;
    private SQLiteStatement mUpdateDownloadStatusST;
    private SQLiteStatement mDeleteDownloadST;
    private SQLiteStatement mUpdateDownloadPriorityST;
    private SQLiteStatement mUpdateDownloadAutoFlagST;

    /**
     * Maps a MediaStore audio _id to the local audio_meta _id through the file path (_data). Stays
     * 0 when the provider has no such row or the path is not in audio_meta, since
     * simpleQueryForLong then throws SQLiteDoneException, which is caught here.
     */
    private int getAudioIDFromProviderAudioID(int id){
    	int loacalID=0;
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
    
	/**
	 * Returns the album art path of the first provider album with this exact name. Returns null
	 * when the album or resolver is null, or when nothing matches.
	 */
	private String getAlbumArtFromProvider(String album) {
		String path = null;
		if (album != null && mContentResolver != null) {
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

    /**
     * Builds "a =?  AND b =? " from parallel arrays, so selection[i] pairs with selectArgs[i] and
     * both arrays must have the same length. Ids come back in track_number, then title, order. A
     * match with no rows gives a zero-length array; null is returned only when the query returns
     * no cursor.
     */
    private int[] getAudioIDBySelection(String[] selection, String[] selectArgs) {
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

    /**
     * Counts audio_meta rows where every listed column equals its argument. When select or arg is
     * null, the WHERE clause is empty and every row is counted.
     */
    private int getCountByWhere(String[] select, String[] arg) {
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
        return "CASE " + columnName + " WHEN '<unknown>' THEN 1 END, "
                + columnName;
    }

    /**
     * A null path yields 1, so it reads as already present in audio_meta without querying;
     * otherwise this is the COUNT(*) of rows whose _data equals the path.
     */
    private long checkAudioByProviderPath(String path) {
       long count = 1;
        if (path != null) {
            checkAudioByPathStatement.bindString(1, path);
            count = checkAudioByPathStatement.simpleQueryForLong();
        }
        return count;
    }

    /**
     * Ids of 0 or less are never queried and count as absent (0).
     */
    private long checkAudioByID(int id) {
        long count = 0;
        if (id > 0) {
            checkAudioByIDStatement.bindLong(1, id);
            count = checkAudioByIDStatement.simpleQueryForLong();
        }
        return count;
    }

    /**
     * Returns the audio_album _id for the name, or -1 when no row matches. Every exception is
     * swallowed, including the IllegalArgumentException that bindString raises for a null album,
     * so that also gives -1.
     */
    private long checkAudioAlbum(String album) {
        long count = -1;
        try {
            checkAudioByAlbumStatement.bindString(1, album);
            count = checkAudioByAlbumStatement.simpleQueryForLong();
        } catch (Exception e) {
        }
        return count;

    }

    /**
     * The bind sits outside the try, so a null artist throws to the caller; only the no-row case
     * is turned into -1.
     */
    private long checkAudioArtist(String artist) {
        checkAudioByArtistStatement.bindString(1, artist);
        long id = -1;
        try {
            id = checkAudioByArtistStatement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {

        }
        return id;
    }

    /**
     * Returns the COUNT(*) of artist/album links, so 0 means the pair is not mapped yet and a
     * result above 1 means duplicates exist.
     */
    private long checkArtistMap(long artistID, long albumID) {
        checkArtistMapStatement.bindLong(1, artistID);
        checkArtistMapStatement.bindLong(2, albumID);
        long id = 0;
        try {
            id = checkArtistMapStatement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {

        }
        return id;
    }

    /**
     * Returns the new audio_album row id, or -1 on any failure. Disk I/O and disk-full errors also
     * alert the user through mContext.
     */
    private long insertAlbum(ContentValues value) {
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

    /**
     * Returns the new audio_artist row id, or -1 on failure, with the same disk alerts as
     * insertAlbum.
     */
    private long insertArtist(ContentValues value) {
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

    /**
     * All inserts run in one transaction. Returns the result of the last insert only, so a null or
     * empty array, or a playListID of 0 or less, returns false.
     */
    private boolean insertAudioToPlaylist(int[] audioIDArray, int[] position,
            int playListID) {
        boolean result = false;
        beginTransaction();
        Cursor cursor = getAudiosByPlaylistId(playListID);
        // Appended rows continue after the current count: a playlist holding 3 entries gets new
        // rows at positions 3 and 4 when 2 ids are added.
        int startPosition = cursor.getCount();
        closeCurosr(cursor);
        for (int i = 0; playListID > 0 && audioIDArray != null
                && i < audioIDArray.length; i++) {
            ContentValues values = new ContentValues();
            values.put("audio_id", audioIDArray[i]);
            values.put("playlist_id", playListID);
            // Explicit positions are used only when there is one per audio id; otherwise the ids
            // are appended.
            if (position != null && position.length == audioIDArray.length) {
                values.put("position", position[i]);
            } else {
                // append after the entries already in the playlist
                values.put("position", startPosition + i);
            }
            result = bindStatement(5, values);
        }
        setTransactionSuccessful();
        endTransaction();
        return result;
    }

    /**
     * Accepts null and already-closed cursors, so it can run unconditionally in cleanup paths.
     */
    private void closeCurosr(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * REALDATA_TABLE_NAME must be set before this runs. All statements share one try, so a compile
     * failure is only logged and every statement after the failing one stays null.
     */
    private void prepareStatements() {
        try {
        	 // play count and ratings
            mInsertPlayCountRatingsST = mDB.compileStatement("INSERT INTO " + REALDATA_TABLE_NAME + " (audio_id, title, play_count, ratings) VALUES (?,?,?,?)");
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

    /**
     * Returns true only when the statement for the flag ran without throwing. Disk I/O and
     * disk-full errors raise user alerts; anything else is printed and gives false.
     */
    private boolean bindStatement(int flag, ContentValues value) {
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

        // Each case binds every placeholder of one shared compiled statement and then executes it,
        // so two calls must not interleave on the same statement.
        switch (flag) {
        case 1:
            // Nullable columns are bound to NULL explicitly, so no value carries over from the
            // previous insert through the reused statement.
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

            // New rows always start with is_update = 0.
            insertAudioStatement.bindLong(11, 0);

            if (value.getAsString("year") != null) {
                insertAudioStatement.bindString(12, value
                        .getAsString("year"));
            } else {
                insertAudioStatement.bindNull(12);
            }
            insertAudioStatement.executeInsert();
            break;
        case 2:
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
            // Any row written through this update is marked is_update = 1.
            updateAudioStatement.bindLong(6, 1);

            // rp_where carries the audio_meta _id of the row to update.
            if (value.getAsInteger("rp_where") != null) {
                updateAudioStatement.bindLong(7, value
                        .getAsInteger("rp_where"));
            } else {
                updateAudioStatement.bindNull(7);
            }
            updateAudioStatement.execute();

            break;
        case 3:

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
        case 4:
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
        // insertAudioToPlaylist puts audio_id, playlist_id and position into every value it passes
        // here.
        case 5:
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
        // Deletes the audio_meta row whose _id is given.
        case 6:
            if (value.getAsInteger("_id") != null) {
                deleteAudioStatement.bindLong(1, value.getAsInteger("_id"));
            }
            deleteAudioStatement.execute();

            break;
        // Links an artist to an album; checkArtistMap counts these links.
        case 7:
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

}
