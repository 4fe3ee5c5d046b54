package com.altarel.IMP;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.altarel.IMP.home.Home;
import com.altarel.IMP.scanner.ScanningManager;
import com.altarel.host.DeviceServices;
import com.altarel.host.Host;
import com.altarel.host.Screens;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The app as a new process finds it. Tests share one JVM, so the app's own statics (the bound
 * service, the library database on the first test's card, the scan manager) and the services
 * DeviceServices still runs (Robolectric does not call its resetter) are cleared first; then the
 * card gets the given files (null: no card mounted). As on a device, unbinding does not report
 * the service disconnected (Robolectric's default does).
 */
public final class FreshApp {
    private FreshApp() {
    }

    public static Context start(File media) throws Exception {
        DeviceServices.reset();
        MediaUtils.sService = null;
        MediaUtils.clearMediaFile();
        DataStore.cleanUp();
        new File(DataStore.DB_STORAGE_DIR, "realplayer.db").delete();
        RealMediaStore.getMediaStore().setMediaScanning(false);
        Field scanner = ScanningManager.class.getDeclaredField("mInstance");
        scanner.setAccessible(true);
        scanner.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        if (media != null) {
            Host.start(media);
        } else {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        }
        return RuntimeEnvironment.getApplication();
    }

    /** Launches Home as the launcher does. */
    public static Screens launch() throws InterruptedException {
        return new Screens(Home.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Home.class));
    }

    /** First start on this card, EULA accepted: the Home dashboard, with the card scanned. */
    public static Screens home(File media) throws Exception {
        start(media);
        Screens screens = launch();
        screens.tap("button1");
        return screens;
    }

    /** A card folder holding tagged MP3s under Music/, named after their titles. */
    public static File card(File folder, String... titles) throws Exception {
        for (String title : titles) {
            Host.writeMp3(new File(folder, "Music/" + title + ".mp3"), title, "Band", "Album");
        }
        return folder;
    }
}
