/*
 * Loads album artwork for the shared async loader. The queued id string is parsed as a long and
 * passed to MediaUtils.getCachedArtwork along with a drawable wrapping the default image. When no
 * bitmap comes back, the default bitmap is used instead. The constructors pass through to
 * FileAsyncImageLoader and keep the context for the artwork lookup.
 */
package com.altarel.IMP.adapter.async;

import android.content.Context;
import android.graphics.Bitmap;

import com.altarel.IMP.MediaUtils;

public class AlbumAsyncImageLoader extends FileAsyncImageLoader
{
	Context mContext;
	
	public AlbumAsyncImageLoader(Context context, Bitmap default_image, ImageCallback callback)
	{
		super(default_image, callback);
		
		mContext = context;
	}
	
	public AlbumAsyncImageLoader(Context context, Bitmap default_image, ImageCallback callback, int num_strong_refs)
	{
		super(default_image, callback, num_strong_refs);
		
		mContext = context;
	}
	
	@Override
	public Bitmap load(String file_path)
	{
		MediaUtils.FastBitmapDrawable nullFbd = new MediaUtils.FastBitmapDrawable(mDefaultImage);
		// The key must be a decimal number, because Long.parseLong throws NumberFormatException
		// for anything else.
		MediaUtils.FastBitmapDrawable returnFbd = MediaUtils.getCachedArtwork(mContext, Long.parseLong(file_path), nullFbd);
		
		if (returnFbd != null && returnFbd.getBitmap() != null)
			return returnFbd.getBitmap();
		else
			return mDefaultImage;
	}
}
