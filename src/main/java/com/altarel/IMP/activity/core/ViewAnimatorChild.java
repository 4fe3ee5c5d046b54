/*
 * The contract for every view pushed onto the tab activity's stack: title, menus and teardown. The
 * nested interfaces are optional extras that views may also implement.
 */
package com.altarel.IMP.activity.core;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public interface ViewAnimatorChild {	
	
	/**
	 * The tab activity calls this on push, on pop back to the view, and on activity resume, but
	 * only when the view is on top.
	 */
	public interface OnResumeListener {
		public void onResume();
	}
	
	public interface INotifyDataSetChanged {
		public void notifyDataSetChanged();
	}
	
	/**
	 * view animator should provide interface to 
	 * destroyView which has implemented by 
	 * view groups it contains
	 */
	public void destroyView();

    void setTitleBar();

    void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

    void onCreateOptionsMenu(MenuInflater inflater, Menu menu);
    
    boolean onOptionsItemSelected(MenuItem item);
    
    boolean onContextItemSelected(MenuItem item);

}
