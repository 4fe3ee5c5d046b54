/*
 * Passes its arguments to SimpleCursorTreeAdapter unchanged and keeps the context only so
 * bindGroutIndicator can hand it to IMPExpandableListAdapter.setIndicator.
 */
package com.altarel.IMP.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorTreeAdapter;

/**
 * Cursor-backed tree adapter that shows a group's R.id.indicator image the way
 * IMPExpandableListAdapter does.
 */
public abstract class IMPSimpCursorTreeAdapter extends SimpleCursorTreeAdapter {

	private Context context;

	public IMPSimpCursorTreeAdapter(Context context, Cursor cursor, int groupLayout, String[] groupFrom,
			int[] groupTo, int childLayout, String[] childFrom, int[] childTo) {
		super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
		this.context = context;
	}

	/**
	 * Every call passes true as the third argument, so only isExpanded changes the indicator
	 * between rows.
	 */
	public void bindGroutIndicator(boolean isExpanded, View convertView) {
		IMPExpandableListAdapter.setIndicator(context, convertView, true, isExpanded);
	}
}
