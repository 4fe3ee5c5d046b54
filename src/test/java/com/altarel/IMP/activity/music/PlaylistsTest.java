/*
 * Exercises the playlist screens from Home against the three songs MusicHost.start writes (Song
 * A1, Song A2 and Song B1). The tests cover creating a playlist and adding songs, reordering by
 * drag, deleting playlists and tracks, playing an empty playlist, and the launcher shortcut.
 * playlist() seeds playlists straight into DataStore and tracks() reads them back in stored order,
 * so each test can check the result of its taps. Lists load in the background, so rows are found
 * through MusicHost.waitFor and menu.
 */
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
import android.widget.EditText;
import android.widget.ListView;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.RealPlayer.R;
import com.altarel.host.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    private Screens s;

    @Before
    public void setUp() throws Exception {
        // The card is written before Home starts, so the screens see all three songs.
        MusicHost.start();
        s = Screens.home();
    }

    /** A playlist of these songs, stored as PlaylistCTSActivity stores one. */
    private static void playlist(String name, String... titles) {
        // Each title resolves to its library id through MusicHost.id. With no titles the array is
        // empty and the playlist is created empty, as for "Empty".
        int[] ids = new int[titles.length];
        for (int i = 0; i < titles.length; i++) {
            ids[i] = id(titles[i]);
        }
        // createPlaylist's long id is narrowed to int for insertAudioToPlaylist; songs go in the
        // given order.
        DataStore.getInstance().insertAudioToPlaylist(ids, (int) DataStore.getInstance().createPlaylist(name));
    }

    private static String tracks(String name) {
        // Titles come in stored order, each followed by a comma: A1 then A2 reads "Song A1,Song
        // A2,", and an empty playlist reads "".
        Cursor c = DataStore.getInstance().getAudiosByPlaylistId((int) DataStore.getInstance().getPlaylistIDByName(name));
        String titles = "";
        while (c.moveToNext()) {
            titles += c.getString(c.getColumnIndex("title")) + ",";
        }
        c.close();
        return titles;
    }

    @Test
    public void createAndAddSongs() throws Exception {
        s.tap("playlists_button");
        s.tap("menu:addAPlaylist");
        // Waits for the song chooser to load; row 0 selects both Band A songs, as the first assert
        // shows.
        waitFor(s, "Band B");
        s.tap("selected#0");
        s.tap("cmd_bar_btn_1");
        s.tap("itemName#0");
        ((EditText) s.activity().findViewById(R.id.itemName)).setText("Road Trip");
        s.tap("cmd_bar_btn_1");
        assertEquals("Song A1,Song A2,", tracks("Road Trip"));
        // Rows are found by the text they contain, here the playlist name followed by a space.
        menu(s, "Road Trip ", "Add songs");
        waitFor(s, "Band B");
        // Row 1 adds Song B1 after the two songs already stored.
        s.tap("selected#1");
        s.tap("cmd_bar_btn_1");
        assertEquals("Song A1,Song A2,Song B1,", tracks("Road Trip"));
    }

    /** Drags a row of the reorder list by its grabber onto another row. */
    private static void drag(ListView list, int from, int to) {
        // x is one pixel inside the grabber's left edge and y one pixel inside its top, in list
        // coordinates; y2 is one pixel below the target row's top, so the drop lands in that row.
        View row = list.getChildAt(from), grabber = row.findViewById(R.id.grabber);
        int x = grabber.getLeft() + 1, y = row.getTop() + grabber.getTop() + 1, y2 = list.getChildAt(to).getTop() + 1;
        // The down, move and up events share one timestamp and go to the list itself.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y2, 0));
    }

    @Test
    public void reorder() throws Exception {
        playlist("Mix", "Song A1", "Song A2", "Song B1");
        s.tap("playlists_button");
        menu(s, "Mix ", "Reorder");
        ListView list = s.activity().findViewById(R.id.music_reorder_list);
        // Dragging row 0 to row 2 turns A1,A2,B1 into A2,B1,A1. Dropping row 1 on itself must
        // leave that order, which the assert checks after saving.
        drag(list, 0, 2);
        drag(list, 1, 1);
        s.tap("cmd_bar_btn_1");
        assertEquals("Song A2,Song B1,Song A1,", tracks("Mix"));
    }

    @Test
    public void deletePlaylists() throws Exception {
        playlist("Old", "Song B1");
        playlist("Rest", "Song A2");
        s.tap("playlists_button");
        s.tap("menu:deletePlaylists");
        // selected#0 must be Old, since the asserts need Old gone and Rest kept.
        s.tap("selected#0");
        s.tap("cmd_bar_btn_1");
        // getPlaylistIDByName gives -1 once a playlist is gone.
        assertEquals(-1, DataStore.getInstance().getPlaylistIDByName("Old"));
        assertTrue(DataStore.getInstance().getPlaylistIDByName("Rest") > 0);
        // Rest is then deleted alone, from its own context menu.
        menu(s, "Rest ", "Delete playlist");
        assertEquals(-1, DataStore.getInstance().getPlaylistIDByName("Rest"));
    }

    @Test
    public void deletePlayingTrackFromPlaylist() throws Exception {
        playlist("Mix", "Song A1", "Song A2", "Song B1");
        s.tap("playlists_button");
        menu(s, "Mix ", "Play");
        // Playing Mix from its menu starts at its first song.
        assertEquals("Song A1", MediaUtils.getTitle());
        s.back();
        // Row 5 of the playlists screen is expected to be Mix, whose track list holds Song A1.
        s.tap("Playlist#5");
        menu(s, "Song A1", "Delete");
        s.tap("button1");
        // Deleting the playing track moves playback to the next track and drops the deleted one
        // from both the queue and the stored playlist.
        assertEquals("Song A2", MediaUtils.getTitle());
        assertEquals(2, MediaUtils.getCurrentPlaylist().length);
        assertEquals("Song A2,Song B1,", tracks("Mix"));
    }

    @Test
    public void deleteTrackFromSongs() throws Exception {
        // The path is read while Song B1 is still in the library, since id() finds it by title.
        File song = new File(DataStore.getInstance().getAudioPath(id("Song B1")));
        MusicHost.songs(s);
        menu(s, "Song B1", "Delete");
        s.tap("button1");
        assertFalse(song.exists());
        assertEquals(2, DataStore.getInstance().getAllAudios().getCount());
    }

    @Test
    public void emptyPlaylistThenShortcut() throws Exception {
        playlist("Empty");
        playlist("Mix", "Song B1", "Song A1");
        s.tap("playlists_button");
        menu(s, "Empty ", "Play");
        // Playing an empty playlist only shows the emptyplaylist toast; reordering it leaves
        // MusicMainActivity in front, and nothing plays.
        assertEquals(s.activity().getString(R.string.emptyplaylist), ShadowToast.getTextOfLatestToast());
        menu(s, "Empty ", "Reorder");
        assertTrue(s.activity() instanceof MusicMainActivity);
        assertFalse(MediaUtils.isPlaying());
        // the launcher makes a shortcut; started, it lists the playlists and plays one
        Activity launcher = Robolectric.buildActivity(PlaylistShortcut.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
        Intent shortcut = shadowOf(launcher).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        Screens started = new Screens(PlaylistShortcut.class, shortcut);
        // Row 2 of the started shortcut keeps PlaylistShortcut in front. Row 3 then opens
        // NowPlaying on Song B1, the first song of Mix.
        started.tap("common_list_content_text#2");
        assertTrue(started.activity() instanceof PlaylistShortcut);
        started.tap("common_list_content_text#3");
        assertTrue(started.activity() instanceof NowPlaying && MediaUtils.isPlaying());
        assertEquals("Song B1", MediaUtils.getTitle());
    }
}
