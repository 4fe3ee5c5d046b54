package com.altarel.IMP.scrobbling;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.IMP.GeneralSettings;
import com.altarel.IMP.activity.music.MusicHost;
import com.altarel.RealPlayer.R;
import com.altarel.host.Screens;
import com.altarel.util.IMPUtil;
import com.sun.net.httpserver.HttpServer;

import de.umass.lastfm.Caller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrobblingTest {
    /** The last.fm API as the test serves it: the POST bodies it got, in turn. */
    private static final String ALBUM = "<album corrected=\"0\"></album><albumArtist corrected=\"0\"></albumArtist>";
    private final List<String> mCalls = new ArrayList<>();
    private HttpServer mServer;
    private Screens s;

    @Before
    public void setUp() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/2.0/", exchange -> {
            String body = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8");
            mCalls.add(body);
            String xml;
            if (body.contains("method=auth.getMobileSession")) {
                xml = body.contains("username=tester") ? "<session><name>tester</name><key>k123</key><subscriber>0</subscriber></session>" : null;
            } else if (body.contains("method=track.scrobble")) {
                xml = "<scrobbles accepted=\"1\" ignored=\"0\"><scrobble><track corrected=\"0\">t</track><artist corrected=\"0\">a</artist>" + ALBUM
                        + "<timestamp>1</timestamp><ignoredMessage code=\"0\"></ignoredMessage></scrobble></scrobbles>";
            } else if (body.contains("method=track.updateNowPlaying")) {
                xml = "<nowplaying><track corrected=\"0\">t</track><artist corrected=\"0\">a</artist>" + ALBUM
                        + "<ignoredMessage code=\"0\"></ignoredMessage></nowplaying>";
            } else {
                xml = "";
            }
            byte[] answer = (xml == null ? "<lfm status=\"failed\"><error code=\"4\">Invalid authentication</error></lfm>"
                    : "<lfm status=\"ok\">" + xml + "</lfm>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(xml == null ? 403 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        mServer.start();
        Caller.getInstance().setApiRootUrl("http://127.0.0.1:" + mServer.getAddress().getPort() + "/2.0/");
        Caller.getInstance().setCache(null);
        Scrobbler.logoff();
        MusicHost.start();
        s = MusicHost.home();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /** Ticks the scrobbling box in GeneralSettings and logs in with these words. */
    private void login(String user, String password) throws InterruptedException {
        s.tap("menu:setting_home");
        assertTrue(s.activity() instanceof GeneralSettings);
        ListView list = s.activity().findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        s.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username_text)).setText(user);
        ((EditText) dialog.findViewById(R.id.password_text)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.settle();
    }

    @Test
    public void scrobblesPlayedTrack() throws Exception {
        login("tester", "secret");
        assertTrue(mCalls.get(0), mCalls.get(0).startsWith("method=auth.getMobileSession") && mCalls.get(0).contains("username=tester"));
        assertTrue(IMPUtil.getPref(s.activity(), "RealPlayer.general.setting.scrobbling_music_key", false));
        s.activity().finish();
        s.settle();
        s.tap("songs_button");
        s.tap("TitleTextView#0");
        assertEquals(1, mCalls.size());
        // the service scrobbles 8 seconds after the track starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        for (int i = 0; i < 100 && mCalls.size() < 4; i++) {
            Thread.sleep(100);
        }
        assertTrue(mCalls.toString(), mCalls.get(2).startsWith("method=track.scrobble"));
        assertTrue(mCalls.get(2), mCalls.get(2).contains("sk=k123") && mCalls.get(2).contains("track=Song A1")
                && mCalls.get(2).contains("artist=Band A"));
    }

    @Test
    public void refusedLogin() throws Exception {
        login("nobody", "wrong");
        assertEquals(1, mCalls.size());
        assertFalse(IMPUtil.getPref(s.activity(), "RealPlayer.general.setting.scrobbling_music_key", false));
        assertFalse(((CheckBoxPreference) ((GeneralSettings) s.activity()).findPreference("pref_enable_scrobbling")).isChecked());
        assertEquals(s.activity().getString(R.string.scrobbling_alert_content),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
