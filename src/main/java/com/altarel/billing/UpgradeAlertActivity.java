/*
 * Activity whose only content is an alert dialog built and shown in onCreate. The Upgrade button
 * opens BillingActivity, and every way out of the dialog (Upgrade, Cancel, or cancelling it with
 * Back) finishes this activity; onDestroy then dismisses the dialog.
 */
package com.altarel.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.altarel.RealPlayer.R;

/**
 * Tells the user that the feature asked for needs the premium upgrade. Upgrade opens
 * BillingActivity; Cancel, Back or the upgrade itself close this screen.
 */
public class UpgradeAlertActivity extends Activity {

    private AlertDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The message joins the two strings with a blank line between them.
        mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.upgrade_premium_alert_title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(getString(R.string.upgrade_premium_alert_first_content) + "\n\n"
                        + getString(R.string.upgrade_premium_alert_second_content))
                .setPositiveButton(R.string.billing_upgrade, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // BillingActivity is started before finish so this screen closes as the
                        // billing screen opens.
                        startActivity(new Intent(UpgradeAlertActivity.this, BillingActivity.class));
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back cancels the dialog rather than pressing a button, so this listener is
                    // needed for Back to close the activity too.
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .create();
        mDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving its activity.
        mDialog.dismiss();
    }
}
