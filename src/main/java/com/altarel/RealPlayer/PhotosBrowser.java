/*
 * Shows the user's photos as a thumbnail grid, with buttons to start a slide show and toggle
 * background music. The photo id list comes from mDataStore through invalidateView, which detaches
 * and reattaches the adapter so the grid rebuilds. onRestart repeats that when the forceUpdateList
 * flag is set. The music buttons follow the playback service: on connect the code asks the service
 * directly, later playback broadcasts drive them, and on disconnect it assumes nothing plays.
 * Tapping a thumbnail or the slide-show button opens PhotoView with a start index.
 */
package com.altarel.RealPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.altarel.reporting.ReportingManager;

import java.util.ArrayList;

public class PhotosBrowser extends MediaViewer implements View.OnClickListener
{
    private static String TAG = "RP-Photos"; //Log Tag
    /**
     * Last tapped grid position, passed to PhotoView as the "index" extra.
     */
    private int currentIndex = 0;     
	
    /**
     * Serves both as the grid's data source and as its item click listener.
     */
    private ImageAdapter mImageAdapter;
    /**
     * In each music pair only one button is visible at a time, switched by the service callbacks
     * and the broadcast receiver below.
     */
    private Button musicOn, musicOff;
    private Button slidStart, slidPause;
    
    /**
     * Empty-state overlay, shown by onResume when the adapter holds no photos.
     */
    private RelativeLayout noImage;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	LogEngine.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);            
        
        setContentView(R.layout.photos_browser);
        // mMediaView is inherited and is cast to GridView wherever grid methods are needed.
        mMediaView = findViewById(R.id.GridViewPhotos);                
        musicOn = (Button)findViewById(R.id.mus_con);
        musicOff = (Button)findViewById(R.id.mus_dis);
        slidStart = (Button)findViewById(R.id.show_on);
        slidPause = (Button)findViewById(R.id.show_dis);
        noImage = (RelativeLayout)findViewById(R.id.noImageLayout);
        
        musicOn.setOnClickListener(this);        
        musicOff.setOnClickListener(this);       
        slidStart.setOnClickListener(this);
        slidPause.setOnClickListener(this);        
         
        mImageAdapter = new ImageAdapter(this);          
        // set click listener on the adapter
	    ((GridView)mMediaView).setOnItemClickListener(mImageAdapter);
	    
	    // Must follow the adapter's creation, because invalidateView fills it and attaches it to
	    // the grid.
	    invalidateView();

		IntentFilter f = new IntentFilter();
        f.addAction("com.altarel.RealPlayer.playbackcomplete");
        f.addAction("com.altarel.RealPlayer.playstatechanged");       
        // Registered in onCreate and removed in onDestroy, so the music buttons keep tracking
        // playback while the activity is stopped.
        registerReceiver(mStatusListener, new IntentFilter(f));
        
        ReportingManager.getReportingManager(getApplicationContext()).trackPageView("/photoBrowser");
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// onRestart runs before onResume, so a list reloaded there is already reflected in this
    	// count.
    	if (mImageAdapter.getCount() == 0) {
    		noImage.setVisibility(View.VISIBLE);
    	} else {
    		noImage.setVisibility(View.INVISIBLE);
    	}
    	
    }
    
    public boolean onCreateOptionsMenu(Menu menu)
	{
    	MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.browser_menu, menu);
	    return true;
	}
    
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// False for unhandled items, so the framework can offer them to other handlers.
    	boolean retVal = true;    	
    	switch (item.getItemId())
	    {
	        case R.id.settings:
	        	// show settings screen
	        	startActivity(new Intent(this, PhotoSettings.class));
        	break;                
        	default:
        		retVal = false;
	    }
     
	    return retVal;
    }
    
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() 
    {
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            // Completion means nothing is playing, so the play button is shown.
            if (action.equals("com.altarel.RealPlayer.playbackcomplete")) {            		        		
        		musicOn.setVisibility(View.VISIBLE);
        		musicOff.setVisibility(View.INVISIBLE);
        			
            } else if (action.equals("com.altarel.RealPlayer.playstatechanged")) {
            	// A missing extra counts as not playing.
            	boolean isPlaying = intent.getBooleanExtra("isplaying", false);
            	if (isPlaying) {
            		musicOn.setVisibility(View.INVISIBLE);
                	musicOff.setVisibility(View.VISIBLE);
            	} else {
            		musicOn.setVisibility(View.VISIBLE);
                	musicOff.setVisibility(View.INVISIBLE);
            	}
            }
		}
    };
    
    
    
    @Override
    public void onStart()
    {
        super.onStart();     
        LogEngine.d(TAG, "onStart");
        mTitleBar.setTitle(R.string.photos);               
    }
    
    @Override
    public void onRestart()
    {
        super.onRestart();     
        LogEngine.d(TAG, "onRestart");
        
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(getBaseContext());        
        // Defaults to false, so without the flag the grid keeps its current list.
        boolean forceUpdateList = sh.getBoolean("forceUpdateList", false);
        if (forceUpdateList) {
        	invalidateView();
        }
    }
    
    @Override
    public void onStop()
    {
        LogEngine.d(TAG, "onStop");
        super.onStop();
    }
        
    @Override
    public void doOnServiceConnectedWork()
    {
    	try
    	{
			// A null service is treated as not playing; isPlaying is a remote call, and if it
			// throws the buttons keep their previous state.
			if(MediaUtils.sService != null && MediaUtils.sService.isPlaying()) {
				musicOn.setVisibility(View.INVISIBLE);
	    		musicOff.setVisibility(View.VISIBLE);
			} else { 
				musicOff.setVisibility(View.INVISIBLE);
				musicOn.setVisibility(View.VISIBLE);
            }
		} 
    	catch (RemoteException re) 
		{
			LogEngine.v(TAG, "doOnServiceConnectedWork:" + re.getMessage());
		}  
    }
    
    @Override
    public void doOnServiceDisconnectedWork()
    {
    	//assume no music is playing
		musicOff.setVisibility(View.INVISIBLE);
		musicOn.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void invalidateView()
    {
    	((GridView)mMediaView).setAdapter(null);
    	mImageAdapter.invalidateData(mDataStore.getPhotoList(this));
    	((GridView)mMediaView).setAdapter(mImageAdapter);
    }
    
 	public void onClick(View v) {
 		Intent pht;
		switch(v.getId()) {
		
		case R.id.show_on :
			// start the slide show from the first photo
        	if(mImageAdapter.getCount() > 0) {
				pht = new Intent(this, PhotoView.class);
				pht.putExtra("index", 0);
				// Unlike a thumbnail tap, this intent also carries show=true and always starts at
				// index 0.
				pht.putExtra("show", true);
        		startActivity(pht);
        	} else { 
        		Toast.makeText(this, getResources().getString(R.string.noPhotosAvailable), Toast.LENGTH_SHORT).show();
        	}
        	break;
       
		case R.id.mus_dis :
		// Both music buttons run the same toggle; this handler never changes their visibility,
		// which the service callbacks and broadcasts update.
		case R.id.mus_con:
		    MediaUtils.togglePlaybackForSlideShow(this);
        	break;
        	
		}
	}     
    
    @Override
    public void onDestroy() 
    {   
    	LogEngine.v(TAG, "onDestroy");
    	// Pairs with the registration in onCreate.
    	unregisterReceiver(mStatusListener);
   		   		
        ((GridView)mMediaView).setAdapter(null);
        // The grid is detached first so it cannot draw from the list that cleanUp empties.
        if(mImageAdapter != null)
        {
        	 mImageAdapter.cleanUp();
        	 mImageAdapter = null;
        }
        super.onDestroy();  
    }   

    private class ImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener 
    {
    	/**
    	 * Photo ids, one per grid cell, in display order; null until invalidateData runs or after
    	 * cleanUp.
    	 */
    	ArrayList<Integer> mData;
    	
		private LayoutInflater mInflater;
		
		public ImageAdapter(Context context) 
		{
			mInflater = LayoutInflater.from(context);			
		}

		public int getCount() 
		{
			
			// Null-safe, so the grid and onResume see zero before data loads and after cleanUp.
			return mData == null ? 0 : mData.size();
		}

		public Object getItem(int position) 
		{
			// Returns the boxed photo id, not a MediaFile.
			return mData.get(position);
		}

		public long getItemId(int position) 
		{
			return position;
		}

		void cleanUp()
		{
			if(mData != null)
			{
				mData.clear();
				mData = null;
			}
		}
		
		private void invalidateData(ArrayList<Integer> newData)
		{			
			// Keeps the caller's list reference without copying it, so cleanUp later clears that
			// same list.
			mData = newData;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{

			View v;
			// Reuses a recycled cell and inflates a new one only when none is offered.
			if (convertView == null) {
				v = mInflater.inflate(R.layout.thumbnail_layout, null);
			} else {
				v = convertView;
			}

			ImageView img = (ImageView) v.findViewById(R.id.thumbnail);
			
			// Looks up the media record by id on every bind and decodes the thumbnail from its
			// file each time, with no caching here.
			RealMediaStore.MediaFile m = mDataStore.getPhotoById(mData.get(position));
			String thumbPath = m.getThumbnailFullname();
			// Every branch sets an image, so a recycled cell never keeps an earlier photo. An id
			// of -1, a null path or a failed decode all fall back to the default thumbnail.
			if ((m.getId()) != -1 && (thumbPath != null)) {
				
				Bitmap b = BitmapUtils.getThumbnailFromFile(thumbPath);
				if (b != null) {					
					img.setImageBitmap(b);
				} else {
					img.setImageResource(R.drawable.default_thumbnail);
				}
			} else {
				img.setImageResource(R.drawable.default_thumbnail);
			}
			return v;
		}
		
        // handle view clicks
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) 
        {            
        	// The position is stored even when the list is empty and no activity starts.
        	currentIndex = pos;      	
        	if((mData==null) || (mData.size() == 0))
        		return;
        	
        	Intent phtView = new Intent(PhotosBrowser.this, PhotoView.class);    
        	// The grid position equals the index into mData, so PhotoView receives a list index.
        	phtView.putExtra("index", currentIndex);        	
        	PhotosBrowser.this.startActivity(phtView);
        	
        	ReportingManager.getReportingManager(getApplicationContext()).trackEvent("list_item_clicked", "list-item", "photoListItem", 1);
        }
    }              
}
