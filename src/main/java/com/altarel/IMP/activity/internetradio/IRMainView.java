/*
 * Shows the top-level radio categories as a list built from the parent activity's loaded items.
 * Positions below the number of special categories in the station tree open that special category.
 * Any other position opens the genres view. The menu and context-menu callbacks do nothing and
 * return false.
 */
package com.altarel.IMP.activity.internetradio;

import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.altarel.IMP.activity.core.ViewAnimatorChild;
import com.altarel.IMP.adapter.CommonIRListAdapter;
import com.altarel.IMP.slacker.SlackerIMP;
import com.altarel.IMP.slacker.SlackerStationTree;
import com.altarel.RealPlayer.R;

import java.util.HashMap;

public class IRMainView extends ListView implements ViewAnimatorChild,
		AdapterView.OnItemClickListener {

	final String LOGTAG = "RP-Slacker";
	IRMainActivity mParentActivity;
	public CommonIRListAdapter mAdapter;

	public IRMainView(IRMainActivity activity) {
		super(activity);
		mParentActivity = activity;
		initView();
	}

	public void initView() {
		// A zero cache colour hint lets the list's background show through while scrolling.
		setCacheColorHint(0);
		setOnItemClickListener(this);

		// Without loaded items no adapter is set, so the list stays empty until the parent
		// rebuilds the view after a successful refresh.
		if (mParentActivity != null && mParentActivity.internet_radio_items != null) {
			mAdapter = new CommonIRListAdapter(mParentActivity,
					mParentActivity.internet_radio_items);
			setAdapter(mAdapter);
		}
	}

	@Override
	public void destroyView() {
	}

	@Override
	public void setTitleBar() {
		mParentActivity.setTitleBar(R.string.internetRadio_title,
				R.drawable.internet_radio_slacker_header_logo);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		SlackerStationTree stationTree = null;
		if (SlackerIMP.getObj() != null)
			stationTree = SlackerIMP.getObj().getStationTree();
		// For example, with three special categories, positions 0 to 2 pick a category and
		// position 3 falls through to genres. Without a station tree, every position opens genres.
		if (stationTree != null && position < stationTree.specialCategories.size()) {
			Log.d(LOGTAG,
					stationTree.specialCategories.get(position).name
							+ " selected");

			// A special category with no stations is only logged, and no view is pushed.
			if (stationTree.specialCategories.get(position).stations
					.size() <= 0) {
				Log.d(LOGTAG, "No stations");
			} else {
				HashMap<String, Object> params = new HashMap<String, Object>();
				// The position is passed as an Integer under INDEX_NAME, which pushViewStack casts
				// back to create the category view.
				params.put(mParentActivity.INDEX_NAME, new Integer(position));
				mParentActivity.pushViewStack(IRMainActivity.IR_SPECIAL_CATEGORY, params);
			}
		} else {
			Log.d(LOGTAG, "Genres selected");
			mParentActivity.pushViewStack(IRMainActivity.IR_GENRES);
		}
	}
}
