/*
 * Shows an error message as a one-row list. The constructor stores the message and installs an
 * inner adapter, whose single row inflates the no_sd_card layout and writes the message into its
 * sd_message text. The ViewAnimatorChild callbacks do nothing, and the menu handlers return false.
 */
package com.altarel.IMP.activity;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.IMP.activity.core.ViewAnimatorChild;
import com.altarel.RealPlayer.R;

public class NoSDCardView extends ListView implements ViewAnimatorChild {
	private Context context;
	private String error;

	public NoSDCardView(Context c, String error) {
		super(c);
		context = c;
		this.error = error;
		// initView runs after error is assigned, and the adapter reads that field each time it
		// draws its row.
		initView();
		
	}

	private void initView() {
        Adapter mAdapter = new Adapter(context);
        setAdapter(mAdapter);
        setDivider(null);
	}
	
	private class Adapter extends BaseAdapter {

		Context context;
		private LayoutInflater mInflater;
		
		public Adapter(Context context) {
			this.context = context;
			mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The list always holds exactly one row, the error message.
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so each call inflates a fresh row.
			View v = mInflater.inflate(R.layout.no_sd_card, parent, false);
			TextView t = (TextView) v.findViewById(R.id.sd_message);
			t.setText(error);				
	        return v;
		}
		
	}

	@Override
	public void destroyView() {
	}

	@Override
	public void setTitleBar() {
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // Returning false reports the selection as not handled, leaving it to other handlers.
        return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {		
	}

	@Override
	public void onCreateOptionsMenu(android.view.MenuInflater inflater, Menu menu) {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
