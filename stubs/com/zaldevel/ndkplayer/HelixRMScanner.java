/*
 * Stand-in for the Helix native player (libhelixplayerndk), a native renderer that is not served
 * and not rebuilt here: its RealMedia scanner. Metadata, snapshots and thumbnails come from
 * android.media.MediaMetadataRetriever (a video frame, else the embedded picture). LibraryLoader
 * is not used.
 */
package com.zaldevel.ndkplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import java.io.FileOutputStream;
import java.io.IOException;

public class HelixRMScanner {
    /** longer side of a mini thumbnail */
    private static final int MINI_THUMB_SIZE = 320;

    public HelixRMScanner(Context context) {
    }

    public HelixMetaInfo GetMetaData(String path) {
        HelixMetaInfo info = new HelixMetaInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            info.sTitle = value(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.sAlbum = value(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.sArtist = value(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.sGenre = value(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.sYear = value(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.sDuration = value(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException e) {
            // not a readable media file: nothing known
        } finally {
            release(retriever);
        }
        return info;
    }

    /** A full-size picture of the file, or null. */
    public Bitmap GetSnapshot(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame != null) {
                return frame;
            }
            byte[] picture = retriever.getEmbeddedPicture();
            return picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /** The snapshot scaled so that its longer side is MINI_THUMB_SIZE, or null. */
    public Bitmap GetMiniThumbnail(String path) {
        Bitmap b = GetSnapshot(path);
        if (b == null) {
            return null;
        }
        float scale = (float) MINI_THUMB_SIZE / Math.max(b.getWidth(), b.getHeight());
        return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)),
                Math.max(1, Math.round(b.getHeight() * scale)), true);
    }

    /**
     * Writes a width x height PNG thumbnail of path to thumbPath.
     *
     * @return 1 on success, 0 if there is no picture or the file can't be written
     */
    public int GenerateThumbnailFile(String path, String thumbPath, int width, int height) {
        Bitmap b = GetSnapshot(path);
        if (b == null) {
            return 0;
        }
        Bitmap thumb = ThumbnailUtils.extractThumbnail(b, width, height);
        try {
            FileOutputStream out = new FileOutputStream(thumbPath);
            try {
                return thumb.compress(Bitmap.CompressFormat.PNG, 100, out) ? 1 : 0;
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static String value(MediaMetadataRetriever retriever, int key) {
        String v = retriever.extractMetadata(key);
        return v == null ? "" : v;
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing held
        }
    }
}
