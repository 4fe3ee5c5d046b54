/*
 * Lets the user edit a shared equalizer: seven band gains, a preamp, a left/right balance and an
 * on/off switch, each applied live as its control moves. Selection indices 0 to 2 are custom
 * presets loaded from DataStore, and higher indices are rows of PRESET_SETS. Settings go to
 * preferences only through the Done button. Back instead reapplies the stored settings, which
 * drops unsaved edits. Changed gains go first to EqualizerSaveActivity, and its result picks the
 * new preset. A broadcast receiver pushes the bars' gains to a fresh equalizer when playback moves
 * on.
 */
package com.altarel.IMP.equalizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.RealPlayer.R;
import com.altarel.reporting.DLPStatsManager;
import com.altarel.util.IMPUtil;

public class EqualizerActivity extends Activity {
	private static final String TAG = "EqualizerActivity";

	/**
	 * Must match the length of TEXT_BAND_FREQS and of every PRESET_SETS row, since all are indexed
	 * by band.
	 */
	private static final byte NUMBER_OF_BANDS = 7;
	private Button mPresetBtn                 = null;
	private SeekBar mPreampBar, mBalanceBar;
	private ToggleButton mOnBut;
	private Button mSaveBtn;

	/**
	 * One vertical bar per band, with the band number stored as its tag; null before onCreate
	 * builds them and after onDestroy.
	 */
	private VSeekBar mSeekBarArray[]          = null;
	private HXEqualizer mEqualizer            = null;

	private static final String[] TEXT_BAND_FREQS         = { "63", "160", "400", "1K", "2.5K", "6.25K", "16K", };
	/**
	 * Selection indices below this value are custom presets; from this value on, they address the
	 * built-in tables.
	 */
	private static final byte NUMBER_OF_NAME_CUSTOM       = 3;

	/**
	 * Row r serves selection index r + 3 and must follow the order of
	 * R.array.equalizer_presetlist. Values are bar progress in 0..24 where 12 is flat, so the Bass
	 * Booster value 18 means a gain of +6.
	 */
	private static final int[][] PRESET_SETS = {
		 {17,15,12,14,15,15,14},/*Acoustic*/
		 {18,15,13,12,12,12,12},/*Bass Booster*/
		 {6 ,9 ,11,12,12,12,12},/*Bass Reducer*/
		 {17,14,12,10,12,15,15},/*Classical*/
		 {19,15,9 ,9 ,12,17,19},/*Dance*/
		 {15,12,10,13,12,14,16},/*Deep*/
		 {12,12,12,12,12,12,12},/*Flat*/
		 {16,14,10,10,13,12,14},/*Hip-Hop*/
		 {15,13,11,10,12,14,15},/*Jazz*/
		 {14,12,10,10,11,14,16},/*Pop*/
		 {17,14,10,12,12,13,14},/*Rock*/
		 {17,15,10,8,12,16,17},/*Spoken Word*/
		 {10,11,15,14,12,14,13},/*Fastdance*/
		 {14,13,14,13,16,15,15},/*Hard Rock*/
		 {10,12,15,15,14,11,9 },/*Loud*/
		 {18,17,10,10,14,15,15},/*Jazz*/
		 {16,14,11,10,12,15,16},/*Light*/
		 {16,15,13,12,10,8 ,7 },/*R&B*/
		 {15,12,14,16,16,14,12},/*Up Beat*/
		 {12,12,12,14,15,16,18},/*Clarity*/
		 {12,12,12,10,9 ,8 ,6 },/*Different Strokes*/
		 {9 ,10,14,15,16,16,9 },/*Chamber Music*/};
	/**
	 * Bar maximum; half of it, 12, is zero gain.
	 */
	private final short MAX_LEVEL = 24;
	/**
	 * Balance bar range 0..200, where 100 gives equal left and right volume.
	 */
	private final static short BALANCE_LEVEL = 200;
	
