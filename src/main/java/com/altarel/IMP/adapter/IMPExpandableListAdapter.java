/*
 * Base for expandable list adapters that adds group indicator handling. Subclasses call
 * setIndicator or bindGroutIndicator on each group view. The image with id indicator then shows
 * the expand or collapse drawable, or is hidden.
 */
package com.altarel.IMP.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.altarel.RealPlayer.R;

import java.util.ArrayList;
import java.util.List;

public abstract class IMPExpandableListAdapter extends BaseExpandableListAdapter {

	private Context context;
	
	public IMPExpandableListAdapter(Context context, int groupCount) {
		this.context = context;
	}
	
	public void addList(int position, int artcount) {
		List<Boolean> temp = new ArrayList<Boolean>();
		for (int i = 0; i < artcount; i++) {
			temp.add(Boolean.valueOf(true));
		}
	}

	/**
	 * Shows the indicator only when the group has at least one child; a count of 0 hides it.
	 */
	public void setIndicator(int groupPosition, int childrenSize, boolean isExpanded, View convertView) {
		setIndicator(context, convertView, childrenSize > 0, isExpanded);
	}

	/**
	 * Treats the group as always having children, so the indicator stays visible.
	 */
	public void bindGroutIndicator(boolean isExpanded, View convertView) {
		setIndicator(context, convertView, true, isExpanded);
	}

	/**
	 * A view without an indicator image is left unchanged; otherwise an expanded group gets
	 * common_expand and a collapsed one common_collapse.
	 */
	static void setIndicator(Context context, View view, boolean isPresent, boolean isExpanded) {
		ImageView indicator = (ImageView) view.findViewById(R.id.indicator);
		if (indicator != null) {
			if (isPresent) {
				Resources r = context.getResources();
				indicator.setVisibility(View.VISIBLE);
				indicator.setImageDrawable(isExpanded ? r.getDrawable(R.drawable.common_expand) 
						: r.getDrawable(R.drawable.common_collapse));
			} else {
				indicator.setVisibility(View.GONE);
			}
		}
	}
	
	public void invalidateDataAndView(int gpos){
	    
	}

}
