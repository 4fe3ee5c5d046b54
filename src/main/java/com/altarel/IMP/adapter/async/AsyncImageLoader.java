/*
 * Queues image ids requested by callers and loads them one at a time on an AsyncTask, caching the
 * results as soft references. loadImage returns a cached bitmap while its soft reference still
 * holds one. Otherwise it adds the id to mQueue, starts a worker if none exists, and returns the
 * default image. The worker drains the queue through the subclass's load method. Its onPostExecute
 * either starts a new worker for ids that arrived late or clears the worker and calls
 * onQueueCompleted so the caller can redraw. mQueue is also the lock guarding the cache.
 */
package com.altarel.IMP.adapter.async;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public abstract class AsyncImageLoader 
{
	protected static String TAG = "AsyncImageLoader";
	
    private ImageCache imageCache = null;
    private ImageCallback mCallback = null;
    
    /**
     * A set, so repeated requests for an id that is still pending queue it only once.
     */
    private HashSet<String> mQueue = new HashSet<String>();
    private WorkerThread mWorkerThread = null;
    
	public interface ImageCallback 
	{
		public void onQueueCompleted();
	}
    
	protected Bitmap mDefaultImage;
    
    public AsyncImageLoader(Bitmap default_image, ImageCallback callback)
    {
    	mDefaultImage = default_image;
    	mCallback = callback;
    	imageCache = new ImageCache();
    }
    
    public AsyncImageLoader(Bitmap default_image, ImageCallback callback, int max_cache_size)
    {
    	mDefaultImage = default_image;
    	mCallback = callback;
    	imageCache = new ImageCache(max_cache_size);
    }
    
    public Bitmap loadImage(String file_id)
    {   
        if (file_id == null)
        	return mDefaultImage;
        
        synchronized (mQueue)
        {
	        if (imageCache.containsKey(file_id)) 
	        {
	        	// The garbage collector may already have cleared the soft reference. A null result
	        	// falls through and requeues the id.
	        	Bitmap result = imageCache.get(file_id).get();
	        		
	        	if (result != null)
	        		return result;
	        	
	        	Log.d(TAG, "Reloading " + file_id);
	        }
	        
	        mQueue.add(file_id);
        }

        // A worker is started only when none exists. A running worker picks up the new id from
        // mQueue on its next pass.
        if (mWorkerThread == null)
        {
        	mWorkerThread = new WorkerThread();
        	
    		mWorkerThread.execute(new String[] { });
        }
        
        return mDefaultImage;
    }
    
    abstract protected Bitmap load(String image_url);

    private class WorkerThread extends AsyncTask<String, Integer, Object> 
    {
    	protected Object doInBackground(String... params) 
        {
    		Log.d(TAG, "mWorkerThread started, cache " + imageCache.size());
    		
    		String	next_id;
    		
    		do 
    		{
	    		next_id = null;
	    		
	    		synchronized (mQueue)
	    		{
	    			Iterator<String> iterator = mQueue.iterator();
	    			
	    			// Takes whichever id the set yields first, so the load order is unspecified.
	    			if (iterator != null && iterator.hasNext())
	    				next_id = iterator.next();
	    		}
	    		
	    		if (next_id != null) 
	    		{
	    			Bitmap result = load(next_id);
	    			
	    			// The id leaves mQueue only after a non-null result has been cached, and the
	    			// cache write and queue removal happen together under the lock.
	    			if (result != null) 
	    			{
	    				synchronized (mQueue)
	    				{
	    					imageCache.put(next_id, new SoftReference<Bitmap>(result));
	    					mQueue.remove(next_id);
	    				}
	    			}
	    		}
    		} while (next_id != null);
    		
    		return null;
        }
    		    
        protected void onPostExecute(Object result) 
        {
        	synchronized (mQueue)
        	{
        		// Ids added after the background loop finished are still in mQueue here, so a
        		// fresh worker handles them instead of reporting completion.
        		if (mQueue.isEmpty())
        		{
        			mWorkerThread = null;
        			mCallback.onQueueCompleted();
        			
        			Log.d(TAG, "Loading complete, cache " + imageCache.size());
        		}
        		else
        		{
            		mWorkerThread = new WorkerThread();
                	
            		mWorkerThread.execute(new String[] { });
        		}
        	}
        }
    }

	/**
	 * Besides the soft references, keeps up to mNumStrongRefs recent bitmaps in a ring of strong
	 * references so they survive collection. With 3 slots, puts of A, B, C fill the list, then D
	 * overwrites slot 0, E slot 1, F slot 2, and G wraps back to slot 0.
	 */
	private class ImageCache extends HashMap<String, SoftReference<Bitmap>>
    {
    	private static final long serialVersionUID = 1L;
    	
    	private ArrayList<Bitmap> mStrongRefs = null;
    	
    	private int		mNumStrongRefs = 0;
    	private int		mCurStrongRef = 0;
    	
    	public ImageCache()
    	{
    	}
    	
    	public ImageCache(int num_strong_refs)
    	{
    		mNumStrongRefs = num_strong_refs;
    		mStrongRefs = new ArrayList<Bitmap>(num_strong_refs);
    	}
    	
    	@Override
    	public SoftReference<Bitmap> put(String key, SoftReference<Bitmap> value)
    	{
    		// The no-argument constructor leaves mStrongRefs null, so only soft references are
    		// kept.
    		if (mStrongRefs != null)
    		{
				if (mStrongRefs.size() < mNumStrongRefs)
				{
					mStrongRefs.add(value.get());
				}
				else
				{
					mStrongRefs.set(mCurStrongRef, value.get());
					
					if (++mCurStrongRef >= mNumStrongRefs)
						mCurStrongRef = 0;
				}
    		}
			
    		return super.put(key, value);
    	}
    }
}
