/*
 * Robolectric tests of the photo grid, the photo viewer with its arrows, menu, crop, share and
 * slideshow, and the photo folder settings. Native graphics mode makes encoding and decoding real,
 * so photo() writes real JPEG or PNG files of one colour. The checks compare centre-pixel colours
 * through colour(), which tolerates small encoding drift. Slideshow timing is driven by idling the
 * main looper in 250 ms steps inside next(). next() stores each move's time in mMoved so the gap
 * between moves can be checked.
 */
package com.altarel.IMP.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.com.Constants;
import com.altarel.IMP.folderbrower.PhotoSettings;
import com.altarel.IMP.metadata.MetadataEditActivity;
import com.altarel.RealPlayer.R;
import com.altarel.host.Host;
import com.altarel.host.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The photo grid, the photo viewer with its menu and slideshow, and the photo settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {
    /**
     * The card root, taken from the app's own constant.
     */
    private File mCard;
    /**
     * Set by three(); tests that never call it leave them null.
     */
    private File mA, mB, mC;
    /** Host clock when the slideshow last moved on (0: not yet). */
    private long mMoved;

    @Before
    public void setUp() throws Exception {
        Host.start(null);
        // Read after Host.start.
        mCard = new File(Constants.SD_PATH);
    }

    /** A real image file of one colour; the MediaStore dates photos by the file time. */
    private File photo(String path, int color, int w, int h, long time) throws IOException {
        File f = new File(mCard, path);
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG for .png paths, otherwise JPEG at quality 90.
            b.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The file time sets the order of the photos: a later time is newer and comes first.
        f.setLastModified(time);
        return f;
    }

    /** Three photos in DCIM, newest first: a red 640x480, b blue 64x48, c green 48x64. */
    private void three() throws IOException {
        // A larger time for a, so the grid holds a, b, c, in that order.
        mA = photo("DCIM/a.jpg", Color.RED, 640, 480, 3000000000000L);
        mB = photo("DCIM/b.png", Color.BLUE, 64, 48, 2000000000000L);
        mC = photo("DCIM/c.jpg", Color.GREEN, 48, 64, 1000000000000L);
    }

    /** Home after the EULA, then its pictures button. */
    private Screens fromHome() throws InterruptedException {
        Screens s = Screens.home();
        s.tap("pictures_button");
        // Fails at once if the pictures button opened something else.
        assertTrue(s.activity() instanceof PhotosBrowser);
        return s;
    }

    /** The photo grid started as Home starts it. */
    private static Screens photos() throws InterruptedException {
        return new Screens(PhotosBrowser.class, new Intent(RuntimeEnvironment.getApplication(), PhotosBrowser.class));
    }

    private static PhotoView view(Screens s, int cell) throws InterruptedException {
        // Opens the viewer for that grid cell; the cast fails if another activity is in front.
        s.tap("thumbnail#" + cell);
        return (PhotoView) s.activity();
    }

    private static int grid(Screens s) {
        // Counts adapter items, not the cells laid out on screen.
        return ((GridView) s.activity().findViewById(R.id.GridViewPhotos)).getCount();
    }

    private static int colour(Bitmap b) {
        // OR-ing 0x0f0f0f sets the low four bits of each colour channel, so values within the same
        // 16-step band compare equal. For example, JPEG red 0xFFFE0203 becomes 0xFFFF0F0F, the
        // same as Color.RED | 0x0f0f0f.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) | 0x0f0f0f;
    }

    /**
     * Lets the app's timers run until the slideshow moves on or ends and returns the new position
     * (-1 when the viewer finished); the time since the last move is at least minSeconds.
     */
    private int next(Screens s, PhotoView v, int minSeconds) throws InterruptedException {
        int from = v.mPhotoIndex;
        long start = android.os.SystemClock.uptimeMillis();
        // Stops on the first change of index or when the viewer finishes.
        while (v.mPhotoIndex == from && !v.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // A guard of 60 s of host time against a slideshow that never moves.
            assertTrue("slideshow stuck", android.os.SystemClock.uptimeMillis() - start < 60000);
        }
        long now = android.os.SystemClock.uptimeMillis();
        // On the first call mMoved is 0, so any gap passes. Callers pass minSeconds one below the
        // interval they expect, for example 9 for 10.
        assertTrue("moved on too early", now - mMoved >= minSeconds * 1000L);
        mMoved = now;
        s.settle();
        // -1 also ends the loop in shuffledSlideshowShowsEachPhotoOnce.
        return v.isFinishing() ? -1 : v.mPhotoIndex;
    }

    private static void pref(String key, Object value) {
        android.content.SharedPreferences.Editor e = android.preference.PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else {
            // Non-booleans are stored as strings, so 10 is saved as "10".
            e.putString(key, value.toString());
        }
        // commit writes at once, so a screen started or a delete done next already sees the value.
        e.commit();
    }

    @Test
    public void gridShowsThumbnailsAndViewerStepsThroughPhotos() throws Exception {
        three();
        Screens s = fromHome();
        // the scan is over, so the title bar's scanning indicator is hidden
        assertEquals(View.GONE, s.activity().findViewById(R.id.ScanningProgressBar).getVisibility());
        GridView grid = s.activity().findViewById(R.id.GridViewPhotos);
        assertEquals(3, grid.getCount());
        // The cells follow the newest-first order from three().
        int[] colours = { Color.RED, Color.BLUE, Color.GREEN };
        for (int i = 0; i < 3; i++) {
            ImageView cell = grid.getChildAt(i).findViewById(R.id.thumbnail);
            // Each thumbnail is compared by its centre colour with the same tolerance.
            assertEquals(colours[i] | 0x0f0f0f, colour(((BitmapDrawable) cell.getDrawable()).getBitmap()));
        }
        // Cell 1 is b, the blue PNG.
        PhotoView v = view(s, 1);
        s.tap("photo");
        assertEquals(Color.BLUE | 0x0f0f0f, colour(v.bitmap));
        // From b the right arrow shows c.
        s.tap("rhtArr");
        assertEquals(Color.GREEN | 0x0f0f0f, colour(v.bitmap));
        // No next arrow on the last photo.
        assertEquals(View.INVISIBLE, v.rhArr.getVisibility());
        s.tap("lftArr");
        // Two steps back from c reach a.
        s.tap("lftArr");
        assertEquals(Color.RED | 0x0f0f0f, colour(v.bitmap));
    }

    @Test
    public void zoomAndRotate() throws Exception {
        three();
        Screens s = photos();
        PhotoView v = view(s, 0);
        // At the starting scale zoom out is disabled.
        assertFalse(v.zoomOut.isEnabled());
        s.tap("zoomIn");
        // One zoom-in step gives a scale of 1.25.
        assertEquals(1.25f, v.mSwitcher.getScale(), 0.01f);
        assertTrue(v.zoomOut.isEnabled());
        s.tap("zoomOut");
        assertEquals(1f, v.mSwitcher.getScale(), 0.01f);
        s.tap("menu:rotRight");
        // a is 640x480; a right turn swaps its sides.
        assertEquals(480, v.bitmap.getWidth());
        assertEquals(640, v.bitmap.getHeight());
        s.tap("menu:rotLeft");
        // A left turn restores the width.
        assertEquals(640, v.bitmap.getWidth());
    }

    @Test
    public void deleteAsksFirstUnlessTurnedOff() throws Exception {
        three();
        Screens s = photos();
        view(s, 1);
        s.tap("menu:del");
        // button2 cancels, and the file stays.
        s.tap("button2");
        assertTrue(mB.exists());
        s.tap("menu:del");
        // button1 confirms; the viewer closes and the grid shows the two others.
        s.tap("button1");
        assertFalse(mB.exists());
        assertTrue(s.activity() instanceof PhotosBrowser);
        assertEquals(2, grid(s));
        // Set while the app runs; the next delete in the viewer skips the alert.
        pref("pref_confirm_delete_key", false);
        view(s, 0);
        s.tap("menu:del");
        assertFalse(mA.exists());
        assertEquals(1, grid(s));
        view(s, 0);
        s.tap("menu:del");
        // Deleting the last photo leaves the grid empty and shows the no-image layout.
        assertEquals(View.VISIBLE, s.activity().findViewById(R.id.noImageLayout).getVisibility());
    }

    @Test
    public void deleteRefusedWhenTheFileIsGone() throws Exception {
        three();
        Screens s = photos();
        // The id of cell 1 (b) is taken from the DataStore list before the viewer opens.
        int id = DataStore.getInstance(s.activity()).getPhotoList(s.activity()).get(1);
        PhotoView v = view(s, 1);
        assertTrue(mB.delete());
        // With the file already gone, the DataStore refuses to delete the entry.
        assertFalse(DataStore.getInstance(v).deletePhotoById(id));
        s.tap("menu:del");
        s.tap("button1");
        // The refused delete touches neither of the other files.
        assertTrue(mA.exists() && mC.exists());
        // The grid count after the refused delete is expected to be 2.
        assertEquals(2, grid(s));
    }

    @Test
    public void cropSavesTheCentreSquareAsNewPhoto() throws Exception {
        three();
        Screens s = photos();
        PhotoView v = view(s, 0);
        s.tap("photo");
        // The crop acts on b, reached from a by the right arrow.
        s.tap("rhtArr");
        s.tap("menu:cropMenu");
        assertTrue(s.activity() instanceof CropImage);
        s.tap("discard");
        // Discard writes nothing: DCIM still holds its three files.
        assertEquals(3, mB.getParentFile().list().length);
        s.tap("menu:cropMenu");
        s.tap("save");
        // Back on the photo that was cropped.
        assertTrue(s.activity() instanceof PhotoView);
        // After the save the viewer still shows b, not the new crop.
        assertEquals(Color.BLUE | 0x0f0f0f, colour(v.bitmap));
        // The crop is saved beside the original, under a name starting with b_crop_.
        File[] crops = mB.getParentFile().listFiles((d, n) -> n.startsWith("b_crop_"));
        assertEquals(1, crops.length);
        Bitmap crop = BitmapFactory.decodeFile(crops[0].getPath());
        assertEquals(48, crop.getWidth());
        // b is 64x48, so its centre square has a side of min(64, 48) = 48.
        assertEquals(48, crop.getHeight());
        s.activity().onBackPressed();
        s.settle();
        // Back in the grid, the new crop is listed as a fourth photo.
        assertEquals(4, grid(s));
    }

    @Test
    public void shareSendsThePhotoFile() throws Exception {
        three();
        Host.sendApp("image/*", "org.example.mail", "org.example.mail.Send", "Mail");
        Screens s = photos();
        // Cell 2 is c, the oldest photo.
        PhotoView v = view(s, 2);
        s.tap("menu:photoSh");
        ListView apps = s.front().findViewById(R.id.apps_list);
        assertEquals(1, apps.getCount());
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        Intent sent = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Photos are shared as a file URI, unlike the content URI videos send.
        assertEquals(Uri.fromFile(mC), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void slideshowStopsAfterTheLastPhotoWithoutRepeat() throws Exception {
        three();
        // Stored as the string "10", so the gaps are checked at 9 s or more.
        pref("pref_gallery_slideshow_interval_key", 10);
        Screens s = photos();
        // The grid's slideshow button starts at the first photo.
        s.tap("show_on");
        PhotoView v = (PhotoView) s.activity();
        assertEquals(0, v.mPhotoIndex);
        assertEquals(1, next(s, v, 0));
        assertEquals(2, next(s, v, 9));
        // Without repeat the viewer finishes after the last photo and the grid is in front again.
        assertEquals(-1, next(s, v, 9));
        assertTrue(s.activity() instanceof PhotosBrowser);
    }

    @Test
    public void slideshowWithRepeatGoesBackToTheFirstPhoto() throws Exception {
        three();
        pref("pref_gallery_slideshow_repeat_key", true);
        Screens s = photos();
        PhotoView v = view(s, 2);
        // Started from c through the viewer's menu.
        s.tap("menu:sldSh");
        // With repeat, the move after c wraps to the first photo.
        assertEquals(0, next(s, v, 0));
        assertEquals(1, next(s, v, 4));
    }

    @Test
    public void shuffledSlideshowShowsEachPhotoOnce() throws Exception {
        three();
        pref("pref_gallery_slideshow_shuffle_key", true);
        Screens s = photos();
        s.tap("show_on");
        PhotoView v = (PhotoView) s.activity();
        Set<Integer> shown = new HashSet<>();
        for (int i = v.mPhotoIndex; i >= 0; i = next(s, v, 0)) {
            // add returns false for a photo shown twice.
            assertTrue(shown.add(i));
        }
        // The loop ends when next() returns -1, having seen all three photos.
        assertEquals(3, shown.size());
    }

    @Test
    public void musicButtonPlaysTheLibraryBehindThePhotos() throws Exception {
        three();
        Host.writeMp3(new File(mCard, "Music/s.mp3"), "Song", "Artist", "Album");
        Screens s = fromHome();
        PhotoView v = view(s, 0);
        s.tap("mus_con");
        // The music is played from the audio library.
        assertTrue(MediaUtils.isPlaying());
        assertEquals(View.VISIBLE, v.musicOff.getVisibility());
        // The two buttons swap: musicOff shows while music plays, musicOn once it stops.
        s.tap("mus_dis");
        assertFalse(MediaUtils.isPlaying());
        assertEquals(View.VISIBLE, v.musicOn.getVisibility());
    }

    @Test
    public void noPhotos() throws Exception {
        Screens s = photos();
        // With no photos on the card the grid is empty and the no-image layout shows.
        assertEquals(0, grid(s));
        assertEquals(View.VISIBLE, s.activity().findViewById(R.id.noImageLayout).getVisibility());
        s.tap("show_on");
        // The slideshow button then only toasts and stays on the grid.
        assertEquals(s.activity().getString(R.string.noPhotosAvailable), ShadowToast.getTextOfLatestToast());
        assertTrue(s.activity() instanceof PhotosBrowser);
    }

    @Test
    public void photoFoldersChooseWhatTheGridShows() throws Exception {
        three();
        // A fourth photo in a folder other than DCIM.
        photo("Pictures/p.jpg", Color.YELLOW, 32, 32, 500000000000L);
        Screens s = photos();
        // A new library imports DCIM and blocks the card's other folders.
        assertEquals(3, grid(s));
        s.tap("menu:settings");
        assertTrue(s.activity() instanceof PhotoSettings);
        ListView prefs = s.activity().findViewById(android.R.id.list);
        // Row 1 of the settings list opens the photo folder dialog.
        prefs.performItemClick(prefs.getChildAt(1), 1, 1);
        s.settle();
        ListView folders = s.front().findViewById(R.id.folderList);
        // A long press on the first folder row opens that folder, the card.
        folders.getChildAt(0).findViewById(android.R.id.text1).performLongClick();
        // The list is laid out at 320x400 so a row view exists for each position read next.
        folders.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        folders.layout(0, 0, 320, 400);
        // The row's position is found by its text in the adapter.
        int pictures = ((android.widget.ArrayAdapter<String>) folders.getAdapter()).getPosition("/Pictures");
        assertFalse(folders.isItemChecked(pictures));
        // Clicking the row's text checks it.
        folders.getChildAt(pictures).findViewById(android.R.id.text1).performClick();
        s.tap("positiveButton");
        s.activity().onBackPressed();
        s.settle();
        assertTrue(s.activity() instanceof PhotosBrowser);
        // After confirming, the grid also shows the photo from Pictures, four in all.
        assertEquals(4, grid(s));
    }

    @Test
    public void pickedPhotoBecomesTheAlbumArt() throws Exception {
        three();
        Host.writeMp3(new File(mCard, "Music/s.mp3"), "Song", "Artist", "Album");
        // The grid is opened from Home before the audio id is read from the DataStore.
        fromHome();
        int audio = DataStore.getInstance(RuntimeEnvironment.getApplication()).getAllAudioIDs()[0];
        Screens s = new Screens(MetadataEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MetadataEditActivity.class).putExtra(MetadataEditActivity.KEY_AUDIO_ID, audio));
        // The artwork button opens the photo grid for a pick.
        s.tap("editArtworkButton");
        assertTrue(s.activity() instanceof PhotosBrowser);
        // Cell 1 is b, the blue photo.
        s.tap("thumbnail#1");
        assertTrue(s.activity() instanceof MetadataEditActivity);
        ImageView art = s.activity().findViewById(R.id.artworkImageView);
        // The picked photo is set as the song's artwork, shown blue in the image view.
        assertEquals(Color.BLUE | 0x0f0f0f, colour(((BitmapDrawable) art.getDrawable()).getBitmap()));
    }
}