	private String[] mCustomPresetNames = null;
	/**
	 * Three rows of custom gains, one per custom name, rebuilt by initCustomPreset.
	 */
	private int[][] mCurstomPresetDatas = null;
	
	private static final String EXTRA_BALANCE = "balance";
	private static final String EXTRA_PREAMP = "preamp";
	/**
	 * EXTRA_INDEX also carries the chosen slot back from the save activity.
	 */
	private static final String EXTRA_SAVE_BTN = "visable";
	private static final String EXTRA_INDEX = "selectedIndex";
	private static final String EXTRA_BANDS = "bands";
	private static final String EXTRA_EQUALIZER = "mEqualizerEnable";
	public static final String SPINNER_SELECTED_POS = "spinnerSelectedPos";
	
	/**
	 * Also reused as the request code for the save activity.
	 */
	private static final int DIALOG_PRESET = 1;
	
	// The current index of preset name
	// 0,1,2 -> My Presets
	// others -> Presets -- > the index is from "PRESET_SETS"
	private int mSelectedIndex = 0;

	/**
	 * Message 1 carries the preamp bar progress in arg1. Subtracting 10 maps 0..20 to -10..+10, so
	 * progress 15 gives +5.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				mEqualizer.SetPreAmpGain(msg.arg1 - 10);
				break;
			default:
				break;
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// A band gain is sent here on a user drag and when setProgress is called from code, as
			// on a preset pick, a state restore or the first load.
			int band = (Integer) seekBar.getTag();
			// Progress 0..24 maps to gain -12..+12, e.g. 18 becomes +6.
			mEqualizer.setBand(band, progress - MAX_LEVEL / 2);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Any finished drag shows Save, even one that ends on the starting value.
			mSaveBtn.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an equalizer, the activity closes before it registers the receiver or builds the
		// bars; onDestroy relies on that through its null check.
		mEqualizer = MediaUtils.getEqualizer();
		if (mEqualizer == null) {
			finish();
			return;
		}

		IntentFilter f = new IntentFilter();
		f.addAction("com.altarel.RealPlayer.playingnext");
		// Unregistered in onDestroy only when the bars were built.
		registerReceiver(mEqualizerChangedReceiver, new IntentFilter(f));
		
		// Must run before getGains and getPresetName, which read the custom arrays.
		initCustomPreset();
		boolean enable = IMPUtil.getPref(EqualizerActivity.this,
				"enableEqualizer", false);
		// A saved instance state overrides the preference value for both the switch and the index.
		if (savedInstanceState != null) {
			enable = savedInstanceState.getBoolean(EXTRA_EQUALIZER);
		}
		mSelectedIndex = (int) IMPUtil.getPref(this, SPINNER_SELECTED_POS, mSelectedIndex);
		if (savedInstanceState != null) {
			mSelectedIndex = savedInstanceState.getInt(EXTRA_INDEX);
		}
		// initial bands gains
		final int[] bands = getGains(mSelectedIndex);
		// The default of 100 is the center, which gives equal volume.
		int balance = (int)IMPUtil.getPref(this, "equalizerBalance", BALANCE_LEVEL / 2l);
		IMPUtil.setPref(this, "equalizerTotalBands", (long) NUMBER_OF_BANDS);
		// Set before any bar pushes a band gain at the setProgress calls below.
		mEqualizer.setNumberOfBands(NUMBER_OF_BANDS);

		setContentView(R.layout.eq_main);
		mPresetBtn = (Button) findViewById(R.id.preset_spinner);
		mPresetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_PRESET);
			}
		});
		
		mSaveBtn = (Button) findViewById(R.id.save_btn);
		mSaveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSaveAsActivity();
			}
		});
		// Hidden at start; it appears after a drag.
		mSaveBtn.setVisibility(View.GONE);
		
		mBalanceBar = (SeekBar) findViewById(R.id.balanceBar);
		mBalanceBar.setMax(BALANCE_LEVEL);
		mBalanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setBalance(progress);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// The listener is attached first, so the stored balance goes through setBalance.
		mBalanceBar.setProgress(balance);

		mPreampBar = (SeekBar) findViewById(R.id.preampBar);
		// Range 0..20, where 10 is neutral.
		mPreampBar.setMax(20);
		int preamp = (int)IMPUtil.getPref(this, "equalizerPreamp", 10l);
		mPreampBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// apply the preamp gain only after the bar has rested for a moment
				handler.removeMessages(1);
				// Each change cancels the pending message, so only the last value within 500 ms is
				// applied. Dragging quickly through 12, 13 and 14 applies only 14 - 10 = +4.
				handler.sendMessageDelayed(handler.obtainMessage(1, progress, 0), 500);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Goes through the handler too, so the stored preamp reaches the equalizer half a second
		// later.
		mPreampBar.setProgress(preamp);
		
		Button doneBut = (Button) findViewById(R.id.doneButton);
		doneBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the switch is off, only the disabled flag is stored; band, balance and
				// preamp preferences stay as they were.
				if (!mOnBut.isChecked()) {
					IMPUtil.setPref(EqualizerActivity.this, "enableEqualizer", mOnBut.isChecked());
					finish();
				} else {
					// If the bars still equal the selected preset, everything is stored and the
					// activity closes. Otherwise the user must first save the gains as a custom
					// preset, and this activity stays open.
					if (!isModified()) {
						saveStatus();
					} else {
						startSaveAsActivity();
					}
				}
			}
		});

		LinearLayout bandsLayout = (LinearLayout) findViewById(R.id.bandsLayout);
		LayoutInflater li = getLayoutInflater();
		mSeekBarArray = new VSeekBar[NUMBER_OF_BANDS];
		// Weight 1 gives every band column the same width; the tag is what seekbarListener reads
		// as the band number.
		for (short i = 0; i < NUMBER_OF_BANDS; i++) {
			View v = li.inflate(R.layout.eq_bar, null);
			TextView tv = (TextView) v.findViewById(R.id.freqText);
			tv.setText(TEXT_BAND_FREQS[i]);
			VSeekBar seekBar = (VSeekBar) v.findViewById(R.id.gainSeekBar);
			seekBar.setMax(MAX_LEVEL);
			seekBar.setTag(Integer.valueOf(i));
			seekBar.setOnSeekBarChangeListener(seekbarListener);
			mSeekBarArray[i] = seekBar;
			v.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, 1));
			bandsLayout.addView(v);
		}

		// To initial the saved state.
		mPresetBtn.setText(getPresetName(mSelectedIndex));
		// Each setProgress fires seekbarListener, which pushes the gain to the equalizer.
		for (int i = 0; i < NUMBER_OF_BANDS; i++) {
			mSeekBarArray[i].setProgress(bands[i]);
		}
		
		// Initial the Power button and set the status of Enable/Disable.
		mOnBut = (ToggleButton) findViewById(R.id.onButton);
		mOnBut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mEqualizer.enable(isChecked);
				enableGUI(isChecked);
			}
		});
		mOnBut.setChecked(enable);

		DLPStatsManager.getInstance(this).trackEvent("eq", 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// The save activity returns the slot it wrote. Custom names and gains are reloaded so
			// that the new values show up.
			mSelectedIndex = data.getIntExtra(EXTRA_INDEX, 0);
			initCustomPreset();
			mPresetBtn.setText(getPresetName(mSelectedIndex));
			final int[] bands = getGains(mSelectedIndex);
			for (int i = 0; i < NUMBER_OF_BANDS; i++) {
				mSeekBarArray[i].setProgress(bands[i]);
			}
			// The bars now equal the chosen preset, so there is nothing to save.
			mSaveBtn.setVisibility(View.GONE);
		}
	}
	
	private void startSaveAsActivity() {
		Intent intent = new Intent(this, EqualizerSaveActivity.class);
		// Sends raw bar progress values in 0..24, not signed gains.
		intent.putExtra("GAINS", getCurrentBands());
        intent.putExtra("CUSTOM_NAMES", mCustomPresetNames);
		// onActivityResult does not check the request code, only RESULT_OK.
		startActivityForResult(intent, DIALOG_PRESET);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, which already set mSelectedIndex from the bundle. The saved bars
		// then overwrite the preset gains, so unsaved drags survive a rebuild.
		if (savedInstanceState != null) {
			final boolean enable = savedInstanceState.getBoolean(EXTRA_EQUALIZER);
			final int selectedIndex = savedInstanceState.getInt(EXTRA_INDEX);
			final int[] bands = savedInstanceState.getIntArray(EXTRA_BANDS);
			final int visable = savedInstanceState.getInt(EXTRA_SAVE_BTN, View.GONE);
			final int balance = savedInstanceState.getInt(EXTRA_BALANCE);
			final int preamp = savedInstanceState.getInt(EXTRA_PREAMP);
			mOnBut.setChecked(enable);
			mPresetBtn.setText(getPresetName(selectedIndex));
			for (int i = 0; i < NUMBER_OF_BANDS; i++) {
				mSeekBarArray[i].setProgress(bands[i]);
			}
			mSaveBtn.setVisibility(visable);
			mBalanceBar.setProgress(balance);
			mPreampBar.setProgress(preamp);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes exactly the keys that onCreate and onRestoreInstanceState read.
		outState.putInt(EXTRA_INDEX, mSelectedIndex);
		outState.putInt(EXTRA_SAVE_BTN, mSaveBtn.getVisibility());
		outState.putBoolean(EXTRA_EQUALIZER, mOnBut.isChecked());
		outState.putIntArray(EXTRA_BANDS, getCurrentBands());
		outState.putInt(EXTRA_BALANCE, mBalanceBar.getProgress());
		outState.putInt(EXTRA_PREAMP, mPreampBar.getProgress());
	}
	
	private int[] getCurrentBands() {
		// Returns progress values 0..24; isModified and the saved state compare and store these,
		// not gains.
		final int[] data = new int[NUMBER_OF_BANDS];
		final int len = mSeekBarArray.length;
		for (int i = 0; i < len; i++) {
			data[i] = mSeekBarArray[i].getProgress();
		}
		return data;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Disable or Enable the GUI.
	 * @param enable
	 */
	private void enableGUI(boolean enable) {
		// The balance is re-sent only when enabling; on disable, the balance and preamp are left
		// to the MediaUtils calls below.
		int white = getResources().getColor(R.color.white);
		int gray = getResources().getColor(R.color.gray);
		mPresetBtn.setEnabled(enable);
		if (enable) {
			mPresetBtn.setTextColor(white);
		} else {
			mPresetBtn.setTextColor(gray);
		}

		if (mSeekBarArray != null) {
			for (int i = 0; i < NUMBER_OF_BANDS; i++) {
				mSeekBarArray[i].setEnabled(enable);
			}
		}
		SeekBar preampBar = (SeekBar) findViewById(R.id.preampBar);
		preampBar.setEnabled(enable);

		SeekBar balanceBar = (SeekBar) findViewById(R.id.balanceBar);
		balanceBar.setEnabled(enable);

		MediaUtils.SetEqualizerBalance(this, enable);
		MediaUtils.SetEqualizerPreAmp(this, enable);
		// Guarded because Save may not be assigned yet.
		if (!enable && mSaveBtn != null) {
			mSaveBtn.setVisibility(View.GONE);
		}
        if (enable) {
            final int balance = mBalanceBar.getProgress();
            setBalance(balance);
        }
	}

