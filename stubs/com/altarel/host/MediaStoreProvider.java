/*
 * Stand-in for the device's system MediaStore provider (authority "media"), which Robolectric
 * lacks. It indexes the audio, video, image and .m3u playlist files under external storage
 * (Environment.getExternalStorageDirectory(), recursively, hidden names skipped as the device's
 * scanner does) into an in-memory SQLite database whose tables and columns mirror the MediaStore
 * ones the app uses: audio media, albums, artists, genres (and audio_genres_map), playlists and
 * their members, video, images and image thumbnails (which it never makes). A video's thumbnail
 * (ContentResolver.loadThumbnail, behind MediaStore.Video.Thumbnails.getThumbnail) is a JPEG of the
 * frame MediaMetadataRetriever gives for the file, as the device's provider makes it. Tags come from
 * MediaMetadataRetriever, else from the project's metaparser (MP3File, MP4File), else the title
 * is the file name and artist and album are "<unknown>". An MP3's duration comes from its MPEG
 * audio frames when neither gives one, as the device's scanner reads it: the frame count of a
 * Xing/Info header, else the frames walked to the end of the audio. Each query first checks
 * whether the set of media files (path and mtime) changed; if so it re-indexes, keeping the ids of
 * files still there, and notifies the observers of content://media/external.
 */
