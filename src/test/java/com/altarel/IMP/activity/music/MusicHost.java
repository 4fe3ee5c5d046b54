package com.altarel.IMP.activity.music;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.com.Constants;
import com.altarel.IMP.home.Home;
import com.altarel.host.DeviceServices;
import com.altarel.host.Host;
import com.altarel.host.Screens;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

/** The music job tests' device and taps. */
public final class MusicHost {
    private MusicHost() {
    }

    /** Drops the statics of a test before (Robolectric does not reset DeviceServices); three songs on an empty card. */
    public static void start() throws Exception {
        DeviceServices.reset();
        DataStore.cleanUp();
        for (String f : new String[] { "com.altarel.IMP.scanner.ScanningManager mInstance",
                "com.altarel.IMP.MediaUtils sMediaFile", "com.ixdavan.mmid.MobileSDK.GNConfig defaultConfig" }) {
            Field field = Class.forName(f.split(" ")[0]).getDeclaredField(f.split(" ")[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        File card = new File(Constants.SD_PATH);
        delete(card);
        ShadowEnvironment.setExternalStorageDirectory(card.toPath());
        // room on the card (with none, DataStore.scanImageFile loops on an AsyncTask thread for ever)
        ShadowStatFs.registerStats(card, 100000, 50000, 50000);
        Host.writeMp3(new File(card, "Music/a1.mp3"), "Song A1", "Band A", "Album A");
        Host.writeMp3(new File(card, "Music/a2.mp3"), "Song A2", "Band A", "Album A");
        Host.writeMp3(new File(card, "Music/b1.mp3"), "Song B1", "Band B", "Album B");
        Host.start(null);
    }

    private static void delete(File f) {
        File[] list = f.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            delete(list[i]);
        }
        f.delete();
    }

    /** A private field, followed through a chain of names. */
    public static Object field(Object o, String... names) throws Exception {
        for (String name : names) {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            o = f.get(o);
        }
        return o;
    }

    /** Home as the launcher starts it, past the EULA. */
    public static Screens home() throws Exception {
        Screens s = new Screens(Home.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Home.class));
        s.tap("button1");
        return s;
    }

    /** Runs the app until the screen shows this text (lists load in the background). */
    public static View waitFor(Screens s, String text) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        for (int i = 0; i < 30 && found.isEmpty(); i++) {
            Screens.runApp();
            s.activity().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        assertFalse("no view shows " + text, found.isEmpty());
        return found.get(0);
    }

    public static void songs(Screens s) throws InterruptedException {
        s.tap("songs_button");
        waitFor(s, "Song B1");
    }

    /** Home, the songs list, and Song A1 played. */
    public static Screens play() throws Exception {
        Screens s = home();
        songs(s);
        s.tap("TitleTextView#0");
        return s;
    }

    public static int id(String title) {
        Cursor c = DataStore.getInstance().getAllAudios();
        while (c.moveToNext() && !title.equals(c.getString(c.getColumnIndex("title")))) {
        }
        return c.getInt(c.getColumnIndex("_id"));
    }

    /** Long-presses a row and picks from its context menu. */
    public static void menu(Screens s, String row, String item) throws InterruptedException {
        waitFor(s, row).performLongClick();
        s.settle();
        pick(s, item);
    }

    /** Clicks a row of the list in front. */
    public static void pick(Screens s, String item) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        s.front().findViewsWithText(found, item, View.FIND_VIEWS_WITH_TEXT);
        View v = found.get(0);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        ((AdapterView<?>) v.getParent()).performItemClick(v, ((AdapterView<?>) v.getParent()).getPositionForView(v), 0);
        s.settle();
    }
}
