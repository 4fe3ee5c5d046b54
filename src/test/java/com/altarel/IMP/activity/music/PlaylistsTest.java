package com.altarel.IMP.activity.music;

import static com.altarel.IMP.activity.music.MusicHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.EditText;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.RealPlayer.R;
import com.altarel.host.Screens;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    private Screens s;

    @Before
    public void setUp() throws Exception {
        MusicHost.start();
        s = MusicHost.home();
    }

    /** A playlist of the given tracks (by title), made as PlaylistCTSActivity makes one. */
    private static int playlist(String name, String... titles) {
        int id = (int) DataStore.getInstance().createPlaylist(name);
        int[] ids = new int[titles.length];
        for (int i = 0; i < titles.length; i++) {
            ids[i] = id(titles[i]);
        }
        DataStore.getInstance().insertAudioToPlaylist(ids, id);
        return id;
    }

    private static int[] tracks(String name) {
        int id = (int) DataStore.getInstance().getPlaylistIDByName(name);
        Cursor c = DataStore.getInstance().getAudiosByPlaylistId(id);
        int[] ids = new int[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            ids[i] = c.getInt(c.getColumnIndex("_id"));
        }
        c.close();
        return ids;
    }

    @Test
    public void createPlaylist() throws Exception {
        s.tap("playlists_button");
        s.tap("menu:addAPlaylist");
        s.tap("selected#0");
        s.tap("cmd_bar_btn_1");
        s.tap("itemName#0");
        assertTrue(s.activity() instanceof PlaylistCTSActivity);
        ((EditText) s.activity().findViewById(R.id.itemName)).setText("Road Trip");
        s.tap("cmd_bar_btn_1");
        assertTrue(s.activity().toString(), s.activity() instanceof MusicMainActivity);
        assertEquals(2, tracks("Road Trip").length);
        menu(s, "Road Trip ", "Add songs");
        s.tap("selected#1");
        s.tap("cmd_bar_btn_1");
        assertEquals(3, tracks("Road Trip").length);
    }

    @Test
    public void reorder() throws Exception {
        playlist("Mix", "Song A1", "Song A2", "Song B1");
        int[] before = tracks("Mix");
        s.tap("playlists_button");
        menu(s, "Mix ", "Reorder");
        ListView list = s.activity().findViewById(R.id.music_reorder_list);
        drag(list, 0, 2);
        drag(list, 1, 1);
        s.tap("cmd_bar_btn_1");
        assertArrayEquals(new int[] { before[1], before[2], before[0] }, tracks("Mix"));
    }

    @Test
    public void deletePlaylists() throws Exception {
        playlist("Mix", "Song A1");
        playlist("Old", "Song B1");
        playlist("Rest", "Song A2");
        s.tap("playlists_button");
        s.tap("menu:deletePlaylists");
        s.tap("selected#1");
        s.tap("cmd_bar_btn_1");
        assertEquals(-1, DataStore.getInstance().getPlaylistIDByName("Old"));
        menu(s, "Rest ", "Delete playlist");
        assertEquals(-1, DataStore.getInstance().getPlaylistIDByName("Rest"));
        assertTrue(DataStore.getInstance().getPlaylistIDByName("Mix") > 0);
        assertEquals(0, DataStore.getInstance().getPlaylistAudioCountByID((int) DataStore.getInstance().getPlaylistIDByName("Old")));
    }

    @Test
    public void emptyPlaylist() throws Exception {
        playlist("Empty");
        s.tap("playlists_button");
        assertNotNull(find(s.activity().getWindow().getDecorView(), "0 songs"));
        menu(s, "Empty ", "Play");

        assertEquals(s.activity().getString(R.string.emptyplaylist), ShadowToast.getTextOfLatestToast());
        assertFalse(MediaUtils.isPlaying());
        menu(s, "Empty ", "Reorder");
        assertTrue(s.activity() instanceof MusicMainActivity);
    }

    @Test
    public void deletePlayingTrack() throws Exception {
        playlist("Mix", "Song A1", "Song A2", "Song B1");
        s.tap("playlists_button");
        menu(s, "Mix ", "Play");
        assertEquals(id("Song A1"), MediaUtils.getAudioId());
        int a2 = id("Song A2");
        assertTrue(s.activity() instanceof NowPlaying);
        s.activity().finish();
        s.settle();
        s.tap("Playlist#5");
        assertTrue(s.activity() instanceof TrackBrowser3);
        menu(s, "Song A1", "Delete");
        s.tap("button1");
        assertEquals(a2, MediaUtils.getAudioId());
        assertEquals(2, tracks("Mix").length);
        assertEquals(2, MediaUtils.getCurrentPlaylist().length);
    }

    @Test
    public void shortcut() throws Exception {
        playlist("Empty");
        playlist("Mix", "Song B1", "Song A1");
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(RuntimeEnvironment.getApplication(), PlaylistShortcut.class);
        Activity launcher = Robolectric.buildActivity(PlaylistShortcut.class, create).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
        Intent shortcut = shadowOf(launcher).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(PlaylistShortcut.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(shortcut, 0).activityInfo.name);
        Screens home = new Screens(PlaylistShortcut.class, shortcut);
        home.tap("common_list_content_text#2");
        assertTrue(home.activity() instanceof PlaylistShortcut);
        home.tap("common_list_content_text#3");
        assertTrue(home.activity() instanceof NowPlaying);
        assertEquals(id("Song B1"), MediaUtils.getAudioId());
        assertTrue(MediaUtils.isPlaying());
    }

    @Test
    public void deleteTracks() throws Exception {
        int b1 = id("Song B1");
        String path = DataStore.getInstance().getAudioPath(b1);
        s.tap("songs_button");
        menu(s, "Song B1", "Delete");
        s.tap("button1");
        assertFalse(new File(path).exists());
        assertNull(DataStore.getInstance().getAudioPath(b1));
        assertEquals("Song B1" + s.activity().getString(R.string.song_deleted), ShadowToast.getTextOfLatestToast());
        ArrayList<View> rows = new ArrayList<>();
        s.activity().getWindow().getDecorView().findViewsWithText(rows, "Song B1", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(rows.isEmpty());
    }

    /** Drags a row of a MovingListView by its grabber and drops it on another row. */
    private static void drag(ListView list, int from, int to) {
        View row = list.getChildAt(from);
        View grabber = row.findViewById(R.id.grabber);
        int x = grabber.getLeft() + grabber.getWidth() / 2;
        int y = row.getTop() + row.getHeight() / 2;
        int y2 = list.getChildAt(to).getTop() + row.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y2, 0));
        ShadowLooper.idleMainLooper();
    }
}
