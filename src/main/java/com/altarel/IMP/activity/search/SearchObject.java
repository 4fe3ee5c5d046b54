/*
 * A search result node whose kind is set by its object type and flags, from which getView picks
 * which row layout to inflate. An object is either a group (type 0) or a child row; its results
 * live either in a cursor or in a list of child objects, and getCount and getChild check the
 * cursor first. startSearch and onClick only log here and are meant to be overridden. stopSearch
 * closes the cursor and recursively stops and drops the children. NoResultSearchObject is a fixed
 * placeholder row that ignores every flag.
 */
package com.altarel.IMP.activity.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.adapter.async.AsyncImageLoader;
import com.altarel.IMP.adapter.db.AudioStore;
import com.altarel.RealPlayer.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchObject implements ISearchObject {
	private static final String TAG = "RP-SearchObject";
	
	protected String mSearchType = "Unknown";
	protected String mTitle = "Unknown";
	protected String mImageUrl = null;
	protected boolean mIsHeader = false;
	protected boolean mIsLoading = false;
	protected boolean mIsMore = false;
	/**
	 * When set, this wins over mSearchObjectList in getCount and getChild, and getChild then
	 * returns null.
	 */
	protected Cursor mSearchCursor = null;
	/**
	 * 0 makes this a group (see isGroup); any other value, default 1, renders as a child row.
	 */
	protected int mObjectType = 1;
	protected int mPosition = 0;
	/**
	 * Only cleared, in stopSearch, and never set to null, so later calls still find a map.
	 */
	protected HashMap<Integer, SearchObject> mSearchObjectMap = new HashMap<Integer, SearchObject>();
	protected ArrayList<ISearchObject> mSearchObjectList = null;
	
	protected Context mContext = null;
	protected LayoutInflater mLayoutInflater = null;
	protected AsyncImageLoader mAsyncImageLoader = null;
	protected AudioStore mAudioStore = new AudioStore();
	protected ContentResolver mContentResolver = null;
	
	public SearchObject(int objectType, String searchType, Context ctx, AsyncImageLoader loader) {
		super();
		
		mObjectType = objectType;
		mContext = ctx;
		mSearchType = searchType;
		// searchType must not be null since equals is called on it. "Albums", "Songs" and "Web"
		// take localized titles; any other value, e.g. "Artists", becomes the title unchanged.
		if (mSearchType.equals("Albums"))
			mTitle = ctx.getString(R.string.music_album);
		else if (mSearchType.equals("Songs"))
			mTitle = ctx.getString(R.string.music_all_songs);
		else if (mSearchType.equals("Web"))
			mTitle = ctx.getString(R.string.search_web_item_text);
		else
			mTitle = mSearchType;
		
		// The inflater is needed by every get*View method, so ctx must be non-null.
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContentResolver = mContext.getContentResolver();
		
		mAsyncImageLoader = loader;
	}
	
	/**
	 * Subclasses fill mSearchCursor or mSearchObjectList here; SearchSource calls this from a
	 * background thread.
	 */
	public void startSearch(String key) {
		Log.e(TAG, "SearchObject is a base class, please override startSearch.");
	}
	
	public boolean onClick() {
		Log.w(TAG, "onClick not handled.");
		return false;
	}
	
	/**
	 * Flags are checked in a fixed order, so an object that is both header and loading renders as
	 * a header. Every branch inflates a new view; convertView is never reused.
	 */
	public View getView(View convertView, ViewGroup parent, boolean isExpanded) {
		View v = null;
		
		if( isHeader() ){
			v = getHeaderView(parent, getTitle());
		}else if( isMore() ){
			v = getMoreView(parent);
		}else if (isLoading()) {
			v = getLoadingView(parent);
		}else if( isGroup() ){
			v = getGroupView(convertView, parent, isExpanded);
		}else{
			v = getChildView(convertView, parent);
		}
		
		return v;
	}

	public View getGroupView(View convertView, ViewGroup parent, boolean isExpanded) {
		View v = mLayoutInflater.inflate(R.layout.common_list_content, parent, false);

		TextView vlable = (TextView)v.findViewById(R.id.common_list_content_text);
		// The count passed in is the decimal string of getCount, e.g. 12 results gives "12".
		vlable.setText(MediaUtils.highLightText(mContext, getTitle(), String.valueOf(getCount())));
		
		return v;
	}
	
	protected View getChildView(View convertView, ViewGroup parent) {
		View view = mLayoutInflater.inflate(R.layout.common_list_content, parent, false);
		    
		ImageView iv = (ImageView)view.findViewById(R.id.common_list_content_button);
		iv.setVisibility(View.VISIBLE);
		
		TextView vlable = (TextView)view.findViewById(R.id.common_list_content_text);
		vlable.setText(getTitle());
		// NoResultSearchObject passes a null loader, which is only safe because its getView never
		// reaches this method.
		iv.setImageBitmap(mAsyncImageLoader.loadImage(getImageUrl()));
		
		return view;
	}

	public ArrayList<ISearchObject> getChildList() {
		return mSearchObjectList;
	}

	/**
	 * With a 5-row cursor and a 3-item list this returns 5; with neither it returns 0.
	 */
	public int getCount() {
		int count = 0;
		if (mSearchCursor != null) {
			count = mSearchCursor.getCount();
		} else if (mSearchObjectList != null) {
			count = mSearchObjectList.size();
		}
		return count;
	}

	public ISearchObject getChild(int position) {
		ISearchObject child = null;
		if (mSearchCursor != null) {
			Log.e(TAG, "getChild not handled.");
		} else if (mSearchObjectList != null) {
			// Positions at or past the list size return null instead of throwing.
			if (position < mSearchObjectList.size())
				child = mSearchObjectList.get(position);
		}
    	
    	return child;
	}
	
	public int getObjectType() {
		return mObjectType;
	}
	
	public boolean isHeader() {
		return mIsHeader;
	}
	
	public boolean isLoading() {
		return mIsLoading;
	}
	
	public void setHeader(boolean bIsHeader) {
		mIsHeader = bIsHeader;
	}
	
	public void setLoading(boolean bIsLoading) {
		mIsLoading = bIsLoading;
	}
	
	/**
	 * Children are stopped before the list is cleared so their own cursors close too. Afterwards
	 * getCount returns 0 until a new search refills a source.
	 */
	public void stopSearch(){
		if( mSearchCursor != null && mSearchCursor.isClosed() == false ){
			mSearchCursor.close();
		}
		mSearchCursor = null;
		
		if( mSearchObjectList != null ){
			for( int i=0; i<mSearchObjectList.size(); i++ ){
				mSearchObjectList.get(i).stopSearch();
			}
			mSearchObjectList.clear();
			mSearchObjectList = null;
		}
		
		if( mSearchObjectMap != null ){
			mSearchObjectMap.clear();
		}
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	public boolean isMore() {
		return mIsMore;
	}

	public void setImageUrl(String url) {
		mImageUrl = url;
	}

	public void setMore(boolean bIsMore) {
		mIsMore = bIsMore;
	}

	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getSearchType() {
		return mSearchType;
	}
	
	public boolean isGroup() {
		// Only type 0 counts as a group; every other type is drawn by getChildView.
		return (mObjectType == 0);
	}
	
	public void setSearchType(String searchType) {
		mSearchType = searchType;
	}
	
	public void setObjectType(int objectType) {
		mObjectType = objectType;
	}
	
	public View getLoadingView(ViewGroup parent) {
		return mLayoutInflater.inflate(R.layout.search_loading, parent, false);
	}
	
	public View getHeaderView(ViewGroup parent, String header ) {
		View v = mLayoutInflater.inflate(R.layout.htc_list_item_separator, parent, false);
		TextView vlable = (TextView)v.findViewById(R.id.txt_1x1);
		vlable.setText(header);
		
		return v;
	}
	
	public View getMoreView(ViewGroup parent) {
		return mLayoutInflater.inflate(R.layout.search_more_item_layout, parent, false);
	}
	
	/**
	 * Shows the no-result layout whatever its flags; SearchSource puts it in place of the first
	 * non-header group when every group is empty.
	 */
	public static class NoResultSearchObject extends SearchObject {

		public NoResultSearchObject(int objectType, Context ctx) {
			super(objectType, "No Results", ctx, null);
		}

		@Override
		public View getView(View convertView, ViewGroup parent, boolean isExpanded) {
			return mLayoutInflater.inflate(R.layout.search_no_result_layout, parent, false);
		}
	}
}
