package com.altarel.IMP.activity.music;

import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.com.Constants;
import com.altarel.host.Host;
import com.altarel.host.Screens;

import org.junit.Before;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The card and the taps the music browse and now playing tests share; each test gets a fresh app and card. */
public abstract class MusicScreensTest {
    protected static final File CARD = new File(Constants.SD_PATH);
    protected Screens mScreens;

    @Before
    public void freshCard() throws Exception {
        Host.start(null);
    }

    /** Alpha and Beta (Band A, Album One) in Music/, Gamma (Band B, Album Two) in Other/. */
    protected static void threeSongs() throws Exception {
        Host.writeMp3(new File(CARD, "Music/a.mp3"), "Alpha", "Band A", "Album One");
        Host.writeMp3(new File(CARD, "Music/b.mp3"), "Beta", "Band A", "Album One");
        Host.writeMp3(new File(CARD, "Other/c.mp3"), "Gamma", "Band B", "Album Two");
    }

    /** Home as the launcher starts it, past the EULA. */
    protected Screens home() throws Exception {
        mScreens = Screens.home();
        return mScreens;
    }

    /** The texts of the shown views with this id name on the front activity, in screen order. */
    protected List<String> texts(String id) {
        List<String> texts = new ArrayList<String>();
        collect(mScreens.activity().getWindow().getDecorView(), id(id), texts);
        return texts;
    }

    private static void collect(View v, int id, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getId() == id) {
            texts.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), id, texts);
        }
    }

    protected String text(String id) {
        return ((TextView) mScreens.activity().findViewById(id(id))).getText().toString();
    }

    protected int id(String name) {
        return mScreens.activity().getResources().getIdentifier(name, "id", mScreens.activity().getPackageName());
    }

    /** The library id of the song with this title. */
    protected static int songId(String title) {
        for (int id : DataStore.getInstance().getAllAudioIDs()) {
            if (title.equals(DataStore.getInstance().getAudioById(id, false).getTitle())) {
                return id;
            }
        }
        throw new AssertionError("no song " + title);
    }


    /** Long-presses the row showing this text and picks an item of its context menu. */
    protected void contextMenu(String row, String item) throws InterruptedException {
        find(mScreens.activity().getWindow().getDecorView(), row).performLongClick();
        mScreens.settle();
        mScreens.choose(item);
    }

    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no view shows " + text, found.isEmpty());
        return found.get(0);
    }
}
