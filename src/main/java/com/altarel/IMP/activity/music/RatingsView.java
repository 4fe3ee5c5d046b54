/*
 * Shows a fixed list of six rating groups, five stars down to one star and then unrated, each row
 * labelled with how many songs it holds. A row at position p stands for rating 5 - p, except the
 * last row, which counts tracks with a zero rating. Tapping a non-empty row opens the track
 * browser for that group, and its context menu plays, adds to a playlist or deletes that group's
 * tracks. A broadcast receiver registered in initView and unregistered in destroyView turns rating
 * and playlist broadcasts into a handler message that redraws the counts.
 */
package com.altarel.IMP.activity.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.DataStore;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;

import java.util.Map;

public class RatingsView extends IMPListView {
	@SuppressWarnings("unused")
    private static final String TAG = "RP-RatingsView";

	private RatingsListAdapter mAdapter;
	
	
	/**
	 * Row labels by list position; their order must match the 5 - position rating mapping used for
	 * counts and tracks.
	 */
	protected int[] ratingGroups = 
	{
	        R.string.five_stars,
	        R.string.four_stars,
	        R.string.three_stars,
	        R.string.two_stars, 
	        R.string.one_star,
	        R.string.unrated
	};
	
	// constructor
	public RatingsView(MusicMainActivity activity) {
		super(activity);
		
		// Field initializers such as mRatedListener have run by now, since they run right after
		// super returns, so initView registers a non-null receiver.
		initView(null);
	}
	
	public void notifyDataSetChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
		
	@SuppressWarnings("unchecked")
	@Override
	public void initView(Map<String, Object> viewModeFromPrevious){
	    super.initView(viewModeFromPrevious);

	    mAdapter = new RatingsListAdapter(this);
        setAdapter(mAdapter);
        
    	IntentFilter f = new IntentFilter();
    	f.addAction("RealPlayer.music.rated_broadcast_intent");     
        f.addAction("RealPlayer.music.playlsit_broadcast_intent");     
        // The receiver stays registered on the parent activity until destroyView unregisters it.
        mParentActivity.registerReceiver(mRatedListener, new IntentFilter(f));  	
	}
    
    public void setTitleBar() {
    	mParentActivity.setTitleBar(R.string.rated_songs);
    }
    
