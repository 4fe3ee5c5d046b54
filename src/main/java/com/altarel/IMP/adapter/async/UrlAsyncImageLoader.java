/*
 * Downloads the queued string as an image URL through DownloadUtils.downloadImageToBitmap. It
 * substitutes the default image when nothing comes back, so the shared worker always caches a
 * bitmap for the URL.
 */
package com.altarel.IMP.adapter.async;

import android.graphics.Bitmap;

import com.altarel.util.DownloadUtils;

public class UrlAsyncImageLoader extends AsyncImageLoader
{
	public UrlAsyncImageLoader(Bitmap default_image, ImageCallback callback)
	{
		super(default_image, callback);
	}
	
	public UrlAsyncImageLoader(Bitmap default_image, ImageCallback callback, int num_strong_refs)
	{
		super(default_image, callback, num_strong_refs);
	}
	
	@Override
	public Bitmap load(String image_url)
	{
		Bitmap bitmap = DownloadUtils.downloadImageToBitmap(image_url);

		if (bitmap == null)
			bitmap = mDefaultImage;
		
		return bitmap;
	}
}
