package com.altarel.IMP.folderbrower;

import static com.altarel.IMP.activity.video.VideoHost.file;
import static com.altarel.IMP.activity.video.VideoHost.texts;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.CheckedTextView;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.activity.video.VideoHost;
import com.altarel.host.Host;
import com.altarel.host.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The folder browser of the video, photo and audio settings. */
@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest {
    private String mCard;

    @Before
    public void setUp() throws Exception {
        Host.start(null);
        mCard = Environment.getExternalStorageDirectory().getPath();
    }

    @Test
    public void videoSettingsBlocksAndImportsFolders() throws Exception {
        file("Movies/one.mp4");
        file("Movies/Old/two.mp4");
        file("Clips/three.mp4");
        Screens s = settings(VideoSettings.class, "Video folders");
        // the card is the only folder at the top; a long press opens a folder
        assertEquals(Arrays.asList("/" + new File(mCard).getName() + " +"), rows(s));
        open(s, 0);
        assertEquals(Arrays.asList("/Movies +", "/Clips +"), rows(s));
        s.tap("text1#1");
        open(s, 0);
        assertEquals(Arrays.asList(mCard + "/Movies"), texts(s.front(), "folderPath"));
        s.tap("uncheckAllButton");
        assertEquals(Arrays.asList("/Old -"), rows(s));
        s.tap("upFolderButton");
        assertEquals(Arrays.asList("/Movies +", "/Clips -"), rows(s));
        s.tap("positiveButton");
        DataStore store = DataStore.getInstance(s.activity());
        assertEquals(set(mCard + "/Clips", mCard + "/Movies/Old"), store.getMediaFolders(1, false));

        // opened again it shows what was kept; Cancel leaves it
        s = settings(VideoSettings.class, "Video folders");
        open(s, 0);
        assertEquals(Arrays.asList("/Movies +", "/Clips -"), rows(s));
        s.tap("checkAllButton");
        assertEquals(Arrays.asList("/Movies +", "/Clips +"), rows(s));
        s.tap("negativeButton");
        assertEquals(set(mCard + "/Clips", mCard + "/Movies/Old"), store.getMediaFolders(1, false));
    }

    @Test
    public void aBlockedPhotoFolderIsLeftOutAfterARescan() throws Exception {
        file("DCIM/a.jpg");
        file("Trip/b.jpg");
        file("Trip/Day2/c.jpg");
        // at first only the camera folder is imported
        Screens s = settings(PhotoSettings.class, "Photo folders");
        open(s, 0);
        assertEquals(Arrays.asList("/DCIM +", "/Trip -"), rows(s));
        assertEquals(Arrays.asList("a.jpg"), photos(s.activity()));
        s.tap("text1#1");
        s.tap("positiveButton");
        assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.jpg"), photos(s.activity()));

        // a folder inside an imported one can be blocked
        s = settings(PhotoSettings.class, "Photo folders");
        open(s, 0);
        open(s, 1);
        assertEquals(Arrays.asList("/Day2 +"), rows(s));
        s.tap("text1#0");
        s.tap("positiveButton");
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), photos(s.activity()));
    }

    @Test
    public void audioSettingsKeepsOnePlaybackFolder() throws Exception {
        Host.writeMp3(new File(mCard, "Music/Live/a.mp3"), "A", "X", "Y");
        Host.writeMp3(new File(mCard, "Music/b.mp3"), "B", "X", "Y");
        Host.writeMp3(new File(mCard, "Other/c.mp3"), "C", "X", "Y");
        Screens.home();
        Screens s = settings(AudioSettings.class, "Playback folder");
        open(s, 0);
        s.tap("text1#1");
        s.tap("text1#0");
        s.tap("positiveButton");
        assertEquals(mCard + "/Music", PreferenceManager.getDefaultSharedPreferences(s.activity())
                .getString(AudioSettings.PREF_PLAYBACK_FOLDER, null));
        assertEquals(2, DataStore.getInstance(s.activity()).getAudioIDsByFolder(s.activity()).length);

        // opened again it shows the chosen folder among its neighbours
        s = settings(AudioSettings.class, "Playback folder");
        assertEquals(Arrays.asList(mCard), texts(s.front(), "folderPath"));
        assertEquals(Arrays.asList("/Music +", "/Other -"), rows(s));
    }

    /**
     * Starts the settings screen the way its callers do and opens its folder preference. (Each
     * time a new screen: Robolectric calls onPrepareDialog only on a dialog's first showing.)
     */
    private static Screens settings(Class<? extends Activity> type, String preference) throws InterruptedException {
        Screens s = new Screens(type, new Intent(RuntimeEnvironment.getApplication(), type));
        s.choose(preference);
        return s;
    }

    /** Long-presses the folder row, which opens that folder. */
    private static void open(Screens s, int row) throws InterruptedException {
        VideoHost.find(s.front(), CheckedTextView.class).get(row).performLongClick();
        s.settle();
    }

    /** The folder rows, each with + when it is checked and - when not. */
    private static List<String> rows(Screens s) {
        List<String> rows = new ArrayList<>();
        for (CheckedTextView v : VideoHost.find(s.front(), CheckedTextView.class)) {
            rows.add(v.getText() + (v.isChecked() ? " +" : " -"));
        }
        return rows;
    }

    /** The names of the photos the photo browser lists. */
    private static List<String> photos(Activity a) {
        List<String> names = new ArrayList<>();
        for (int id : DataStore.getInstance(a).getPhotoList(a)) {
            names.add(new File(DataStore.getInstance(a).getImagePathById(id)).getName());
        }
        Collections.sort(names);
        return names;
    }

    private static Set<String> set(String... paths) {
        return new HashSet<>(Arrays.asList(paths));
    }
}
