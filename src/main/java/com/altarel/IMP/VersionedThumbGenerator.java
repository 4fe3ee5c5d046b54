package com.altarel.IMP;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.altarel.util.Log;

public class VersionedThumbGenerator {

	private static final String TAG = "RP-VersionedThumbGenerator";
	/**
	 * Static: after one NoSuchMethodError, every later call in the process returns null at once.
	 */
	private static boolean bErrorMessageIssued = false;

	/**
	 * Creates a micro thumbnail for the given image and saves it to the given
	 * path. Returns null when out of memory.
	 */
	public Bitmap generatePhotoThumb(ContentResolver cr, int imageId,
			String pathtoSave) {
		Bitmap bitmap = null;

		if (pathtoSave == null || bErrorMessageIssued) {
			return bitmap;
		}

		try {
			// Collects garbage before decoding to lower the chance of OutOfMemoryError.
			System.gc();

			bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr,
					(long) imageId, MediaStore.Images.Thumbnails.MICRO_KIND,
					null);

			BitmapUtils.saveBitmapToFile(bitmap, pathtoSave); // This is a
																// thumb
																// nail
			Log.d(TAG, "THUMB Created photo thumb for: " + imageId + " path="
					+ pathtoSave);
			// The bitmap is returned even when saving it to the path failed.
			return bitmap;
		} catch (NoSuchMethodError e) {
			if (!bErrorMessageIssued) {
				bErrorMessageIssued = true;
				Log.w(TAG, "THUMB No getThumbnail found, must be 1.6 device");
			}
		} catch (OutOfMemoryError ome) {
			Log.e(TAG, "getThumbnailFromFile: " + ome.getMessage());
			System.gc();
			bitmap = null;
		}
		return bitmap;
	}
}
