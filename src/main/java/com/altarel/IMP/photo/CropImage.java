package com.altarel.IMP.photo;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.altarel.RealPlayer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the photo whose file path is the intent's data (PhotoView's crop menu) to its centred
 * square, shown as a preview. Save writes the square as a new JPEG next to the original and adds
 * it to the MediaStore; the result is RESULT_OK with the new photo's MediaStore id in the int
 * extra "id" (-1 if it could not be added). Discard returns RESULT_CANCELED.
 */
public class CropImage extends Activity {
    private static final String TAG = "RP-CropImage";
    /** The photo is decoded at most this many pixels on its longer side. */
    private static final int MAX_SIZE = 1024;

    private File mSource;
    private Bitmap mCropped;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cropimage);

        Uri data = getIntent().getData();
        mSource = data == null ? null : new File(data.getPath());
        mCropped = mSource == null ? null : cropCenterSquare(mSource.getPath(), getOrientation(mSource.getPath()));
        if (mCropped == null) {
            Log.e(TAG, "cannot decode " + data);
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.image)).setImageBitmap(mCropped);

        Button save = (Button) findViewById(R.id.save);
        save.setText(R.string.crop_save_text);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int id = saveCropped();
                if (id != -2) {
                    setResult(RESULT_OK, new Intent().putExtra("id", id));
                }
                finish();
            }
        });
        Button discard = (Button) findViewById(R.id.discard);
        discard.setText(R.string.crop_discard_text);
        discard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /** The photo's MediaStore orientation in degrees, 0 when it has none. */
    private int getOrientation(String path) {
        int orientation = 0;
        Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.ORIENTATION },
                MediaStore.Images.Media.DATA + " = ?", new String[] { path }, null);
        if (c != null) {
            if (c.moveToFirst()) {
                orientation = c.getInt(0);
            }
            c.close();
        }
        return orientation;
    }

    /** The largest centred square of the photo, turned upright; null if it cannot be decoded. */
    private static Bitmap cropCenterSquare(String path, int orientation) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_SIZE) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        Bitmap full = BitmapFactory.decodeFile(path, opts);
        if (full == null) {
            return null;
        }
        int size = Math.min(full.getWidth(), full.getHeight());
        Matrix rotate = new Matrix();
        rotate.setRotate(orientation);
        Bitmap square = Bitmap.createBitmap(full, (full.getWidth() - size) / 2,
                (full.getHeight() - size) / 2, size, size, rotate, true);
        if (square != full) {
            full.recycle();
        }
        return square;
    }

    /**
     * Writes the crop beside the source and adds it to the MediaStore. Returns the new id, -1 if
     * the file was written but not added, or -2 if it could not be written.
     */
    private int saveCropped() {
        String name = mSource.getName();
        int dot = name.lastIndexOf('.');
        String title = (dot > 0 ? name.substring(0, dot) : name) + "_crop_" + System.currentTimeMillis();
        File out = new File(mSource.getParentFile(), title + ".jpg");
        try {
            FileOutputStream fos = new FileOutputStream(out);
            try {
                mCropped.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "saveCropped: " + e.getMessage());
            return -2;
        }

        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, out.getPath());
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, out.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, now / 1000);
        values.put(MediaStore.Images.Media.SIZE, out.length());
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return uri == null ? -1 : (int) ContentUris.parseId(uri);
    }
}
