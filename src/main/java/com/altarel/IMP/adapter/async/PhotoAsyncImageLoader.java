/*
 * Loads photo thumbnails by integer id for a grid adapter. When scrolling stops,
 * onScrollStateChanged calls execute. execute computes a window of ids around the visible range,
 * cancels any previous task, and starts a WorkerThread. The worker fetches each uncached thumbnail
 * from DataStore, stores it, and refreshes the adapter every three loads and once more at the end;
 * the adapter reads results through getBitmapById. mImageCache and mImageId are shared between
 * worker and UI under the instance lock. cancel recycles and nulls them, after which isCached
 * reports every id as cached, so a running worker loads nothing more.
 */
package com.altarel.IMP.adapter.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.altarel.IMP.DataStore;
import com.altarel.RealPlayer.R;
import com.altarel.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PhotoAsyncImageLoader 
{
	private static String TAG = "RP-" + PhotoAsyncImageLoader.class.getSimpleName();
	
    /**
     * Eviction starts once more than this many ids are cached.
     */
    private static final int MAX_SIZE = 500;
	private static final int PRELOAD_SIZE = 10;
	
	private static final int REMOVE_BATCH_SIZE = 10;
    
    private HashMap<Integer, Bitmap> mImageCache = null;

    private WorkerThread mWorkerThread = null;
    
    /**
     * Cached ids in insertion order, scanned oldest first when evicting.
     */
    private List<Integer> mImageId;
    
    /**
     * The window of ids the current worker loads. addPhoto never evicts these ids.
     */
    private List<Integer> mTempIds;
    
    private BaseAdapter mAdapter;
    
    private Context mContext;
    
    private DataStore mDataStore; 
    
    /**
     * The number of thumbnail columns that fit the screen width, measured once in the constructor.
     */
    private int mColumn = 0;
    
    public PhotoAsyncImageLoader(BaseAdapter adapter,Context context) 
    {
    	mAdapter = adapter;
    	mContext = context;
    	mDataStore = DataStore.getInstance(mContext);
        
		mImageCache = new HashMap<Integer, Bitmap>();
		mImageId = new ArrayList<Integer>();
		mColumn =  getGridColumn();
    }
    
    public void execute(ArrayList<Integer> ids, int firstVisibleItem, int visibleItemCount) {
    	// When both values are zero nothing is on screen, so nothing is loaded.
    	if(ids == null || (firstVisibleItem == 0 && visibleItemCount == 0)){
    		return;
    	}
    	
		int end_position;
		// The window ends PRELOAD_SIZE items past the last visible one, capped at the list size.
		// For first 20, visible 12 and size 100, the end is 42; with size 35 it is 35.
		if (firstVisibleItem + visibleItemCount + PRELOAD_SIZE > ids.size()) 
		{
			end_position = ids.size();
		} else 
		{
			end_position = firstVisibleItem + visibleItemCount + PRELOAD_SIZE;
		}
    	
    	int startPosition = setStartIndex(firstVisibleItem);
    	
    	// subList would throw IllegalArgumentException when start exceeds end. Equal values give
    	// an empty window.
    	if(startPosition > end_position){
    		return;
    	}
    	
    	// subList returns a view backed by ids, so the worker iterates the caller's list.
    	mTempIds = ids.subList(startPosition, end_position);

    	//Cancel Previous Task
    	stopTask();
    	
    	/**
    	 * Executing Worker Thread loop to load thumbnails and exit while all entries are loaded.
    	 */
    	mWorkerThread = new WorkerThread();
    	mWorkerThread.execute();
    	
    }
    
    /**
     * To set start of the index position. 
     */
    public int setStartIndex(int firstVisibleItem) {
    	// With a known column count the start moves back to the beginning of the first visible
    	// row: 4 columns and first 10 give 8. If the first visible item is at most mColumn, the
    	// start is 0. With no column count it backs off PRELOAD_SIZE: first 15 gives 5, first 6
    	// gives 0.
    	int startPosition = 0;
    	if (firstVisibleItem != 0) {
    		if (mColumn == 0)
    			startPosition = (firstVisibleItem - PRELOAD_SIZE) >  0 ? (firstVisibleItem - PRELOAD_SIZE) : 0;
    		else if (firstVisibleItem > mColumn) {
    			int remainderCol = 0;
    			remainderCol = firstVisibleItem % mColumn;
    			startPosition = firstVisibleItem - remainderCol;
    			startPosition = startPosition > 0 ? startPosition : 0;
    		}
    	}
    	return startPosition;
    }
	
	
    /**
     * To cancel and set to null a worker thread
     */
    public void stopTask() {
    	// If thread already isCanceled.
    	if (mWorkerThread != null && !mWorkerThread.isCancelled()) {
    		// cancel(true) may interrupt the worker, which also checks isCancelled before each id.
    		mWorkerThread.cancel(true);
    		mWorkerThread = null;
    	}
    }

    /**
     * To clean cache
     */
    public synchronized void cancel() 
    {
		// Recycles every cached bitmap before dropping the map.
		if(mImageCache != null){

			//Recycling Bitmap
			Iterator<Bitmap> it = mImageCache.values().iterator();
			while (it.hasNext()) {
				Bitmap bp = it.next();
				if(bp != null && !bp.isRecycled())
					bp.recycle();
			}
			mImageCache.clear();
			mImageCache = null;
		}
		
		if(mImageId != null ){
			mImageId.clear();
			mImageId = null;
		}
    }
    
    public synchronized Bitmap getBitmapById(int id) 
    {
    	return mImageCache.containsKey(id) ? mImageCache.get(id) : null;
    }
    
		
	/**
	 * WorkerThread which extends AsyncTask() to load thumbnails.
	 */
    private class WorkerThread extends AsyncTask<Object, Integer, Integer> 
    {
    	protected Integer doInBackground(Object... params) {
    		
			if (isCancelled()) 
			{
				return 0;
			}

			if (mTempIds != null) 
			{
				int item = 0;
				// Locks the window view while iterating over it.
				synchronized(mTempIds) {					
					for (Integer id : mTempIds) 
					{
						if (isCancelled()) 
						{
							return 0;
						}
						// Ids of zero or below are skipped.
						if (id > 0) 
						{
							if (!isCached(id)) 
							{
								Bitmap  b = mDataStore.getPhotoThumb(id);
								if (b != null) 
								{
									addPhoto(id, b);
									
									// Every third newly added thumbnail posts a progress update,
									// and onProgressUpdate refreshes the adapter on the UI thread.
									if (++item >= 3)
									{
										item = 0;
										
										publishProgress( new Integer[] { });
									}
								}
							}
						}
					}
				}
			}
			return null;
    	}
    	
    	protected void onPostExecute(Integer id) 
    	{
    		// Asks for one last refresh so the final one or two thumbnails loaded since the last
    		// batch of three are shown.
    		publishProgress( new Integer[] { });
    	}
    	
    	protected void onProgressUpdate(Integer... id) 
    	{
    		mAdapter.notifyDataSetChanged();
    		
			super.onProgressUpdate(id);
    	}
    }
    
   
    /**
     * Listener of scroll change of gridview. Loads thumbnail accordingly.
     */
    
    public void onScrollStateChanged(ArrayList<Integer> ids,int scrollState,int firstVisibleItem,int visibleItemCount) 
    {
    	if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) 
    	{
    			execute(ids, firstVisibleItem, visibleItemCount);
    	} else 
    	{
    		// Cancel the task at the start of scroll
    		stopTask();
    	}
    }
    
    private synchronized boolean isCached(int id) {
        // After cancel has nulled the map, every id counts as cached, so the worker stops
        // fetching.
        return mImageCache == null || mImageCache.containsKey(id);
    }
    
    private synchronized void addPhoto(int id,Bitmap mBitmap){
    	
        // After cancel, mImageId is null and the new bitmap is simply not stored.
        if(mAdapter != null && mImageId != null){

        	//Remove Items from Cache if it's large enough
    		if(mImageId.size() > MAX_SIZE){

    			Log.d(TAG, "MAX SIZE REACHED REMOVING Items");

				int removed = 0;
                // Scans ids oldest first, evicting and recycling those outside mTempIds. Because
                // the counter is incremented before the comparison, one pass evicts at most 11
                // ids.
                for (int i = 0; i < mImageId.size(); i++) {
                	
                	//Get All image id from mImageId list.
					int imageId = mImageId.get(i);

					//Only evict bitmaps outside the current loading range
					if (!mTempIds.contains(imageId)) {

						Bitmap b = mImageCache.remove(imageId);
						mImageId.remove(i);

						if (b != null && !b.isRecycled()) {
							//Recycling bitmap
							b.recycle();
						}

						// TO control, how many items to be removed at a time
						if (++removed > REMOVE_BATCH_SIZE) {
							break;
						}

					}

				}

    		}
    		
    		put(id, mBitmap);
    	}
    }
    
    /**
     * Keeps the id list and the map in step. Callers hold the instance lock.
     */
    private void put(int key, Bitmap value) {
        mImageId.add(key);
        mImageCache.put(key, value);
    }
    
    /**
     * Method to get column size of the grid
     * @return number of thumbnail columns that fit the screen width
     */
	private int getGridColumn() 
	{
		// Unspecified measure specs make the thumbnail ImageView report its natural size.
		int mWith = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int mHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		View v = LayoutInflater.from(mContext).inflate(R.layout.thumbnail_layout, null);   
		
		// The string "window" is the window service name, the same as Context.WINDOW_SERVICE.
		int screentWith = ((WindowManager) mContext.getSystemService("window")).getDefaultDisplay().getWidth();
		ImageView mImage = (ImageView) v.findViewById(R.id.thumbnail);
		mImage.measure(mWith,mHeight);
		// A column is the measured width plus the left padding. A 480-pixel screen with 120-pixel
		// columns gives 4. The layout must measure to a nonzero width, or the division throws
		// ArithmeticException.
		int columnWidth = mImage.getMeasuredWidth() + mImage.getPaddingLeft();
		
		return screentWith/columnWidth; 
	}
}
