/*
 * Each test starts the host with no media folder, drives the app through Screens and reads the
 * stats properties file the app writes under the data store folder. The first test checks the
 * identity and install keys written on the first start, the count kept for the videos button, and
 * that a second start keeps the identity. The second test switches the metering preference, opens
 * the streaming screen, picks its Download option and compares the FlurryAgent log lines.
 * DeviceServices.reset runs after each test so host device state does not carry into the next one.
 */
package com.altarel.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.home.Home;
import com.altarel.host.DeviceServices;
import com.altarel.host.Host;
import com.altarel.host.Screens;
import com.altarel.streaming.AudioStreamingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Usage stats kept in the DLP properties file, and the Flurry reports sent while metering is on. */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {
    /**
     * Read by stats(); the FileInputStream there throws if the app has not written this file yet.
     */
    private static final File STATS = new File(DataStore.DB_STORAGE_DIR, "dlpstats.properties");

    @Before
    public void setUp() throws IOException {
        Host.start(null);
    }

    @After
    public void tearDown() {
        DeviceServices.reset();
    }

    /** Starts the app; the first time the EULA is accepted. */
    private static Screens home() throws InterruptedException {
        Screens s = Screens.launch();
        // A front activity other than Home means the EULA is showing and button1 accepts it; on a
        // second start in the same test Home comes straight up and no tap is made.
        if (!(s.activity() instanceof Home)) {
            s.tap("button1");
        }
        return s;
    }

    private static Properties stats() throws IOException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(STATS)) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void homeRecordsTheSessionsAndTheButtonsUsed() throws Exception {
        Screens s = home();
        Properties first = stats();
        // The identity is 32 lowercase hex digits.
        assertTrue(first.getProperty(DLPStatsManagerImpl.DLP_UUID_KEY).matches("[0-9a-f]{32}"));
        assertEquals("1", first.getProperty(DLPStatsManagerImpl.DLP_LAST_INSTALL_KEY));
        // Two rounds of opening the videos screen and going back, so the "vtb" count reads "2" if
        // each tap counts once.
        for (int i = 0; i < 2; i++) {
            s.tap("videos_button");
            s.back();
        }
        assertEquals("2", stats().getProperty("vtb"));
        // the next session keeps the first one's identity
        home();
        assertEquals(first.getProperty(DLPStatsManagerImpl.DLP_UUID_KEY), stats().getProperty(DLPStatsManagerImpl.DLP_UUID_KEY));
    }

    @Test
    public void theStreamingScreenIsReportedToFlurryOnlyWhileMeteringIsOn() throws Exception {
        Screens s = home();
        // Off comes first: ShadowLog keeps earlier lines, so the empty list expected with metering
        // off means every line checked in the second round was logged in that round.
        for (boolean metering : new boolean[] { false, true }) {
            PreferenceManager.getDefaultSharedPreferences(s.activity()).edit().putBoolean("pref_metering_option", metering).commit();
            // an http audio URL (nothing listens there) opens the streaming screen: Download
            s.activity().startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1:9/a.mp3"),
                    "audio/mpeg").setClass(s.activity(), AudioStreamingActivity.class));
            s.settle();
            // The second optionText view in front is the Download choice of the streaming screen.
            s.tap("optionText#1");
            List<String> flurry = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
                flurry.add(item.msg);
            }
            // With metering on, a session is ended, a new one started, the download event logged,
            // then the session ended again.
            assertEquals(metering ? List.of("end session", "start session YOUR_FLURRY_API_KEY", "event /audioStreamingDownload",
                    "end session") : List.of(), flurry);
        }
    }
}
