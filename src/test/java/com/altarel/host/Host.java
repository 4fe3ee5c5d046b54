package com.altarel.host;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The device around the app, for the start runner and the job tests: external storage mounted
 * with the given media files on it, the stand-in system MediaStore provider registered for
 * authority "media" (DeviceServices runs the app's services), and MediaPlayer able to play each file for its
 * duration.
 */
public final class Host {
    /** Playing time in ms of media whose duration the MediaStore does not know. */
    public static final int DEFAULT_DURATION = 60000;

    private Host() {
    }

    /**
     * Sets up the device. media is a folder whose content is copied to the root of external
     * storage, or a single file copied there, or null for an empty card.
     */
    public static MediaStoreProvider start(File media) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (media != null) {
            File root = Environment.getExternalStorageDirectory();
            copy(media, media.isDirectory() ? root : new File(root, media.getName()));
        }
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        MediaStoreProvider provider = Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration(source), 0));
        return provider;
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) {
                copy(f, new File(to, f.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The MediaStore duration of the audio or video file a player was given by path or uri. */
    private static int duration(DataSource source) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (Uri table : new Uri[] { MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI }) {
            Cursor c = resolver.query(table, new String[] { "_id", "_data", "duration" }, null, null, null);
            try {
                while (c.moveToNext()) {
                    String path = c.getString(1);
                    if (source.equals(DataSource.toDataSource(path))
                            || source.equals(DataSource.toDataSource("file://" + path))
                            || source.equals(DataSource.toDataSource(ContentUris.withAppendedId(table, c.getLong(0)).toString()))) {
                        return c.getInt(2) > 0 ? c.getInt(2) : DEFAULT_DURATION;
                    }
                }
            } finally {
                c.close();
            }
        }
        return DEFAULT_DURATION;
    }
}
