/*
 * Shows search results as an expandable list whose groups and children are ISearchObject
 * instances. Each object builds its own row through getView, and the adapter only routes positions
 * to objects. Group lookups go through getGroup, which returns null for an out-of-range position.
 * Every caller then falls back to null, zero or the unchanged convertView.
 */
package com.altarel.IMP.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.activity.search.ISearchObject;

import java.util.ArrayList;
import java.util.List;

public class SearchListAdapter extends IMPExpandableListAdapter {
    private static final String TAG = "RP-SearchListAdapter";

	/* All the Group (Media type). It is not a search result item group. */
	private List<ISearchObject> mSearchGroupList;
	
	
	public SearchListAdapter(Context ctx,
			ArrayList<ISearchObject> mainGroupList) {
		
	    // The caller's list is kept by reference, so later changes to it are seen by this adapter.
	    super(ctx, mainGroupList.size());
		mSearchGroupList = mainGroupList;
	}
	

	public Object getChild(int groupPosition, int childPosition) {
	    
		ISearchObject group = (ISearchObject) getGroup(groupPosition);
		
		if (null != group) {

			return group.getChild(childPosition);
		}
		
		return null;
	}

	public long getChildId(int groupPosition, int childPosition) {
		
		// Child ids are positions within the group; group ids below are group positions.
		return childPosition;
	}


	
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
	    
		ISearchObject group = (ISearchObject) getGroup(groupPosition);
		
		if (null != group) {

			ISearchObject child = group.getChild(childPosition);

			if (null != child) {
				
				// Children are drawn with isExpanded false, since a child row never expands.
				convertView = child.getView(convertView, parent, false);
				
			}
		}
		
		return convertView;
	}


	
	public int getChildrenCount(int groupPosition) {
		
		ISearchObject g = (ISearchObject) getGroup(groupPosition);

		if (g != null) {
			return g.getCount();
		}
		
		return 0;
	}


	
	public Object getGroup(int groupPosition) {
	    
		// Guards against a null list and out-of-range positions, e.g. position 3 in a 3-element
		// list returns null.
		if (mSearchGroupList != null && groupPosition >= 0 && groupPosition < mSearchGroupList.size() ) {
			return mSearchGroupList.get(groupPosition);
		}
		
		return null;
	}

	
	public int getGroupCount() {
		
		return mSearchGroupList.size();
	}


	public long getGroupId(int groupPosition) {
		return groupPosition;
	}


	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		ISearchObject g = (ISearchObject) getGroup(groupPosition);
		
		if (null != g) {
			
			convertView = g.getView(convertView, parent, isExpanded);
			
			if (convertView != null) {
				
				int cnt = 0;
				
				// A non-group entry keeps a count of 0, so setIndicator hides its indicator.
				if (g.isGroup()) {
					
					cnt = g.getCount();
				}
				
				setIndicator(groupPosition, cnt, isExpanded, convertView);
			}
		}

		return convertView;
	}

	
	public boolean hasStableIds() {
		
		return true;
	}

	
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		
		return true;
	}
	

}
