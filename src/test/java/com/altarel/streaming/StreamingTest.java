/*
 * Each test drives the app under Robolectric, starting the host on Home through a Screens handle.
 * It opens an address by the menu, the field and OK, and then checks three things: which activity
 * is in front, what the MediaPlayer was given, and what the preferences or the DataStore download
 * queue hold. The tests replace mScreens to act as a new launch, or build their own Screens to
 * start a streaming activity straight from an intent. The private helpers read the dialog and
 * option rows from the window in front.
 */
package com.altarel.streaming;

import static com.altarel.IMP.activity.search.SearchTest.videoPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.activity.music.NowPlaying;
import com.altarel.IMP.home.Home;
import com.altarel.RealPlayer.R;
import com.altarel.host.Host;
import com.altarel.host.Screens;
import com.altarel.util.IMPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Open URL and streaming: Home's dialog and recent list, the stream-or-download choice,
 * and the VIEW filters. The player stand-in never fetches, so the addresses name a closed port.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    private static final String SONG = "http://127.0.0.1:9/music/song.mp3";
    private static final String CLIP = "http://127.0.0.1:9/video/clip.mp4";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private Screens mScreens;

    @Before
    public void setUp() throws Exception {
        Host.start(null);
        mScreens = Screens.home();
    }

    @After
    public void tearDown() {
        // System properties outlive a test in the same JVM, so this one is cleared after each test
        // so that it cannot leak into the next.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void openUrlStreamsAudioInNowPlayingAndListsIt() throws Exception {
        openUrl(SONG);
        assertTrue(mScreens.activity() instanceof NowPlaying);
        // The row order matters: the taps on optionText#0, #1 and #2 in these tests rely on Play,
        // Download and Play and download being in that order.
        assertEquals(List.of("Play", "Download", "Play and download"), options());
        mScreens.tap("optionText#0");
        assertTrue(MediaUtils.isPlaying());
        assertEquals(SONG, MediaUtils.getPath());
        assertEquals(SONG, mContext.getSharedPreferences("ECPREFS", 0).getString("recent0", null));
        // The default of 2 makes this check meaningful: reading 0 proves that a value was stored
        // for this address, not that the lookup fell back.
        assertEquals(0, mContext.getSharedPreferences("ECPREFS_PLAYER", 0).getInt(SONG, 2));
    }

    @Test
    public void openUrlVideoRemembersTheChoiceAndTheAddress() throws Exception {
        openUrl(CLIP);
        assertTrue(mScreens.activity() instanceof VideoStreamingActivity);
        // The default-option box is ticked before Play is chosen, and the -1 default below
        // likewise proves that streaming_pref was written, with 0 being Play's row index.
        mScreens.tap("st_defaultOption");
        mScreens.tap("optionText#0");
        assertPlaying(CLIP);
        assertEquals(0L, IMPUtil.getPref(mContext, "streaming_pref", -1L));

        // Next start: the recent list fills the field, and the saved choice skips the options.
        mScreens = new Screens(Home.class, new Intent(Intent.ACTION_MAIN).setClass(mContext, Home.class));
        mScreens.tap("menu:open_url");
        assertEquals(CLIP, ((Spinner) mScreens.front().findViewById(R.id.recent_spinner)).getSelectedItem());
        assertEquals(CLIP, ((EditText) mScreens.front().findViewById(R.id.url_edit)).getText().toString());
        // assertPlaying follows OK directly, with no optionText tap, so playback proves the stored
        // choice was applied without the options dialog.
        mScreens.tap("button1");
        assertPlaying(CLIP);
    }

    @Test
    public void downloadChoicesQueueTheAddress() throws Exception {
        openUrl(CLIP);
        // Row 1 is Download alone: Home returns to the front, and a second attempt to queue the
        // same address reports it as already queued.
        mScreens.tap("optionText#1");
        assertTrue(mScreens.activity() instanceof Home);
        assertEquals(Download.AD_DOWNLOAD_ALREADY_QUEUED, DataStore.getInstance(mContext).checkToAddDownload(CLIP, "/none"));

        // Play and download: queued when the player closes.
        String other = CLIP.replace("clip", "other");
        openUrl(other);
        mScreens.tap("optionText#2");
        assertPlaying(other);
        // While the player is open the address is not yet queued, and AD_DOWNLOAD_OK shows that it
        // could still be added.
        assertEquals(Download.AD_DOWNLOAD_OK, DataStore.getInstance(mContext).checkToAddDownload(other, "/none"));
        mScreens.back();
        assertEquals(Download.AD_DOWNLOAD_ALREADY_QUEUED, DataStore.getInstance(mContext).checkToAddDownload(other, "/none"));
    }

    @Test
    public void badOrEmptyUrlIsRefusedAndTheDialogComesBack() throws Exception {
        // An address without a scheme is refused with the error_url message.
        openUrl("www.example.com/song.mp3");
        assertEquals(mContext.getString(R.string.error_url), shadowOf(shownDialog()).getMessage());
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle lets the Open URL dialog show again before its title is read.
        mScreens.settle();
        assertEquals(mContext.getString(R.string.open_url), shadowOf(shownDialog()).getTitle());

        // An empty address gets its own message, and Home stays in front with no player opened.
        openUrl("");
        assertEquals(mContext.getString(R.string.empty_url), shadowOf(shownDialog()).getMessage());
        assertTrue(mScreens.activity() instanceof Home);
    }

    @Test
    public void viewIntentsReachTheStreamingScreens() throws Exception {
        // The lists compare in resolve order, each name being the simple class name that
        // handlers() keeps.
        assertEquals(List.of("NowPlaying", "AudioStreamingActivity"), handlers(SONG, "audio/mpeg"));
        assertEquals(List.of("VideoPlayer", "VideoStreamingActivity"), handlers(CLIP, "video/mp4"));

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(SONG), "audio/mpeg")
                .setClass(mContext, AudioStreamingActivity.class);
        Screens streaming = new Screens(AudioStreamingActivity.class, view);
        streaming.tap("optionText#0");
        assertEquals(SONG, ((TextView) streaming.activity().findViewById(R.id.TitleText)).getText().toString());
        // The private mMediaPlayer field is read by reflection to check the data source and the
        // playing state of this screen's player.
        Field field = AudioStreamingActivity.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(streaming.activity());
        assertEquals(DataSource.toDataSource(SONG), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    /** Home menu, Open URL, the address, OK. */
    private void openUrl(String url) throws InterruptedException {
        mScreens.tap("menu:open_url");
        ((EditText) mScreens.front().findViewById(R.id.url_edit)).setText(url);
        mScreens.tap("button1");
    }

    private void assertPlaying(String url) throws Exception {
        MediaPlayer player = videoPlayer(mScreens);
        assertEquals(DataSource.toDataSource(mScreens.activity(), Uri.parse(url), null), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    private List<String> handlers(String url, String type) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), type)
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : mContext.getPackageManager().queryIntentActivities(view, 0)) {
            // Keeps what follows the last dot, so a name ending in ".AudioStreamingActivity" gives
            // "AudioStreamingActivity".
            names.add(info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1));
        }
        return names;
    }

    /**
     * The front activity's dialog that was shown last and still shows. (Screens.front() looks at
     * the last dialog made; the Open URL dialog makes and drops one as it closes.)
     */
    private AlertDialog shownDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks newest first, skips dialogs that are hidden or owned by another activity, and
        // gives null when none matches.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).getOwnerActivity() == mScreens.activity()) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        return null;
    }

    /** The rows of the stream-or-download dialog in front. */
    private List<String> options() {
        List<String> texts = new ArrayList<>();
        ListView list = mScreens.front().findViewById(R.id.optionListView);
        // getChildCount counts only the rows the ListView has made as views, so rows that were
        // never laid out are not read.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.optionText)).getText().toString());
        }
        return texts;
    }
}
