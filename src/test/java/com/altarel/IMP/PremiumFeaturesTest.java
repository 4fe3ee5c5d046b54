/*
 * Checks paid features with the songs MusicHost sets up: the equalizer screen driving the player's
 * bands, balance and preamp and saving a custom preset, crossfade handing playback to a second
 * player near a track's end, and editing a song's tags and artwork. Each test sets what it needs
 * directly, the billing flag or the crossfade preferences, and starts screens with explicit
 * intents. Private fields of the service, player and equalizer are read through MusicHost.field,
 * so the asserts see the values the screens applied, not only what the views show. tearDown sets
 * the billing flag back to false.
 */
package com.altarel.IMP;

import static com.altarel.IMP.activity.music.MusicHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Premium features behind their gate: screens started directly, crossfade set as GeneralSettings would. */
@RunWith(RobolectricTestRunner.class)
public class PremiumFeaturesTest {
    @Before
    public void setUp() throws Exception {
        // The library named below (Song A1, Song A2, Band A) is whatever MusicHost.start sets up.
        MusicHost.start();
    }

    @After
    public void tearDown() {
        // IS_PREMIUM is a static field, so without this reset it would stay true for later tests
        // in the same JVM.
        BillingManager.IS_PREMIUM = false;
    }

    private static String text(Screens s, int id) {
        return ((TextView) s.activity().findViewById(id)).getText().toString();
    }

    private static void type(Screens s, int id, String text) {
        ((TextView) s.activity().findViewById(id)).setText(text);
    }

    private static Object player() throws Exception {
        // The service's private mPlayer; the tests go further into its mPlayer and mNextPlayer
        // fields.
        return field(DeviceServices.get(MediaPlaybackService.class), "mPlayer");
    }

    @Test
    public void equalizerPresetsBandsSave() throws Exception {
        // the paid player (Helix) brings the equalizer: billing is set to paid here, in the test
        BillingManager.IS_PREMIUM = true;
        MusicHost.play();
        // The equalizer object held by what MediaUtils returns; its mBands and mPreAmpGain hold
        // the values applied.
        Object helix = field(MediaUtils.getEqualizer(), "mEqualizer");
        Screens eq = new Screens(EqualizerActivity.class, new Intent(RuntimeEnvironment.getApplication(), EqualizerActivity.class));
        eq.tap("onButton");
        eq.tap("preset_spinner");
        eq.choose("Bass Booster");
        // Choosing the preset writes its seven band gains straight into the player's equalizer.
        assertArrayEquals(new float[] { 6, 3, 1, 0, 0, 0, 0 }, (float[]) field(helix, "mBands"), 0);
        ViewGroup bands = eq.activity().findViewById(R.id.bandsLayout);
        ((SeekBar) bands.getChildAt(0).findViewById(R.id.gainSeekBar)).setProgress(24);
        // Progress sits 12 above the gain: 24 gives 12 here, and the saved row below shows gains
        // 3, 1 and 0 as 15, 13 and 12.
        assertEquals(12f, ((float[]) field(helix, "mBands"))[0], 0);
        ((SeekBar) eq.activity().findViewById(R.id.balanceBar)).setProgress(150);
        // Balance progress 150 leaves the right channel at half volume, read from the shadow of
        // the media player inside the player.
        assertEquals(0.5f, shadowOf((MediaPlayer) field(player(), "mPlayer", "mMediaPlayer")).getRightVolume(), 0.01);
        ((SeekBar) eq.activity().findViewById(R.id.preampBar)).setProgress(15);
        eq.tap("doneButton");
        eq.tap("custom2");
        type(eq, R.id.editName2, "Mine");
        eq.tap("save");
        assertEquals("Mine", text(eq, R.id.preset_spinner));
        Cursor c = DataStore.getInstance().getPresetBands();
        c.moveToFirst();
        // The saved row holds id 1, the typed name, and the seven band progress values each
        // followed by a comma.
        assertEquals("1 Mine 24,15,13,12,12,12,12,", c.getInt(0) + " " + c.getString(1) + " " + c.getString(2));
        eq.tap("doneButton");
        // Done also stores the current band values in preferences under equalizerBandValues.
        assertEquals("24,15,13,12,12,12,12,", IMPUtil.getPref(eq.activity(), "equalizerBandValues", ""));
        // The preamp progress of 15 set above is applied as a gain of 5.
        assertEquals(5f, field(helix, "mPreAmpGain"));
    }

    @Test
    public void crossfadeFadesNextTrackInOverTheEnd() throws Exception {
        IMPUtil.setPref(RuntimeEnvironment.getApplication(), "RealPlayer.general.setting.crossfading_music_key", true);
        IMPUtil.setPref(RuntimeEnvironment.getApplication(), "RealPlayer.general.setting.crossfading_seconds_key", 3000L);
        MusicHost.play();
        // With a crossfade value of 3000, the next song should start once under 3 s remain:
        // seeking 5 s before the end and idling 3 s leaves 2 s.
        MediaUtils.seek(MediaUtils.getDuration() - 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // 2 s before Song A1 ends Song A2 has started, on the other player
        MultiPlayer next = (MultiPlayer) field(player(), "mPlayer"), first = (MultiPlayer) field(player(), "mNextPlayer");
        // After the handoff mPlayer holds the incoming player and mNextPlayer the outgoing one,
        // hence the swapped names.
        assertEquals("Song A2", MediaUtils.getTitle());
        assertTrue(next.isPlaying() && first.isPlaying());
        // A left volume below 1 on the incoming player shows it is still fading in.
        assertTrue(shadowOf((MediaPlayer) field(next, "mMediaPlayer")).getLeftVolume() < 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three more seconds pass the end of the first song, so its player has stopped.
        assertFalse(first.isPlaying());
    }

    @Test
    public void editTagsGetInfoPickArtwork() throws Exception {
        // A PNG on the card that the artwork picker lists as its first thumbnail.
        File photo = new File(Constants.SD_PATH, "DCIM/cover.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Screens.home();
        Screens e = new Screens(MetadataEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MetadataEditActivity.class).putExtra(MetadataEditActivity.KEY_AUDIO_ID, id("Song A2")));
        // Title and artist are emptied, so their values after the lookup come from the chosen info
        // result.
        type(e, R.id.songEditText, "");
        type(e, R.id.artistEditText, "");
        e.tap("getInfoButton");
        e.choose("Band A");
        e.tap("button1");
        // Confirming the lookup fills the title back in as Song A2.
        assertEquals("Song A2", text(e, R.id.songEditText));
        type(e, R.id.genreEditText, "Jazz");
        e.tap("editArtworkButton");
        e.tap("thumbnail#0");
        e.tap("saveButton");
        // The saved record joins the looked-up title and artist with the typed genre, and the
        // album's art path is the picked PNG.
        RealMediaStore.MediaFile m = DataStore.getInstance().getAudioById(id("Song A2"));
        assertEquals("Song A2 Band A Jazz", m.getTitle() + " " + m.getArtist() + " " + m.getGenre());
        assertEquals(photo.getPath(), DataStore.getInstance().getAlbumArtByAlbumId(m.getAlbumId()));
    }
}
