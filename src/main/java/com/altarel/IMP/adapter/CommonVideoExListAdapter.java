/*
 * Backs an expandable list of video groups, where each group's children come either from a Cursor
 * over video rows or from a list of VideoChildrenModel entries. A group whose name equals the
 * videos_by_folder string is treated as a section header: getChild returns null for it and
 * getChildView leaves its child rows unfilled. Child thumbnails come from two asynchronous
 * loaders, one given file paths and one given image URLs, and a shared callback redraws the list
 * when either finishes its queue. Group rows are tagged with one of four CommonLabelSeparable
 * objects chosen from the neighbouring groups. A group named like the no-SD-card or no-video
 * message is then swapped for a message row.
 */
package com.altarel.IMP.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.adapter.async.AsyncImageLoader;
import com.altarel.IMP.adapter.async.UrlAsyncImageLoader;
import com.altarel.IMP.adapter.async.VideoAsyncImageLoader;
import com.altarel.IMP.model.VideoChildrenModel;
import com.altarel.IMP.model.VideoGroupModel;
import com.altarel.RealPlayer.R;

import java.util.List;

public class CommonVideoExListAdapter extends IMPExpandableListAdapter implements ExpandableListAdapter {
	
	private final static String TAG = "RP-CommonVideoExListAdapter";
	
	private Context mContext;
	private List<VideoGroupModel> mVideoGroupList;
	private LayoutInflater mInflater;
	
	/**
	 * Decoded once here and handed to the loaders below rather than to each row.
	 */
	private Bitmap mDefaultVideoIcon;
	private Bitmap mDefaultMobiTVIcon;
	private VideoAsyncImageLoader mVideoImageLoader;
	private UrlAsyncImageLoader mMobiTVImageLoader;
	
	/**
	 * Four shared tag objects, one for each flag pair, so getGroupView picks one instead of
	 * creating a tag for every row.
	 */
	private CommonLabelSeparable mSeparableFalseFalse;
	private CommonLabelSeparable mSeparableFalseTrue;
	private CommonLabelSeparable mSeparableTrueTrue;
	private CommonLabelSeparable mSeparableTrueFalse;
	/**
	 * Localized videos_by_folder label; a group with exactly this name is treated as a section
	 * header everywhere below.
	 */
	private String mUser;
	
