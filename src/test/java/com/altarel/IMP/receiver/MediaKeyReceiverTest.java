/*
 * Drives playback through system broadcasts. It binds the playback service with three tracks and
 * starts them from the first. It then sends media-button key presses and an audio-becoming-noisy
 * intent, checking the service's current track and play state after each. Every broadcast is
 * followed by Screens.runApp before anything is checked.
 */
package com.altarel.IMP.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.altarel.IMP.MediaPlaybackService;
import com.altarel.IMP.MediaPlaybackServiceTest;
import com.altarel.IMP.MediaUtils;
import com.altarel.host.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaKeyReceiverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sends one full press as two ACTION_MEDIA_BUTTON broadcasts, key down then key up, each
     * carrying a KeyEvent for keyCode, and calls Screens.runApp once for the pair.
     */
    private static void press(Context app, int keyCode) throws InterruptedException {
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
        Screens.runApp();
    }

    @Test
    public void mediaButtonsAndNoisyAudioCommandTheService() throws Exception {
        int[] ids = MediaPlaybackServiceTest.boundWithThreeTracks(tmp);
        MediaPlaybackService service = MediaPlaybackServiceTest.service();
        Context app = service.getApplicationContext();
        MediaUtils.playAll(app, ids, 0);

        // Starting at ids[0], next moves to ids[1] and previous returns to ids[0]; the headset
        // hook then pauses and play/pause resumes, so the order of presses fixes each expected
        // state.
        press(app, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(ids[1], service.getAudioId());
        press(app, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(ids[0], service.getAudioId());
        press(app, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(service.isPaused());
        press(app, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(service.isPlaying());

        // The noisy-audio intent carries no key event and is sent after playback was resumed
        // above, so isPaused shows that this intent paused it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Screens.runApp();
        assertTrue("unplugged headphones pause", service.isPaused());
    }
}
