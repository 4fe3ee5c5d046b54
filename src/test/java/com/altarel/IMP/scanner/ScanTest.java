/*
 * Checks the library database against the files on external storage. A fresh home screen on a card
 * with two tagged tracks must list both, then the Music folder is changed and the refresh menu
 * item must bring the library in line. library reads every audio row from DataStore into sorted
 * title/artist/album strings, so comparisons ignore row order.
 */
package com.altarel.IMP.scanner;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.os.Environment;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.FreshApp;
import com.altarel.host.Host;
import com.altarel.host.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Each library track as "title/artist/album". */
    private static TreeSet<String> library() {
        TreeSet<String> tracks = new TreeSet<String>();
        // The cursor is read once to the end and closed before the set is returned.
        Cursor c = DataStore.getInstance().getAllAudios();
        while (c.moveToNext()) {
            tracks.add(c.getString(c.getColumnIndex("title")) + "/" + c.getString(c.getColumnIndex("artist")) + "/"
                    + c.getString(c.getColumnIndex("album")));
        }
        c.close();
        return tracks;
    }

    @Test
    public void firstStartIndexesTheCardAndRefreshFollowsItsChanges() throws Exception {
        Screens screens = FreshApp.home(FreshApp.card(tmp.getRoot(), "Alpha", "Beta"));
        assertEquals("[Alpha/Band/Album, Beta/Band/Album]", library().toString());

        // Deleting Alpha, adding tagged Gamma and adding a zero-byte file cover a removed, a new
        // and an untagged track in one refresh.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        new File(music, "Alpha.mp3").delete();
        Host.writeMp3(new File(music, "Gamma.mp3"), "Gamma", "Band", "Album");
        new File(music, "empty.mp3").createNewFile();
        screens.tap("menu:setting_refresh");
        // an empty file has no tags: it is listed by its name, artist and album unknown
        assertEquals("[Beta/Band/Album, Gamma/Band/Album, empty/<unknown>/<unknown>]", library().toString());
    }
}
