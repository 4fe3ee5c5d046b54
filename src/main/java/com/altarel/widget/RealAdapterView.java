package com.altarel.widget;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Its own click callback type lets listeners receive a RealAdapterView parent rather than an
 * AdapterView.
 */
public abstract class RealAdapterView<T extends Adapter> extends AdapterView<T> {

	OnItemClickListener mOnItemClickListener;
	
	/**
     * Interface definition for a callback to be invoked when an item in this
     * RealAdapterView has been clicked.
     */
    public interface OnItemClickListener {

        /**
         * Callback method to be invoked when an item in this RealAdapterView has
         * been clicked.
         * <p>
         * Implementers can call <code>getItemAtPosition(position)</code> if they need
         * to access the data associated with the selected item.
         *
         * @param parent The RealAdapterView where the click happened.
         * @param view The view within the RealAdapterView that was clicked (this
         *            will be a view provided by the adapter)
         * @param position The position of the view in the adapter.
         * @param id The row id of the item that was clicked.
         */
        void onItemClick(RealAdapterView<?> parent, View view, int position, long id);
    }
	
	public RealAdapterView(Context context) {
		super(context);
	}
	
	/**
     * Register a callback to be invoked when an item in this AdapterView has
     * been clicked.
     *
     * @param listener The callback that will be invoked.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Overloads rather than overrides AdapterView's setter, so this listener and the inherited
        // one are stored apart. A new call replaces the previous listener, and null clears it.
        mOnItemClickListener = listener;
    }

}
