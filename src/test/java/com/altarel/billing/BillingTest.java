/*
 * Walks the licence and upgrade screens from a launcher start of Home. The licence dialog must
 * offer only Close, a premium-feature alert leads to the billing screen, and accepting there must
 * end in a not-licensed alert with nothing recorded as purchased. setUp starts the host with an
 * empty card, and tearDown resets DeviceServices so services started here are not seen by the next
 * test.
 */
package com.altarel.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.home.Home;
import com.altarel.host.DeviceServices;
import com.altarel.host.Host;
import com.altarel.host.Screens;
import com.altarel.util.IMPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The upgrade screens with the Market stand-ins: billing answers unpaid, the licence is refused. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.start(null);
    }

    @After
    public void tearDown() {
        DeviceServices.reset();
    }

    /**
     * Finds a platform dialog view by its android-package id name, such as message or button2, and
     * returns its text; it fails with an exception if the id is absent or the view is not a
     * TextView.
     */
    private static String text(View root, String androidId) {
        return ((TextView) root.findViewById(root.getResources().getIdentifier(androidId, "id", "android"))).getText().toString();
    }

    @Test
    public void theLicenceIsRefusedAndUpgradingStaysUnpaid() throws Exception {
        Screens s = new Screens(Home.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(mApp, Home.class));
        s.tap("button1");
        // the check at start: only Close, which ends the app
        assertEquals("This copy of the application is not licensed.", text(s.front(), "message"));
        assertEquals("Close", text(s.front(), "button2"));
        // With button1 gone and button2 labelled Close, the licence dialog leaves no way to
        // continue into the app.
        assertEquals(View.GONE, s.front().findViewById(android.R.id.button1).getVisibility());
        // a premium feature's alert leads to the upgrade screen
        s.activity().startActivity(new Intent(mApp, UpgradeAlertActivity.class));
        s.settle();
        assertTrue(text(s.front(), "message").startsWith("This feature is part of the premium version."));
        s.tap("button1");
        Activity billing = s.activity();
        // billing says it is supported: Upgrade is enabled and the purchases are restored
        assertTrue(billing.findViewById(com.altarel.RealPlayer.R.id.billing_accept).isEnabled());
        // db_initialized in the billing activity's own preferences marks that purchases were
        // restored.
        assertTrue(billing.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
        s.tap("billing_accept");
        assertEquals("Not licensed", text(s.front(), "alertTitle"));
        // Both the purchase database and the premium check must still report unpaid after the
        // refused purchase.
        assertFalse(new PurchaseDatabase(mApp).isPurchased());
        assertFalse(IMPUtil.checkIsPremium(mApp));
        s.tap("billing_disagree");
        assertTrue(billing.isFinishing());
    }
}