	public CommonVideoExListAdapter(Context context, List<VideoGroupModel> mVideoGroupList) {
		// The base class receives the group count as it is at construction time.
		super(context, mVideoGroupList.size());
		this.mContext = context;
		this.mVideoGroupList = mVideoGroupList;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mDefaultVideoIcon = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.video_default_icon);
		mDefaultMobiTVIcon = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.mobitv_icon);
		// One callback serves both loaders; when either finishes its queue the whole list is
		// redrawn, so getChildView asks the loader again for each visible row.
		AsyncImageLoader.ImageCallback callback = new AsyncImageLoader.ImageCallback() {
			// refresh UI
			@Override
			public void onQueueCompleted() {
				CommonVideoExListAdapter.this.notifyDataSetChanged();
			}
		};
		mVideoImageLoader = new VideoAsyncImageLoader(mContext, mDefaultVideoIcon, callback, 40);
		mMobiTVImageLoader = new UrlAsyncImageLoader(mDefaultMobiTVIcon, callback, 10);
		
		mSeparableFalseFalse = new CommonLabelSeparable(false, false);
		mSeparableFalseTrue = new CommonLabelSeparable(false, true);
		mSeparableTrueTrue = new CommonLabelSeparable(true, true);
		mSeparableTrueFalse = new CommonLabelSeparable(true, false);
		mUser = mContext.getString(R.string.videos_by_folder);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		VideoGroupModel currentGroup = mVideoGroupList.get(groupPosition);
		Cursor c = null;
		if (!currentGroup.getGroupName().equals(mUser)) {
			if (currentGroup.hasCursor()) {
				c = currentGroup.getCursor();
				c.moveToPosition(childPosition);
			}
		}
		return c;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		if(convertView == null)
			convertView = mInflater.inflate(R.layout.video_list_item, parent, false);
		ImageView thumbnail = (ImageView) convertView.findViewById(R.id.video_image);
		TextView name = (TextView) convertView.findViewById(R.id.video_name);
		TextView duration = (TextView) convertView.findViewById(R.id.video_duration);
		
		
		VideoGroupModel currentGroup = mVideoGroupList.get(groupPosition);
		
		if (!currentGroup.getGroupName().equals(mUser)) {
			if (currentGroup.hasCursor()) {
				Cursor c = currentGroup.getCursor();

				// All children of a group share one cursor, so it is moved to this row before any
				// column is read.
				c.moveToPosition(childPosition);
				name.setText(c.getString(c.getColumnIndex("title")));
				String sd = c.getString(c.getColumnIndex(MediaStore.Video.Media.DURATION));
				// A missing or non-numeric duration is shown as 0 instead of failing the row,
				// since parsing null also throws NumberFormatException.
				int d = 0;
				try {
					d = Integer.parseInt(sd);
				} catch (NumberFormatException nfe) {
				}
				duration.setText(MediaUtils.formatTime(d));
				duration.setVisibility(View.VISIBLE);
				
				String childPath = c.getString(c.getColumnIndex("_data"));
				if (childPath != null) {
					thumbnail.setImageBitmap(mVideoImageLoader.loadImage(childPath));
				} else {
					thumbnail.setImageResource(R.drawable.video_default_icon);
				}
			} else {
				// Groups without a cursor use their children list, and the thumbnail is fetched by
				// the URL loader.
				VideoChildrenModel vcm = currentGroup.getChildren().get(childPosition);
				thumbnail.setImageBitmap(mMobiTVImageLoader.loadImage(vcm.getChildImageUrl()));
				name.setText(vcm.getChildName());
				duration.setText(vcm.getChildPlayDuration());
				duration.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int count = 0;
		VideoGroupModel vgm = mVideoGroupList.get(groupPosition);
		if (vgm.hasCursor()) {
			Cursor c = vgm.getCursor();
			if (c != null) {
				count = c.getCount();
			}
		} else {
			List<VideoChildrenModel> list = vgm.getChildren();
			if (list != null) {
				count = list.size();
			}
		}
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mVideoGroupList.get(groupPosition).getGroupName();
	}

	@Override
	public int getGroupCount() {
		return mVideoGroupList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@Override
    public int getGroupTypeCount() {
        return 2;
    }
 
    @Override
    public int getGroupType(int groupPosition) {
        return isSubHeader(groupPosition) ? 1 : 0;
    }
 
    private boolean isSubHeader(int groupPosition) {
    	return mVideoGroupList.get(groupPosition).getGroupName().equals(mUser);
    }

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		boolean isSubHeader = isSubHeader(groupPosition);
		
		if(isSubHeader){
			// A recycled view may be an ordinary group row, so the missing txt_1x1 view forces a
			// separator layout to be inflated.
			if(convertView == null || (convertView!=null && convertView.findViewById(R.id.txt_1x1) == null) ){
				convertView = mInflater.inflate(R.layout.htc_list_item_separator, parent, false);
			}
			TextView vlable = (TextView) convertView.findViewById(R.id.txt_1x1);
			String str = mVideoGroupList.get(groupPosition).getGroupName();
			if(str != null && vlable !=null){
				vlable.setText(str);
			}
		}else{
			convertView = initViewHolder(convertView, parent, groupPosition);
		}
		
		// Example with groups A, H (header), B and C: A at 0 gets FalseTrue, H gets TrueFalse
		// because B is not a header, B gets FalseTrue because H comes before it, and C is last, so
		// no tag is set on it here. Position 0 is tested first, so the lookup of groupPosition - 1
		// never sees -1.
		if(groupPosition < mVideoGroupList.size()-1){
			if (groupPosition==0) {
				convertView.setTag(mSeparableFalseTrue);
			}else if(isSubHeader(groupPosition+1)){
				convertView.setTag(mSeparableTrueTrue);
			}else if(isSubHeader){
				convertView.setTag(mSeparableTrueFalse);
			}else if(isSubHeader(groupPosition - 1)){
				convertView.setTag(mSeparableFalseTrue);
			}else{
				convertView.setTag(mSeparableFalseFalse);
			}
		}
		setIndicator(groupPosition, 0, isExpanded, convertView);
		
		// Runs last, so a message row inflated there replaces the view built above, along with its
		// tag.
		return noSDCardFilter(convertView, parent, groupPosition);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	private View initViewHolder(View convertView, ViewGroup parent, int groupPosition){
		GroupViewHolder groupHolder = new GroupViewHolder();
		if(convertView == null || (convertView!=null && convertView.findViewById(R.id.video_name) == null) ){
			convertView = mInflater.inflate(R.layout.common_list_content, parent, false);
		}
		
		groupHolder.groupName = (TextView) convertView.findViewById(R.id.common_list_content_text);
		groupHolder.groupIcon = (ImageView) convertView.findViewById(R.id.common_list_content_button);
		
		VideoGroupModel vgm = mVideoGroupList.get(groupPosition);
		if (null != vgm) {
		    // As in the other list adapters, the text "0" means no keyword, so the group name is
		    // shown without highlighting.
		    String keyWord = "0".equals(vgm.getGroupExtText()) ? null : vgm.getGroupExtText();
		    groupHolder.groupName.setText(
		            MediaUtils.highLightText(mContext, vgm.getGroupName(), keyWord));
		    groupHolder.groupIcon.setImageBitmap(vgm.getGroupIcon());
		    groupHolder.groupIcon.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	private View noSDCardFilter(View convertView, ViewGroup parent, int groupPosition) {
		String name = mVideoGroupList.get(groupPosition).getGroupName();
		Log.v(TAG, name+"---"+String.valueOf(name.equals(mContext.getString(R.string.no_sdcard_video))));
		// Compares against two localized strings; a group named with either one becomes a single
		// no_sd_card row that shows that name.
		if (name.equals(mContext.getString(R.string.no_sdcard_video))
				|| name.equals(mContext.getString(R.string.no_video))) {
			convertView = mInflater.inflate(R.layout.no_sd_card, parent, false);
			TextView tView = (TextView) convertView.findViewById(R.id.sd_message); 
			tView.setText(name);
		}
		return convertView;
	}
	
	static class GroupViewHolder {
		TextView groupName;
		ImageView groupIcon;
	}

}
