/*
 * Runs local and web search end to end. setUp puts three tagged songs and a clip of zero bytes on
 * the card, serves two more clips from a local VideoSearchServer, and opens Home. Each test then
 * types words into SearchActivity and reads the expandable result list. rowTexts and rows collect
 * the shown texts of the laid-out rows, tapRow clicks a row by its text as a user tap would, and
 * videoPlayer pulls the player out of VideoPlayer to check what it plays. tearDown stops the
 * server and clears the two host properties.
 */
package com.altarel.IMP.activity.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.activity.music.NowPlaying;
import com.altarel.IMP.activity.video.VideoPlayer;
import com.altarel.IMP.com.Constants;
import com.altarel.RealPlayer.R;
import com.altarel.host.Host;
import com.altarel.host.Screens;
import com.altarel.host.VideoSearchServer;
import com.altarel.IMP.youtube.YouTubeUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Local and web search: SearchActivity from Home, the tab bar and NowPlaying. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SearchTest {
    /**
     * Gives each test fresh media and web folders and deletes them after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Screens mScreens;
    private File mCard;
    private File mWeb;
    private VideoSearchServer mServer;

    @Before
    public void setUp() throws Exception {
        // The files are written to a temporary folder handed to Host.start; the tests then expect
        // them under Constants.SD_PATH, kept as mCard.
        File media = tmp.newFolder("media");
        Host.writeMp3(new File(media, "a.mp3"), "Blue Song", "Blue Artist", "Blue Album");
        Host.writeMp3(new File(media, "b.mp3"), "Blue Moon", "Red Artist", "Red Album");
        Host.writeMp3(new File(media, "c.mp3"), "Red Song", "Red Artist", "Red Album");
        new File(media, "Movies").mkdirs();
        // The clip is 2000 zero bytes; the search only uses its name and place.
        Files.write(new File(media, "Movies/blue clip.mp4").toPath(), new byte[2000]);
        Host.start(media);
        mCard = new File(Constants.SD_PATH);
        mWeb = tmp.newFolder("web");
        // These are the server's files; only Blue Whale matches "whale".
        Files.write(new File(mWeb, "Blue Whale.mp4").toPath(), new byte[3000]);
        Files.write(new File(mWeb, "Red Fox.mp4").toPath(), new byte[3000]);
        mServer = VideoSearchServer.start(mWeb);
        mScreens = Screens.home();
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Clears both host properties so no later test sees them.
        System.clearProperty(BingSearchObject.SEARCH_HOST_PROP);
        System.clearProperty(YouTubeUtility.YOUTUBE_HOST_PROP);
    }

    @Test
    public void homeSearchPlaysPickedSongAlbumAndVideo() throws Exception {
        mScreens.tap("btn_search");
        search("blue");
        // For "blue", web finds Blue Whale and video finds blue clip. Music groups its hits as
        // Blue Artist, Blue Album and the songs Blue Song and Blue Moon.
        assertEquals(List.of("Web results", "Web (1)", "Video", "blue clip", "Music", "Blue Artist (1)",
                "Albums (1)", "Songs (2)"), rows());

        // Tapping a group row expands it, so its children can be tapped next.
        tapRow("Songs (2)");
        tapRow("Blue Moon");
        assertTrue(mScreens.activity() instanceof NowPlaying);
        assertTrue(MediaUtils.isPlaying());
        assertEquals(new File(mCard, "b.mp3").getPath(), MediaUtils.getPath());
        // The queue holds the two matched songs, not the whole library.
        assertEquals(2, MediaUtils.getCurrentPlaylist().length);
        mScreens.back();

        tapRow("Albums (1)");
        tapRow("Blue Album");
        assertEquals(new File(mCard, "a.mp3").getPath(), MediaUtils.getPath());
        mScreens.back();

        tapRow("blue clip");
        MediaPlayer player = videoPlayer(mScreens);
        // The video plays straight from its file on the card.
        assertEquals(DataSource.toDataSource(new File(mCard, "Movies/blue clip.mp4").getPath()),
                shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    @Test
    public void tabBarAndSearchSimilarSearchTheirWords() throws Exception {
        mScreens.tap("songs_button");
        mScreens.tap("btn_search");
        search("red");
        // Searching from the Songs tab passes the words as the intent's "query" extra.
        assertEquals("red", mScreens.activity().getIntent().getStringExtra("query"));
        assertTrue(rows().contains("Red Artist (2)"));

        // Red Artist has two songs, Blue Moon and Red Song, and Blue Moon is played from there.
        tapRow("Red Artist (2)");
        tapRow("Blue Moon");
        mScreens.tap("menu:searchSimilar");
        assertTrue(mScreens.activity() instanceof SearchActivity);
        // Search similar fills the field with the playing song's artist and runs that search.
        assertEquals("Red Artist", ((EditText) mScreens.activity().findViewById(R.id.title_13_inputfield_1x1))
                .getText().toString());
        assertTrue(rows().contains("Red Artist (2)"));
    }

    @Test
    public void webSearchPlaysPickedHitFromTheServer() throws Exception {
        mScreens.tap("btn_search");
        search("whale");
        // Only the web group has a hit; video and music each show one No results row.
        assertEquals(List.of("Web results", "Web (1)", "Video", "No results", "Music", "No results"), rows());

        tapRow("Web (1)");
        tapRow("Blue Whale");
        MediaPlayer player = videoPlayer(mScreens);
        // The player is fed the intent's data URI, and reading that URI must return Blue Whale's
        // bytes, so the stream comes from the server.
        android.net.Uri stream = mScreens.activity().getIntent().getData();
        assertEquals(DataSource.toDataSource(mScreens.activity(), stream, null), shadowOf(player).getDataSource());
        try (InputStream in = new URL(stream.toString()).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(mWeb, "Blue Whale.mp4").toPath()), in.readAllBytes());
        }
        assertTrue(player.isPlaying());
    }

    @Test
    public void searchWithNoHitsShowsOneNoResultsRow() throws Exception {
        mScreens.tap("btn_search");
        search("zebra");
        // With no hits anywhere, the whole list is a single No results row, with no group headers.
        assertEquals(List.of("No results"), rows());
    }

    @Test
    public void videoSearchMatchesEachWordBetweenCommas() throws Exception {
        mScreens.tap("btn_search");
        search("zebra,clip");
        // Each comma-separated word is matched on its own, so "clip" still finds blue clip though
        // "zebra" finds nothing. The message lists all rows on failure.
        assertTrue(String.valueOf(rows()), rows().contains("blue clip"));
    }

    @Test
    public void serverRefusingLeavesNoWebHitsAndPlaysNothing() throws Exception {
        mScreens.tap("btn_search");
        search("whale");
        // The web group loads while the server runs; stopping the server before the hit is tapped
        // makes fetching the video fail.
        tapRow("Web (1)");
        mServer.stop();
        tapRow("Blue Whale");
        mScreens.settle();
        // The failure keeps SearchActivity in front and shows the cannot-get-video toast.
        assertTrue(String.valueOf(mScreens.activity()), mScreens.activity() instanceof SearchActivity);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.search_cannot_get_video_content),
                ShadowToast.getTextOfLatestToast());

        search("blue");
        // A new search with the server down finds no web hits, while the local video group still
        // lists blue clip.
        assertEquals(List.of("Web results", "No results", "Video", "blue clip"), rows().subList(0, 4));
    }

    /** Types the words into the search screen's field and taps its search button. */
    private void search(String words) throws InterruptedException {
        ((EditText) mScreens.activity().findViewById(R.id.title_13_inputfield_1x1)).setText(words);
        mScreens.tap("title_13_imgbtn_1x2");
    }

    private ExpandableListView list() {
        return (ExpandableListView) mScreens.activity().findViewById(android.R.id.list);
    }

    /** The texts of each row of the result list on screen. */
    private List<List<String>> rowTexts() {
        List<List<String>> rows = new ArrayList<>();
        // Only the list's current children are read, so only rows laid out on screen count; the
        // h1000dp qualifier gives room for more rows.
        for (int i = 0; i < list().getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list().getChildAt(i), texts);
            rows.add(texts);
        }
        return rows;
    }

    /** The first text of each row (a group's title). */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (List<String> texts : rowTexts()) {
            // A row with no shown text yields "", so indexes still match the list's children.
            rows.add(texts.isEmpty() ? "" : texts.get(0));
        }
        return rows;
    }

    private static void texts(View view, List<String> texts) {
        // Skips hidden and empty TextViews and gathers texts depth first, in child order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Clicks the row of the result list that shows text, as the user taps it. */
    private void tapRow(String text) throws InterruptedException {
        int k = 0;
        // Finds the first laid-out row whose texts contain the text; rowTexts is rebuilt on each
        // pass.
        while (k < list().getChildCount() && !rowTexts().get(k).contains(text)) {
            k++;
        }
        assertTrue("no row " + text + " in " + rowTexts(), k < list().getChildCount());
        View row = list().getChildAt(k);
        // Turns the child index into an adapter position, which can differ from it, and clicks
        // through the list's item-click path with that position's id.
        int position = list().getPositionForView(row);
        list().performItemClick(row, position, list().getItemIdAtPosition(position));
        mScreens.settle();
        mScreens.settle();
    }


    /** The front VideoPlayer's player (Screens makes its surface, as the device does on show). */
    public static MediaPlayer videoPlayer(Screens screens) throws Exception {
        Activity activity = screens.activity();
        // Checks the front activity first, so a wrong screen fails with its name rather than a
        // field error.
        assertTrue(String.valueOf(activity), activity instanceof VideoPlayer);
        // The player is a private field of VideoPlayer, read by reflection.
        Field field = VideoPlayer.class.getDeclaredField("mCurMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(activity);
    }
}
