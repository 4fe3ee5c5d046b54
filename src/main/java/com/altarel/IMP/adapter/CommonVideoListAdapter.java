/*
 * Adapts a flat list of FileListItem entries into rows of three kinds, all chosen by comparing
 * each item's name with string resources. An item whose name equals the videos_by_folder string
 * becomes a section header. An item named after the no_sdcard_video or no_video string becomes a
 * message row. Any other item becomes a content row showing its name, icon and a localized video
 * count. getView picks the header or content layout first, then passes the result through
 * noSDCardFilter, which can still swap it for the message layout.
 */
package com.altarel.IMP.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.scanner.FileListItem;
import com.altarel.RealPlayer.R;

import java.util.ArrayList;

public class CommonVideoListAdapter extends BaseAdapter
{
	
	private static final String TAG = "RP-CommonVideoListAdapter";
	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList<FileListItem> mShowItems;
	/**
	 * Resolved once in the constructor, so an item counts as a header only if its name matches
	 * this string exactly.
	 */
	private String mUser;

	static class GroupViewHolder
	{
		TextView groupName;
		ImageView groupIcon;
		TextView count;
	}

	public CommonVideoListAdapter(Context context, ArrayList<FileListItem> vShowItems)
	{
		mContext = context;
		mShowItems = vShowItems;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mUser = mContext.getString(R.string.videos_by_folder);
	}

	public void clear()
	{
		mShowItems.clear();
	}

	public ArrayList<FileListItem> getShowItems()
	{
		return mShowItems;
	}

	public void setShowItems(ArrayList<FileListItem> showItems)
	{
		mShowItems = showItems;
	}

	public int getCount()
	{
		// A null list reports zero rows, but getItem and getView index the list without this
		// check.
		return mShowItems == null ? 0 : mShowItems.size();
	}

	public Object getItem(int position)
	{
		return mShowItems.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int groupPosition, View convertView, ViewGroup parent)
	{
		
		boolean isSubHeader = isSubHeader(groupPosition);
		
		if (isSubHeader) {
			
			// A recycled view is reused only if it holds the header's text view, since the list
			// may hand back a content row here.
			if (convertView == null || convertView.findViewById(R.id.txt_1x1) == null)
			{
				convertView = mInflater.inflate(R.layout.htc_list_item_separator, parent, false);
			}
			TextView vlable = (TextView) convertView.findViewById(R.id.txt_1x1);
			String str = mShowItems.get(groupPosition).getName();
			if (str != null && vlable != null)
			{
				vlable.setText(str);
			}
			
		} else {
			convertView = initViewHolder(convertView, parent, groupPosition);
		}
		// Runs on both branches, so a message-row name overrides the header or content layout just
		// built.
		return noSDCardFilter(convertView, parent, groupPosition);
	}

	private boolean isSubHeader(int groupPosition) {
		// Calls equals on the item's name, so every item must have a non-null name.
		return mShowItems.get(groupPosition).getName().equals(mUser);
	}

	private View initViewHolder(View convertView, ViewGroup parent, int groupPosition) {
		GroupViewHolder groupHolder = new GroupViewHolder();
		if (convertView == null || convertView.findViewById(R.id.video_name) == null)
		{
			convertView = mInflater.inflate(R.layout.common_list_content, parent, false);
		}
		groupHolder.groupName = (TextView) convertView.findViewById(R.id.common_list_content_text);
		groupHolder.count = (TextView) convertView.findViewById(R.id.RightTextView);
		groupHolder.groupIcon = (ImageView) convertView.findViewById(R.id.common_list_content_button);
		
		int mediaCnt = mShowItems.get(groupPosition).getMediaCount();
		String count = Integer.toString(mediaCnt);
		
		// A count of 0 or 1 takes the singular string, e.g. 1 gives "1 " plus video, while 5 gives
		// "5 " plus videos.
		if (mediaCnt == 1 || mediaCnt == 0) {
			count = count + " " + mContext.getResources().getString(R.string.video);
		} else {
			count = count + " " + mContext.getResources().getString(R.string.videos);
		}
		
		groupHolder.groupName.setText(mShowItems.get(groupPosition).getName());
		groupHolder.groupIcon.setImageBitmap(mShowItems.get(groupPosition).getGroupIcon());
		groupHolder.groupIcon.setVisibility(View.VISIBLE);
		groupHolder.count.setText(count);
		groupHolder.count.setVisibility(View.VISIBLE);

		return convertView;
	}

	private View noSDCardFilter(View convertView, ViewGroup parent, int groupPosition) {
		
		String name = mShowItems.get(groupPosition).getName();
		Log.v(TAG, name + "---" + name.equals(mContext.getString(R.string.no_sdcard_video)));

		if (name.equals(mContext.getString(R.string.no_sdcard_video)) || name.equals(mContext.getString(R.string.no_video))) {
			// A fresh message layout is inflated on each call for these names, and the recycled or
			// just-built view is dropped.
			convertView = mInflater.inflate(R.layout.no_sd_card, parent, false);
			TextView tView = (TextView) convertView.findViewById(R.id.sd_message);
			tView.setText(name);
		}
		return convertView;
	}

}