    public void destroyView(){
        super.destroyView();
        mParentActivity.unregisterReceiver(mRatedListener);
    }
    
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
    	// Empty groups ignore taps. Position 2, for example, opens the browser only if some tracks
    	// have rating 3; the browser gets the group label as its title and the position as
    	// posinlist.
    	if ( getRatingCount(pos) > 0 ) {
    		Intent intent = new Intent(mParentActivity, TrackBrowser3.class);
    		intent.putExtra(
    				TrackBrowser3.REQUEST_FOR_TRACKBROWSER, TrackBrowser3.TOP_RATED_REQUEST);
    		intent.putExtra("com.altarel.RealPlayer.musicmedia.topString", getResources()
				.getString(R.string.favorites));
    		intent.putExtra("com.altarel.RealPlayer.musicmedia.titleString", getResources().getText(ratingGroups[pos]).toString());
    		intent.putExtra("com.altarel.RealPlayer.musicmedia.posinlist", pos);
    		mParentActivity.startActivityForResult(intent,
    				6);
    	} 
    }
    
    protected void setContextMenuTitle(ContextMenu menu, int gpos){
		menu.setHeaderTitle(mParentActivity.getString(ratingGroups[gpos]));
    }
    
	// context-menu for groups
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {
	    AdapterView.AdapterContextMenuInfo mi =
	        (AdapterView.AdapterContextMenuInfo)menuInfo;
	    
	    // Empty groups show no context menu.
	    if (getRatingCount(mi.position) > 0){
	    	createGroupContextMenu(menu, mi.position);
	    }
	}		
	
	/**
	 * Positions 0 to 4 ask DataStore for rating 5 down to 1 (position 1 gives rating 4); position
	 * 5 asks for the zero-rating count. getView repeats this mapping.
	 */
	private int getRatingCount(int position) {
		int count;
		if (position < 5)
			count =  DataStore.getInstance().getAudioCountByRating(5 - position);
		else
			count =  DataStore.getInstance().getAudioCountByZeroRating();
		
		return count;
	}
	
	public boolean onContextItemSelected(android.view.MenuItem item) {
    	
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch (item.getItemId())
		{
			case GROUP_PLAY:
			    IMPUtil.playTracks(mParentActivity, 
			            mAdapter.getRatingTracks(info.position), 0);
	    	    break; 
	    	    
			case GROUP_ADD_TO_PLAYLIST:
	    		PlaylistAE playlistAE = new PlaylistAE(mParentActivity, mAdapter.getRatingTracks(info.position));
	    		playlistAE.showPlaylistDialog();
				break;
				
			case GROUP_DELETE:
		        IMPUtil.deleteTracks(mParentActivity, mAdapter, mParentActivity.getString(ratingGroups[info.position]), getResources().getString(R.string.rating_delete_confirmation),
		                mAdapter.getRatingTracks(info.position));	
				break;
						
				// Returning false lets Android keep passing other item ids on to other handlers.
				default:
			        return false;
		}
		
		return true;
	}
	
	
	/**
	 * Holds no counts itself: each row reads its count from DataStore when drawn, so
	 * notifyDataSetChanged alone refreshes the list.
	 */
	static class RatingsListAdapter extends BaseAdapter {
		
		private LayoutInflater mLayoutInflater;
	    private RatingsView  mRatingsView;

		RatingsListAdapter(RatingsView currentview) {
	        mRatingsView = currentview;
			mLayoutInflater = mRatingsView.mParentActivity.getLayoutInflater();
		}
		
		@Override
		public boolean hasStableIds() {
			return false;
		}
	
		/**
		 * Gets the ids with rating 5 - pos and returns them in title order; position 5 thus asks
		 * for rating 0.
		 */
		public int[] getRatingTracks(int pos){
			int[] ids =  DataStore.getInstance().getAudioListByRating(5 - pos);
			return DataStore.getInstance().getTitleOrderedAudioIDsByIDs(ids);
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
		    return 6;
		}
	
		public Object getItem(int position) {
			// Returns the rating the row stands for, boxed: position 0 gives 5, position 5 gives
			// 0.
			return (5 - position);
		}
	
		public long getItemId(int position) {
			return position;
		}
		
	    static class ViewHolder {
	        TextView line1;
	        TextView line2;
	        TextView line3;
	        TextView line4;
	        ImageView icon;
	    }	
	    
	    public View getView(int position, View view, ViewGroup parent) {
	        ViewHolder vh;
	        String name;
	        int count;
	        // A recycled row without a ViewHolder tag is inflated afresh. Only line1 and line2 get
	        // views.
	        if (view == null || view.getTag() == null) {
	            view = mLayoutInflater.inflate(R.layout.audio_text_list_item, null);
	
	            vh = new ViewHolder();
	            vh.line1 = (TextView) view.findViewById(R.id.TitleTextView);
	            vh.line2 = (TextView) view.findViewById(R.id.RightTextView);
	            view.setTag(vh);
	        } else {
	            vh = (ViewHolder) view.getTag();
	        }
	        
			name = mRatingsView.getResources().getText(mRatingsView.ratingGroups[position]).toString();
			
	        vh.line1.setText(name.toString());
	        
			if (position < 5)
				count =  DataStore.getInstance().getAudioCountByRating(5 - position);
			else
				count =  DataStore.getInstance().getAudioCountByZeroRating();			
			
	        StringBuilder builder = new StringBuilder();
	
	        builder.append(count);
	        builder.append(" ");
	        // A count of 1 takes the singular song string; 0 or 3 take the plural, e.g. "3 "
	        // followed by the Nsongs text.
	        if (count == 1){
	            builder.append(mRatingsView.mParentActivity.getResources().getString(R.string.song));
			}else{
	            builder.append(mRatingsView.mParentActivity.getResources().getString(R.string.Nsongs));
	        }
	        vh.line2.setText(builder.toString());
			return view;
	    }
	}
	
    /**
     * Built during construction, so it is bound to that thread's looper and runs
     * notifyDataSetChanged there.
     */
    private Handler mUpdateHandler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
            notifyDataSetChanged();
        }
    };
    
    private BroadcastReceiver mRatedListener = new  BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ( action != null ){
        		if (action.equals("RealPlayer.music.rated_broadcast_intent") ||
        			action.equals("RealPlayer.music.playlsit_broadcast_intent")) {
        		    mUpdateHandler.sendEmptyMessage(0);
        		}
        	}
		}
	};	
}
