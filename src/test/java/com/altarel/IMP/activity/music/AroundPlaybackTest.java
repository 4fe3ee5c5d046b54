/*
 * Tests what surrounds playback outside the app's own lists: home screen widgets, media button
 * keys and the media info broadcast, the headphone unplug broadcast, the lock-screen player shown
 * on screen off, and logging in so a played track is scrobbled. WidgetHost shadows
 * AppWidgetManager so that an update sent for a provider is applied to each widget id of that
 * provider, which lets the test read each widget's views. MusicHost.start sets up the library
 * before each test, and key() sends one full button press, down then up, then lets the app run
 * before the caller asserts.
 */
package com.altarel.IMP.activity.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.SamsungReceiver;
import com.altarel.RealPlayer.R;
import com.altarel.host.LastFmServer;
import com.altarel.host.Screens;
import com.altarel.util.IMPUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers WidgetHost in place of the default AppWidgetManager shadow for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AroundPlaybackTest.WidgetHost.class)
public class AroundPlaybackTest {
    /** The home screen's part: an update for a provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // The provider form forwards to the ids form with every id made for that provider.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Before
    public void setUp() throws Exception {
        MusicHost.start();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void key(Context c, int code) throws InterruptedException {
        // Each press is a down broadcast followed by an up broadcast carrying the same key code.
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            c.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        }
        Screens.runApp();
    }

    @Test
    public void widgetsKeysAndNowPlayingBroadcast() throws Exception {
        // Collects each media info broadcast; the test reads the last one and, after clearing,
        // counts them.
        final List<Intent> infos = new ArrayList<>();
        Screens s = Screens.home();
        Context c = s.activity();
        c.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                infos.add(i);
            }
        }, new IntentFilter(SamsungReceiver.SEND_MEDIA_INFO));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(c));
        // Two widgets from different providers, so each update is checked on the layout of its own
        // provider.
        int small = widgets.createWidget(RPWidgetProvider.class, R.layout.widget_layout);
        int large = widgets.createWidget(RPLargeWidgetProvider.class, R.layout.widget_layout2);
        MusicHost.songs(s);
        s.tap("TitleTextView#0");
        // Next from the first song moves to Song A2.
        key(c, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Song A2", text(widgets.getViewFor(small), R.id.widget_song_title));
        // The last info broadcast carries a content URI for the current song; querying its title
        // column confirms Song A2.
        Cursor song = c.getContentResolver().query((Uri) infos.get(infos.size() - 1).getParcelableExtra("mediauri"),
                new String[] { "title" }, null, null, null);
        song.moveToFirst();
        assertEquals("Song A2", song.getString(0));
        // Next pressed on the small widget shows up on the large one, so both providers receive
        // the update.
        widgets.getViewFor(small).findViewById(R.id.NextTrackButton).performClick();
        Screens.runApp();
        assertEquals("Song B1", text(widgets.getViewFor(large), R.id.widget_song_title));
        widgets.getViewFor(large).findViewById(R.id.PlayPauseButton).performClick();
        Screens.runApp();
        // Pausing from the widget also sends an info broadcast marked isStop.
        assertTrue(!MediaUtils.isPlaying() && infos.get(infos.size() - 1).getBooleanExtra("isStop", false));
        // The headset hook key resumes playback after the pause.
        key(c, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(MediaUtils.isPlaying());
        // Becoming noisy, as when headphones are unplugged, pauses playback.
        c.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Screens.runApp();
        assertFalse(MediaUtils.isPlaying());
        infos.clear();
        // The play status command answers with exactly one info broadcast.
        c.sendBroadcast(new Intent("com.RealPlayer.music.musicservicecommand.checkplaystatus"));
        Screens.runApp();
        assertEquals(1, infos.size());
    }

    @Test
    public void lockScreenPlayerOnScreenOff() throws Exception {
        Screens s = MusicHost.play();
        // Screen off during playback brings up the lock-screen player, whose buttons the next taps
        // use.
        s.activity().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        s.settle();
        s.tap("NextTrackButton");
        // The title is read through the window's decor view, from the lock-screen player's own
        // window.
        assertEquals("Song A2", text(s.activity().getWindow().getDecorView(), R.id.TitleText));
        s.tap("PlayPauseButton");
        assertFalse(MediaUtils.isPlaying());
        s.tap("UnlockButton");
        assertTrue(s.activity() instanceof NowPlaying);
    }

    @Test
    public void loginThenScrobblePlayedTrack() throws Exception {
        // The server is stopped in finally, so it closes even when an assert fails.
        LastFmServer lastfm = LastFmServer.start();
        try {
            Screens s = Screens.home();
            s.tap("menu:setting_home");
            s.tap("android:title#1");
            s.tap("username_text=tester");
            s.tap("password_text=secret");
            // Scrobbling stays off until the login dialog is confirmed.
            assertFalse(IMPUtil.getPref(s.activity(), "RealPlayer.general.setting.scrobbling_music_key", false));
            s.tap("button1");
            assertTrue(IMPUtil.getPref(s.activity(), "RealPlayer.general.setting.scrobbling_music_key", false));
            s.back();
            MusicHost.songs(s);
            s.tap("TitleTextView#0");
            // the service scrobbles 8 seconds after the track starts; the server takes only its session key
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            String scrobble = "last.fm track.scrobble: Band A - Song A1 (tester)";
            // The request reaches the server asynchronously, so its log is polled up to 100 times
            // at 100 ms, about 10 s in all.
            for (int i = 0; i < 100 && !lastfm.told().contains(scrobble); i++) {
                Thread.sleep(100);
            }
            assertTrue(lastfm.told().toString(), lastfm.told().contains(scrobble));
        } finally {
            lastfm.stop();
        }
    }
}
