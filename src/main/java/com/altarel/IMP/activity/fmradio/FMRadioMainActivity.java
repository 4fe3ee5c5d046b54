/*
 * Shows a single graphic tab whose button hands off to a separate FM radio activity, named by
 * package and class strings in the app's resources. The tab view supplies no menus of its own, and
 * the options menu is cleared each time it is prepared.
 */
package com.altarel.IMP.activity.fmradio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.altarel.IMP.activity.core.IMPTabActivity;
import com.altarel.IMP.activity.core.IMPTabView;
import com.altarel.RealPlayer.R;

public class FMRadioMainActivity extends IMPTabActivity {
	public static final String TAG = "RP-FMRadio";
	String[] listName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view is built from the graphic layout and pushed onto the parent's view stack; the
		// button lookup below goes through this view, so the layout must contain the button id.
		FMTabView v = new FMTabView(this, R.layout.fmradio_graphic,
				R.string.fmRadio);

		pushViewStack(v);

		Button button = (Button) v.findViewById(R.id.fmradio_graphic_text);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View prefsButton) {
				// start FM Radio application
				Intent i = new Intent(Intent.ACTION_VIEW);
				Resources r = getResources();
				i.setClassName(r.getString(R.string.fmradio_package_name), r
						.getString(R.string.fmradio_class_name));
				// If no installed activity matches the resource-named class, the exception is only
				// logged and the tap does nothing visible.
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Log.d(TAG, "launchFMRadio fail");
				}
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps items from piling up across repeated prepares.
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}

	private class FMTabView extends IMPTabView {
		public FMTabView(IMPTabActivity parent, int layoutResId, int titlebarStringResId) {
			super(parent, layoutResId, titlebarStringResId);
		}
		
		@Override
		public void onCreateOptionsMenu(MenuInflater inflater, Menu menu) {}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			return false;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {}
		
		@Override
		public boolean onContextItemSelected(MenuItem item) {
			return false;
		}

		@Override
		public void destroyView() {}
	}
}
