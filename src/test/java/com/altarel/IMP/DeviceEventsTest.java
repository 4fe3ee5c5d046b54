/*
 * Drives device events through Robolectric shadows and broadcasts: a phone call that pauses music,
 * the resume music setting that decides whether it comes back, and the SD card being ejected,
 * remounted and unmounted. setUp puts one tagged MP3 on the card, starts the host and opens the
 * Songs list from Home, so each test begins on that list. Each helper changes device state, sends
 * the matching event and then settles the screens before anything is asserted. tearDown resets
 * DeviceServices so services made by one test do not carry into the next.
 */
package com.altarel.IMP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.IMP.home.Home;
import com.altarel.RealPlayer.R;
import com.altarel.host.DeviceServices;
import com.altarel.host.Host;
import com.altarel.host.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** A phone call under the general settings' resume music, and the SD card going and coming back. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {
    /**
     * The screen driver shared by the helpers and tests, made again by setUp before each test.
     */
    private Screens mScreens;

    @Before
    public void setUp() throws Exception {
        Host.start(null);
        // One song, Alpha, under Music/, so the Songs list has a single row at index 0.
        Host.writeMp3(new File(Environment.getExternalStorageDirectory(), "Music/a.mp3"), "Alpha", "Art", "Alb");
        mScreens = Screens.home();
        mScreens.tap("songs_button");
    }

    @After
    public void tearDown() {
        DeviceServices.reset();
    }

    /** A phone call: music pauses, then the call ends. */
    private void call() throws InterruptedException {
        TelephonyManager phone = (TelephonyManager) mScreens.activity().getSystemService(Context.TELEPHONY_SERVICE);
        // Going off-hook should pause playback; settle lets the app handle the state change before
        // isPlaying is read.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        mScreens.settle();
        assertFalse(MediaUtils.isPlaying());
        // Back to idle ends the call; whether music resumes is left to the caller, since it
        // depends on the resume music setting.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        mScreens.settle();
    }

    private void card(String state, String action) throws InterruptedException {
        // The shadow storage state is set before the broadcast, so receivers that read it see the
        // new state.
        ShadowEnvironment.setExternalStorageState(state);
        // The intent's data is the card root as a file URI.
        mScreens.activity().sendBroadcast(new Intent(action, Uri.fromFile(Environment.getExternalStorageDirectory())));
        mScreens.settle();
    }

    private String message() {
        return ((TextView) mScreens.activity().findViewById(R.id.sd_message)).getText().toString();
    }

    @Test
    public void resumeMusicDecidesWhetherMusicGoesOnAfterACall() throws Exception {
        // Playing the only song gives the call something to pause.
        mScreens.tap("TitleTextView#0");
        call();
        // Music resuming after the call shows that resume music is on before the settings are
        // touched.
        assertTrue(MediaUtils.isPlaying());
        mScreens.activity().startActivity(new Intent(mScreens.activity(), GeneralSettings.class));
        mScreens.settle();
        // crossfading is premium: the free settings are resume music and scrobbling
        ListView prefs = ((PreferenceActivity) mScreens.activity()).getListView();
        // Two rows means only the free settings are listed; clicking row 0 changes resume music,
        // so the second call must leave music paused.
        assertEquals(2, prefs.getCount());
        prefs.performItemClick(prefs.getChildAt(0), 0, 0);
        mScreens.back();
        call();
        assertFalse(MediaUtils.isPlaying());
    }

    @Test
    public void anEjectedCardClosesTheDatabaseAndTheScreensFollowIt() throws Exception {
        // Ejecting closes the database, and the open Songs screen shows the no-card message.
        card(Environment.MEDIA_UNMOUNTED, Intent.ACTION_MEDIA_EJECT);
        assertFalse(DataStore.isDBInitialized());
        assertEquals("No SD card. Insert an SD card to play music.", message());
        // back in: the music screen opens the database again and lists the songs
        card(Environment.MEDIA_MOUNTED, Intent.ACTION_MEDIA_SCANNER_FINISHED);
        assertTrue(DataStore.isDBInitialized());
        assertTrue(mScreens.activity().findViewById(R.id.TitleTextView).isShown());
        mScreens.back();
        // the download manager closes when the card goes
        mScreens.tap("menu:dmanager");
        // Unmounting while the download manager is open must return to Home and close the database
        // again.
        card(Environment.MEDIA_UNMOUNTED, Intent.ACTION_MEDIA_UNMOUNTED);
        assertEquals(Home.class, mScreens.activity().getClass());
        assertFalse(DataStore.isDBInitialized());
        // and without a card Home shows NoSDCard in their place
        for (String tap : new String[] { "menu:dmanager", "songs_button" }) {
            mScreens.tap(tap);
            assertEquals("The SD card is missing.", message());
            mScreens.back();
        }
    }
}
