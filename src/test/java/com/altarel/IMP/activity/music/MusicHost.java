package com.altarel.IMP.activity.music;

import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.view.View;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.com.Constants;
import com.altarel.host.Host;
import com.altarel.host.Screens;


import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

/** The music tests' device and taps. */
public final class MusicHost {
    private MusicHost() {
    }

    /** A fresh app and card with three songs. */
    public static void start() throws Exception {
        Host.start(null);
        File card = new File(Constants.SD_PATH);
        Host.writeMp3(new File(card, "Music/a1.mp3"), "Song A1", "Band A", "Album A");
        Host.writeMp3(new File(card, "Music/a2.mp3"), "Song A2", "Band A", "Album A");
        Host.writeMp3(new File(card, "Music/b1.mp3"), "Song B1", "Band B", "Album B");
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
        Screens s = Screens.home();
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
        s.choose(item);
    }
}
