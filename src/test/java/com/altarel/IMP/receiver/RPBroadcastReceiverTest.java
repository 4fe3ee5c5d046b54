/*
 * Checks that two broadcasts, a first-launch action and boot completed, start the media scanner
 * service, and records which scan announcements follow. scanAfter starts the host on a fresh card
 * and registers a receiver for the scanner's scanning and scanned actions before sending the
 * broadcast, so no announcement is missed. It returns the live list, which keeps growing as later
 * announcements arrive.
 */
package com.altarel.IMP.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.altarel.IMP.FreshApp;
import com.altarel.IMP.MediaScannerService;
import com.altarel.host.DeviceServices;
import com.altarel.host.Host;
import com.altarel.host.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RPBroadcastReceiverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Sends the broadcast and returns the scan announcements that follow, in order. */
    private List<String> scanAfter(String action) throws Exception {
        Host.start(FreshApp.card(tmp.getRoot(), "Alpha"));
        Context app = RuntimeEnvironment.getApplication();
        // Final so the anonymous receiver can append to it; the same list object is returned, so
        // later runApp calls in a test can still add to it.
        final List<String> heard = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(MediaScannerService.MEDIA_SCANNING);
        filter.addAction(MediaScannerService.MEDIA_SCANNED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        app.sendBroadcast(new Intent(action));
        Screens.runApp();
        // DeviceServices.get returns the running instance or null, so this fails if the broadcast
        // did not start the scanner.
        assertNotNull(action + " starts the scanner service", DeviceServices.get(MediaScannerService.class));
        return heard;
    }

    @Test
    public void firstLaunchBroadcastRunsAScanThatIsAnnounced() throws Exception {
        List<String> heard = scanAfter("com.altarel.RealPlayer.appfirstlaunch");
        // Polls up to 50 rounds of 100 ms, about 5 s, running the app each round, until the
        // scanned announcement arrives; the asserts below fail if it never came.
        for (int i = 0; i < 50 && !heard.contains(MediaScannerService.MEDIA_SCANNED); i++) {
            Thread.sleep(100);
            Screens.runApp();
        }
        // The first heard action must be scanning and the last must be scanned; any announcements
        // in between are allowed.
        assertEquals(MediaScannerService.MEDIA_SCANNING, heard.get(0));
        assertEquals(MediaScannerService.MEDIA_SCANNED, heard.get(heard.size() - 1));
    }

    @Test
    public void bootStartsAScanThatWaitsForTheSystemScanner() throws Exception {
        List<String> heard = scanAfter(Intent.ACTION_BOOT_COMPLETED);
        // Only the scanning announcement may follow boot, compared as the list's string form, so a
        // scanned announcement or a repeat fails it.
        assertEquals("[" + MediaScannerService.MEDIA_SCANNING + "]", heard.toString());
        // stopping the service ends the minute's wait before the boot scan
        DeviceServices.get(MediaScannerService.class).stopSelf();
    }
}
