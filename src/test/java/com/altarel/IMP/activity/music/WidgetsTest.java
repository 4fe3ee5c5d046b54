package com.altarel.IMP.activity.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.altarel.IMP.MediaUtils;
import com.altarel.RealPlayer.R;
import com.altarel.host.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.ShadowWidgetHost.class)
public class WidgetsTest {
    /** The home screen's part: an update for a provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private Screens s;

    @Before
    public void setUp() throws Exception {
        MusicHost.start();
        s = MusicHost.home();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetsShowTrackAndDriveService() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int small = widgets.createWidget(RPWidgetProvider.class, R.layout.widget_layout);
        int large = widgets.createWidget(RPLargeWidgetProvider.class, R.layout.widget_layout2);
        Screens.runApp();
        assertEquals(s.activity().getString(R.string.app_name), text(widgets.getViewFor(small), R.id.widget_song_title));
        s.tap("songs_button");
        s.tap("TitleTextView#0");
        assertTrue(MediaUtils.isPlaying());
        String first = MediaUtils.getTitle();
        assertEquals(first, text(widgets.getViewFor(small), R.id.widget_song_title));
        assertEquals(first, text(widgets.getViewFor(large), R.id.widget_song_title));
        widgets.getViewFor(small).findViewById(R.id.NextTrackButton).performClick();
        Screens.runApp();
        assertNotEquals(first, MediaUtils.getTitle());
        assertEquals(MediaUtils.getTitle(), text(widgets.getViewFor(large), R.id.widget_song_title));
        widgets.getViewFor(large).findViewById(R.id.PlayPauseButton).performClick();
        Screens.runApp();
        assertFalse(MediaUtils.isPlaying());
    }

    @Test
    public void unlockScreenOnScreenOff() throws Exception {
        s.activity().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        s.settle();
        assertFalse(s.activity() instanceof UnlockScreenActivity);
        s.tap("songs_button");
        s.tap("TitleTextView#0");
        s.activity().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        s.settle();
        assertTrue(s.activity() instanceof UnlockScreenActivity);
        View screen = s.activity().getWindow().getDecorView();
        assertEquals(MediaUtils.getTitle(), text(screen, R.id.TitleText));
        assertEquals(MediaUtils.getArtist() + " - Album " + MediaUtils.getArtist().substring(5), text(screen, R.id.TopText));
        String first = MediaUtils.getTitle();
        s.tap("NextTrackButton");
        assertNotEquals(first, MediaUtils.getTitle());
        assertEquals(MediaUtils.getTitle(), text(screen, R.id.TitleText));
        s.tap("PlayPauseButton");
        assertFalse(MediaUtils.isPlaying());
        s.tap("UnlockButton");
        assertTrue(s.activity() instanceof NowPlaying);
    }

    @Test
    public void nowPlayingBroadcast() throws Exception {
        final java.util.List<Intent> infos = new java.util.ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver() {
            public void onReceive(android.content.Context c, Intent i) {
                infos.add(i);
            }
        }, new android.content.IntentFilter(com.altarel.IMP.SamsungReceiver.SEND_MEDIA_INFO));
        s.tap("songs_button");
        s.tap("TitleTextView#2");
        System.out.println("== infos " + infos.size());
        Intent last = infos.get(infos.size() - 1);
        android.net.Uri uri = last.getParcelableExtra("mediauri");
        System.out.println("== " + uri + " " + last.getExtras() + " " + MediaUtils.getTitle() + " " + MediaUtils.getAudioId());
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        System.out.println("== row " + c.getString(c.getColumnIndex("title")));
        c = RuntimeEnvironment.getApplication().getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) System.out.println("== ms " + c.getInt(c.getColumnIndex("_id")) + " " + c.getString(c.getColumnIndex("title")) + " ds " + MusicHost.id(c.getString(c.getColumnIndex("title"))));
    }
}
