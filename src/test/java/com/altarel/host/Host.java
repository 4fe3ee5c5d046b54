package com.altarel.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.RealMediaStore;
import com.altarel.IMP.com.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The device around the app, for the start runner and the tests: external storage mounted
 * with the given media files on it, the stand-in system MediaStore provider registered for
 * authority "media" (DeviceServices runs the app's services), and MediaPlayer able to play each file for the
 * duration the MediaStore has for it (for an MP3, the length of its frames), anything else (streams, and
 * videos, whose length the stand-in can't read) for DEFAULT_DURATION.
 */
public final class Host {
    /** Playing time in ms of media whose duration the MediaStore does not know, such as streams. */
    public static final int DEFAULT_DURATION = 60000;

    private Host() {
    }

    /**
     * Sets up the device as a new process on a fresh card finds it. The methods of a test class
     * share the app's statics, so the singletons an earlier test left are dropped and the card
     * folder the app fixed at its first start (Constants.SD_PATH, with the library database)
     * is emptied and mounted. media is a folder whose content is copied to the root of external
     * storage, or a single file copied there, or null for an empty card.
     */
    public static MediaStoreProvider start(File media) throws IOException {
        DeviceServices.reset();
        MediaUtils.sService = null;
        MediaUtils.clearMediaFile();
        DataStore.cleanUp();
        RealMediaStore.getMediaStore().setMediaScanning(false);
        for (String f : new String[] { "IMP.scanner.ScanningManager mInstance", "reporting.DLPStatsManager sInstance",
                "billing.BillingManager mInstance", "billing.BillingManager mDB",
                "IMP.activity.video.HelixMediaData mHelixMediaData" }) {
            drop("com.altarel." + f.split(" ")[0], f.split(" ")[1]);
        }
        drop("com.ixdavan.mmid.MobileSDK.GNConfig", "defaultConfig");
        File root = new File(Constants.SD_PATH);
        delete(root);
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        // unbinding does not tell the client that the service is gone, as on a device
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a card with room to spare
        ShadowStatFs.registerStats(root, 100000, 50000, 50000);
        if (media != null) {
            copy(media, media.isDirectory() ? root : new File(root, media.getName()));
        }
        // a spinner starts with its first item selected, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        MediaStoreProvider provider = Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration(source), 0));
        return provider;
    }

    /** Installs an app that takes ACTION_SEND of this MIME type, as the share chooser finds it. */
    public static void sendApp(String type, String packageName, String name, String label) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.name = name;
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.packageName = app.activityInfo.applicationInfo.packageName = packageName;
        app.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), app);
    }

    /**
     * Writes an MP3 file of 60 s: an ID3v2.3 tag with the given texts (none when title is null)
     * and 1250 silent MPEG-2.5 Layer III frames (8 kbit/s, 12000 Hz mono: 48 bytes, 576 samples each).
     */
    public static File writeMp3(File file, String title, String artist, String album) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        if (title != null) {
            String[][] texts = { { "TIT2", title }, { "TPE1", artist }, { "TALB", album } };
            for (String[] text : texts) {
                byte[] data = ("\0" + text[1]).getBytes(StandardCharsets.ISO_8859_1);
                frames.write(text[0].getBytes(StandardCharsets.ISO_8859_1));
                frames.write(ByteBuffer.allocate(4).putInt(data.length).array());
                frames.write(new byte[2]);
                frames.write(data);
            }
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (title != null) {
                int n = frames.size();
                out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f),
                        (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f) });
                frames.writeTo(out);
            }
            for (int i = 0; i < 1250; i++) {
                out.write(new byte[] { (byte) 0xff, (byte) 0xe3, 0x14, (byte) 0xc0 });
                out.write(new byte[44]);
            }
        }
        return file;
    }

    private static void drop(String type, String name) {
        try {
            Field f = Class.forName(type).getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void delete(File f) {
        File[] list = f.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            delete(list[i]);
        }
        f.delete();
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

    /** The MediaStore duration of the audio or video file a player was given by path or uri, else the default. */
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
