/*
 * Browses the library from the Home buttons: artists with their albums, albums, songs, genres and
 * the smart playlists, plus the inline player bar and search bar on list screens. It extends
 * MusicScreensTest and uses its helpers: threeSongs, home, text, texts, id, songId, CARD and the
 * shared mScreens. Each test builds its library, taps through screens, reads row texts, and uses
 * back() to return to Home before the next section. Tapping a song row makes the list it belongs
 * to the play queue, starting at the tapped track.
 */
package com.altarel.IMP.activity.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.activity.search.SearchActivity;
import com.altarel.IMP.folderbrower.AudioSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** Browsing music from the Home circle buttons, the inline player bar and the tab search bar. */
@RunWith(RobolectricTestRunner.class)
public class MusicBrowseTest extends MusicScreensTest {

    @Test
    public void eachHomeButtonShowsItsViewOfTheLibrary() throws Exception {
        // As the lists below show, Alpha and Beta are by Band A on Album One and Gamma is by Band
        // B on Album Two, none with a genre.
        threeSongs();
        home();
        mScreens.tap("artists_button");
        assertEquals(Arrays.asList("Band A", "Band B"), texts("TitleTextView"));
        mScreens.tap("TitleTextView#0");
        // The artist screen heads its albums with an entry holding all of that artist's songs and
        // their count.
        assertEquals("All songs (2)", text("AllSongsTextView"));
        assertEquals(Arrays.asList("Album One"), texts("AlbumTextView"));
        mScreens.tap("AlbumTextView#0");
        assertEquals(Arrays.asList("Alpha", "Beta"), texts("TitleTextView"));
        mScreens.back();
        mScreens.tap("AllSongsTextView");
        assertEquals(Arrays.asList("Alpha", "Beta"), texts("TitleTextView"));
        // These three backs leave the artist screen, the artists list and reach Home.
        mScreens.back();
        mScreens.back();
        mScreens.back();

        mScreens.tap("albums_button");
        assertEquals(Arrays.asList("Album One", "Album Two"), texts("AlbumTextView"));
        mScreens.tap("AlbumTextView#1");
        // An album screen shows the album's name as its title.
        assertEquals("Album Two", text("TitleText"));
        assertEquals(Arrays.asList("Gamma"), texts("TitleTextView"));
        mScreens.back();
        mScreens.back();

        mScreens.tap("songs_button");
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), texts("TitleTextView"));
        mScreens.back();

        mScreens.tap("genres_button");
        // Songs with no genre tag are grouped under Unknown genre.
        assertEquals(Arrays.asList("Unknown genre"), texts("TitleTextView"));
        assertEquals(Arrays.asList("3 songs"), texts("RightTextView"));
        mScreens.tap("TitleTextView#0");
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), texts("TitleTextView"));
    }

    @Test
    public void tappingARowPlaysItsListFromThatTrack() throws Exception {
        threeSongs();
        home();
        mScreens.tap("artists_button");
        mScreens.tap("TitleTextView#0");
        mScreens.tap("AlbumTextView#0");
        mScreens.tap("TitleTextView#1");
        assertTrue(mScreens.activity() instanceof NowPlaying);
        // From an album, the queue is only that album's two songs, not the whole library.
        assertArrayEquals(new int[] { songId("Alpha"), songId("Beta") }, MediaUtils.getCurrentPlaylist());
        assertEquals(songId("Beta"), MediaUtils.getAudioId());
        assertTrue(MediaUtils.isPlaying());
        mScreens.back();
        // the album's screen (MusicMediaViewer) has its own player bar and search bar
        assertEquals("Beta", text("line1"));
        mScreens.tap("btn_search");
        ((EditText) mScreens.activity().findViewById(id("title_13_inputfield_1x1"))).setText("Alp");
        // Text typed in the search field goes out as the search intent's query when the search
        // button is tapped.
        mScreens.tap("title_13_imgbtn_1x2");
        assertEquals("Alp", mScreens.activity().getIntent().getStringExtra(SearchManager.QUERY));
        // Four backs leave the search results, the album, the artist and the artists list,
        // returning to Home.
        mScreens.back();
        mScreens.back();
        mScreens.back();
        mScreens.back();

        mScreens.tap("songs_button");
        mScreens.tap("TitleTextView#2");
        // From the Songs list the queue is all three songs, with the tapped Gamma playing.
        assertArrayEquals(new int[] { songId("Alpha"), songId("Beta"), songId("Gamma") }, MediaUtils.getCurrentPlaylist());
        assertEquals(songId("Gamma"), MediaUtils.getAudioId());
    }

    @Test
    public void smartListsShowRecentlyAddedMostPlayedAndFolder() throws Exception {
        threeSongs();
        home();
        mScreens.tap("playlists_button");
        // recently added, favorites, most played, folder
        assertEquals(Arrays.asList("", "3 songs", "0 songs", "0 songs", "0 songs"), texts("PlaylistNumTracks"));

        // no playback folder yet: the list asks for one in AudioSettings
        mScreens.tap("Playlist#4");
        // Confirming the prompt opens AudioSettings.
        mScreens.tap("button1");
        assertTrue(mScreens.activity() instanceof AudioSettings);
        // The playback folder is written straight to preferences, as CARD/Music, rather than
        // picked on the settings screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AudioSettings.PREF_PLAYBACK_FOLDER, new File(CARD, "Music").getPath()).commit();
        mScreens.back();
        assertEquals(Arrays.asList("Alpha", "Beta"), texts("TitleTextView"));

        // Beta plays to its end and becomes the most played
        mScreens.tap("TitleTextView#1");
        // Songs here last one minute, so 61 seconds lets Beta play to its end and count a play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        mScreens.back();
        mScreens.back();
        // Most played now has one song and the folder list two.
        assertEquals(Arrays.asList("", "3 songs", "0 songs", "1 song", "2 songs"), texts("PlaylistNumTracks"));
        mScreens.tap("Playlist#3");
        assertEquals("Most played", text("TitleText"));
        assertEquals(Arrays.asList("Beta"), texts("TitleTextView"));
        mScreens.back();

        mScreens.tap("Playlist#1");
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), texts("TitleTextView"));
    }

    @Test
    public void inlinePlayerBarAndTabSearchBar() throws Exception {
        threeSongs();
        home();
        mScreens.tap("songs_button");
        // No player bar while nothing has played.
        assertEquals(View.GONE, mScreens.activity().findViewById(id("inline_players")).getVisibility());
        mScreens.tap("TitleTextView#2");
        mScreens.back();
        assertEquals(View.VISIBLE, mScreens.activity().findViewById(id("inline_player_view")).getVisibility());
        assertEquals("Gamma", text("line1"));
        assertEquals("Band B", text("line2"));
        // The duration text starts with a separator, and the track is one minute long.
        assertEquals(" / 1:00", text("duration"));
        mScreens.tap("NowPlayingButton");
        assertTrue(mScreens.activity() instanceof NowPlaying);
        mScreens.back();

        mScreens.tap("btn_search");
        ((EditText) mScreens.activity().findViewById(id("title_13_inputfield_1x1"))).setText("Band");
        // The query goes to SearchActivity rather than being handled on the list screen.
        mScreens.tap("title_13_imgbtn_1x2");
        assertTrue(mScreens.activity() instanceof SearchActivity);
        assertEquals("Band", mScreens.activity().getIntent().getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void emptyLibraryShowsNoMusicInEveryView() throws Exception {
        // threeSongs is not called, so the library is empty.
        home();
        for (String button : new String[] { "playlists_button", "artists_button", "albums_button", "songs_button",
                "genres_button" }) {
            mScreens.tap(button);
            // The button name is the assertion message, so a failure shows which view lacked the
            // text.
            assertEquals(button, "No music found.", text("sd_message"));
            mScreens.back();
        }
    }
}
