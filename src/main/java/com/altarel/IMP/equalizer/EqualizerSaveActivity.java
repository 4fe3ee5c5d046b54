/*
 * Lets the user store the current equalizer gains under one of three named custom slots. onCreate
 * reads the gains and the existing slot names from the launching intent, then wires each radio
 * button and its name field so that choosing either selects the same slot. Save checks the name,
 * turns the gains into a comma-separated string, writes it through DataStore for the selected slot
 * and records the slot in preferences. The reply intent carries the gains and slot index back to
 * the caller, with RESULT_OK after a successful save and RESULT_CANCELED on cancel or back.
 */
package com.altarel.IMP.equalizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.altarel.IMP.DataStore;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;

public class EqualizerSaveActivity extends Activity {

    /**
     * Reply extra keys; enterEqulaizer puts both on every reply, whether the user saved or
     * canceled.
     */
    public static final String STR_INT_ARRAY_BANDS = "bands";
    public static final String STR_INT_INDEX = "selectedIndex";

    /**
     * Fixed slot count; the radio and edit lists and the mNames loop in setSelectIndex all index 0
     * to 2, so the names array from the intent needs at least three entries.
     */
    private static final int NUMBER_OF_NAMES = 3;
    private String[] mNames = null;	

    private ArrayList<RadioButton> mRadioButtons = null;
    private ArrayList<EditText> mEditName = null;
    
    private static final int DIALOG_EMPTY = 1;
    private static final String TAG = "EqualizerSaveActivity" ; 

    private int [] mGains;
    /**
     * Selected slot, shared by the listeners, savePreset and the reply intent; starts at the first
     * slot.
     */
    private int radioIndex = 0;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eq_save_act);
        
        mRadioButtons= new ArrayList<RadioButton>(NUMBER_OF_NAMES);
        mRadioButtons.add((RadioButton)findViewById(R.id.custom1));
        mRadioButtons.add((RadioButton)findViewById(R.id.custom2));
        mRadioButtons.add((RadioButton)findViewById(R.id.custom3));
        mEditName = new ArrayList<EditText>(NUMBER_OF_NAMES);
        mEditName.add((EditText)findViewById(R.id.editName1));
        mEditName.add((EditText)findViewById(R.id.editName2));
        mEditName.add((EditText)findViewById(R.id.editName3));
        
        Intent intent = getIntent();        
    	if (intent != null) {
    		// The caller must supply the extras "GAINS" and "CUSTOM_NAMES"; a missing extra yields
    		// null.
    		mGains = intent.getIntArrayExtra("GAINS");
    		mNames = intent.getStringArrayExtra("CUSTOM_NAMES");    		
    	} else {
    		Log.w(TAG, "intent is null.");
    	}
    	
    	// Fills in the stored names and checks slot 0 before any listener is attached.
    	setSelectIndex(radioIndex);   
    	
    	for (int i = 0; i < NUMBER_OF_NAMES; i++){
    		// Copied into a final local so each listener selects its own slot rather than the
    		// loop's last value.
    		final int idx = i;    		
    		mRadioButtons.get(i).setOnClickListener(new View.OnClickListener(){

    			@Override
    			public void onClick(View v) {
    				radioIndex = idx;
    				setSelectIndex(idx);
    			}    			
    		});
    		
    		// Focusing a name field also selects its slot, so the checked radio and the focused
    		// field stay in step.
    		mEditName.get(i).setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						radioIndex = idx;
						setSelectIndex(idx);
					}
				}
			});
    	}
    
        Button saveBut = (Button)findViewById(R.id.save);
        saveBut.setOnClickListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "save button clicked.");
				// The screen closes only when the save succeeds; for a blank name the alert is
				// shown and the activity stays open.
				if (savePreset()) {
					enterEqulaizer(RESULT_OK);
				}
			}
		});
        
        Button cancelBut = (Button)findViewById(R.id.cancel);
        cancelBut.setOnClickListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "cancel button clicked.");
				enterEqulaizer(RESULT_CANCELED);				
			}
		});
       
    }

    /**
     * The gains go back exactly as they arrived, and the slot index is sent even on cancel.
     */
    private void enterEqulaizer(int result) {
    	Intent intent = new Intent();    	
    	intent.putExtra(STR_INT_ARRAY_BANDS, mGains);
    	intent.putExtra(STR_INT_INDEX, radioIndex);   	
    	setResult(result, intent);
    	finish();    	
    }
 
    @Override   
    public void onBackPressed() {    	
    	enterEqulaizer(RESULT_CANCELED);		
		super.onBackPressed();
    }
    
    /**
     * Leaves exactly one radio checked and focuses that slot's name field. Every call rewrites
     * each field that has a non-null stored name, with the cursor at the end, so text typed into
     * one field is replaced by its stored name when another slot is selected.
     */
    private void setSelectIndex(int index){
    	RadioButton rb;
    	EditText et;
    	for (int i = 0; i < NUMBER_OF_NAMES; i++) {
        	rb = mRadioButtons.get(i);
        	et = mEditName.get(i);
        	if (mNames[i] != null) {
            	et.setText(mNames[i]);
            	et.setSelection(mNames[i].length());
        	}
        	if (i == index) {
        		rb.setChecked(true);
        		et.requestFocus();        		
        	} else {        		
        		rb.setChecked(false);        		
        	}
    	}
    }
        
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id){
            // Shown by savePreset when the chosen name is blank; OK only dismisses it.
            case DIALOG_EMPTY:
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.alert)
                    .setMessage(R.string.empty_preset)
                    .setPositiveButton(R.string.ok, null)                    
                    .create();
                break;
        }
        return dialog;
    }
    
    private boolean savePreset() {
    	boolean result = false;
    	if (radioIndex == -1) return false;
    	
    	String name = mEditName.get(radioIndex).getText().toString();
    	// A name made only of whitespace counts as empty.
    	if (name == null || name.trim().equals("")) {
    		showDialog(DIALOG_EMPTY);    		
    		return false;
    	}
    	
    	// Each gain is followed by a comma, so gains {3, -2, 0} become "3,-2,0,".
    	String gains = new String();
		for (int i = 0; i < mGains.length; i++) {
			gains += mGains[i] + ",";
		}
		
		// The slot index is the preset key; on success it is also stored under
		// "spinnerSelectedPos".
		result = DataStore.getInstance(this).updateOrInsertPresetBand(radioIndex, name, gains);
		if (result) {
			IMPUtil.setPref(this, "spinnerSelectedPos", radioIndex);
		}
		return result;
    }
}
