/*
 * Drives the now playing screens under Robolectric with native graphics. Most tests write three
 * songs with threeSongs, start at Home, open the Songs view and play a row through play, then tap
 * controls. They check both the screen texts and the player state read back from MediaUtils and
 * DataStore. Rating, ringtone, share and search similar go through the bar or the menu, and their
 * results are checked in the library, the system MediaStore, the started intent or the next
 * screen. writeMp3WithArt builds an MP3 with a hand-made ID3 tag carrying a picture, so album art
 * and a shorter duration can be checked.
 */
package com.altarel.IMP.activity.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.activity.search.SearchActivity;
import com.altarel.IMP.home.Home;
import com.altarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The now playing screens: transport, the queue, rating, ringtone, share, search similar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NowPlayingTest extends MusicScreensTest {

    /** Plays the song at this row of the Songs view; NowPlaying is in front. */
    private void play(int row) throws Exception {
        // home() sets mScreens, which tap, text and texts all read. Rows count from 0 in Songs
        // order: Alpha, Beta, Gamma.
        home();
        mScreens.tap("songs_button");
        mScreens.tap("TitleTextView#" + row);
        // Fails at once if the tap did not bring NowPlaying to the front, so later failures are
        // not about being on the wrong screen.
        assertTrue(mScreens.activity() instanceof NowPlaying);
    }

    @Test
    public void showsTheTrackAndDrivesThePlayer() throws Exception {
        threeSongs();
        // Overwrites Alpha's file from threeSongs with one that has the same tags, a red picture
        // and half the audio.
        writeMp3WithArt(new File(CARD, "Music/a.mp3"), "Alpha", "Band A", "Album One", 0xffff0000);
        play(0);
        assertEquals("Alpha", text("TitleText"));
        // TopText joins the artist and the album with " - ".
        assertEquals("Band A - Album One", text("TopText"));
        // the length of its frames
        assertEquals("0:30", text("DurationTextView"));
        Bitmap art = ((BitmapDrawable) ((ImageView) mScreens.activity().findViewById(id("AlbumArtImageView"))).getDrawable()).getBitmap();
        // The 8 by 8 picture is one colour, so any inner pixel such as (1,1) must be the opaque
        // red it was written with.
        assertEquals(0xffff0000, art.getPixel(1, 1));

        mScreens.tap("NextTrackButton");
        assertEquals("Beta", text("TitleText"));
        // The player's audio id must equal Beta's library id, not just show its title.
        assertEquals(songId("Beta"), MediaUtils.getAudioId());
        mScreens.tap("PreviousTrackButton");
        assertEquals("Alpha", text("TitleText"));

        // Two taps pause and then resume.
        mScreens.tap("PlayPauseButton");
        assertFalse(MediaUtils.isPlaying());
        mScreens.tap("PlayPauseButton");
        assertTrue(MediaUtils.isPlaying());

        SeekBar bar = (SeekBar) mScreens.activity().findViewById(id("TimeSeekBar"));
        // setProgress alone does not report a finished drag, so the listener's onStopTrackingTouch
        // is called by hand to make the activity seek.
        bar.setProgress(50);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        mScreens.settle();
        // On the 30 s track, progress 50 is expected to land near 15 s; the window up to 18 s
        // leaves room for playback moving on, and the position text must read 0:1x.
        assertTrue(MediaUtils.getPosition() > 15000 && MediaUtils.getPosition() < 18000);
        assertTrue(text("PositionTextView").startsWith("0:1"));

        // One tap each is expected to set shuffle mode 1 and repeat mode 2 in MediaUtils.
        mScreens.tap("shuffleButton");
        assertEquals(1, MediaUtils.getShuffleMode());
        mScreens.tap("repeatButton");
        assertEquals(2, MediaUtils.getRepeatMode());
    }

    @Test
    public void queueListPlaysThePickedTrack() throws Exception {
        threeSongs();
        play(0);
        // The queue screen leaves the playing row unnumbered: Alpha shows bare while the others
        // read "2.  Beta" and "3.  Gamma", with two spaces after the dot.
        mScreens.tap("PlaylistView");
        assertTrue(mScreens.activity() instanceof NowPlayingList);
        assertEquals(Arrays.asList("Alpha", "2.  Beta", "3.  Gamma"), texts("now_playing_SongTitle"));
        // After row 2 is tapped and Gamma plays, Gamma loses its number and Alpha gains "1.  ".
        mScreens.tap("now_playing_SongTitle#2");
        assertEquals(songId("Gamma"), MediaUtils.getAudioId());
        assertEquals(Arrays.asList("1.  Alpha", "2.  Beta", "Gamma"), texts("now_playing_SongTitle"));
    }

    /**
     * Sends the key to the activity's own onKeyDown rather than through Screens, so the activity's
     * back handling decides what is popped.
     */
    private void pressBack() throws InterruptedException {
        mScreens.activity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mScreens.settle();
    }

    /**
     * Each press is a separate key-down sent to the bar itself, with no key-up.
     */
    private void press(RatingBar bar, int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            bar.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
    }

    @Test
    public void ratingIsStoredAndListedInTopRated() throws Exception {
        threeSongs();
        play(1);
        // Four right presses from no rating must give four stars in DataStore, so the bar writes
        // the rating straight through.
        press((RatingBar) mScreens.activity().findViewById(id("AudioRatingBar")), KeyEvent.KEYCODE_DPAD_RIGHT, 4);
        assertEquals(4, DataStore.getInstance().getAudioById(songId("Beta")).getRating());
        // Two backs leave NowPlaying and the Songs view for Home.
        mScreens.back();
        mScreens.back();
        mScreens.tap("playlists_button");
        // The third playlist row counts one song, Beta being the only rated song.
        assertEquals("1 song", texts("PlaylistNumTracks").get(2));
        mScreens.tap("Playlist#2");
        assertEquals(Arrays.asList("0 songs", "1 song", "0 songs", "0 songs", "0 songs", "2 songs"), texts("RightTextView"));
        // Row 1 is the one counting a single song; opening it titles the screen "4 stars" and
        // lists only Beta.
        mScreens.tap("TitleTextView#1");
        assertEquals("4 stars", text("TitleText"));
        assertEquals(Arrays.asList("Beta"), texts("TitleTextView"));
        mScreens.back();
        // the back key pops the view stack to the playlists, then leaves
        pressBack();
        // After one back key the playlists list is on screen again, with its third row titled
        // Favorites.
        assertEquals("Favorites", texts("Playlist").get(2));
        pressBack();
        assertTrue(mScreens.activity() instanceof Home);
    }

    @Test
    public void ratingStaysWithinNoneToFiveStars() throws Exception {
        threeSongs();
        play(1);
        RatingBar bar = (RatingBar) mScreens.activity().findViewById(id("AudioRatingBar"));
        // Seven right presses stop at five stars and six left presses stop at zero, so the rating
        // is held within 0 to 5.
        press(bar, KeyEvent.KEYCODE_DPAD_RIGHT, 7);
        assertEquals(5, DataStore.getInstance().getAudioById(songId("Beta")).getRating());
        press(bar, KeyEvent.KEYCODE_DPAD_LEFT, 6);
        assertEquals(0, DataStore.getInstance().getAudioById(songId("Beta")).getRating());
        // A rating of 0 counts as unrated: no song is rated, and all three songs count as
        // zero-rated.
        assertEquals(0, DataStore.getInstance().getRatedAudioCount());
        assertEquals(3, DataStore.getInstance().getAudioCountByZeroRating());
    }

    @Test
    public void menuSetsTheSongAsRingtone() throws Exception {
        threeSongs();
        // Row 2 is Gamma, so both the toast and the ringtone must name Gamma.
        play(2);
        mScreens.tap("menu:addAsRingtone");
        assertEquals("Gamma is now your ringtone.", ShadowToast.getTextOfLatestToast());
        // Queries the system MediaStore, not DataStore, for rows flagged as ringtone; the first
        // must carry Gamma's library id, so the two ids must agree.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.IS_RINGTONE + " = 1", null, null);
        assertTrue(c.moveToFirst());
        assertEquals(songId("Gamma"), c.getInt(0));
        c.close();
        // The system default ringtone must be Gamma's content URI built from that same id.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId("Gamma")),
                RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void menuSharesTheSongThroughTheChosenApp() throws Exception {
        threeSongs();
        Host.sendApp("audio/*", "org.example", "org.example.Mailer", "Mailer");
        play(0);
        mScreens.tap("menu:share");
        // The apps list is looked up on mScreens.front() rather than on the activity.
        ListView apps = (ListView) mScreens.front().findViewById(id("apps_list"));
        assertEquals("Mailer", ((TextView) apps.getChildAt(0).findViewById(id("app_name"))).getText().toString());
        // Clicking row 0 must start ACTION_SEND aimed at the Mailer class, with Alpha's content
        // URI as the stream extra.
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        Intent sent = shadowOf(mScreens.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.Mailer", sent.getComponent().getClassName());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId("Alpha")),
                sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void menuSearchesSimilarByArtist() throws Exception {
        threeSongs();
        play(2);
        mScreens.tap("menu:searchSimilar");
        assertTrue(mScreens.activity() instanceof SearchActivity);
        // The query is the playing song's artist, Band B for Gamma.
        assertEquals("Band B", mScreens.activity().getIntent().getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void deletingThePlayingTrackRemovesItEverywhere() throws Exception {
        threeSongs();
        home();
        mScreens.tap("genres_button");
        mScreens.tap("TitleTextView#0");
        // Plays the genre's second row; back then returns to its list, where Beta is deleted from
        // the context menu.
        mScreens.tap("TitleTextView#1");
        // Beta's id is read before the delete, since songId throws once no song has that title.
        int beta = songId("Beta");
        mScreens.back();
        contextMenu("Beta", "Delete");
        // button1 confirms the delete dialog.
        mScreens.tap("button1");
        // The delete must remove the file, the list row, the queue entry and the library path, and
        // move playback on to Gamma, the track after Beta.
        assertFalse(new File(CARD, "Music/b.mp3").exists());
        assertEquals(Arrays.asList("Alpha", "Gamma"), texts("TitleTextView"));
        assertArrayEquals(new int[] { songId("Alpha"), songId("Gamma") }, MediaUtils.getCurrentPlaylist());
        assertEquals(songId("Gamma"), MediaUtils.getAudioId());
        assertEquals(null, DataStore.getInstance().getAudioPath(beta));
    }

    /** An MP3 of 30 s (half the frames Host.writeMp3 writes) with title, artist, album and a one-colour PNG picture. */
    private static void writeMp3WithArt(File file, String title, String artist, String album, int colour) throws Exception {
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Each text frame's value starts with a zero encoding byte. The APIC value holds its MIME
        // type and an empty description, each ended by a zero, around a one-byte picture type, and
        // then the PNG bytes.
        String[][] tags = { { "TIT2", "\0" + title }, { "TPE1", "\0" + artist }, { "TALB", "\0" + album },
                { "APIC", "\0image/png\0\3\0" + png.toString("ISO-8859-1") } };
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (String[] tag : tags) {
            // The PNG bytes became a String as ISO-8859-1, one char per byte, so encoding back
            // with the same charset restores them exactly.
            byte[] data = tag[1].getBytes(StandardCharsets.ISO_8859_1);
            frames.write(tag[0].getBytes(StandardCharsets.ISO_8859_1));
            // After putInt, the 6-byte buffer holds the 4-byte big-endian size and then two zero
            // flag bytes, the rest of an ID3v2.3 frame header. The size counts only the value
            // bytes.
            frames.write(ByteBuffer.allocate(6).putInt(data.length).array());
            frames.write(data);
        }
        // A plain MP3 without tags supplies the audio bytes; the same file is then overwritten.
        byte[] audio = Files.readAllBytes(Host.writeMp3(file, null, null, null).toPath());
        int n = frames.size();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Tag header: "ID3", version 3.0, no flags, then the frames' length as a syncsafe
            // number in four 7-bit groups. For example, n = 300 gives the bytes 0, 0, 2, 44.
            out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f),
                    (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f) });
            frames.writeTo(out);
            // Only the first half of the plain MP3's bytes follows the tag, which gives the 0:30
            // duration the test expects.
            out.write(audio, 0, audio.length / 2);
        }
    }
}
