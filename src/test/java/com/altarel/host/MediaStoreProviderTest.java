package com.altarel.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The stand-in MediaStore answers the queries and edits the app makes, from the files on the card. */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreProviderTest {
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private ContentResolver mResolver;

    @Before
    public void setUp() throws IOException {
        Host.start(null);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        write("Music/tagged.mp3", mp3("TIT2", "Song One", "TPE1", "Artist A", "TALB", "Album X", "TCON", "(17)"));
        write("Music/Live/plain.mp3", new byte[64]);
        write("Music/mix.m3u", "#EXTM3U\nLive/plain.mp3\ntagged.mp3\n".getBytes(StandardCharsets.UTF_8));
        write("Movies/clip.mp4", new byte[64]);
        write("DCIM/photo.jpg", new byte[64]);
        write(".helix.thumbnails/videothumb/1.jpg", new byte[64]);
    }

    @Test
    public void indexesMusicFromTagsOrFileNames() throws IOException {
        String path = new File(Environment.getExternalStorageDirectory(), "Music/tagged.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        assertEquals(Arrays.asList("plain|<unknown>|<unknown>|0", "Song One|Artist A|Album X|4000"),
                rows(AUDIO, new String[] { "title", "artist", "album", "duration" }, null, null, "title_key"));
        // Host gives the player the file's duration
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        assertEquals(4000, player.getDuration());
        assertEquals(Arrays.asList("<unknown>|1", "Album X|1"), rows(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[] { "album", "numsongs" }, null, null, "album"));
        assertEquals(Arrays.asList("<unknown>|1", "Artist A|1"), rows(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[] { "artist", "number_of_tracks" }, null, null, "artist"));
        String tagged = id(AUDIO, "tagged.mp3");
        // DataStore.getGenreFromProvider
        assertEquals(Arrays.asList("Rock"), rows(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[] { "name" },
                "_id = ( SELECT genre_id FROM audio_genres_map WHERE audio_id = ?)", new String[] { tagged }, null));
        // MediaScanner.mergePlaylist and DataStore.mergePlaylistFromProvider
        List<String> playlists = rows(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] { "_id", "name" },
                null, null, MediaStore.Audio.Playlists.DATE_MODIFIED);
        assertEquals(1, playlists.size());
        assertTrue(playlists.get(0).endsWith("|mix"));
        long playlist = Long.parseLong(playlists.get(0).split("\\|")[0]);
        assertEquals(Arrays.asList(id(AUDIO, "plain.mp3") + "|0", tagged + "|1"),
                rows(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
                        new String[] { "audio_id", "play_order" }, null, null, null));
    }

    @Test
    public void servesTheVideoAndPhotoEditsOfTheApp() {
        // MediaScannerService.checkVideoCategory, then VideoListView's category list
        String video = id(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4");
        assertEquals(Arrays.asList(video), rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" },
                "category ISNULL", null, null));
        ContentValues category = new ContentValues();
        category.put("category", "Movies");
        assertEquals(1, mResolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, category, "_id = " + video, null));
        assertEquals(Arrays.asList("Movies"), rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { "DISTINCT category" }, null, null, "upper(category)"));
        // DataStore.getPhotoById and deletePhotoById; the hidden thumbnail folder is not indexed
        Uri photo = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                Long.parseLong(id(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "photo.jpg")));
        assertEquals(Arrays.asList("0|photo.jpg"), rows(photo, new String[] { "orientation", "_display_name" }, null, null, null));
        assertEquals(1, mResolver.delete(photo, null, null));
        assertEquals(0, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).size());
        // CropImage adds its new picture
        ContentValues crop = new ContentValues();
        crop.put("_data", new File(Environment.getExternalStorageDirectory(), "DCIM/photo_crop.jpg").getPath());
        Uri added = mResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, crop);
        assertEquals(Arrays.asList(crop.getAsString("_data")), rows(added, new String[] { "_data" }, null, null, null));
    }

    @Test
    public void reindexesWhenTheFilesChange() throws IOException {
        String tagged = id(AUDIO, "tagged.mp3");
        List<Uri> changes = new ArrayList<>();
        mResolver.registerContentObserver(Uri.parse("content://media"), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        new File(Environment.getExternalStorageDirectory(), "Music/Live/plain.mp3").delete();
        write("Music/new.mp3", new byte[64]);
        assertEquals(Arrays.asList(tagged + "|Song One", id(AUDIO, "new.mp3") + "|new"),
                rows(AUDIO, new String[] { "_id", "title" }, null, null, "_id"));
        assertEquals(Arrays.asList(tagged), rows(MediaStore.Audio.Playlists.Members.getContentUri("external", 1),
                new String[] { "audio_id" }, null, null, null));
        assertEquals(1, changes.size());
    }

    private List<String> rows(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = mResolver.query(uri, projection, selection, args, sort)) {
            while (c.moveToNext()) {
                String[] row = new String[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = c.getString(i);
                }
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }

    private String id(Uri uri, String fileName) {
        return rows(uri, new String[] { "_id" }, "_data LIKE ?", new String[] { "%/" + fileName }, null).get(0);
    }

    private static void write(String path, byte[] data) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** An MP3 file: an ID3v2.3 tag with the given text frames (id, text, ...), then audio bytes. */
    private static byte[] mp3(String... frames) {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 2) {
            byte[] text = frames[i + 1].getBytes(StandardCharsets.ISO_8859_1);
            tag.writeBytes(frames[i].getBytes(StandardCharsets.ISO_8859_1));
            tag.writeBytes(new byte[] { 0, 0, 0, (byte) (text.length + 1), 0, 0, 0 });
            tag.writeBytes(text);
        }
        int size = tag.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f) });
        file.writeBytes(tag.toByteArray());
        file.writeBytes(new byte[64]);
        return file.toByteArray();
    }
}
