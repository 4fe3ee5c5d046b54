/*
 * Lists video files as rows with a thumbnail, a title with its extension removed, and a duration.
 * The adapter keeps its own list of items, filled by doInitData and changed by insert and remove,
 * which both refresh the list. Thumbnails come from a VideoAsyncImageLoader built with a default
 * icon. When the loader's queue finishes, its callback calls notifyDataSetChanged, so rows are
 * rebound with the loaded images.
 */
package com.altarel.IMP.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.activity.video.FileUtils;
import com.altarel.IMP.adapter.async.AsyncImageLoader;
import com.altarel.IMP.adapter.async.VideoAsyncImageLoader;
import com.altarel.IMP.scanner.FileListItem;
import com.altarel.RealPlayer.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class VideoListAdapter extends BaseAdapter {
	private static final String TAG = "RP-VideoListAdapter";
	private LayoutInflater mInflater;
    private ArrayList<FileListItem> showItems = new ArrayList<FileListItem>();
    private Context mContext;
    private Bitmap mDefaultVideoIcon;
    private VideoAsyncImageLoader mVideoImageLoader;
    public VideoListAdapter(Context context, ListView listView) {
        mInflater = LayoutInflater.from(context);  
        mContext = context;
        mDefaultVideoIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.video_default_icon);
        // After the loader's queue finishes, this redraws all visible rows so loadImage is asked
        // again for their thumbnails.
        AsyncImageLoader.ImageCallback imageCallback = new AsyncImageLoader.ImageCallback() {
            @Override
            public void onQueueCompleted() {
                notifyDataSetChanged();
            }
        };
        mVideoImageLoader = new VideoAsyncImageLoader(context, mDefaultVideoIcon, imageCallback, 40);
    }
    
    /**
     * Copies the given items into the adapter's own list, so a null argument leaves the list
     * empty.
     */
    public void doInitData(ArrayList<FileListItem> vData){
        showItems.clear();
        if(vData!=null){
            showItems.addAll(vData);
        }
    }
	@Override
	public int getCount() {
		return showItems.size();
	}

	@Override
	public Object getItem(int position) {
		return showItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public ArrayList<FileListItem> getPlaylists(){
	    return showItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    if(showItems!=null){
    		final FileListItem item = showItems.get(position);
    		if(item!=null){
    			ViewHolder holder = null;
    			// A new row stores its ViewHolder as the tag; a recycled row reads it back instead
    			// of searching the layout again.
    			if(convertView == null){
    				convertView = mInflater.inflate(R.layout.video_list_item, null);
    				holder = new ViewHolder();
    				holder.thumbnail = (ImageView)convertView.findViewById(R.id.video_image);
    				holder.title = (TextView)convertView.findViewById(R.id.video_name);
    				holder.duration = (TextView)convertView.findViewById(R.id.video_duration);
    				convertView.setTag(holder);
    			}else{
    				holder = (ViewHolder)convertView.getTag();
    			}
    			// Marks the thumbnail view with the path of the item it is now bound to.
    			holder.thumbnail.setTag(item.getPath());
    			holder.title.setText(FileUtils.trimExtension(item.getName()));
    			setTime(item, holder.duration);
    			setMediaIcon(item, holder.thumbnail);
    			return convertView;
    		}
	    }
	    // Reached only for a null item, since showItems is never null here.
	    return null;
	}

	protected class ViewHolder{
		ImageView thumbnail;
		TextView title;
		TextView duration;
	}
	
	 /**
	  * With no path there is nothing to load, so the default video icon is set directly.
	  */
	 private void setMediaIcon(FileListItem item, ImageView img) {
	    String filePath = item.getPath();
        if(filePath!=null){
            img.setImageBitmap(mVideoImageLoader.loadImage(filePath));
        }else{
            img.setImageResource(R.drawable.video_default_icon);
        }
    }
	 
	 /**
	  * mediaType must be non-null. A Directory gets the album icon, but a known fileType overrides
	  * it, e.g. ("v", "Directory") returns video_default_icon. Any other pair returns 0.
	  */
	 public int getImageResourceID(String fileType, String mediaType) {
		
		int id =  0;
		
    	if (mediaType.compareToIgnoreCase("Directory") == 0) {
    		
			id = R.drawable.music_default_album_icon;
		} 
		
		if (fileType != null) {
			
		    if ("a".equalsIgnoreCase(fileType)) {

                id = R.drawable.music_default_album_icon;

            } else if ("v".equalsIgnoreCase(fileType)) {

                id = R.drawable.video_default_icon;
            } 
		}
		
		return id;
	}
	
	/*
	 * Shows the item's duration, or nothing when it is unknown
	 */
    private void setTime(FileListItem item, TextView timeText) { 
	    long totalTime = item.getTotalTime();
        // A total time of exactly zero is treated as unknown and shows an empty label.
        if( totalTime == 0){
            timeText.setText("");    
        } else {
            timeText.setText(MediaUtils.formatTime(totalTime));   
        }
    }
    /*
	 * Convert playback time in milliseconds to a certain format
	 */
	public String getStringTime(int cnt) {
		String hms = "00:00";
		if (cnt > 0) {
			SimpleDateFormat fmPlayTime;
			/* Include hours only when the time reaches one hour */
			if (cnt / 1000 / 3600L > 0L) {
				fmPlayTime = new SimpleDateFormat("HH:mm:ss");
			} else {
				fmPlayTime = new SimpleDateFormat("mm:ss");
			}
			// The millisecond count is formatted as a time after the epoch, so GMT keeps the local
			// zone offset out of the result.
			fmPlayTime.setTimeZone(TimeZone.getTimeZone("GMT"));
			hms = fmPlayTime.format(cnt);
		}
		
		return hms;
	}
	 
	 public void remove(FileListItem item){
	        if(showItems!=null){
	            // The change is made under the adapter's lock, then the list is told to redraw.
	            synchronized (this) {
	                showItems.remove(item);
                }
	        }
	        notifyDataSetChanged();
	    }
	    
	    public void insert(FileListItem item, int index){
	        if(showItems!=null){
                synchronized (this) {
                    // index must be from 0 to the current size, or add throws.
                    showItems.add(index, item);
                }
            }
	        notifyDataSetChanged();
	    }
	    /**
	     * Returns the same live list as getPlaylists.
	     */
	    public ArrayList<FileListItem> getShowItem()
		{
			return showItems;
		}
}
