/*
 * Decodes the queued string as a file path with BitmapFactory.decodeFile. It returns the default
 * image when decoding yields null or throws, so the base worker always gets a bitmap from this
 * loader.
 */
package com.altarel.IMP.adapter.async;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class FileAsyncImageLoader extends AsyncImageLoader
{
	public FileAsyncImageLoader(Bitmap default_image, ImageCallback callback)
	{
		super(default_image, callback);
	}
	
	public FileAsyncImageLoader(Bitmap default_image, ImageCallback callback, int num_strong_refs)
	{
		super(default_image, callback, num_strong_refs);
	}
	
	@Override
	public Bitmap load(String file_path)
	{
		Bitmap drawable = mDefaultImage;
		
		try
		{
			drawable = BitmapFactory.decodeFile(file_path);
			
			if (drawable == null)
				drawable = mDefaultImage;
		}
		catch (Exception e)
		{
		}

		return drawable;  
	}
}
