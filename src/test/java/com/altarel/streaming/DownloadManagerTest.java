/*
 * Each test runs a local HTTP server on a free loopback port whose handler threads serve one fixed
 * random body, then drives the download manager through DMUtils, the manager screen, its options
 * menu and its row context menus, checking row texts, toasts, files on the card and notifications.
 * The semaphore mGate holds /slow and /broken responses half way until a test releases it, which
 * makes a download's running, paused or cancelled state visible mid-transfer. mBreaks lets /broken
 * reset its connection once, so the following request for it succeeds. tearDown releases the gate
 * and closes the server socket so waiting handler threads and the accept loop end.
 */
package com.altarel.streaming;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.RealPlayer.R;
import com.altarel.host.DeviceServices;
import com.altarel.host.Host;
import com.altarel.host.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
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
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** The download manager with a local HTTP server: queue, progress, pause/resume/cancel/remove, failures, settings. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * The seed 7 makes the body the same in every run, so finished files can be compared byte for
     * byte.
     */
    private static final byte[] BODY = new byte[200000];
    static {
        new Random(7).nextBytes(BODY);
    }
    /**
     * A finished row's status and progress text; 200000 bytes is about 0.19 MB.
     */
    private static final String DONE = "|Completed|100% (0.19 of 0.19MB)";
    private ServerSocket mServer;
    private Screens mScreens;
    /**
     * No permits at first: a held response waits until the test calls release.
     */
    private final Semaphore mGate = new Semaphore(0);
    /**
     * Only the first /broken response that reaches half way is cut; later ones run to the end.
     */
    private int mBreaks = 1;

    @Before
    public void setUp() throws IOException, InterruptedException {
        // the active downloads are statics that outlive a test
        new DownloadManagerService().stopAllDownloads();
        Host.start(null);
        // Port 0 takes any free port, with a backlog of 10; url() reads the port that was picked.
        mServer = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        // The accept loop ends when tearDown closes the socket and accept throws.
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = mServer.accept();
                    new Thread(() -> answer(socket)).start();
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
        mScreens = Screens.home();
    }

    @After
    public void tearDown() throws IOException {
        // Ten permits free any handler still waiting at half way, which otherwise waits up to 20
        // s.
        mGate.release(10);
        mServer.close();
        // Robolectric runs no resetter of a shadow named in robolectric.properties
        DeviceServices.reset();
    }
    /** /refused: 403; else BODY from the Range offset, /slow and /broken waiting half way, /broken then reset once. */
    private void answer(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
            // The request target is the second word of the request line, such as "/slow.mp3".
            String path = in.readLine().split(" ")[1];
            int from = 0;
            // Headers are read until the blank line; a line "Range: bytes=100000-" gives from =
            // 100000, and without a Range header from stays 0.
            for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                from = line.startsWith("Range:") ? Integer.parseInt(line.replaceAll("\\D*(\\d+)-.*", "$1")) : from;
            }
            OutputStream out = s.getOutputStream();
            boolean refused = path.startsWith("/refused");
            // 403 with no body for /refused, 200 for a request from offset 0, 206 for a resumed
            // one; Content-Length counts only the bytes from the offset.
            out.write(("HTTP/1.1 " + (refused ? "403 Forbidden" : from == 0 ? "200 OK" : "206 Partial Content")
                    + "\r\nContent-Length: " + (refused ? 0 : BODY.length - from) + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
            int half = BODY.length / 2;
            // Only a request starting before half way is held; one resuming at or past half way
            // gets the rest at once.
            if (!refused && from < half && (path.startsWith("/slow") || path.startsWith("/broken"))) {
                out.write(BODY, from, half - from);
                out.flush();
                // A timeout is not an error here: after 20 s the response carries on as if
                // released.
                mGate.tryAcquire(20, TimeUnit.SECONDS);
                // The post-decrement is true only on the first pass; linger 0 makes the close a
                // reset, so the client sees a broken transfer at 50%.
                if (path.startsWith("/broken") && mBreaks-- > 0) {
                    s.setSoLinger(true, 0);
                    return;
                }
                // After the gate the rest is written from half way.
                from = half;
            }
            // A refused response writes no body bytes.
            out.write(BODY, from, refused ? 0 : BODY.length - from);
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

    /** Queues a URL as the streaming screens do; start asks the service to download it now. */
    private void queue(String name, boolean start) throws InterruptedException {
        // The returned id is what startDMService is told to download now; without start the entry
        // just waits in the queue.
        int id = DMUtils.enqueueDownload(mScreens.activity(), url(name), null, 1);
        if (start) {
            DMUtils.startDMService(mScreens.activity(), id);
        }
        // Lets the service and any screen in front catch up before the test looks at rows.
        mScreens.settle();
    }

    /** The manager's rows: "title|status|progress". */
    private List<String> rows() {
        // Only the list's child views are read, so just rows laid out on screen count.
        ListView list = (ListView) mScreens.activity().findViewById(R.id.MediaItemListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String row = "";
            for (int id : new int[] { R.id.title, R.id.dn_status, R.id.dn_progress }) {
                row += "|" + ((TextView) list.getChildAt(i).findViewById(id)).getText();
            }
            // Drops the leading separator the loop adds before the title.
            rows.add(row.substring(1));
        }
        return rows;
    }

    /** Long-presses row k of the manager and picks that context menu item; returns the items offered. */
    private List<String> menu(int k, String item) throws InterruptedException {
        ((ListView) mScreens.activity().findViewById(R.id.MediaItemListView)).getChildAt(k).performLongClick();
        // The long press opens the context menu as the latest dialog; its items are listed by
        // their titles.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItemAtPosition(i).toString());
        }
        // The item is clicked by its position among the titles; the dialog is then dismissed so
        // the next dialog lookup finds no stale menu.
        items.performItemClick(null, titles.indexOf(item), 0);
        ShadowDialog.getLatestDialog().dismiss();
        mScreens.settle();
        return titles;
    }

    @Test
    public void queuesAUrlThenPausesResumesCancelsAndRemoves() throws Exception {
        // the streaming screen (VIEW of an http audio URL) asks what to do: Download
        mScreens.activity().startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url("slow.mp3")), "audio/mpeg")
                .setClass(mScreens.activity(), AudioStreamingActivity.class));
        mScreens.settle();
        mScreens.tap("optionText#1");
        queue("slow2.mp3", false);
        mScreens.tap("menu:dmanager");
        // The first download is held at half way by the gate, the second is still waiting at 0%.
        assertTrue(rows().toString().matches("\\[slow.mp3\\|.* KB/s .*\\|50% .*, slow2.mp3\\|Waiting\\|0% .*"));
        // one download at a time, the default of the active downloads setting
        menu(1, "Start download");
        // The limit of one active download refuses a second start with a toast.
        assertEquals("Only 1 active downloads are allowed.", ShadowToast.getTextOfLatestToast());
        // A running download offers only pause and cancel.
        assertEquals(List.of("Pause download", "Cancel download"), menu(0, "Pause download"));
        // The release lets the paused transfer's response end; the part file then holds less than
        // the whole body.
        mGate.release();
        mScreens.settle();
        assertTrue(rows().get(0).startsWith("slow.mp3|Paused|"));
        assertTrue(new File(file("slow.mp3") + ".rpdownload").length() < BODY.length);
        // Restarting the paused download must finish with a file equal to the body, so the part
        // already on the card and the rest must join up.
        menu(0, "Start download");
        assertEquals("slow.mp3" + DONE, rows().get(0));
        assertArrayEquals(BODY, Files.readAllBytes(file("slow.mp3").toPath()));
        // its notification opens the manager
        NotificationManager nm = (NotificationManager) mScreens.activity().getSystemService(Context.NOTIFICATION_SERVICE);
        // The completion notification's pending intent must resolve to the manager screen.
        Intent open = shadowOf(shadowOf(nm).getNotification(DownloadManagerService.DMSERVICE_DN_COMPLETE).contentIntent).getSavedIntent();
        assertEquals(DownloadManagerUI.class.getName(), mScreens.activity().getPackageManager().resolveActivity(open, 0).activityInfo.name);
        // then the queued one starts by itself; paused and cancelled, it drops its part file
        assertTrue(rows().get(1).endsWith("|50% (0.09 of 0.19MB)"));
        menu(1, "Pause download");
        mGate.release();
        mScreens.settle();
        assertTrue(new File(file("slow2.mp3") + ".rpdownload").exists());
        // A paused download offers these four items.
        assertEquals(List.of("Start download", "Cancel download", "Download automatically", "Remove download"),
                menu(1, "Cancel download"));
        // Cancelling resets progress to 0% and deletes the part file.
        assertEquals("slow2.mp3|Cancelled|0% (0.0 of 0.19MB)", rows().get(1));
        assertFalse(new File(file("slow2.mp3") + ".rpdownload").exists());
        menu(1, "Remove download");
        // Removing the completed row leaves its finished file on the card.
        menu(0, "Remove download");
        assertEquals(List.of(), rows());
        assertTrue(file("slow.mp3").exists());
    }

    @Test
    public void aRefusedOrBrokenDownloadFailsAndTheListsClear() throws Exception {
        // broken.mp3 only waits; refused.mp3 starts, fails on the 403, and broken.mp3 then starts
        // by itself and is held at half way.
        queue("broken.mp3", false);
        queue("refused.mp3", true);
        // the next queued download starts by itself when one fails; it breaks half way
        mScreens.tap("menu:dmanager");
        // Released, the /broken handler resets the connection, so that download fails at 50%.
        mGate.release();
        mScreens.settle();
        // The refused row has no known size because its response carried no body length above
        // zero.
        assertEquals(List.of("broken.mp3|Failed|50% (0.09 of 0.19MB)", "refused.mp3|Failed|0% (0.0 of Unknown MB)"), rows());
        assertFalse(file("refused.mp3").exists());
        // mBreaks is used up, so restarting the failed download runs to the end.
        assertEquals(List.of("Start download", "Restart download", "Remove download"), menu(0, "Start download"));
        assertEquals("broken.mp3" + DONE, rows().get(0));
        assertArrayEquals(BODY, Files.readAllBytes(file("broken.mp3").toPath()));
        // clearFailed removes the refused row and keeps the completed one; clearCompleted then
        // removes that one as well.
        for (String box : new String[] { "clearFailed", "clearCompleted" }) {
            mScreens.tap("menu:clearDownloads");
            mScreens.tap(box);
            mScreens.tap("button1");
            assertEquals(box.equals("clearFailed") ? List.of("broken.mp3" + DONE) : List.of(), rows());
        }
        // Clearing rows leaves the finished file on the card.
        assertTrue(file("broken.mp3").exists());
    }

    @Test
    public void connectivityStartsQueuedDownloadsAsTheSettingsSay() throws Exception {
        // Queued only; the test's connectivity broadcasts decide whether it starts.
        queue("auto.mp3", false);
        mScreens.tap("menu:dmanager");
        mScreens.tap("menu:settings");
        ListView prefs = ((PreferenceActivity) mScreens.activity()).getListView();
        // Row 0 of the settings list switches automatic download; this first click turns it off.
        prefs.performItemClick(prefs.getChildAt(0), 0, 0); // automatic download off
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        mScreens.activity().sendBroadcast(connected);
        mScreens.settle();
        // With automatic download off the broadcast starts nothing.
        assertFalse(file("auto.mp3").exists());
        prefs.performItemClick(prefs.getChildAt(0), 0, 0); // automatic download on
        prefs.performItemClick(prefs.getChildAt(2), 2, 0); // clear completed on
        prefs.performItemClick(prefs.getChildAt(3), 3, 0); // notifications off
        // /auto.mp3 is not held by the gate, so the broadcast's download runs straight to the end.
        mScreens.activity().sendBroadcast(connected);
        mScreens.settle();
        assertArrayEquals(BODY, Files.readAllBytes(file("auto.mp3").toPath()));
        NotificationManager nm = (NotificationManager) mScreens.activity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are off, so no completion notification is posted.
        assertNull(shadowOf(nm).getNotification(DownloadManagerService.DMSERVICE_DN_COMPLETE));
        mScreens.back();
        // Clear completed is on, so back on the manager the finished row is gone.
        assertEquals(List.of(), rows());
    }
}
