package com.altarel.IMP.activity.internetradio;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.activity.core.ViewAnimatorChild;
import com.altarel.RealPlayer.R;

/**
 * Shown on the IRMainActivity view stack after the Slacker trial has ended (IRMediaPlayer sets
 * IRMainActivity.mUpsell; IRMainActivity shows it only while signed out): says so and offers
 * sign-in or a new account, as IRMediaPlayer's upsell dialog does. Built in code; Back pops it
 * like any other stacked view.
 */
public class IRUpsell extends LinearLayout implements ViewAnimatorChild {

	IRMainActivity mParentActivity;

	public IRUpsell(IRMainActivity activity) {
		super(activity);
		mParentActivity = activity;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setPadding(20, 20, 20, 20);

		TextView message = new TextView(activity);
		message.setText(R.string.ir_trial_ended);
		addView(message);

		addButton(R.string.sign_in, new Intent(activity, IRLogin.class));
		addButton(R.string.new_account, new Intent(activity, IRNewAccount.class));
	}

	private void addButton(int textId, final Intent intent) {
		Button b = new Button(mParentActivity);
		b.setText(textId);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mParentActivity.startActivity(intent);
			}
		});
		addView(b);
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
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public void onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}
}
