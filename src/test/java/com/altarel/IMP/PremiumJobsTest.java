package com.altarel.IMP;

import static com.altarel.IMP.activity.music.MusicHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altarel.IMP.activity.music.MusicHost;
import com.altarel.IMP.com.Constants;
import com.altarel.IMP.equalizer.EqualizerActivity;
import com.altarel.IMP.metadata.MetadataEditActivity;
import com.altarel.RealPlayer.R;
import com.altarel.billing.BillingManager;
import com.altarel.host.DeviceServices;
import com.altarel.host.Screens;
import com.altarel.util.IMPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Equalizer, crossfade and metadata editing stay premium (Constants.DisablePremiumFeatures):
 * their screens are started directly and crossfade's settings stored as GeneralSettings' premium
 * branch stores them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PremiumJobsTest {
    @Before
    public void setUp() throws Exception {
        MusicHost.start();
    }

    @After
    public void tearDown() {
        BillingManager.IS_PREMIUM = false;
    }

    private static Screens start(Class<? extends android.app.Activity> type, Intent intent) throws Exception {
        return new Screens(type, intent.setClass(RuntimeEnvironment.getApplication(), type));
    }

    private static String text(Screens s, int id) {
        return ((TextView) s.activity().findViewById(id)).getText().toString();
    }

    @Test
    public void equalizerPresetsBandsSave() throws Exception {
        // the paid player (Helix) brings the equalizer: billing is set to paid here, in the test
        BillingManager.IS_PREMIUM = true;
        MusicHost.play();
        Object helix = field(MediaUtils.getEqualizer(), "mEqualizer");
        Screens eq = start(EqualizerActivity.class, new Intent());
        eq.tap("onButton");
        assertEquals(true, field(helix, "mEnabled"));
        eq.tap("preset_spinner");
        pick(eq, "Bass Booster");
        assertArrayEquals(new float[] { 6, 3, 1, 0, 0, 0, 0 }, (float[]) field(helix, "mBands"), 0);
        // the 63 Hz band dragged to the top
        ViewGroup bands = eq.activity().findViewById(R.id.bandsLayout);
        SeekBar band = bands.getChildAt(0).findViewById(R.id.gainSeekBar);
        long t = SystemClock.uptimeMillis();
        band.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 0, 0));
        band.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 0, 0));
        assertEquals(12f, ((float[]) field(helix, "mBands"))[0], 0);
        ((SeekBar) eq.activity().findViewById(R.id.balanceBar)).setProgress(150);
        Object player = field(DeviceServices.get(MediaPlaybackService.class), "mPlayer", "mPlayer", "mMediaPlayer");
        assertEquals(0.5f, shadowOf((MediaPlayer) player).getRightVolume(), 0.01);
        ((SeekBar) eq.activity().findViewById(R.id.preampBar)).setProgress(15);
        eq.tap("save_btn");
        eq.tap("custom2");
        ((EditText) eq.activity().findViewById(R.id.editName2)).setText("Mine");
        eq.tap("save");
        assertEquals("Mine", text(eq, R.id.preset_spinner));
        Cursor c = DataStore.getInstance().getPresetBands();
        c.moveToFirst();
        assertEquals("1 Mine 24,15,13,12,12,12,12,", c.getInt(0) + " " + c.getString(1) + " " + c.getString(2));
        eq.tap("doneButton");
        assertEquals("24,15,13,12,12,12,12,", IMPUtil.getPref(eq.activity(), "equalizerBandValues", ""));
        assertEquals(150, IMPUtil.getPref(eq.activity(), "equalizerBalance", 0L));
        assertEquals(5f, field(helix, "mPreAmpGain"));
        assertTrue(IMPUtil.getPref(eq.activity(), "enableEqualizer", false));
    }

    /** Plays Song A1 from 5 s before its end, with crossfade on or off, for 3 s. */
    private static MultiPlayer[] playToTheEnd(boolean crossfade) throws Exception {
        Screens s = MusicHost.home();
        IMPUtil.setPref(s.activity(), "RealPlayer.general.setting.crossfading_music_key", crossfade);
        IMPUtil.setPref(s.activity(), "RealPlayer.general.setting.crossfading_seconds_key", 3000L);
        MusicHost.songs(s);
        s.tap("TitleTextView#0");
        MediaUtils.seek(MediaUtils.getDuration() - 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Object player = field(DeviceServices.get(MediaPlaybackService.class), "mPlayer");
        return new MultiPlayer[] { (MultiPlayer) field(player, "mPlayer"), (MultiPlayer) field(player, "mNextPlayer") };
    }

    private static float volume(MultiPlayer p) throws Exception {
        return shadowOf((MediaPlayer) field(p, "mMediaPlayer")).getLeftVolume();
    }

    @Test
    public void crossfadeFadesNextTrackInOverTheEnd() throws Exception {
        MultiPlayer[] p = playToTheEnd(true);
        assertEquals("Song A2", MediaUtils.getTitle());
        assertTrue(p[0].getPath().endsWith("a2.mp3") && p[0].isPlaying() && p[1].isPlaying());
        assertTrue(volume(p[0]) > 0 && volume(p[0]) < 1 && volume(p[1]) > 0 && volume(p[1]) < 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(p[1].isPlaying());
        assertEquals(1f, volume(p[0]), 0);
    }

    @Test
    public void editTagsGetInfoPickArtwork() throws Exception {
        File photo = new File(Constants.SD_PATH, "DCIM/cover.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowStatFs.registerStats(new File(Constants.SD_PATH), 100000, 50000, 50000);
        MusicHost.home();
        int a2 = id("Song A2");
        Screens e = start(MetadataEditActivity.class, new Intent().putExtra(MetadataEditActivity.KEY_AUDIO_ID, a2));
        assertEquals("Album A", text(e, R.id.albumEditText));
        ((EditText) e.activity().findViewById(R.id.songEditText)).setText("");
        ((EditText) e.activity().findViewById(R.id.artistEditText)).setText("");
        e.tap("getInfoButton");
        pick(e, "Band A");
        e.tap("button1");
        assertEquals("Song A2", text(e, R.id.songEditText));
        assertEquals("Band A", text(e, R.id.artistEditText));
        ((EditText) e.activity().findViewById(R.id.genreEditText)).setText("Jazz");
        e.tap("editArtworkButton");
        e.tap("thumbnail#0");
        e.tap("saveButton");
        assertTrue(e.activity().isFinishing());
        RealMediaStore.MediaFile m = DataStore.getInstance().getAudioById(a2);
        assertEquals("Song A2 Band A Jazz", m.getTitle() + " " + m.getArtist() + " " + m.getGenre());
        assertEquals(photo.getPath(), DataStore.getInstance().getAlbumArtByAlbumId(m.getAlbumId()));
    }

    @Test
    public void unreadableFileIsNoMatch() throws Exception {
        MusicHost.home();
        int b1 = id("Song B1");
        new File(DataStore.getInstance().getAudioPath(b1)).delete();
        Screens e = start(MetadataEditActivity.class, new Intent().putExtra(MetadataEditActivity.KEY_AUDIO_ID, b1));
        e.tap("getInfoButton");
        assertEquals(e.activity().getString(R.string.meta_get_info_no_match), ShadowToast.getTextOfLatestToast());
        assertEquals("Song B1", text(e, R.id.songEditText));
    }
}