package com.altarel.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.altarel.mobile.metaparser.MP3File;
import com.altarel.mobile.metaparser.MP4File;
import com.altarel.mobile.metaparser.MetaDataProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MediaStoreProvider extends ContentProvider {
    private static final String PLAYLIST = "audio/x-mpegurl";
    private static final String[] PATHS = { "audio/media", "audio/albums", "audio/artists",
            "audio/genres", "audio/playlists", "audio/playlists/#/members", "video/media",
            "images/media", "images/thumbnails" };
    private static final int MEMBERS = 5;
    private static final int VIDEO = 6;
    /** For each path: the table or view read, and the table written (null if read-only). */
    private static final String[][] TABLES = { { "audio", "audio_meta" }, { "album_info", null },
            { "artist_info", null }, { "audio_genres", null }, { "audio_playlists", null },
            { "audio_playlists_map", null }, { "video", "video" }, { "images", "images" },
            { "thumbnails", null } };
    private static final String[] SCHEMA = {
        "CREATE TABLE audio_meta (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT,"
            + " _size INTEGER, mime_type TEXT, title TEXT, title_key TEXT, duration INTEGER,"
            + " artist_id INTEGER, album_id INTEGER, track INTEGER, year INTEGER,"
            + " is_ringtone INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER)",
        "CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT UNIQUE)",
        "CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT UNIQUE, album_art TEXT)",
        "CREATE TABLE audio_genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)",
        "CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY, audio_id INTEGER, genre_id INTEGER)",
        "CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, name TEXT,"
            + " date_added INTEGER, date_modified INTEGER)",
        "CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY, audio_id INTEGER,"
            + " playlist_id INTEGER, play_order INTEGER)",
        "CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT,"
            + " _size INTEGER, mime_type TEXT, title TEXT, duration INTEGER, category TEXT,"
            + " mini_thumb_data TEXT, date_added INTEGER, date_modified INTEGER)",
        "CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT,"
            + " _size INTEGER, mime_type TEXT, title TEXT, datetaken INTEGER, orientation INTEGER,"
            + " date_added INTEGER, date_modified INTEGER)",
        "CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER, kind INTEGER)",
        "CREATE VIEW audio AS SELECT audio_meta.*, artist, album FROM audio_meta"
            + " LEFT JOIN artists ON artists._id = artist_id LEFT JOIN albums ON albums._id = album_id",
        "CREATE VIEW album_info AS SELECT albums._id AS _id, albums.album AS album, album_art,"
            + " MIN(artist) AS artist, COUNT(*) AS numsongs FROM albums"
            + " JOIN audio_meta ON album_id = albums._id JOIN artists ON artists._id = artist_id"
            + " GROUP BY albums._id",
        "CREATE VIEW artist_info AS SELECT artists._id AS _id, artist,"
            + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
            + " FROM artists JOIN audio_meta ON artist_id = artists._id GROUP BY artists._id",
        "CREATE TRIGGER audio_meta_cleanup DELETE ON audio_meta BEGIN"
            + " DELETE FROM audio_genres_map WHERE audio_id = old._id;"
            + " DELETE FROM audio_playlists_map WHERE audio_id = old._id; END",
        "CREATE TRIGGER audio_playlists_cleanup DELETE ON audio_playlists BEGIN"
            + " DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END" };
    private static final String[] MIME_TYPES = { "mp3", "audio/mpeg", "m4a", "audio/mp4",
            "aac", "audio/aac", "wav", "audio/x-wav", "ogg", "audio/ogg", "flac", "audio/flac",
            "amr", "audio/amr", "wma", "audio/x-ms-wma", "mid", "audio/midi",
            "mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "3g2", "video/3gpp2",
            "mkv", "video/x-matroska", "webm", "video/webm", "avi", "video/avi",
            "wmv", "video/x-ms-wmv", "mpg", "video/mpeg", "mpeg", "video/mpeg", "ts", "video/mp2ts",
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
            "bmp", "image/x-ms-bmp", "webp", "image/webp", "m3u", PLAYLIST };
    /** Retriever keys, in the order of the tags array read(). */
    private static final int[] KEYS = { MediaMetadataRetriever.METADATA_KEY_TITLE,
            MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_GENRE, MediaMetadataRetriever.METADATA_KEY_YEAR,
            MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER,
            MediaMetadataRetriever.METADATA_KEY_DURATION };
    /** Bitrates in kbit/s by index: MPEG1 Layers I, II, III, then MPEG2/2.5 Layer I, Layers II and III. */
    private static final int[][] BITRATES = {
        { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
        { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
        { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
        { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
        { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };
    /** MPEG1 sample rates in Hz by index; MPEG2 has half of each, MPEG2.5 a quarter. */
    private static final int[] RATES = { 44100, 48000, 32000 };
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    private static final Map<String, String> MIME = new HashMap<String, String>();

    static {
        for (int i = 0; i < PATHS.length; i++) {
            URIS.addURI("media", "external/" + PATHS[i], i);
            URIS.addURI("media", "external/" + PATHS[i] + "/#", PATHS.length + i);
        }
        for (int i = 0; i < MIME_TYPES.length; i += 2) {
            MIME.put(MIME_TYPES[i], MIME_TYPES[i + 1]);
        }
    }

    private SQLiteDatabase mDb;
    /** Path and mtime of each media file at the last index. */
    private Map<String, Long> mIndexed = new TreeMap<String, Long>();

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        refresh();
        Target t = new Target(uri, selection, selectionArgs, false);
        // For the playlist members uri this returns rows of audio_playlists_map alone (audio_id,
        // playlist_id and play_order) without the joined audio columns such as title and artist.
        // The device's MediaStore does give those columns for Playlists.Members.
        Cursor c = mDb.query(t.table, projection, t.where, t.args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(new Target(uri, null, null, true).table, null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = new Target(uri, selection, selectionArgs, true);
        return changed(uri, mDb.update(t.table, values, t.where, t.args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = new Target(uri, selection, selectionArgs, true);
        // Deleting a media row here leaves its file on disk, unlike the device's MediaStore, which
        // deletes the file of a media row it removes.
        return changed(uri, mDb.delete(t.table, t.where, t.args));
    }

    /** The thumbnail of a video row: a JPEG of the file's frame, or no file when it has none. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        // Only video rows get a thumbnail here, whereas the device's MediaStore also serves image
        // and audio thumbnails through openTypedAssetFile for ContentResolver.loadThumbnail.
        if (URIS.match(uri) != PATHS.length + VIDEO || !mimeTypeFilter.startsWith("image/")) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        Bitmap frame = null;
        try {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                r.setDataSource(DatabaseUtils.stringForQuery(mDb, "SELECT _data FROM video WHERE _id = ?",
                        new String[] { uri.getLastPathSegment() }));
                frame = r.getFrameAtTime();
            } finally {
                r.close();
            }
        } catch (IOException e) {
            // no frame
        } catch (RuntimeException e) {
            // no such row, or no frame
        }
        if (frame == null) {
            throw new FileNotFoundException("No thumbnail for " + uri);
        }
        File file = new File(getContext().getCacheDir(), "videothumbs/" + uri.getLastPathSegment() + ".jpg");
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gives null here, unlike the device's MediaStore, which answers with the MIME
        // type of a media row or a vnd.android.cursor type for a collection.
        return null;
    }

    private int changed(Uri uri, int count) {
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /** The table a uri names, and the caller's selection narrowed to the uri's playlist or row. */
    private static final class Target {
        final String table;
        String where;
        String[] args;

        Target(Uri uri, String selection, String[] selectionArgs, boolean write) {
            int match = URIS.match(uri);
            if (match < 0) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            // Playlists and their members have no written table, so insert, update or delete on
            // those uris throws UnsupportedOperationException. The device's MediaStore lets apps
            // create playlists and add members through them.
            table = TABLES[match % PATHS.length][write ? 1 : 0];
            if (table == null) {
                throw new UnsupportedOperationException("Read-only URI " + uri);
            }
            where = selection;
            args = selectionArgs;
            if (match % PATHS.length == MEMBERS) {
                narrow("playlist_id", uri.getPathSegments().get(3));
            }
            if (match >= PATHS.length) {
                narrow("_id", uri.getLastPathSegment());
            }
        }

        private void narrow(String column, String value) {
            where = DatabaseUtils.concatenateWhere(where, column + " = ?");
            args = DatabaseUtils.appendSelectionArgs(args, new String[] { value });
        }
    }

    /** Re-indexes when the media files under mounted external storage are not those last indexed. */
    private synchronized void refresh() {
        Map<String, Long> files = new TreeMap<String, Long>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            walk(Environment.getExternalStorageDirectory(), files);
        }
        if (files.equals(mIndexed)) {
            return;
        }
        mDb.beginTransaction();
        try {
            index(files);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        mIndexed = files;
        getContext().getContentResolver().notifyChange(Uri.parse("content://media/external"), null);
    }

    private static void walk(File dir, Map<String, Long> files) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                walk(f, files);
            } else if (MIME.containsKey(extension(f.getName()))) {
                files.put(f.getPath(), f.lastModified());
            }
        }
    }

    private void index(Map<String, Long> files) {
        Set<String> unchanged = new HashSet<String>();
        Map<String, Long> changed = new HashMap<String, Long>();
        for (String table : new String[] { "audio_meta", "video", "images", "audio_playlists" }) {
            List<String> gone = new ArrayList<String>();
            Cursor c = mDb.query(table, new String[] { "_id", "_data", "date_modified" }, null,
                    null, null, null, null);
            while (c.moveToNext()) {
                Long mtime = files.get(c.getString(1));
                if (mtime == null) {
                    gone.add(c.getString(0));
                } else if (mtime / 1000 != c.getLong(2)) {
                    changed.put(c.getString(1), c.getLong(0));
                } else {
                    unchanged.add(c.getString(1));
                }
            }
            c.close();
            for (String id : gone) {
                mDb.delete(table, "_id = ?", new String[] { id });
            }
        }
        long now = System.currentTimeMillis() / 1000;
        for (String path : files.keySet()) {
            if (unchanged.contains(path)) {
                continue;
            }
            String mime = MIME.get(extension(path));
            String table = mime.equals(PLAYLIST) ? "audio_playlists" : mime.startsWith("audio/")
                    ? "audio_meta" : mime.startsWith("video/") ? "video" : "images";
            ContentValues v = read(new File(path), mime);
            String genre = v.getAsString("genre");
            v.remove("genre");
            Long id = changed.get(path);
            if (id != null) {
                mDb.update(table, v, "_id = ?", new String[] { id.toString() });
            } else {
                v.put("_data", path);
                v.put("date_added", now);
                id = mDb.insert(table, null, v);
            }
            if (table.equals("audio_meta")) {
                mDb.delete("audio_genres_map", "audio_id = ?", new String[] { id.toString() });
                if (genre != null && !genre.isEmpty()) {
                    ContentValues g = new ContentValues();
                    g.put("audio_id", id);
                    g.put("genre_id", idFor("audio_genres", "name", genre));
                    mDb.insert("audio_genres_map", null, g);
                }
            }
        }
        mDb.execSQL("DELETE FROM audio_genres WHERE _id NOT IN (SELECT genre_id FROM audio_genres_map)");
        mDb.delete("audio_playlists_map", null, null);
        Cursor c = mDb.query("audio_playlists", new String[] { "_id", "_data" }, null, null, null,
                null, null);
        while (c.moveToNext()) {
            addMembers(c.getLong(0), new File(c.getString(1)));
        }
        c.close();
    }

    /** Adds the entries of an .m3u file (absolute or relative to it) that are indexed audio. */
    private void addMembers(long playlistId, File m3u) {
        String text;
        try {
            text = new String(Files.readAllBytes(m3u.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return;
        }
        int order = 0;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            File entry = new File(line).isAbsolute() ? new File(line) : new File(m3u.getParentFile(), line);
            Cursor c = mDb.query("audio_meta", new String[] { "_id" }, "_data = ?",
                    new String[] { entry.toPath().normalize().toString() }, null, null, null);
            if (c.moveToFirst()) {
                ContentValues v = new ContentValues();
                v.put("audio_id", c.getLong(0));
                v.put("playlist_id", playlistId);
                v.put("play_order", order++);
                mDb.insert("audio_playlists_map", null, v);
            }
            c.close();
        }
    }

    /** The columns of a file's row; for audio also "genre", which goes to audio_genres_map. */
    private ContentValues read(File f, String mime) {
        String name = f.getName();
        String base = name.substring(0, name.lastIndexOf('.'));
        ContentValues v = new ContentValues();
        v.put("date_modified", f.lastModified() / 1000);
        if (mime.equals(PLAYLIST)) {
            v.put("name", base);
            return v;
        }
        v.put("_display_name", name);
        v.put("_size", f.length());
        v.put("mime_type", mime);
        v.put("title", base);
        if (mime.startsWith("image/")) {
            v.put("datetaken", f.lastModified());
            v.put("orientation", orientation(f));
            return v;
        }
        String[] tags = new String[KEYS.length];
        try {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                r.setDataSource(f.getPath());
                for (int i = 0; i < KEYS.length; i++) {
                    tags[i] = r.extractMetadata(KEYS[i]);
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            // no tags from the retriever
        } catch (RuntimeException e) {
            // no tags from the retriever
        }
        byte[] art = readOwnTags(f, extension(name), tags);
        if (tags[0] != null) {
            v.put("title", tags[0]);
        }
        int duration = number(tags[6]);
        v.put("duration", duration == 0 && extension(name).equals("mp3") ? mp3Duration(f) : duration);
        if (mime.startsWith("video/")) {
            return v;
        }
        v.put("title_key", MediaStore.Audio.keyFor(v.getAsString("title")));
        v.put("artist_id", idFor("artists", "artist", tags[1] != null ? tags[1] : MediaStore.UNKNOWN_STRING));
        long albumId = idFor("albums", "album", tags[2] != null ? tags[2] : MediaStore.UNKNOWN_STRING);
        v.put("album_id", albumId);
        if (art != null) {
            saveAlbumArt(albumId, art);
        }
        v.put("genre", tags[3]);
        int year = number(tags[4]);
        v.put("year", year > 0 ? year : null);
        v.put("track", number(tags[5]));
        return v;
    }

    /**
     * Fills the tags the retriever left empty from the project's metaparser (MP3 and M4A files).
     * Returns the embedded picture, or null.
     */
    private static byte[] readOwnTags(File f, String ext, String[] tags) {
        MetaDataProvider p = null;
        try {
            p = ext.equals("mp3") ? new MP3File(f.getPath(), false)
                    : ext.equals("m4a") ? new MP4File(f.getPath(), false) : null;
            if (p == null) {
                return null;
            }
            p.parse();
            String[] own = { p.getTitle(), p.getArtist(), p.getAlbum(), p.getGenre(), p.getYear(),
                    String.valueOf(p.getTrackNumber()), String.valueOf(p.getDuration()) };
            for (int i = 0; i < tags.length; i++) {
                if ((tags[i] == null || tags[i].isEmpty()) && own[i] != null && !own[i].isEmpty()
                        && !own[i].equals("-1")) {
                    tags[i] = own[i];
                }
            }
            return p.getImageData();
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                if (p != null) {
                    p.close();
                }
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Writes an album's first embedded picture to a file and records it as the album art. */
    private void saveAlbumArt(long albumId, byte[] art) {
        String[] id = { String.valueOf(albumId) };
        if (DatabaseUtils.stringForQuery(mDb, "SELECT album_art FROM albums WHERE _id = ?", id) != null) {
            return;
        }
        File file = new File(getContext().getCacheDir(), "albumthumbs/" + albumId);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(art);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("album_art", file.getPath());
        mDb.update("albums", v, "_id = ?", id);
    }

    private long idFor(String table, String column, String value) {
        try {
            return DatabaseUtils.longForQuery(mDb,
                    "SELECT _id FROM " + table + " WHERE " + column + " = ?", new String[] { value });
        } catch (SQLiteDoneException e) {
            ContentValues v = new ContentValues();
            v.put(column, value);
            return mDb.insert(table, null, v);
        }
    }

    /** The rotation in degrees the photo's EXIF orientation asks for. */
    private static int orientation(File f) {
        try {
            switch (new ExifInterface(f.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            // no EXIF
        } catch (RuntimeException e) {
            // no EXIF
        }
        return 0;
    }

    /**
     * The playing time in ms of an MP3 from its MPEG audio frames, 0 if it has none: the frame
     * count of a Xing/Info header in the first frame, else the samples of all the frames.
     */
    private static int mp3Duration(File f) {
        byte[] b;
        try {
            b = Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return 0;
        }
        int pos = 0;
        if (b.length >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            // an ID3v2 tag: a 10-byte header, its synchsafe size, and a 10-byte footer if flagged
            pos = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f))
                    + ((b[5] & 0x10) != 0 ? 10 : 0);
        }
        int[] first = frame(b, pos);
        while (first == null && pos + 4 < b.length) {
            first = frame(b, ++pos);
        }
        if (first == null) {
            return 0;
        }
        int xing = pos + first[3];
        if (first[3] > 0 && xing + 12 <= b.length && (b[xing + 7] & 1) != 0) {
            String id = new String(b, xing, 4, StandardCharsets.ISO_8859_1);
            if (id.equals("Xing") || id.equals("Info")) {
                return (int) ((int32(b, xing + 8) & 0xffffffffL) * first[1] * 1000 / first[2]);
            }
        }
        long samples = 0;
        for (int[] h = first; h != null && pos + h[0] <= b.length; h = frame(b, pos)) {
            samples += h[1];
            pos += h[0];
        }
        return (int) (samples * 1000 / first[2]);
    }

    /**
     * The MPEG audio frame header at pos: { frame length in bytes, samples, sample rate, offset of
     * a Xing/Info header after the Layer III side information (0 for Layers I and II) }, or null.
     */
    private static int[] frame(byte[] b, int pos) {
        if (pos < 0 || pos + 4 > b.length) {
            return null;
        }
        int h = int32(b, pos);
        int version = h >> 19 & 3; // 3 MPEG1, 2 MPEG2, 0 MPEG2.5
        int layer = 4 - (h >> 17 & 3);
        int bitrate = h >> 12 & 15;
        int rate = h >> 10 & 3;
        if (h >>> 21 != 0x7ff || version == 1 || layer == 4 || bitrate == 0 || bitrate == 15 || rate == 3) {
            return null;
        }
        boolean mpeg1 = version == 3;
        boolean mono = (h >> 6 & 3) == 3;
        int samples = layer == 1 ? 384 : layer == 3 && !mpeg1 ? 576 : 1152;
        rate = RATES[rate] / (mpeg1 ? 1 : version == 2 ? 2 : 4);
        int kbps = BITRATES[mpeg1 ? layer - 1 : Math.min(layer, 2) + 2][bitrate];
        int slot = layer == 1 ? 4 : 1;
        int length = (samples / 8 / slot * kbps * 1000 / rate + (h >> 9 & 1)) * slot;
        int xing = layer != 3 ? 0 : 4 + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
        return new int[] { length, samples, rate, xing };
    }

    private static int int32(byte[] b, int pos) {
        return (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
    }

    /** The leading number of a tag ("3/12" gives 3), 0 if none. */
    private static int number(String s) {
        int n = 0;
        for (int i = 0; s != null && i < s.length() && Character.isDigit(s.charAt(i)); i++) {
            n = n * 10 + s.charAt(i) - '0';
        }
        return n;
    }

    private static String extension(String name) {
        return name.indexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }
}
