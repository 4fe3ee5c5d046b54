/*
 * A ListView showing the stations of one special category, picked by index from the Slacker
 * station tree. Tapping a row launches the player for that station, and a long press opens a
 * context menu to add or remove the station as a favorite. initView finds the category and
 * installs the adapter, which reads category.stations directly, so adapter rows, click positions
 * and context-menu positions all index the same list. The favorite state worked out when the menu
 * is built is kept in mIsFavorite and read again when the item is chosen, so the menu must be
 * built before a selection is handled.
 */
package com.altarel.IMP.activity.internetradio;

import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.altarel.IMP.activity.core.ViewAnimatorChild;
import com.altarel.IMP.slacker.SlackerHttpClient;
import com.altarel.IMP.slacker.SlackerIMP;
import com.altarel.IMP.slacker.SlackerStationTree;
import com.altarel.RealPlayer.R;

import java.util.Map;

public class IRSpecialCategoryView extends ListView implements ViewAnimatorChild, AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {
	private final String LOGTAG = "RP-Slacker";
	/**
	 * Set only by initView, and only when the index is in range; the adapter and click listener
	 * are installed in that same branch.
	 */
	private SlackerStationTree.SlackerCategory category;
	private Integer index;
    IRMainActivity mParentActivity;
    /**
     * Written by createContextMenu and read by onContextItemSelected, carrying the station's
     * favorite state from menu build to selection.
     */
    private boolean mIsFavorite = false;
   
    // Context menu
	protected static final int MENU_STAF = 1;
	protected static final int MENU_FAV = 2;
	
	public IRSpecialCategoryView(int index, IRMainActivity parentActivity) {
		super(parentActivity);

		this.index = Integer.valueOf(index);
		mParentActivity = parentActivity;
		initView(null);
	}

	/**
	 * Each failure case (no Slacker object, no special categories, index out of range) only logs
	 * and leaves the list with no adapter. For example, with three special categories, index 3
	 * fails the range check.
	 */
	public void initView(Map<String, Object> viewSettings) {
		if (SlackerIMP.getObj() == null) {
			Log.e(LOGTAG, "No slacker object");
		} else {
			SlackerStationTree tree = SlackerIMP.getObj().getStationTree();
			if (tree.specialCategories == null) {
				Log.e(LOGTAG, "No slacker special categories");
			} else if (index < 0 || index >= tree.specialCategories.size()) {
				Log.e(LOGTAG, "Invalid index " + index);
			} else {
				// Set the category pointer
				category = tree.specialCategories.get(index);
				Log.d(LOGTAG, "START " + category.name);

				// A zero (transparent) cache colour hint lets the window background show through
				// the list while it scrolls.
				setCacheColorHint(0);
		        setOnItemClickListener(this);
		        setAdapter(new CategoryListAdapter());

		        // Needed for context menu to work
		        mParentActivity.registerForContextMenu(this);
			}
		}
	}

	public void setTitleBar() {
		mParentActivity.setTitleBar(category.name, R.drawable.internet_radio_slacker_header_logo);
	}

	public void destroyView() {
	}
	
    /**
     * The position indexes category.stations directly because the adapter builds each row from
     * that list in order.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Log.d(LOGTAG, category.stations.get(position).name + " selected");
		IRMainActivity.launchPlayer(mParentActivity.getApplicationContext(), category.stations.get(position));
    }

	@Override
	public void onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	protected void createContextMenu(ContextMenu menu, int cpos) {
		setContextMenuTitle(menu, cpos);
		// Every station in the category whose sid is "favorites" (case-insensitive) counts as a
		// favorite without asking the server; in other categories the HTTP client is asked about
		// the station id.
		mIsFavorite = category.sid.equalsIgnoreCase("favorites")
				|| SlackerIMP.getHttpClient().isFavoriteStation(category.stations.get(cpos).sid);
		menu.add(0, MENU_FAV, 0, mIsFavorite
				? R.string.remove_favorite_station
				: R.string.favorite_station);
    }
	
	protected void setContextMenuTitle(ContextMenu menu, int cpos) {
		CharSequence title = category.stations.get(cpos).name;
		if( title != null) {
			menu.setHeaderTitle(title);
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
        // The cast holds because the menu is opened from this AdapterView; position is the
        // long-pressed row.
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        createContextMenu(menu, mi.position);
	}

	/**
	 * Any item id other than MENU_FAV is ignored but still reported as handled by returning true.
	 */
	public boolean onContextItemSelected(MenuItem menuitem) {
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuitem.getMenuInfo();

		switch (menuitem.getItemId()) {
	        case MENU_FAV: {
	        	String stationId = category.stations.get(mi.position).sid;
	    		SlackerHttpClient httpClient = SlackerIMP.getHttpClient();
	    		if (stationId != null & httpClient != null) {	    			
	    			// In the favorites category the station is dropped from the local list and
	    			// initView rebuilds the adapter, so the row disappears at once; other
	    			// categories keep their list unchanged.
	    			boolean bRemove = category.sid.equalsIgnoreCase("favorites");
	    			// update the UI first, the refresh will take care of syncronizing the data in behind
	    			if( bRemove) {
	    				category.stations.remove(mi.position);
	    				initView(null);
	    			}
	    			// mIsFavorite is the value computed when the menu was built, e.g. true for any
	    			// station in the favorites category.
	    			httpClient.favoriteStation(stationId, mIsFavorite);
	    			// A static flag on IRMainActivity so the top level refreshes its data later.
	    			IRMainActivity.mRefreshTop = true;
	    		}
	        	break;
	        }
		}
		return true;
    }
	 
	private class CategoryListAdapter extends BaseAdapter {
		public int getCount() {
			// Reads the live list, so a removal shows once initView has installed a new adapter.
			return category.stations.size();
		}
	
		public Object getItem(int position) {
			return null;
		}
	
		public long getItemId(int position) {
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			SlackerStationTree.SlackerStation station = category.stations.get(position);
	        
			// convertView is passed on so SlackerIMP.getStationView can reuse a recycled row.
			return SlackerIMP.getStationView(station, convertView, mParentActivity);
		}
	}
}