	/*
	 * Backkey is pressed.
	 */
	@Override
	public void onBackPressed() {
		// Code after super still runs. It reapplies the stored enable flag, preamp, balance and
		// bands, which undoes any edits not stored with Done.
		super.onBackPressed();
		final boolean enable = IMPUtil.getPref(EqualizerActivity.this, "enableEqualizer", false);
		mEqualizer.enable(enable);
		MediaUtils.SetEqualizerBalance(this, enable);
		int preamp = (int)IMPUtil.getPref(this, "equalizerPreamp", 10l);
		mEqualizer.SetPreAmpGain(preamp - 10);
        int balance = (int)IMPUtil.getPref(this, "equalizerBalance", BALANCE_LEVEL / 2l);
        setBalance(balance);
		if (enable) {
			// Flat defaults (12 means zero gain) stay when no string is stored or parsing throws.
			int bands[] = {12, 12, 12, 12, 12, 12, 12};
			String vals = IMPUtil.getPref(this, "equalizerBandValues", "");
			if (vals != null && !vals.trim().equals("")) {
				try {
					bands = MediaUtils.parseGains(vals, NUMBER_OF_BANDS);
				} catch (Exception e) {
				}
			}
			for (int i = 0; i < NUMBER_OF_BANDS; i++) {
				mEqualizer.setBand(i, bands[i] - MAX_LEVEL / 2);
			}
		}
	}
	
