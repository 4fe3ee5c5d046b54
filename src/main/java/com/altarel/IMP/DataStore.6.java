package com.altarel.IMP;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteStatement;
import android.provider.MediaStore;

import com.zaldevel.ndkplayer.HelixMetaInfo;
import com.zaldevel.ndkplayer.HelixRMScanner;
import com.altarel.IMP.scanner.FileListItem;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataStore extends RPMedia {
    private static ContentResolver mContentResolver;
    private static Context mContext = null;
    private static final String[] AUDIO_PLAYLIST_MAP_COLUMNS = new String[] {
            "_id", "audio_id", "playlist_id", "position"
    };
    private static final String[] AUDIO_PLAYLIST_COLUMNS = new String[] {
            "_id", "name", "last_modified"
    };
    /**
     * Bound as audio_id, playlist_id and position, in that order.
     */
    private SQLiteStatement insertPlaylsitMapStatement;
    /**
     * Takes a file path and yields the local audio id.
     */
    private SQLiteStatement queryIDByPathStatement;
    /**
     * While false, the merge methods may replace local playlists and real-data ids with provider
     * data.
     */
    private boolean isUpgraded = false;
    private String REALDATA_TABLE_NAME;
    private SQLiteDatabase mDB;

    public boolean updateAudio(int id, String title, int albumId, String album, String albumArt,
            int artistId, String artist, String genre, int track, String year) {
        boolean ret = true;
        ContentValues values = new ContentValues();
        if (title != null)
            values.put("title", title);
        // Called even when album is null. In that case the original albumId comes back and is
        // written again when it is positive.
        long newAlbumID = updateAlbumArt(albumId, album, albumArt, null);
        if (newAlbumID > 0)
            values.put("album_id", newAlbumID);

        if (artist != null) {
            long newArtistID = updateArtist(artistId, artist);
            if (newArtistID > 0)
                values.put("artist_id", newArtistID);
        }

        // A non-null but blank genre is stored as "<unknown>". A null genre leaves the column
        // untouched.
        if (genre != null) {
            if (genre == null || genre.trim().equals(""))
                genre = "<unknown>";
            values.put("genre", genre);
        }
        if (track > 0)
            values.put("track_number", track);
        if (year != null)
            values.put("year", year);

        // Only a successful update backfills artist/album map rows for any new pairing it created.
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
        if (mDB != null) {
            try {
                mDB.beginTransaction();

                if (cursor.moveToFirst()) {
                    do {
                        String path = cursor.getString(cursor.getColumnIndex("_data"));
                        // Paths are canonicalised so they compare equal to stored _data values no
                        // matter how the provider spelled them. Rows already known by path are
                        // skipped.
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
                        // This one ContentValues gathers album, artist and then the two ids, so
                        // the map insert below may receive the album and artist keys as well.
                        ContentValues values = new ContentValues();

                        if (album == null) {
                            // Without an album tag the parent folder name is used, so
                            // "/sdcard/Music/Live/a.mp3" gets album "Live".
                            album = new File(path).getParentFile().getName();
                        }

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
                        // A map row is added only for an artist/album pair not yet linked.
                        if (checkArtistMap(artistId, albumId) == 0) {
                            values.put("artist_id", artistId);
                            values.put("album_id", albumId);
                            bindStatement(7, values);
                        }

                        // Audio
                        createAudio(title, albumId, artistId, duration, date, mime_type,
                                getGenreFromProvider(cursor.getInt(cursor.getColumnIndex("_id"))),
                                path, track, year);

                    } while (cursor.moveToNext());
                }
                // The cursor is closed before the commit. An exception here skips both the commit
                // and endTransaction.
                closeCurosr(cursor);
                mDB.setTransactionSuccessful();
                mDB.endTransaction();
            } catch (Exception e) {
                Log.e("RP-DataStore", e.getMessage());
            }
        }
    }

    public void insertRAAudio(ArrayList<FileListItem> mList) {
        if (mDB != null) {
            mDB.beginTransaction();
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

                // replace removes every "/", not only the leading one, so "/a/b" becomes "ab".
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
                // An empty or unparsable duration stays 0.
                if (mInfo.sDuration == null || mInfo.sDuration.equals(""))
                    duration = 0L;
                else {
                    try {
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
                    bindStatement(7, values);
                }

                // Audio
                createAudio(title, albumId, artistId, duration, date, "audio/x-pn-realaudio", genre,
                        path, 0, mInfo.sYear);
            }
            mDB.setTransactionSuccessful();
            mDB.endTransaction();
        }
    }

    /**
     * This runs in two passes inside one transaction. The first deletes audio rows whose file no
     * longer exists, with their real-data rows. The second deletes real-data rows whose audio_id
     * has no audio row left. The transaction commits only if both passes finish.
     */
    public void checkEmptyAudioToDelete() {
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

    /**
     * The provider entry is matched by file path rather than id, because local and provider ids
     * differ.
     */
    public void deleteAudioByID(int audioId) {
        mDB.delete("audio_meta", "_id =? ", new String[] {
                String.valueOf(audioId)
        });
        RealMediaStore.MediaFile mFile = getAudioById(audioId);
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
        return query("audio_playlist", AUDIO_PLAYLIST_COLUMNS, null, null,
                null, null, "UPPER(name ) ");
    }

    /**
     * Names are trimmed and given one trailing space before storage, so "  Road Trip " is stored
     * as "Road Trip ". getPlaylistIDByName and updatePlaylistNameByID apply the same rule, and any
     * new code that writes or matches names must do the same. A null name stays null.
     */
    public long createPlaylist(String playlist) {
        ContentValues values = new ContentValues();
        if (playlist != null) {
            playlist = playlist.trim();
            playlist += " ";
        }
        values.put("name", playlist);
        values.put("last_modified", new Date().getTime());
        return insertOrThrow("audio_playlist", null, values);
    }

    public void deletePlaylist(int playlistId) {
        delete("audio_playlist", "_id = ?", new String[] {
            String.valueOf(playlistId)
        });
    }

    /**
     * Returns 0 when the query yields no cursor.
     */
    public int getPlaylistAudioCountByID(int playlistId) {
        int ret = 0;
        Cursor cursor = query("audio_playlist_map",
                AUDIO_PLAYLIST_MAP_COLUMNS, "playlist_id = ?", new String[] {
                    String.valueOf(playlistId)
                }, null, null, null);
        if (cursor != null && cursor.getCount() > 0)
            ret = cursor.getCount();
        closeCurosr(cursor);
        return ret;
    }

    /**
     * Returns null when the query yields no cursor and an empty array when there are no rows. The
     * order follows the query, not position.
     */
    public int[] getAudioIDsByPlaylistID(int playlistId) {
        int[] ret = null;
        int i;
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

    /**
     * Returns null when the id is unknown.
     */
    public String getPlaylistNameByID(int playlistId) {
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

    /**
     * Returns -1 when no playlist matches. If several share a name, the one with the smallest
     * last_modified wins.
     */
    public long getPlaylistIDByName(String playlistName) {
        if (playlistName != null) {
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

    /**
     * Existing entries are deleted before the transaction starts, so a failure while re-inserting
     * leaves the playlist emptied or partly rebuilt. Positions are rewritten as 0..n-1 in list
     * order; for ids [42, 7] the map gets (42, position 0) and (7, position 1).
     */
    public void reorderPlaylistSongs(int playlistId, List<Integer> ids) {
        delete("audio_playlist_map", "playlist_id = ? ",
                new String[] {
                    String.valueOf(playlistId)
                });

        beginTransaction();

        try {
            int len = ids.size();
            for (int i = 0; i < len; i++) {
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
        // The transaction is marked successful even when an insert threw and was caught, so rows
        // inserted before the failure are kept.
        setTransactionSuccessful();
        endTransaction();
    }

    /**
     * Filters on the map row's own _id, which getAudiosByPlaylistId exposes as pl_id, together
     * with the playlist id.
     */
    public void removeAudioInPlaylist(int audioId, int playlistId) {
        delete("audio_playlist_map", "_id = ? AND playlist_id = ?", new String[] {
                    String.valueOf(audioId), String.valueOf(playlistId)
                });
    }

    /**
     * With no positions given, passes null for them.
     */
    public boolean insertAudioToPlaylist(int[] audioIds, int playlistId) {
        return insertAudioToPlaylist(audioIds, null, playlistId);
    }

    /**
     * Gets the audios by playlist id.
     * 
     * @param playlistId the playlist id
     * @return the audios by playlist id
     */
    public Cursor getAudiosByPlaylistId(int playlistId) {
        // The alias pl_id carries the map row id so one entry can be removed even when the same
        // audio appears twice. Rows whose album or artist has no match in its table are dropped by
        // the join.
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
            playlistName += " ";
        }
        ContentValues values = new ContentValues();
        values.put("name", playlistName);

        return update("audio_playlist", values, "_id =?",
                new String[] {
                    String.valueOf(playlistId)
                });
    }

    /**
     * Runs only before isUpgraded is set. When the provider has any playlist, every local playlist
     * is deleted first and then rebuilt from the provider, keeping each name and play order.
     */
    public void mergePlaylistFromProvider(Cursor providerCusor) {
        if (!isUpgraded) {
            if (providerCusor != null && providerCusor.getCount() > 0) {
                mDB.delete("audio_playlist", null, null);
                if (providerCusor.moveToFirst()) {
                    do {
                        String playlist = providerCusor.getString(providerCusor
                                .getColumnIndex("name"));
                        int id = providerCusor.getInt(providerCusor
                                .getColumnIndex("_id"));
                        Cursor cursor = mContentResolver
                                .query(MediaStore.Audio.Playlists.Members
                                        .getContentUri("external", id), new String[] {
                                    "audio_id", "play_order"
                                }, null, null,
                                        null);
                        int[] providerIDs = null;
                        int[] providerPositions = null;

                        // A null member cursor leaves both arrays null, and the playlist is still
                        // created with no mapped audio.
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
            // The provider cursor is closed even when it was empty.
            closeCurosr(providerCusor);
        }
    }

    /**
     * Rows in the real-data table are keyed by provider audio ids. Each one is rewritten to the
     * local id with the same path, and a row with no local match (0) is deleted.
     */
    public void mergeRealData() {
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

    /**
     * When a non-blank name is given, the album is looked up by name and the albumId argument is
     * ignored. If no row has that name, a new album is inserted. Art and thumbnail are written
     * together, and only when the art file exists, so the thumbnail can be set to null.
     */
    private long updateAlbumArt(int albumId, String album, String albumArt, String thumbnail) {
        long newAlbumID = albumId;
        if (album != null && !album.trim().equals("")) {
            newAlbumID = checkAudioAlbum(album);
            ContentValues values = new ContentValues();
            values.put("album", album);
            if (albumArt != null && !albumArt.equals("") && new File(albumArt).exists()) {
                values.put("album_art", albumArt);
                values.put("album_thumbnail", thumbnail);
            }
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

    /**
     * A blank or null name returns artistId unchanged. Otherwise the artist is found by name or
     * inserted.
     */
    private long updateArtist(int artistId, String artist) {
        long newArtistID = artistId;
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

    /**
     * New rows start with is_update and total_track set to 0.
     */
    private void createAudio(String title, long albumId, long artistId, long duration, long date,
            String mime_type, String genre, String _data, int track, String year) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist_id", artistId);
        values.put("album_id", albumId);
        values.put("genre", genre);
        values.put("track_number", track);
        values.put("_data", _data);
        values.put("total_track", 0);
        values.put("last_modified", date);
        values.put("duration", duration);
        values.put("mime_type", mime_type);
        values.put("is_update", 0);
        values.put("year", year);
        bindStatement(1, values);
    }

    /**
     * Column names are qualified only where the joined tables clash. This is paired with
     * toSQLForWhereAudios, which supplies the join conditions.
     */
    private String toSQLForSelectAudios() {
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

    /**
     * [3, 5, 9] becomes "3,5,9", and an empty array gives "".
     */
    private String convertIDsToString(int[] ids) {
        StringBuffer idStr = new StringBuffer();
        for (int index = 0; index < ids.length; index++) {
            idStr.append(ids[index]);
            if (index != ids.length - 1)
                idStr.append(",");
        }
        return idStr.toString();
    }

    /**
     * Falls back to "<unknown>" when the provider has no genre for the audio. If it has several,
     * only the first row is used.
     */
    private String getGenreFromProvider(int providerAudioId) {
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

    /**
     * The result is aligned by index with the input. Each provider id is resolved to its file
     * path, then to a local id by path. Entries that find no match stay 0, and null input returns
     * null.
     */
    private int[] getAudioIDsFromProviderAudioIds(int[] ids) {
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
                    // An empty provider result leaves this slot at 0.
                    if (cursor.moveToFirst()) {
                        queryIDByPathStatement.bindString(1, cursor.getString(cursor
                                .getColumnIndex("_data")));
                        newIds[i] = (int) queryIDByPathStatement.simpleQueryForLong();
                    }
                    closeCurosr(cursor);
                }
            } catch (Exception e) {
            } finally {
                mDB.setTransactionSuccessful();
                mDB.endTransaction();
            }
        }
        return newIds;
    }
}
