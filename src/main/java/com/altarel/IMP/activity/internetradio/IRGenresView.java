/*
 * Presents the station tree's categories as an expandable list, with each group row a category
 * showing its station count and each child row a station. Data is taken once from the shared
 * Slacker object when the view is built. The same categories list backs the adapter, the click
 * handling and the context menu, so positions reported by the list index straight into it. Tapping
 * a station starts playback through the parent activity. Long-pressing a station offers one
 * favorite action, which posts to the HTTP client and sets a flag on the main activity.
 */
package com.altarel.IMP.activity.internetradio;

import android.content.Context;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.activity.core.ViewAnimatorChild;
import com.altarel.IMP.adapter.CommonListAdapter;
import com.altarel.IMP.adapter.IMPExpandableListAdapter;
import com.altarel.IMP.slacker.SlackerHttpClient;
import com.altarel.IMP.slacker.SlackerIMP;
import com.altarel.IMP.slacker.SlackerStationTree;
import com.altarel.RealPlayer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IRGenresView extends ExpandableListView implements
		ViewAnimatorChild, ExpandableListView.OnChildClickListener, View.OnCreateContextMenuListener {
	private final String LOGTAG = "RP-Slacker";
	protected static final int MENU_STAF = Menu.FIRST;
	protected static final int MENU_FAV = Menu.FIRST + 1;
	/**
	 * Same list object the adapter holds; stays null if the Slacker object or its category list
	 * was missing when the view was built.
	 */
	private ArrayList<SlackerStationTree.SlackerCategory> categories;
	IRMainActivity mParentActivity;

	public IRGenresView(IRMainActivity parentActivity) {
		super(parentActivity);
		mParentActivity = parentActivity;
		initView(null);
	}

	/**
	 * The pivot argument is not read. Group indicators are turned off here, and the adapter passes
	 * its own indicator state through setIndicator. The listener, adapter and context-menu
	 * registration happen only when categories exist, so a missing category list leaves a bare
	 * list.
	 */
	public void initView(Map<String, Object> pivot) {
		setGroupIndicator(null);
		if (SlackerIMP.getObj() == null) {
			Log.e(LOGTAG, "No slacker object");
			return;
		}
		SlackerStationTree tree = SlackerIMP.getObj().getStationTree();
		categories = tree.categories;
		if (categories == null) {
			Log.e(LOGTAG, "No categories");
		} else {
			Log.d(LOGTAG, "START GENRES");
			setOnChildClickListener(this);
			GenresListAdapter allAdp = new GenresListAdapter(mParentActivity, categories);
			setAdapter(allAdp);
			mParentActivity.registerForContextMenu(this);
		}
	}

	@Override
	public void setTitleBar() {
		mParentActivity.setTitleBar(R.string.internet_radio_genres_title, 
				R.drawable.internet_radio_slacker_header_logo);
	}

	@Override
	public void destroyView() {
		// Detaching the adapter drops the list's reference to the category data.
		setAdapter((ExpandableListAdapter) null);
	}

	private class GenresListAdapter extends IMPExpandableListAdapter implements
			ExpandableListAdapter {

		private Context context;
		private List<SlackerStationTree.SlackerCategory> categories;

		public GenresListAdapter(Context context,
				List<SlackerStationTree.SlackerCategory> categories) {
			// Throws if categories is null; the only caller builds the adapter after checking it.
			super(context, categories.size());
			this.context = context;
			this.categories = categories;
		}

		public Object getChild(int groupPosition, int childPosition) {
			List<SlackerStationTree.SlackerStation> listDetails = categories.get(groupPosition).stations;
			return listDetails.get(childPosition);
		}

		/**
		 * Ids are just positions, so a child id is unique only within its group.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			SlackerStationTree.SlackerStation station = (SlackerStationTree.SlackerStation) getChild(groupPosition,
					childPosition);
			// Inflating and binding a station row are left to SlackerIMP, which also receives any
			// recycled view.
			return SlackerIMP.getStationView(station, convertView, context);
		}

		public int getChildrenCount(int groupPosition) {
			return categories.get(groupPosition).stations.size();
		}

		public Object getGroup(int groupPosition) {
			return categories.get(groupPosition);
		}

		public int getGroupCount() {
			return categories.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			CommonListAdapter.ViewHolder holder;
			// Holder pattern: a new row is inflated once and its text view cached in the tag, and
			// recycled rows reuse that tag, which must therefore be a
			// CommonListAdapter.ViewHolder.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.common_list_content,
						null);
				holder = new CommonListAdapter.ViewHolder();
				holder.text = (TextView) convertView
						.findViewById(R.id.common_list_content_text);
				holder.icon = null;
				convertView.setTag(holder);
			} else {
				Log.d(LOGTAG, "convertView already set " + groupPosition);
				holder = (CommonListAdapter.ViewHolder) convertView.getTag();
			}
			SlackerStationTree.SlackerCategory category = (SlackerStationTree.SlackerCategory) getGroup(groupPosition);
			CharSequence title = category.name;
			// The category name is combined with its station count; for example, a category with
			// 12 stations passes the text "12" to highLightText.
			holder.text.setText(MediaUtils.highLightText(context, title, String
					.valueOf(category.stations.size())));

			setIndicator(groupPosition, getChildrenCount(groupPosition),
					isExpanded, convertView);

			return convertView;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Group and child positions index directly into categories, matching the adapter's layout.
		SlackerStationTree.SlackerStation station = categories.get(groupPosition).stations
				.get(childPosition);
		Log.d(LOGTAG, station.name + " selected");
		IRMainActivity.launchPlayer(mParentActivity.getApplicationContext(),
				station);
		// Returning false tells the list the click was not consumed.
		return false;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		ExpandableListContextMenuInfo mi;
		try {
			// Menu info of another type is logged, and no menu is built.
			mi = (ExpandableListContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(LOGTAG, e.getMessage());
			return;
		}
		// The packed position encodes the row type, group and child together; the child position
		// is meaningful only for child rows.
		int itemtype = getPackedPositionType(mi.packedPosition);
		int gpos = getPackedPositionGroup(mi.packedPosition);
		int cpos = getPackedPositionChild(mi.packedPosition);
		// Group rows get no items, so long-pressing a category adds nothing; a station row gets
		// its name as the header and one favorite entry.
		if (itemtype == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			SlackerStationTree.SlackerStation station = categories.get(gpos).stations.get(cpos);
			menu.setHeaderTitle(station.name);
			menu.add(0, MENU_FAV, 0, R.string.favorite_station);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Assumes the item came from the menu built above, so its info is the expandable-list
		// kind.
		ExpandableListContextMenuInfo mi = (ExpandableListContextMenuInfo) item
				.getMenuInfo();
		int gpos = getPackedPositionGroup(mi.packedPosition);
		int cpos = getPackedPositionChild(mi.packedPosition);
		SlackerStationTree.SlackerStation station = null;
		switch (item.getItemId()) {
		case MENU_FAV:
			station = categories.get(gpos).stations.get(cpos);
			Log.d(LOGTAG, station.name + " selected");
			SlackerHttpClient httpClient = SlackerIMP.getHttpClient();
			// Needs both a client and a station id; otherwise nothing is sent and the refresh flag
			// is left as it was.
			if (httpClient != null & station.sid != null) {
				httpClient.favoriteStation(station.sid, false);
				// Static flag on IRMainActivity, set only after a favorite request was issued.
				IRMainActivity.mRefreshTop = true;
			}
			break;
		default:
		}
		// Returns true for every item, including ids this view did not add.
		return true;
	}

	@Override
	public void onCreateOptionsMenu(MenuInflater inflater, Menu menu) {}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
