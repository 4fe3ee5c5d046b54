/*
 * Settings screen whose preferences are inflated from the dmgr_settings XML resource; onDestroy
 * only defers to the superclass.
 */
package com.altarel.streaming;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.altarel.RealPlayer.R;

public class DMSettings extends PreferenceActivity {
    
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.dmgr_settings);
    }

    public void onDestroy() {

        super.onDestroy();
    }
}
