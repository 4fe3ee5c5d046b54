/*
 * A welcome screen with the Slacker header and two buttons: Finish closes it, and Upgrade opens
 * IRUpgrade and then closes this screen. Each view lookup is null-checked, so a layout lacking the
 * title image, text or either button still displays.
 */
package com.altarel.IMP.activity.internetradio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.RealPlayer.R;

public class IRWelcome extends Activity {
    private static final String TAG = "RP-IRWelcome";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ir_welcome_screen);

        // set title bar
        TextView title = (TextView) findViewById(R.id.title_7_txt_1x1);
        if (title != null) {
        	title.setText(getResources().getString(R.string.welcome));
        }
        ImageView iv = (ImageView) findViewById(R.id.title_7_img_1x1);
        if (iv != null) {
            iv.setImageResource(R.drawable.internet_radio_slacker_header_logo);
        }

        // Done
        Button b = (Button) findViewById(R.id.cmd_bar_btn_1);
        // Button 1 is the finish button; when the layout lacks it, no listener is attached.
        if (b != null) {
            b.setText(R.string.finish);
            b.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View view) {
                    finish();
                }
            });
        }

        // Upgrade
        b = (Button) findViewById(R.id.cmd_bar_btn_2);
        if (b != null) {
            b.setText(R.string.upgrade);
            b.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View view) {
                	// Started with no extras, so IRUpgrade begins in upgrade mode and fetches the
                	// offers from the server.
                	startActivity(new Intent(IRWelcome.this, IRUpgrade.class));
                    // Finishing after starting IRUpgrade keeps this screen out of the back stack
                    // behind it.
                    finish();
                }
            });
        }
    }
}
