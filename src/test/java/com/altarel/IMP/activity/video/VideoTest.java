/*
 * Robolectric tests that drive the video screens from Home's videos button: the folder list, a
 * folder's video list and the player. They check the texts on screen, files on the card, DataStore
 * entries and the state of the shadow MediaPlayer. setUp writes two small files under Movies and
 * gives only one.mp4 a duration. It also records every MediaPlayer the shadow creates, so
 * current() and assertPlaying inspect the newest one. The tests call surfaceCreated after opening
 * the player and before checking it, because the test window system makes no surfaces of its own.
 */
package com.altarel.IMP.activity.video;

import static com.altarel.IMP.activity.video.VideoHost.file;
import static com.altarel.host.Screens.home;
import static com.altarel.IMP.activity.video.VideoHost.screen;
import static com.altarel.IMP.activity.video.VideoHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.altarel.IMP.DataStore;
import com.altarel.RealPlayer.R;
import com.altarel.billing.BillingManager;
import com.altarel.host.Host;
import com.altarel.host.Screens;
import com.zaldevel.ndkplayer.HelixMediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The videos by folder from Home's videos button, and the video player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {
    /**
     * Filled by the create listener in setUp, in creation order. Each new player, such as the one
     * for the next track or a reopened video, becomes the last entry and so the one current()
     * returns.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();
    private File mOne;
    private File mTwo;

    @Before
    public void setUp() throws Exception {
        Host.start(null);
        mOne = file("Movies/one.mp4");
        mTwo = file("Movies/two.3gp");
        // 90000 ms is shown as "1:30" (90 s = 1 min 30 s). two.3gp gets no duration, so its row
        // has no duration text.
        ShadowMediaMetadataRetriever.addMetadata(mOne.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "90000");
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    @After
    public void tearDown() {
        // IS_PREMIUM is a static that outlives a test, so a true set in
        // realMediaPlaysOnlyWithPremium must not reach the next test.
        BillingManager.IS_PREMIUM = false;
    }

    @Test
    public void browsesVideosByFolderWithThumbnails() throws Exception {
        // A second folder, so the folder list holds Clips and Movies and All Videos counts three
        // videos.
        file("Clips/three.mp4");
        // the device's part: the frames its MediaStore makes thumbnails of
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // Frames are given only to one and two; three.mp4 has none.
        ShadowMediaMetadataRetriever.addFrame(mOne.getPath(), 1, frame);
        ShadowMediaMetadataRetriever.addFrame(mTwo.getPath(), 1, frame);
        Screens s = home();
        s.tap("videos_button");
        // texts() keeps view-tree order: the All Videos row, the txt_1x1 header, then the folder
        // rows.
        assertEquals(Arrays.asList("All Videos", "Videos by Folder", "Clips", "Movies"),
                texts(screen(s), "common_list_content_text", "txt_1x1"));
        // The counts appear in row order: All Videos 3, Clips 1, Movies 2. One video reads "1
        // Video" and more read "N videos".
        assertEquals(Arrays.asList("3 videos", "1 Video", "2 videos"), texts(screen(s), "RightTextView"));

        // Here Clips sits at row 1, so Movies is row 2; movies() uses row 1 because no Clips
        // folder exists there.
        s.tap("common_list_content_text#2");
        // Only "one" has a duration row, from the metadata added in setUp.
        assertEquals(Arrays.asList("Videos", "Movies", "one", "1:30", "two"),
                texts(screen(s), "TopText", "TitleText", "video_name", "video_duration"));
        // the thumbnail is made once, kept on the card and shown in the row
        String thumb = DataStore.getInstance(s.activity()).getThumbnailByPath(mOne.getPath());
        assertTrue(new File(thumb).isFile());
        ListView list = s.activity().findViewById(R.id.MediaItemListView);
        ImageView image = list.getChildAt(0).findViewById(R.id.video_image);
        // Pixel (10,10) is inside the 64x48 red frame.
        int pixel = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(10, 10);
        // The bounds accept small colour drift from storing and decoding the thumbnail while still
        // requiring pure red.
        assertTrue(Color.red(pixel) > 0xf0 && Color.green(pixel) < 0x10 && Color.blue(pixel) < 0x10);

        s.back();
        // Row 0 is All Videos, which lists the videos of every folder.
        s.tap("common_list_content_text#0");
        assertEquals(Arrays.asList("one", "three", "two"), texts(screen(s), "video_name"));
    }

    @Test
    public void showsNoVideosOnACardWithout() throws Exception {
        mOne.delete();
        mTwo.delete();
        Screens s = home();
        s.tap("videos_button");
        assertEquals(Arrays.asList("Videos by Folder", "No videos found."),
                texts(screen(s), "common_list_content_text", "txt_1x1", "sd_message"));
    }

    @Test
    public void playsPausesSeeksAndStepsThroughTheFolder() throws Exception {
        Screens s = movies();
        s.tap("video_name#0");
        // Kept because the DataStore and button lookups later go through this activity.
        Activity player = s.activity();
        surfaceCreated(s);
        assertPlaying(mOne, State.STARTED);
        assertEquals(Arrays.asList("1:30"), texts(screen(s), "DurationTextView"));

        s.tap("PauseButton");
        assertPlaying(mOne, State.PAUSED);
        s.tap("PlayButton");
        // Each forward moves by at least 10 s.
        s.tap("forward");
        assertTrue(current().getCurrentPosition() >= 10000);
        // half way along the seek bar
        SeekBar bar = player.findViewById(R.id.TimeSeekBar);
        // x is the middle of the track between the paddings. For example, width 300 with paddings
        // of 10 gives 10 + 280/2 = 150. On the 90 s video that is 45 s, hence the 44000 to 48000
        // window.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        // A down then an up at the same point, so the bar takes a single tap there.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        }
        // Lets the seek the touch posted run before the position is read.
        s.settle();
        int position = current().getCurrentPosition();
        assertTrue(position >= 44000 && position < 48000);

        s.tap("NextTrackButton");
        assertPlaying(mTwo, State.STARTED);
        // Leaving a video stores its position under its path; it was past 44 s just before.
        int left = DataStore.getInstance(player).getPlayTime(mOne.getPath());
        assertTrue(left >= 45000);
        // two.3gp is the last of the two videos in Movies, so Next shows its disabled image.
        assertEquals(View.VISIBLE, player.findViewById(R.id.NextTrackButtonDisabled).getVisibility());

        // back to the first video, where it was left
        s.tap("PreviousTrackButton");
        assertPlaying(mOne, State.STARTED);
        // Reopened, the first video resumes from the stored position rather than from zero.
        assertTrue(current().getCurrentPosition() >= left);
        assertEquals(View.VISIBLE, player.findViewById(R.id.PreviousTrackButtonDisabled).getVisibility());
    }

    @Test
    public void keepsThePlaceAndTheViewModeAndShares() throws Exception {
        Screens s = movies();
        s.tap("video_name#0");
        surfaceCreated(s);
        s.tap("forward");
        s.tap("forward");
        // The menu item's title names the mode it would switch to. After one tap and a reopen it
        // reads "Original size" (checked at the end).
        assertEquals("Full screen", s.optionsMenu().findItem(R.id.videoMode).getTitle().toString());
        s.tap("menu:videoMode");

        // share offers the apps that take a video and sends them its MediaStore entry
        Host.sendApp("video/*", "com.example.mail", "Send", "Mail");
        s.tap("menu:share");
        assertEquals(Arrays.asList("Mail"), texts(s.front(), "app_name"));
        ListView apps = s.front().findViewById(R.id.apps_list);
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        // getNextStartedActivity pops the intent the chosen app was sent.
        Intent sent = shadowOf(s.activity()).getNextStartedActivity();
        assertEquals("com.example.mail", sent.getComponent().getPackageName());
        // The player shares a MediaStore content URI, not a file URI.
        assertEquals("content://media/external/video/media/1", sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        s.back();
        int left = DataStore.getInstance(s.activity()).getPlayTime(mOne.getPath());
        // Two forwards of at least 10 s each put the stored position at 20 s or more.
        assertTrue(left >= 20000);
        s.tap("video_name#0");
        surfaceCreated(s);
        assertPlaying(mOne, State.STARTED);
        assertTrue(current().getCurrentPosition() >= left);
        assertEquals("Original size", s.optionsMenu().findItem(R.id.videoMode).getTitle().toString());
    }

    @Test
    public void deletesAVideoAndRefusesWhenItsFileIsGone() throws Exception {
        Screens s = movies();
        // Row 0 is one.mp4; the delete removes the file, the list row and the DataStore entry.
        delete(s, 0);
        assertFalse(mOne.exists());
        assertEquals("one.mp4 deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("two"), texts(screen(s), "video_name"));
        assertEquals(1, DataStore.getInstance(s.activity()).getTotalCount());

        // the file went behind the app's back: nothing is deleted and the row stays
        mTwo.delete();
        delete(s, 0);
        // The test pins this exact toast text for the refused delete.
        assertEquals("No artwork was found.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("two"), texts(screen(s), "video_name"));

        s.back();
        // After the delete both All Videos and Movies count one video.
        assertEquals(Arrays.asList("1 Video", "1 Video"), texts(screen(s), "RightTextView"));
    }

    @Test
    public void realMediaPlaysOnlyWithPremium() throws Exception {
        File rm = file("Movies/clip.rm");
        // A direct ACTION_VIEW of a .rm file, started straight into VideoPlayer rather than from a
        // list.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rm)).setClass(RuntimeEnvironment.getApplication(),
                VideoPlayer.class);
        Screens s = new Screens(VideoPlayer.class, view);
        // button1 is the alert's positive button; without premium it ends the player with a toast.
        s.tap("button1");
        assertTrue(s.activity().isFinishing());
        assertEquals("Unable to play this content.", ShadowToast.getTextOfLatestToast());
        // No player was created at all, not even one that failed.
        assertTrue(mPlayers.isEmpty());

        // paid, the Helix player plays it
        BillingManager.IS_PREMIUM = true;
        // A new screen is started, since the first one finished.
        s = new Screens(VideoPlayer.class, view);
        surfaceCreated(s);
        // The Helix player is recorded in mPlayers like any MediaPlayer, so current() returns it.
        assertTrue(current() instanceof HelixMediaPlayer);
        assertPlaying(rm, State.STARTED);
    }

    /** Opens the Movies folder from Home's videos button. */
    private static Screens movies() throws InterruptedException {
        // With only Movies on the card, row 0 is All Videos and row 1 is Movies.
        Screens s = home();
        s.tap("videos_button");
        s.tap("common_list_content_text#1");
        return s;
    }

    /** The device's part: the window system makes the surface of the video view on screen. */
    private static void surfaceCreated(Screens s) throws InterruptedException {
        for (SurfaceView view : VideoHost.find(s.activity().getWindow().getDecorView(), SurfaceView.class)) {
            // Only shown views; a hidden SurfaceView would get no surface on a device.
            if (view.isShown()) {
                ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
                // Iterates over a copy, so a callback that adds or removes callbacks does not
                // disturb the loop.
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
            }
        }
        // Runs whatever the callbacks posted, such as starting playback, before the caller checks.
        s.settle();
    }

    /** Deletes a row of the list through its context menu (a long press) and the alert. */
    private static void delete(Screens s, int row) throws InterruptedException {
        // The "long:" prefix long-presses the row to open its context menu.
        s.tap("long:video_name#" + row);
        s.tap("menu:delete");
        // button1 confirms the alert.
        s.tap("button1");
    }

    private MediaPlayer current() {
        // With no player created this calls get(-1) and throws.
        return mPlayers.get(mPlayers.size() - 1);
    }

    private void assertPlaying(File file, State state) {
        ShadowMediaPlayer shadow = shadowOf(current());
        // Compares the data source with the one a plain path would give.
        assertEquals(DataSource.toDataSource(file.getPath()), shadow.getDataSource());
        assertEquals(state, shadow.getState());
    }
}
