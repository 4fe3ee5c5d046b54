/*
 * A RelativeLayout subclass that only declares a nested callback interface and the context-only
 * constructor.
 */
package com.altarel.widget;

import android.content.Context;
import android.widget.RelativeLayout;

public class NumberTableView extends RelativeLayout {

	public interface OnScrollIdleStateListener{
		void onDataSet(NumberTableView view, int scroll);
	}
	
	
public NumberTableView(Context context) {
	super(context);
}

}
