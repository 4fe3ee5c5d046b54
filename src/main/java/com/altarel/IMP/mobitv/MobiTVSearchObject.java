/*
 * Presents MobiTV search results in an expandable search list. A group made by createGroup fetches
 * results in startSearch through MobiTVSearchClient and wraps each record as a child made by
 * createChild; a HEADER group only shows a title and never searches. getGroupView and getChildView
 * inflate the rows. A click opens the MobiTV app by link id through a view intent.
 */
package com.altarel.IMP.mobitv;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.activity.search.ISearchObject;
import com.altarel.IMP.activity.search.SearchObject;
import com.altarel.IMP.adapter.async.AsyncImageLoader;
import com.altarel.IMP.tools.RealPlayerTools;
import com.altarel.RealPlayer.R;

import java.net.URLEncoder;
import java.util.ArrayList;

public class MobiTVSearchObject extends SearchObject {
	
	private static final String TAG = "RP-MobiTVSearchObject";
	
	private String mLinkId = null;
	private boolean mIsOnDemand = false;
	private boolean mIsLive = false;
	private String mName = "";
	private String mPlayDuration = "0";

	
	/**
	 * Group constructor, which passes 0 to the parent; only type HEADER gets the channel title and
	 * the header flag.
	 */
	private MobiTVSearchObject(Context context, String type, AsyncImageLoader asyncImageLoader) {
		super(0, type, context, asyncImageLoader);
		
		if("HEADER".equals(type))
		{
			mTitle = mContext.getString(R.string.MobiTV_channels);
			mIsHeader = true;
		}

		Log.d(TAG, "MobiTV: Created group: " + mTitle);
	}
	
	/**
	 * Child constructor, which passes 1 to the parent and copies one search record: showTitle
	 * becomes the title and thumbnail the image URL.
	 */
	private MobiTVSearchObject(Context context, String type, AsyncImageLoader asyncImageLoader, String showTitle, String linkId, String thumbnail, String name,
			boolean isLive, boolean isOnDemand, String playDuration, String start, String end) {
		super(1, type, context, asyncImageLoader);
		
		this.mTitle = showTitle;
		mImageUrl = thumbnail;
		this.mSearchType = type;
		mLinkId = linkId;
		mName = name;
		mIsLive = isLive;
		mIsOnDemand = isOnDemand;
		mPlayDuration = playDuration;
		
		Log.d(TAG, "MobiTV: Created child: " + this.mTitle + " imagePath=" + mImageUrl);
	}
	
	public static MobiTVSearchObject createGroup(Context context, String type, AsyncImageLoader asyncImageLoader) {
		return new MobiTVSearchObject(context, type, asyncImageLoader);
	}
	
	/**
	 * Children reuse this group's context, search type and image loader.
	 */
	private MobiTVSearchObject createChild(String showTitle, String linkId, String thumbnail, String showName,
			boolean isLive, boolean isOnDemand, String duration, String start, String end) {
		return new MobiTVSearchObject(mContext, mSearchType, mAsyncImageLoader, showTitle, linkId, thumbnail, showName,
				isLive, isOnDemand, duration, start, end);
	}

	@Override
	public void startSearch(String searchText) {	
		// Header groups never search; other groups replace their children with the new results,
		// blocking on the network request inside MobiTVSearchClient.Acquire.
		if(!mIsHeader)
		{
			mSearchObjectList = getMobiTVList(searchText);
			
			// The group shows the first result's thumbnail; with no results, its image URL is left
			// as it was.
			if(getCount() > 0)
			{
				setImageUrl(this.getChild(0).getImageUrl());
			}	
		}
	}

	@Override
	public boolean onClick() {
		launchMobiTV();
		// Always reports the click as handled.
		return true;
	}

	@Override
	public View getGroupView(View view, ViewGroup parent, boolean isExpanded) {
		// A new row is inflated on every call; the passed-in view is not reused.
		view = mLayoutInflater.inflate(R.layout.common_list_content, parent, false);
	
		TextView label = (TextView) view.findViewById(R.id.common_list_content_text);
		ImageView thumb = (ImageView) view.findViewById(R.id.common_list_content_button);
		thumb.setVisibility(View.VISIBLE);
		
		// The title is shown with the child count highlighted; a group with 5 results, for
		// example, passes 5.
		label.setText(MediaUtils.highLightText(mContext, this.getTitle(), String.valueOf(this.getCount())));
		thumb.setImageBitmap(mAsyncImageLoader.loadImage(mImageUrl));
		return view;
	}

	@Override
	public View getChildView(View view, ViewGroup parent) {
		view = mLayoutInflater.inflate(R.layout.song_list_item, parent, false);
		
		ImageView icon = (ImageView) view.findViewById(R.id.MusicIconImageView);
		icon.setImageBitmap(mAsyncImageLoader.loadImage(this.getImageUrl()));
		
		TextView titleView = (TextView) view.findViewById(R.id.TitleTextView);
		titleView.setText(mName);

		TextView artistView = (TextView) view.findViewById(R.id.ArtistTextView);
		artistView.setText(this.getTitle());
		
		TextView typeView = (TextView) view.findViewById(R.id.AlbumTextView);
		
		// On demand takes precedence when both flags are set; with neither set, the type line
		// keeps its inflated text.
		if (mIsOnDemand) {
			typeView.setText(mContext.getText(R.string.search_mobitv_on_demand));
		} else if (mIsLive) {
			typeView.setText(mContext.getText(R.string.search_mobitv_live));
		}
		
		TextView durationView = (TextView) view.findViewById(R.id.DurationTextView);
		try {
			  // The duration is in seconds and formatTime takes milliseconds, so 90 becomes 90000.
			  // A null or non-numeric value throws NumberFormatException, and 0 or below is
			  // skipped; both leave the field blank.
			  int time = Integer.valueOf(mPlayDuration);
			  if (time > 0) {
			      durationView.setText(MediaUtils.formatTime(time*1000));
			  }
		} catch (NumberFormatException e) {
		}
		
		return view;
	}
	
	public ArrayList<ISearchObject> getMobiTVList(String searchTerm) {
		ArrayList<ISearchObject> list = new ArrayList<ISearchObject>();
		
		// The term is URL-encoded here because MobiTVSearchClient appends it to its URL unchanged.
		MobiTVSearchClient msl = new MobiTVSearchClient(mContext, URLEncoder.encode(searchTerm));
		try {
			msl.Acquire();
			for (int i=0; i < msl.data.size(); ++i) {
				String showTitle = msl.data.get(i).showTitle;
				String linkId = msl.data.get(i).linkId;
				String showName = msl.data.get(i).showName;
				String duration = msl.data.get(i).duration;
				boolean isOnDemand = msl.data.get(i).isOnDemand;
				boolean isLive = msl.data.get(i).isLive;
				String start = msl.data.get(i).start;
				String end = msl.data.get(i).end;
				String imageUrl = msl.data.get(i).thumbnail;
				
				MobiTVSearchObject obj = createChild(showTitle, linkId, imageUrl, showName, isLive, isOnDemand, duration, start, end);
				list.add(obj);
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not get MobiTV channels... " + e.getMessage());
		}

		return list;
	}
	
	private void launchMobiTV()
	{
		try {
	    	Intent mobiTvIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mobitvng://"+mLinkId));
	    	// Starting an activity from a context that is not an Activity requires a new task, and
	    	// mContext may be either kind.
	    	mobiTvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	mContext.startActivity(mobiTvIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			RealPlayerTools.alertDialog(mContext, mContext.getString(R.string.MobiTV_channels), mContext.getString(R.string.search_mobitv_alert_dialog));
		}
	}
}
