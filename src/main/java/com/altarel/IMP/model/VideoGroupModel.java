/*
 * Collects VideoChildrenModel items under a group name, an optional icon bitmap and extra text,
 * and can also hold a database Cursor for the group. Children come from addChildren, which creates
 * the list on first use, or from setChildren, which replaces it.
 */
package com.altarel.IMP.model;

import android.database.Cursor;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class VideoGroupModel {
	private String groupName 		= null;
	private Bitmap groupIcon 		= null;
	private String groupExtText 	= null;

	private List<VideoChildrenModel> children = null;
	/**
	 * Public, and neither addChildren nor setChildren updates it; getList sizes its array from it,
	 * so it must equal the list size.
	 */
	public int count = 0;
	
	private Cursor mCursor = null;

	public VideoGroupModel() {
		count = 0;
	}
	
	public boolean hasCursor(){
		return (mCursor != null) ? true : false;
	}
	
	public void setCursor(Cursor cursor)
	{
		mCursor = cursor;
	}
	
	public Cursor getCursor()
	{
		return mCursor;
	}
	
	public boolean hasChildren() {
		return (children != null) ? true : false;
	}
	
	/**
	 * Returns null when count is zero; with count 3 and child IDs 7, 9 and 12 it yields {7, 9,
	 * 12}.
	 */
	public int[] getList() {
		int[] idArray = null;
		if (count > 0) {
			int i = 0;
			idArray = new int[count];
			for (VideoChildrenModel item : children) {
				idArray[i++] = item.getChildID();
		    }
		}
		return idArray;
	}
	
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public Bitmap getGroupIcon() {
		return groupIcon;
	}

	public void setGroupIcon(Bitmap groupIcon) {
		this.groupIcon = groupIcon;
	}
	
	/**
	 * Recycles the bitmap to free its pixels, then nulls it, so a second call does nothing.
	 */
	public void clearGroupIcon() {
		if (groupIcon != null) {
			groupIcon.recycle();
			groupIcon = null;
		}
	}
	
	public void setChildren(List<VideoChildrenModel> children) {
		this.children = children;
	}
	
	public String getGroupExtText() {
		return groupExtText;
	}

	public void setGroupExtText(String extname) {
		this.groupExtText = extname;
	}
	
	public void addChildren(VideoChildrenModel model) {
		if (model != null) {
			if (children == null) {
				children = new ArrayList<VideoChildrenModel>();
			}
			children.add(model);
		}
	}
	
	public List<VideoChildrenModel> getChildren() {
		// An empty list reads as null, so hasChildren can be true while this returns null.
		if (children == null || children.size() <= 0) {
			return null;
		}
		return children;
	}
}
