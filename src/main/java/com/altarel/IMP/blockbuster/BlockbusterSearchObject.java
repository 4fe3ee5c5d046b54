/*
 * Represents one category of movie search results in an expandable search list, either a header
 * row or a group whose children are individual movies. A group fills itself in startSearch by
 * querying the provider through SearchBlockBuster and wrapping each returned MovieInfo in a child
 * object that shares the group's context, search type and image loader. Group and child views are
 * built from separate layouts, and clicking any object hands its title to an external app through
 * a view intent.
 */
package com.altarel.IMP.blockbuster;

import android.app.Activity;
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
import com.altarel.RealPlayer.R;

import java.util.ArrayList;

public class BlockbusterSearchObject extends SearchObject 
{
	private static final String TAG = "RP-BlockbusterSearchObject";

	/**
	 * Set only by the child constructor; header and group objects keep null here, and getChildView
	 * reads it for the genre, year and duration fields.
	 */
	private MovieInfo mMovieInfo = null;
	
	/**
	 * Builds a header or group object; only the exact search type "HEADER" takes its title from
	 * the string resource and marks the object as a header, which makes startSearch do nothing.
	 */
	private BlockbusterSearchObject(Context ctx, String searchType, AsyncImageLoader loader)
	{
		super(0, searchType, ctx, loader);

		//"HEADER" is the top level category
		if("HEADER".equals(searchType))
		{
			mTitle = mContext.getString(R.string.blockbuster);
			mIsHeader = true;
		}
		
		Log.d(TAG, "Blockbuster: Created group: " + mTitle);
	}
	
	/**
	 * Builds a movie child, copying title and image path out of the MovieInfo so the inherited
	 * getters and the image loader work the same as for a group.
	 */
	private BlockbusterSearchObject(Context ctx, 
						String searchType, 
						AsyncImageLoader loader,
						MovieInfo mi) 				
	{
		super(1, searchType, ctx, loader);
		mTitle = mi.getTitle();
		mImageUrl = mi.getImageUri();
		mSearchType = searchType;
		
		mMovieInfo = mi;
		
		Log.d(TAG, "Blockbuster: Created child: " + mTitle + " imagePath=" + mImageUrl);
	}

	public static BlockbusterSearchObject createGroup(Context ctx, String searchType, AsyncImageLoader loader)
	{
		return new BlockbusterSearchObject(ctx, searchType, loader);
	}
	
	/**
	 * Children inherit the group's search type, so a child of an Actors group also reports Actors.
	 */
	private BlockbusterSearchObject createChild(MovieInfo mi)
	{
		return new BlockbusterSearchObject(mContext, mSearchType, mAsyncImageLoader, mi);
	}
	
	@Override
	public void startSearch(String searchFor) 
	{		
		if( !mIsHeader )
		{			
			// Cleared first so a search with no results does not leave the previous first child's
			// image on the group.
			setImageUrl(null); //clear out
			// Replaces the whole child list; the result is never null, only empty when nothing
			// matched.
			mSearchObjectList = searchBlockbuster(searchFor);
			if( getCount() > 0 ) //group, set image url to child based on image of first
			{
				setImageUrl(getChild(0).getImageUrl());
			}
		}		
	}

	@Override
	public boolean onClick() 
	{
		launchBlockbuster();
		return true;
	}

	@Override
	public View getGroupView(View convertView, ViewGroup parent, boolean isExpanded) 
	{
		View view = mLayoutInflater.inflate(R.layout.common_list_content, parent, false);
				
		ImageView image = (ImageView)view.findViewById(R.id.common_list_content_button);
		image.setVisibility(ImageView.VISIBLE);
		
		TextView vlable = (TextView) view.findViewById(R.id.common_list_content_text);
		// The child count is passed as the text to highlight alongside the title.
		vlable.setText(MediaUtils.highLightText(mContext, getTitle(), String.valueOf(getCount())));
		
		image.setImageBitmap(mAsyncImageLoader.loadImage(getImageUrl()));
		return view;
	}

	@Override
	public View getChildView(View convertView, ViewGroup parent) 
	{
		View view;
		
		// A "more" row gets its own layout and none of the movie fields.
		if (!mIsMore)
		{
		   view = mLayoutInflater.inflate(R.layout.search_blockbuster_item_layout, parent, false);

		   ImageView image = (ImageView)view.findViewById(R.id.blockbuster_boxart); 
		   
	       TextView title = (TextView)view.findViewById(R.id.TitleTextView); 
	       TextView genre = (TextView)view.findViewById(R.id.GenreTextView); 
	       TextView releaseYear = (TextView)view.findViewById(R.id.ReleaseYearTextView); 
	       TextView duration = (TextView)view.findViewById(R.id.DurationTextView);   
	       
	       // A null field leaves the layout's default text in place instead of setting null.
	       if (getTitle() != null)
		   {
		      title.setText(getTitle());
		   }
	       
	       if (mMovieInfo.getGenre() != null)
		   {
		      genre.setText(mMovieInfo.getGenre());
		   }
	     
	       if (mMovieInfo.getReleaseYear() != null)
		   {
		      releaseYear.setText(mMovieInfo.getReleaseYear());
		   }
	       
	       if (mMovieInfo.getDuration() != null)
		   {
		      duration.setText(mMovieInfo.getDuration());
		   }
	       
	       image.setImageBitmap(mAsyncImageLoader.loadImage(getImageUrl()));	
		}
		else
		{
			view = mLayoutInflater.inflate(R.layout.search_more_item_layout, parent, false);
		}
		return view;
	}
	private ArrayList<ISearchObject> searchBlockbuster(String searchFor)
	{
		 //set the right search type
		 String bbSearchType = "TitleName";
		 if ("Actors".equals(mSearchType))
			 bbSearchType = "Actor";
		 
		 // The context is cast to Activity because the query uses managed cursors; a group built
		 // with a non-Activity context fails here with ClassCastException.
		 ArrayList<MovieInfo> movies = SearchBlockBuster.launchBBQuery((Activity)mContext, bbSearchType, searchFor);
		
	   	 ArrayList<ISearchObject> children = new ArrayList<ISearchObject>();
	     if( movies != null && movies.size() > 0 )
	     {
	         for( MovieInfo mi : movies )
	         {
	        	 Log.v(TAG, mi.getTitle() + " added");
	        	 ISearchObject bbso = createChild(mi); 
	        	 children.add(bbso);	        	 
	         }
	     }
	     return children;
	}
	  
	private void launchBlockbuster( )
	{
		// Encoding keeps spaces, ampersands and other reserved characters in the title from
		// breaking the query parameter; a space, for example, is sent as %20.
		String url = "bbapp://open?titleName=" + Uri.encode(getTitle());
		Log.i(TAG, "LAUNCHING: " + url);
	
		Intent intent = new Intent(Intent.ACTION_VIEW);	
		intent.setData(Uri.parse(url));
		// startActivity throws ActivityNotFoundException if no installed app handles this scheme.
		mContext.startActivity(intent);	
	}

}
