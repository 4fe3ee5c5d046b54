package com.altarel.IMP.metadata;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.RealMediaStore;
import com.altarel.IMP.activity.music.MusicHost;
import com.altarel.IMP.com.Constants;
import com.altarel.RealPlayer.R;
import com.altarel.host.Screens;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MetadataEditTest {
    private Screens s;

    @Before
    public void setUp() throws Exception {
        MusicHost.start();
    }

    private static Screens editor(int audioId) throws Exception {
        return new Screens(MetadataEditActivity.class, new Intent(RuntimeEnvironment.getApplication(), MetadataEditActivity.class)
                .putExtra(MetadataEditActivity.KEY_AUDIO_ID, audioId));
    }

    private static String text(Screens e, int id) {
        return ((EditText) e.activity().findViewById(id)).getText().toString();
    }

    private static void type(Screens e, int id, String text) {
        ((EditText) e.activity().findViewById(id)).setText(text);
    }

    @Test
    public void editTagsAndSave() throws Exception {
        s = MusicHost.home();
        int a1 = MusicHost.id("Song A1");
        Screens e = editor(a1);
        assertEquals("Song A1", text(e, R.id.songEditText));
        assertEquals("Band A", text(e, R.id.artistEditText));
        assertEquals("Album A", text(e, R.id.albumEditText));
        type(e, R.id.songEditText, "Morning");
        type(e, R.id.genreEditText, "Jazz");
        type(e, R.id.trackNumberEditText, "4");
        e.tap("saveButton");
        assertTrue(e.activity().isFinishing());
        RealMediaStore.MediaFile m = DataStore.getInstance().getAudioById(a1);
        assertEquals("Morning", m.getTitle());
        assertEquals("Band A", m.getArtist());
        assertEquals("Jazz", m.getGenre());
        assertEquals(4, m.getTrackNumber());
    }

    @Test
    public void getInfoFromTheFile() throws Exception {
        s = MusicHost.home();
        int a2 = MusicHost.id("Song A2");
        Screens e = editor(a2);
        type(e, R.id.songEditText, "");
        type(e, R.id.artistEditText, "");
        e.tap("getInfoButton");
        MusicHost.pick(e, "Band A");
        e.tap("button1");
        assertEquals("Song A2", text(e, R.id.songEditText));
        assertEquals("Band A", text(e, R.id.artistEditText));
        assertEquals("Album A", text(e, R.id.albumEditText));
    }

    @Test
    public void unreadableFileIsNoMatch() throws Exception {
        s = MusicHost.home();
        int b1 = MusicHost.id("Song B1");
        new File(DataStore.getInstance().getAudioPath(b1)).delete();
        Screens e = editor(b1);
        e.tap("getInfoButton");
        assertEquals(e.activity().getString(R.string.meta_get_info_no_match), ShadowToast.getTextOfLatestToast());
        assertEquals("Song B1", text(e, R.id.songEditText));
    }

    @Test
    public void pickArtworkFromPhotos() throws Exception {
        File photo = new File(Constants.SD_PATH, "DCIM/cover.png");
        photo.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowStatFs.registerStats(new File(Constants.SD_PATH), 100000, 50000, 50000);
        s = MusicHost.home();
        int a1 = MusicHost.id("Song A1");
        Screens e = editor(a1);
        e.tap("editArtworkButton");
        e.tap("thumbnail#0");
        assertTrue(e.activity() instanceof MetadataEditActivity);
        e.tap("saveButton");
        int album = DataStore.getInstance().getAlbumIDByAudioID(a1);
        assertEquals(photo.getPath(), DataStore.getInstance().getAlbumArtByAlbumId(album));
    }
}
