package com.altarel.IMP.activity.music;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.com.Constants;
import com.altarel.IMP.home.Home;
import com.altarel.host.Host;
import com.altarel.host.Screens;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

/** The card with three tagged songs, Home past the EULA, and the taps the music job tests share. */
public final class MusicHost {
    private MusicHost() {
    }

    /**
     * A fresh card (Constants.SD_PATH, emptied) with Song A1, A2 (Band A) and B1 (Band B); the
     * app's singletons from an earlier test are dropped.
     */
    public static void start() throws Exception {
        DataStore.cleanUp();
        for (String f : new String[] { "com.altarel.IMP.scanner.ScanningManager.mInstance",
                "com.altarel.reporting.DLPStatsManager.sInstance", "com.altarel.IMP.MediaUtils.sService",
                "com.altarel.IMP.MediaUtils.sMediaFile", "com.ixdavan.mmid.MobileSDK.GNConfig.defaultConfig" }) {
            Field field = Class.forName(f.substring(0, f.lastIndexOf('.'))).getDeclaredField(f.substring(f.lastIndexOf('.') + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        File card = new File(Constants.SD_PATH);
        delete(card);
        ShadowEnvironment.setExternalStorageDirectory(card.toPath());
        File music = new File(card, "Music");
        Host.writeMp3(new File(music, "a1.mp3"), "Song A1", "Band A", "Album A");
        Host.writeMp3(new File(music, "a2.mp3"), "Song A2", "Band A", "Album A");
        Host.writeMp3(new File(music, "b1.mp3"), "Song B1", "Band B", "Album B");
        Host.start(null);
    }

    private static void delete(File f) {
        File[] list = f.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            delete(list[i]);
        }
        f.delete();
    }

    /** Home as the launcher starts it, with the EULA accepted. */
    public static Screens home() throws Exception {
        Screens s = new Screens(Home.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Home.class));
        s.tap("button1");
        return s;
    }

    /** The library id of the song with this title. */
    public static int id(String title) {
        Cursor c = DataStore.getInstance().getAllAudios();
        try {
            while (c.moveToNext()) {
                if (title.equals(c.getString(c.getColumnIndex("title")))) {
                    return c.getInt(c.getColumnIndex("_id"));
                }
            }
            throw new AssertionError("no track " + title);
        } finally {
            c.close();
        }
    }

    /** Long-presses the row showing this text and picks an item of its context menu. */
    public static void menu(Screens s, String row, String item) throws InterruptedException {
        find(s.activity().getWindow().getDecorView(), row).performLongClick();
        s.settle();
        pick(s, item);
    }

    /** Clicks the row showing this text in the list of the window in front (a dialog's list). */
    public static void pick(Screens s, String item) throws InterruptedException {
        for (View v = find(s.front(), item); ; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        s.settle();
    }

    public static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no view shows " + text, found.isEmpty());
        return found.get(0);
    }
}