	private void setBalance(int progress) {
	    // s = 100 - progress. Above the center, the right side drops: progress 150 gives s = -50,
	    // so right = 0.5 and left = 1.0. Below it, progress 20 gives s = 80, so left = 0.2.
	    int s = BALANCE_LEVEL / 2 - progress;
        float leftVolume = 1.0f;
        float rightVolume = 1.0f;
        if (s < 0) {
            rightVolume = (float)((100.0 + s) / (BALANCE_LEVEL / 2));
        } else if (s > 0) {
            leftVolume = (float)((100.0 - s) / (BALANCE_LEVEL / 2));
        }
        MediaUtils.setMediaVolume(leftVolume, rightVolume);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// nothing was registered or built when onCreate() finished early
		if (mSeekBarArray != null) {
			unregisterReceiver(mEqualizerChangedReceiver);
			// Drops the bar references after unregistering.
			for (int i = 0; i < NUMBER_OF_BANDS; i++) {
				mSeekBarArray[i] = null;
			}
			mSeekBarArray = null;
		}
	}

	private void saveStatus() {
		String prefval = "";
		for (int i = 0; i < NUMBER_OF_BANDS; i++) {
			// Builds comma-separated progress values with a trailing comma, e.g.
			// "12,12,12,12,12,12,12,". onBackPressed parses this string back.
			prefval += mSeekBarArray[i].getProgress() + ",";
		}
		// Save the equalizer settings into the shared preference.
		IMPUtil.setPref(this, "equalizerBandValues", prefval);
		IMPUtil.setPref(this, "enableEqualizer", mOnBut.isChecked());
		IMPUtil.setPref(this, SPINNER_SELECTED_POS, mSelectedIndex);
		IMPUtil.setPref(this, "equalizerBalance", mBalanceBar.getProgress());
		IMPUtil.setPref(this, "equalizerPreamp", mPreampBar.getProgress());
		finish();

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PRESET:
			// showDialog caches the dialog by id. removeDialog after a pick forces a rebuild, so
			// the next opening shows current names and selection.
			dialog = new AlertDialog.Builder(EqualizerActivity.this)
					.setSingleChoiceItems(
							getPresetName(),
							mSelectedIndex,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									mSelectedIndex = which;
									mPresetBtn.setText(getPresetName(which));
									final int []curGains = getGains(which);
									for (int i = 0; i < NUMBER_OF_BANDS; i++) {
										// Fires seekbarListener for each bar, so the new preset is
										// heard at once.
										mSeekBarArray[i].setProgress(curGains[i]);
									}
									float[] gainsF = new float[NUMBER_OF_BANDS];
									for (int i = 0; i < NUMBER_OF_BANDS; i++) {
										gainsF[i] = curGains[i] - MAX_LEVEL / 2;
									}
									mSaveBtn.setVisibility(View.GONE);
									removeDialog(DIALOG_PRESET);
								}
							}).create();
			break;
		}
		return dialog;
	}
	
	private void initCustomPreset() {
		// Starts from resource names and flat gains; database rows then override their slots.
		mCustomPresetNames = getResources().getStringArray(
				R.array.equalzier_custom_name);
		mCurstomPresetDatas = new int[NUMBER_OF_NAME_CUSTOM][];
		for (int i = 0; i < NUMBER_OF_NAME_CUSTOM; i++) {
			mCurstomPresetDatas[i] = new int[]{12,12,12,12,12,12,12};
		}

		Cursor c = DataStore.getInstance(this).getPresetBands();
		if (c != null && c.moveToFirst()) {
			do {
				int id = c.getInt(c.getColumnIndex("_id"));
				// Folds _id into 0..2: id 3 gives 0, id 4 gives 1, and -1 gives 2. When two rows
				// fold to one slot, the later row wins.
				id = (id + NUMBER_OF_NAME_CUSTOM) % NUMBER_OF_NAME_CUSTOM;
				
				final String name = c.getString(c.getColumnIndex("band_name"));
				final String gains = c.getString(c.getColumnIndex("preset_gains"));
				final int[] gainsInt = MediaUtils.parseGains(gains, NUMBER_OF_BANDS);

				mCustomPresetNames[id] = name;
				mCurstomPresetDatas[id] = gainsInt;
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
	}
	
	private String getPresetName(int index) {
		String s;
		// Index 5, for example, reads built-in entry 2.
		if (index < NUMBER_OF_NAME_CUSTOM) {
			s = mCustomPresetNames[index];
		} else {
			String[] PRESET_ITEMS = getResources().getStringArray(R.array.equalizer_presetlist);
			s = PRESET_ITEMS[index - NUMBER_OF_NAME_CUSTOM];
		}
		return s;
	}

	/**
	 * Create Preset Name array for list, custom name + Presets.
	 * @return The array of preset names.
	 */
	private String[] getPresetName() {
		// Custom names fill positions 0..2 and built-in names follow, so a dialog position equals
		// a selection index.
		String[] PRESET_ITEMS = getResources().getStringArray(R.array.equalizer_presetlist);
		String[] result = new String[mCustomPresetNames.length + PRESET_ITEMS.length];
		System.arraycopy(mCustomPresetNames, 0, result, 0, NUMBER_OF_NAME_CUSTOM);
		System.arraycopy(PRESET_ITEMS, 0, result, 3, PRESET_ITEMS.length);
		return result;
	}
	
	private int[] getGains(int index) {
		// Returns a copy, so edits by callers never change the preset tables.
		final int[] result = new int[NUMBER_OF_BANDS];
		if (index < NUMBER_OF_NAME_CUSTOM) {
			System.arraycopy(mCurstomPresetDatas[index], 0, result, 0, NUMBER_OF_BANDS);
		} else {
			System.arraycopy(PRESET_SETS[index - NUMBER_OF_NAME_CUSTOM], 0, result, 0, NUMBER_OF_BANDS);
		}
		return result;
	}
	
	private boolean isModified() {
		// True as soon as any bar differs from the stored gains of the selected preset.
		final int[] data = getGains(mSelectedIndex);
		final int[] bands = getCurrentBands();
		if (data != null && bands != null && data.length == bands.length) {
			final int len = data.length;
			for (int i = 0; i < len; i++) {
				if (data[i] != bands[i]) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	private BroadcastReceiver mEqualizerChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only band gains are re-sent to the new equalizer; enable, preamp and balance are not
			// touched here.
			if (intent.getAction().equals("com.altarel.RealPlayer.playingnext")) {
				final HXEqualizer eq = MediaUtils.getEqualizer();
				if (eq != null) {
					mEqualizer = null;
					mEqualizer = eq;
					for (int i = 0; i < NUMBER_OF_BANDS; i++)
						mEqualizer.setBand(i,
								mSeekBarArray[i].getProgress() - MAX_LEVEL / 2);
				}
			}
		}
	};
}
