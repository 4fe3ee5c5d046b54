package com.altarel.IMP;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Bitmap decoding, thumbnails and the thumbnail and art files. Art kept under
 * DataStore.IXDAVAN_STORAGE_DIR is stored through encryptionForIxdaVan and is read back through it.
 */
public class BitmapUtils {
    private static final String TAG = "RP-BitmapUtils";

    /** Side of the square mini thumbnails in dp; fetchThumbnailSize turns it into pixels. */
    private static final int MINI_THUMB_DP = 96;

    /** Side of the square mini thumbnails in pixels (96 until fetchThumbnailSize runs). */
    public static int MINI_THUMB_TARGET_SIZE = MINI_THUMB_DP;

    /** Screen size in pixels; the baseline 320x480 screen until Home measures the real one. */
    public static int sScreenWidth = 320;
    public static int sScreenHeight = 480;

    private static final int JPEG_QUALITY = 85;

    /** The IxdaVan art files hold each byte XORed with this key, so the transform undoes itself. */
    private static final int IXDAVAN_KEY = 0x5A;

    public static void setScreenSize(int width, int height) {
        sScreenWidth = width;
        sScreenHeight = height;
    }

    public static void fetchThumbnailSize(Context context) {
        MINI_THUMB_TARGET_SIZE = Math.round(MINI_THUMB_DP
                * context.getResources().getDisplayMetrics().density);
    }

    public static Bitmap getBitmapFromFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap getBitmapFromBytes(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static Bitmap getThumbnailBitmap(String path) {
        return decode(path, 0);
    }

    /**
     * The album art at path, scaled down by powers of two while both sides stay at least the
     * screen's longer side. Null for no path or an unreadable file.
     */
    public static Bitmap getAlbumArtLargeImage(String path) {
        return decode(path, Math.max(sScreenWidth, sScreenHeight));
    }

    /**
     * The photo scaled to the screen like getAlbumArtLargeImage, turned by orientation degrees.
     */
    public static Bitmap getPhotoBitmap(String path, int orientation) {
        Bitmap bitmap = decode(path, Math.max(sScreenWidth, sScreenHeight));
        if (bitmap != null && orientation != 0) {
            bitmap = rotateBitmap(bitmap, orientation);
        }
        return bitmap;
    }

    /**
     * A MINI_THUMB_TARGET_SIZE square cut from the middle of source after scaling; null for null.
     */
    public static Bitmap extractMiniThumbnail(Bitmap source) {
        if (source == null) {
            return null;
        }
        return ThumbnailUtils.extractThumbnail(source, MINI_THUMB_TARGET_SIZE,
                MINI_THUMB_TARGET_SIZE);
    }

    /**
     * Turns the bitmap by degrees clockwise. The source is recycled when a new bitmap is made.
     */
    public static Bitmap rotateBitmap(Bitmap source, int degrees) {
        Matrix m = new Matrix();
        m.setRotate(degrees, source.getWidth() / 2f, source.getHeight() / 2f);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), m, true);
        if (rotated != source) {
            source.recycle();
        }
        return rotated;
    }

    /**
     * The mini thumbnail of source as JPEG bytes. The source itself is left as it is.
     */
    public static byte[] miniThumbData(Bitmap source) {
        Bitmap mini = extractMiniThumbnail(source);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mini.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        if (mini != source) {
            mini.recycle();
        }
        return out.toByteArray();
    }

    /**
     * Writes the bitmap to path as a JPEG; false when there is no bitmap or the write fails.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapToFile " + path + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean saveMiniThumbToFile(byte[] data, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return true;
    }

    /**
     * XORs every byte with IXDAVAN_KEY into a new array: applied once on writing an IxdaVan art
     * file and once on reading it. Null stays null.
     */
    public static byte[] encryptionForIxdaVan(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ IXDAVAN_KEY);
        }
        return out;
    }

    /**
     * Decodes the image file at path (null for none, as for a photo deleted outside the app),
     * undoing encryptionForIxdaVan for the IxdaVan art files. With maxSide > 0 it is sampled down
     * while both sides stay at least maxSide.
     */
    private static Bitmap decode(String path, int maxSide) {
        if (path == null) {
            return null;
        }
        byte[] data = null;
        if (path.startsWith(DataStore.IXDAVAN_STORAGE_DIR + "/")) {
            try {
                data = encryptionForIxdaVan(Files.readAllBytes(new File(path).toPath()));
            } catch (IOException e) {
                Log.e(TAG, "decode " + path + ": " + e.getMessage());
                return null;
            }
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        if (maxSide > 0) {
            opts.inJustDecodeBounds = true;
            decode(path, data, opts);
            int minSide = Math.min(opts.outWidth, opts.outHeight);
            while (minSide / (opts.inSampleSize * 2) >= maxSide) {
                opts.inSampleSize *= 2;
            }
            opts.inJustDecodeBounds = false;
        }
        return decode(path, data, opts);
    }

    private static Bitmap decode(String path, byte[] data, BitmapFactory.Options opts) {
        if (data != null) {
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        }
        return BitmapFactory.decodeFile(path, opts);
    }
}
