/*
 * Tests the music playback service: playing from the Songs list and driving it from NowPlaying,
 * what happens at the end of the queue under each repeat and shuffle mode, skipping a track the
 * media player cannot open, and restoring the saved queue in a newly started service. The static
 * helpers are shared: service() fetches the running instance from DeviceServices,
 * boundWithThreeTracks scans three songs from a temporary card and binds the service as a screen
 * would, and finishTrack advances the main looper's clock past the current track's end. Track ends
 * come from advancing that clock rather than from real waiting, so each test decides exactly when
 * a track finishes.
 */
package com.altarel.IMP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altarel.IMP.activity.music.NowPlaying;
import com.altarel.RealPlayer.R;
import com.altarel.host.DeviceServices;
import com.altarel.host.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {
    /**
     * Each test gets its own card folder, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads whatever instance DeviceServices holds for the service class; the restart test calls
     * it again after a new instance is started.
     */
    public static MediaPlaybackService service() {
        return (MediaPlaybackService) DeviceServices.get(MediaPlaybackService.class);
    }

    /** Alpha, Beta and Gamma scanned from the card, the service bound as a screen binds it: their ids. */
    public static int[] boundWithThreeTracks(TemporaryFolder tmp) throws Exception {
        // Home starts on the new card with Alpha, Beta and Gamma; the application context, not the
        // Home activity, is what gets bound.
        Context app = FreshApp.home(FreshApp.card(tmp.getRoot(), "Alpha", "Beta", "Gamma")).activity().getApplication();
        MediaUtils.bindToMusicService(app);
        // Lets pending app work run so the bind has completed before the ids are read.
        Screens.runApp();
        // The restart test plays from index 1 and expects Beta, so the ids are taken as in title
        // order.
        return DataStore.getInstance().getAllAudioIDs();
    }

    /** Lets the playing track run to its end. */
    static void finishTrack() throws InterruptedException {
        // Idles for the time left plus half a second; for example a 60000 ms track at position
        // 10000 idles 50500 ms, so its end falls inside the idled time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service().duration() - service().position() + 500));
        Screens.runApp();
    }

    private static Notification status() {
        NotificationManager nm = (NotificationManager) service().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow returns the notification posted under the service's status id, or null when
        // none is shown, which the pause check relies on.
        return shadowOf(nm).getNotification(MediaPlaybackService.PLAYBACKSERVICE_STATUS);
    }

    @Test
    public void tappingASongPlaysTheLibraryAndNowPlayingDrivesTheService() throws Exception {
        Screens screens = FreshApp.home(FreshApp.card(tmp.getRoot(), "Alpha", "Beta", "Gamma"));
        screens.tap("songs_button");
        // Row 1 is Beta; the whole list of three becomes the queue, playing from Beta.
        screens.tap("TitleTextView#1");
        assertTrue(screens.activity() instanceof NowPlaying);
        assertEquals(3, service().getQueue().length);
        assertTrue(service().isPlaying());
        assertEquals("Beta", service().getTrackName());
        // The notification's tap intent carries the action that opens the player.
        assertEquals(MediaPlaybackService.MUSIC_PLAYER_INTENT, shadowOf(status().contentIntent).getSavedIntent().getAction());

        screens.tap("PlayPauseButton");
        assertTrue(service().isPaused());
        // Pausing must take the status notification away, not only change its content.
        assertNull("pausing removes the notification", status());
        screens.tap("PlayPauseButton");
        assertTrue(service().isPlaying());
        screens.tap("NextTrackButton");
        assertEquals("Gamma", ((TextView) screens.activity().findViewById(R.id.TitleText)).getText().toString());
        assertEquals("Gamma", service().getTrackName());
        screens.tap("PreviousTrackButton");
        assertEquals("Beta", service().getTrackName());

        SeekBar bar = (SeekBar) screens.activity().findViewById(R.id.TimeSeekBar);
        bar.setProgress(50);
        // The seek runs from the stop-tracking callback, called here by hand as no real touch
        // happens; the check then expects about half the duration, with up to 2 s of play allowed
        // after the seek.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Screens.runApp();
        long half = service().duration() / 2;
        assertTrue(service().position() >= half && service().position() <= half + 2000);

        screens.tap("shuffleButton");
        assertEquals(MediaPlaybackService.SHUFFLE_NORMAL, service().getShuffleMode());
        screens.tap("repeatButton");
        assertEquals(MediaPlaybackService.REPEAT_ALL, service().getRepeatMode());
    }

    @Test
    public void theEndOfTheQueueFollowsRepeatAndShuffleAndCountsPlays() throws Exception {
        int[] ids = boundWithThreeTracks(tmp);
        // Starting at index 2, the last track, so finishing it reaches the end of the queue.
        MediaUtils.playAll(service(), ids, 2);
        finishTrack();
        assertFalse("no repeat: the queue ends", service().isPlaying());
        assertEquals(ids[2], service().getAudioId());
        // The track that played to its end has one play counted.
        assertEquals(1, DataStore.getInstance().getAudioById(ids[2], true).getPlayCount());

        MediaUtils.setRepeatMode(MediaPlaybackService.REPEAT_ALL);
        MediaUtils.playAll(service(), ids, 2);
        finishTrack();
        assertTrue(service().isPlaying());
        assertEquals("repeat all wraps to the first", ids[0], service().getAudioId());

        // Set after the wrap, so the track now playing, ids[0], should start again at its end.
        MediaUtils.setRepeatMode(MediaPlaybackService.REPEAT_CURRENT);
        finishTrack();
        assertTrue(service().isPlaying());
        assertEquals("repeat one plays it again", ids[0], service().getAudioId());

        MediaUtils.setRepeatMode(MediaPlaybackService.REPEAT_NONE);
        MediaUtils.setShuffleMode(MediaPlaybackService.SHUFFLE_NORMAL);
        // Shuffle order is random, so the set of ids played is checked rather than their order:
        // three finishes must give three different tracks.
        MediaUtils.playAll(service(), ids, 0);
        Set<Integer> played = new HashSet<Integer>();
        for (int i = 0; i < 3; i++) {
            assertTrue(service().isPlaying());
            played.add(service().getAudioId());
            finishTrack();
        }
        assertEquals("shuffle plays each track once", 3, played.size());
        assertFalse("then the queue ends", service().isPlaying());

        MediaUtils.setRepeatMode(MediaPlaybackService.REPEAT_ALL);
        MediaUtils.playAll(service(), ids, 0);
        // Three finishes play through all three tracks; with repeat all the service keeps playing
        // instead of stopping.
        for (int i = 0; i < 3; i++) {
            finishTrack();
        }
        assertTrue("shuffle with repeat all goes round again", service().isPlaying());
    }

    @Test
    public void anUnreadableTrackIsSkipped() throws Exception {
        int[] ids = boundWithThreeTracks(tmp);
        // Setting Alpha's path as the player's data source now throws, so playing from index 0
        // must move on to Beta.
        ShadowMediaPlayer.addException(DataSource.toDataSource(DataStore.getInstance().getAudioPath(ids[0])),
                new IOException("unreadable"));
        MediaUtils.playAll(service(), ids, 0);
        assertTrue(service().isPlaying());
        assertEquals(ids[1], service().getAudioId());
    }

    @Test
    public void theSavedQueueIsBackWhenTheServiceStartsInANewProcess() throws Exception {
        int[] ids = boundWithThreeTracks(tmp);
        Context app = service().getApplicationContext();
        MediaUtils.playAll(app, ids, 1);
        // Without this save the restarted service would find no queue to restore.
        service().onUnbind(new Intent()); // the last screen leaves: the queue is saved
        app.stopService(new Intent(app, MediaPlaybackService.class));
        // Dropping the cached reference in MediaUtils keeps the old instance from being used, as
        // in a new process.
        MediaUtils.sService = null;

        app.startService(new Intent(app, MediaPlaybackService.class));
        // service() now returns the instance made by startService.
        assertNotNull(service());
        assertArrayEquals(ids, service().getQueue());
        assertEquals("Beta", service().getTrackName());
        // A positive duration shows the track was loaded into the player, not only named.
        assertTrue("the track is loaded, ready to play", service().duration() > 0);
    }
}
