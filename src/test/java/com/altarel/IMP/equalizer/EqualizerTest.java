package com.altarel.IMP.equalizer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaPlaybackService;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.activity.music.MusicHost;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {
    private Screens s;

    @Before
    public void setUp() throws Exception {
        MusicHost.start();
        s = MusicHost.home();
    }

    @After
    public void tearDown() {
        BillingManager.IS_PREMIUM = false;
    }

    /** A field of an object, followed through a chain of names. */
    static Object field(Object o, String... names) throws Exception {
        for (String name : names) {
            Class<?> c = o.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    o = f.get(o);
                    break;
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
        }
        return o;
    }

    private static Screens equalizer() throws Exception {
        return new Screens(EqualizerActivity.class, new Intent(RuntimeEnvironment.getApplication(), EqualizerActivity.class));
    }

    @Test
    public void presetsBandsBalancePreampSave() throws Exception {
        // the paid player (Helix) brings the equalizer; billing is set to paid here, in the test
        BillingManager.IS_PREMIUM = true;
        s.tap("songs_button");
        s.tap("TitleTextView#0");
        Object helix = field(MediaUtils.getEqualizer(), "mEqualizer");
        Screens eq = equalizer();
        eq.tap("onButton");
        assertEquals(true, field(helix, "mEnabled"));
        eq.tap("preset_spinner");
        MusicHost.pick(eq, "Bass Booster");
        assertEquals("Bass Booster", ((Button) eq.activity().findViewById(R.id.preset_spinner)).getText().toString());
        assertArrayEquals(new float[] { 6, 3, 1, 0, 0, 0, 0 }, (float[]) field(helix, "mBands"), 0);
        // drag the 63 Hz band to the top
        View band = ((android.view.ViewGroup) eq.activity().findViewById(R.id.bandsLayout)).getChildAt(0).findViewById(R.id.gainSeekBar);
        long t = SystemClock.uptimeMillis();
        band.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 0, 0));
        band.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 0, 0));
        assertEquals(12f, ((float[]) field(helix, "mBands"))[0], 0);
        ((SeekBar) eq.activity().findViewById(R.id.balanceBar)).setProgress(150);
        Object player = field(DeviceServices.get(MediaPlaybackService.class), "mPlayer", "mPlayer", "mMediaPlayer");
        assertEquals(0.5f, shadowOf((android.media.MediaPlayer) player).getRightVolume(), 0.01);
        ((SeekBar) eq.activity().findViewById(R.id.preampBar)).setProgress(15);
        Screens.runApp();
        assertEquals(5f, field(helix, "mPreAmpGain"));
        assertEquals(View.VISIBLE, eq.activity().findViewById(R.id.save_btn).getVisibility());
        eq.tap("save_btn");
        assertTrue(eq.activity() instanceof EqualizerSaveActivity);
        eq.tap("custom2");
        ((EditText) eq.activity().findViewById(R.id.editName2)).setText("Mine");
        eq.tap("save");
        assertEquals("Mine", ((Button) eq.activity().findViewById(R.id.preset_spinner)).getText().toString());
        Cursor c = DataStore.getInstance().getPresetBands();
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        assertEquals("Mine", c.getString(1));
        assertEquals("24,15,13,12,12,12,12,", c.getString(2));
        c.close();
        eq.tap("doneButton");
        assertTrue(eq.activity().isFinishing());
        assertEquals("24,15,13,12,12,12,12,", IMPUtil.getPref(s.activity(), "equalizerBandValues", ""));
        assertEquals(150, IMPUtil.getPref(s.activity(), "equalizerBalance", 0L));
        assertEquals(15, IMPUtil.getPref(s.activity(), "equalizerPreamp", 0L));
        assertTrue(IMPUtil.getPref(s.activity(), "enableEqualizer", false));
    }

    @Test
    public void noEqualizerOnPlainPlayer() throws Exception {
        s.tap("songs_button");
        s.tap("TitleTextView#0");
        assertTrue(MediaUtils.isPlaying());
        assertNull(MediaUtils.getEqualizer());
        assertTrue(equalizer().activity().isFinishing());
    }

    @Test
    public void blankPresetNameIsRefused() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EqualizerSaveActivity.class)
                .putExtra("GAINS", new int[] { 12, 12, 12, 12, 12, 12, 12 })
                .putExtra("CUSTOM_NAMES", new String[] { " ", "Custom 2", "Custom 3" });
        Screens save = new Screens(EqualizerSaveActivity.class, intent);
        save.tap("save");
        assertFalse(save.activity().isFinishing());
        assertEquals(save.activity().getString(R.string.empty_preset), ((android.widget.TextView) save.front().findViewById(android.R.id.message)).getText().toString());
        Cursor c = DataStore.getInstance().getPresetBands();
        assertEquals(0, c.getCount());
        c.close();
    }
}
