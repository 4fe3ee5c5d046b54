package com.altarel.streaming;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.home.Home;
import com.altarel.RealPlayer.R;
import com.altarel.host.DeviceServices;
import com.altarel.host.Host;
import com.altarel.host.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Download manager: queue, download from a local server, pause/resume/cancel/remove, failures, settings. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private static final byte[] BODY = new byte[200000];
    private ServerSocket mServer;
    /** Released by a test to let a "slow" or "broken" answer go on past its first half. */
    private final Semaphore mGate = new Semaphore(0);
    private int mBreaks = 1;

    @Before
    public void setUp() throws IOException {
        Host.start(null);
        // as on a device, unbinding does not report a disconnection
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // the app keeps its database and paths in statics that outlive a test: start afresh
        new DownloadManagerService().stopAllDownloads();
        DataStore.cleanUp();
        new File(DataStore.DB_STORAGE_DIR, "realplayer.db").delete();
        for (File f : new File(DMUtils.PATH).listFiles() == null ? new File[0] : new File(DMUtils.PATH).listFiles()) {
            f.delete();
        }
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 7);
        }
        mServer = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (!mServer.isClosed()) {
                try {
                    Socket socket = mServer.accept();
                    new Thread(() -> answer(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    @After
    public void tearDown() throws IOException {
        mGate.release(10);
        mServer.close();
        // Robolectric does not run the resetter of a shadow named in robolectric.properties
        DeviceServices.reset();
    }

    /** HTTP answers: /refused* 403; others BODY from the Range offset; /slow* and /broken* wait half way, /broken* then resets once. */
    private void answer(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
            String path = in.readLine().split(" ")[1];
            int from = 0;
            for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                if (line.startsWith("Range:")) {
                    from = Integer.parseInt(line.replaceAll("\\D*(\\d+)-.*", "$1"));
                }
            }
            OutputStream out = s.getOutputStream();
            if (path.startsWith("/refused")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(ISO_8859_1));
                return;
            }
            out.write(("HTTP/1.1 " + (from == 0 ? "200 OK" : "206 Partial Content") + "\r\nContent-Length: "
                    + (BODY.length - from) + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
            int half = BODY.length / 2;
            if (from < half && (path.startsWith("/slow") || path.startsWith("/broken"))) {
                out.write(BODY, from, half - from);
                out.flush();
                mGate.tryAcquire(20, TimeUnit.SECONDS);
                if (path.startsWith("/broken") && mBreaks-- > 0) {
                    s.setSoLinger(true, 0);
                    return;
                }
                from = half;
            }
            out.write(BODY, from, BODY.length - from);
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + mServer.getLocalPort() + "/" + name;
    }

    private static File file(String name) {
        return new File(DMUtils.PATH + name);
    }

    private static Screens home() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        Screens s = new Screens(Home.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Home.class));
        s.tap("button1");
        return s;
    }

    /** Queues a URL as the streaming screens do; start asks the service to download it now. */
    private int queue(Screens s, String name, boolean start) throws InterruptedException {
        assertEquals(0, DMUtils.checkToEnqueueDownload(s.activity(), url(name), null, 1));
        int id = DMUtils.enqueueDownload(s.activity(), url(name), null, 1);
        if (start) {
            DMUtils.startDMService(s.activity(), id);
        }
        s.settle();
        return id;
    }

    /** The manager's rows: "title|status|progress". */
    private static List<String> rows(Screens s) {
        ListView list = (ListView) s.activity().findViewById(R.id.MediaItemListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.title) + "|" + text(row, R.id.dn_status) + "|" + text(row, R.id.dn_progress));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses the manager's row k and picks the context menu item with that title. */
    private static List<String> menu(Screens s, int k, String item) throws InterruptedException {
        ((ListView) s.activity().findViewById(R.id.MediaItemListView)).getChildAt(k).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItemAtPosition(i).toString());
        }
        if (item != null) {
            items.performItemClick(null, titles.indexOf(item), 0);
        }
        ShadowDialog.getLatestDialog().dismiss();
        s.settle();
        return titles;
    }

    @Test
    public void queuesAStreamedUrlDownloadsItAndTheNotificationOpensTheManager() throws Exception {
        Screens s = home();
        // the streaming screen (VIEW of an http audio URL) asks what to do: Download
        s.activity().startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url("song.mp3")), "audio/mpeg")
                .setClass(s.activity(), AudioStreamingActivity.class));
        s.settle();
        s.tap("optionText#1");
        assertArrayEquals(BODY, Files.readAllBytes(file("song.mp3").toPath()));
        assertFalse(new File(file("song.mp3") + ".rpdownload").exists());
        NotificationManager nm = (NotificationManager) s.activity().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(nm).getNotification(DownloadManagerService.DMSERVICE_DN_COMPLETE);
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        ActivityInfo target = s.activity().getPackageManager().resolveActivity(open, 0).activityInfo;
        s.activity().startActivity(new Intent(open).setClassName(target.packageName, target.name));
        s.settle();
        assertTrue(s.activity() instanceof DownloadManagerUI);
        assertEquals(List.of("song.mp3|Completed|100% (0.19 of 0.19MB)"), rows(s));
        // queuing it again is refused as a duplicate
        assertEquals(-2, DMUtils.checkToEnqueueDownload(s.activity(), url("song.mp3"), null, 1));
    }

    @Test
    public void pausesResumesCancelsAndRemoves() throws Exception {
        Screens s = home();
        queue(s, "slow.mp3", true);
        queue(s, "slow2.mp3", false);
        s.tap("menu:dmanager");
        assertTrue(rows(s).toString(), rows(s).get(0).matches("slow.mp3\\|.* KB/s .*\\|50% \\(0.09 of 0.19MB\\)"));
        assertEquals("slow2.mp3|Waiting|0% (0.0 of Unknown MB)", rows(s).get(1));
        // one download at a time (the default of the active downloads setting)
        menu(s, 1, "Start download");
        assertEquals("Only 1 active downloads are allowed.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Pause download", "Cancel download"), menu(s, 0, "Pause download"));
        mGate.release();
        s.settle();
        File part = new File(file("slow.mp3") + ".rpdownload");
        assertTrue(rows(s).get(0).startsWith("slow.mp3|Paused|"));
        assertTrue(part.length() >= BODY.length / 2 && part.length() < BODY.length);
        // resumes from where it stopped
        menu(s, 0, "Start download");
        assertEquals("slow.mp3|Completed|100% (0.19 of 0.19MB)", rows(s).get(0));
        assertArrayEquals(BODY, Files.readAllBytes(file("slow.mp3").toPath()));
        // then the queued one starts by itself; paused and cancelled, it drops its part file
        assertTrue(rows(s).get(1).endsWith("|50% (0.09 of 0.19MB)"));
        menu(s, 1, "Pause download");
        mGate.release();
        s.settle();
        assertTrue(new File(file("slow2.mp3") + ".rpdownload").exists());
        assertEquals(List.of("Start download", "Cancel download", "Download automatically", "Remove download"),
                menu(s, 1, "Cancel download"));
        assertEquals("slow2.mp3|Cancelled|0% (0.0 of 0.19MB)", rows(s).get(1));
        assertFalse(new File(file("slow2.mp3") + ".rpdownload").exists());
        menu(s, 1, "Remove download");
        menu(s, 0, "Remove download");
        assertEquals(List.of(), rows(s));
        assertTrue(file("slow.mp3").exists());
    }

    @Test
    public void aDownloadFailingHalfWayIsShownFailedAndResumes() throws Exception {
        Screens s = home();
        queue(s, "broken.mp3", true);
        s.tap("menu:dmanager");
        mGate.release();
        s.settle();
        assertEquals("broken.mp3|Failed|50% (0.09 of 0.19MB)", rows(s).get(0));
        assertFalse(file("broken.mp3").exists());
        assertEquals(List.of("Start download", "Restart download", "Remove download"), menu(s, 0, "Start download"));
        assertEquals("broken.mp3|Completed|100% (0.19 of 0.19MB)", rows(s).get(0));
        assertArrayEquals(BODY, Files.readAllBytes(file("broken.mp3").toPath()));
    }

    @Test
    public void aRefusedDownloadFailsAndTheListsAreCleared() throws Exception {
        Screens s = home();
        // the next queued download starts by itself when one fails
        queue(s, "song.mp3", false);
        queue(s, "refused.mp3", true);
        s.tap("menu:dmanager");
        assertEquals(List.of("song.mp3|Completed|100% (0.19 of 0.19MB)", "refused.mp3|Failed|0% (0.0 of Unknown MB)"), rows(s));
        assertFalse(file("refused.mp3").exists());
        s.tap("menu:clearDownloads");
        s.tap("clearFailed");
        s.tap("button1");
        assertEquals(List.of("song.mp3|Completed|100% (0.19 of 0.19MB)"), rows(s));
        s.tap("menu:clearDownloads");
        s.tap("clearCompleted");
        s.tap("button1");
        assertEquals(List.of(), rows(s));
        assertTrue(file("song.mp3").exists());
    }

    @Test
    public void connectivityStartsQueuedDownloadsAsTheSettingsSay() throws Exception {
        Screens s = home();
        queue(s, "song.mp3", false);
        s.tap("menu:dmanager");
        s.tap("menu:settings");
        ListView prefs = ((PreferenceActivity) s.activity()).getListView();
        prefs.performItemClick(prefs.getChildAt(0), 0, 0); // automatic download off
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        s.activity().sendBroadcast(connected);
        s.settle();
        assertFalse(file("song.mp3").exists());
        prefs.performItemClick(prefs.getChildAt(0), 0, 0); // automatic download on
        prefs.performItemClick(prefs.getChildAt(2), 2, 0); // clear completed on
        prefs.performItemClick(prefs.getChildAt(3), 3, 0); // notifications off
        s.activity().sendBroadcast(new Intent(connected).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        s.settle();
        assertFalse(file("song.mp3").exists());
        s.activity().sendBroadcast(connected);
        s.settle();
        assertArrayEquals(BODY, Files.readAllBytes(file("song.mp3").toPath()));
        NotificationManager nm = (NotificationManager) s.activity().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(DownloadManagerService.DMSERVICE_DN_COMPLETE));
        s.activity().finish();
        s.settle();
        assertEquals(List.of(), rows(s));
    }
}
