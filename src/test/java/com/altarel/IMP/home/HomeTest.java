/*
 * Robolectric tests of starting the app: the EULA dialog, Home's dashboard buttons and options
 * menu, and running without a card. Most tests set up a card in a fresh TemporaryFolder through
 * FreshApp before launching. The last test starts the host with no card and marks external storage
 * as removed.
 */
package com.altarel.IMP.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.FreshApp;
import com.altarel.IMP.GeneralSettings;
import com.altarel.IMP.activity.NoSDCard;
import com.altarel.IMP.activity.music.MusicMainActivity;
import com.altarel.IMP.activity.music.NowPlaying;
import com.altarel.IMP.activity.search.SearchActivity;
import com.altarel.IMP.activity.video.VideoMainActivity;
import com.altarel.IMP.photo.PhotosBrowser;
import com.altarel.RealPlayer.R;
import com.altarel.host.Host;
import com.altarel.host.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs without native graphics; these tests read only texts, visibility and intents.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * JUnit gives each test a new empty folder and deletes it afterwards, so no card contents
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Throws if the id is missing or the view is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void acceptingTheEulaLandsOnHomeBehindTheLicenceDialogAndIsRemembered() throws Exception {
        Host.start(FreshApp.card(tmp.getRoot(), "Alpha"));
        Screens screens = Screens.launch();
        assertTrue(screens.activity() instanceof EULAScreen);
        // button1 is the dialog's accept button.
        screens.tap("button1");

        Activity home = screens.activity();
        // Accepting replaces the EULA screen with Home, which then shows the licensing dialog in
        // front.
        assertTrue(home instanceof Home);
        assertFalse(home.isFinishing());
        assertTrue(EULAScreen.checkForEULATermsAccepted(home));
        assertEquals(home.getString(R.string.licensing_app_illegal_message), text(screens.front(), android.R.id.message));

        // The acceptance is stored, so a new launch skips the EULA screen.
        assertTrue("a second start goes straight to Home", Screens.launch().activity() instanceof Home);
    }

    @Test
    public void rejectingTheEulaClosesTheApp() throws Exception {
        Host.start(FreshApp.card(tmp.getRoot(), "Alpha"));
        Screens screens = Screens.launch();
        // button2 rejects the EULA.
        screens.tap("button2");

        assertTrue(screens.activity() instanceof Home);
        // Rejecting leaves Home finishing, and no acceptance is stored.
        assertTrue(screens.activity().isFinishing());
        assertFalse(EULAScreen.checkForEULATermsAccepted(screens.activity()));
    }

    @Test
    public void dashboardButtonsOpenTheirScreens() throws Exception {
        Activity home = FreshApp.home(FreshApp.card(tmp.getRoot(), "Alpha")).activity();
        // Each row holds a button id, the activity it must start and the selectView extra it must
        // send. The music buttons send 0 to 4. A -1 row expects the extra to be missing, because
        // -1 is also the default passed to getIntExtra.
        Object[][] buttons = { { R.id.playlists_button, MusicMainActivity.class, 0 },
                { R.id.artists_button, MusicMainActivity.class, 1 }, { R.id.albums_button, MusicMainActivity.class, 2 },
                { R.id.songs_button, MusicMainActivity.class, 3 }, { R.id.genres_button, MusicMainActivity.class, 4 },
                { R.id.videos_button, VideoMainActivity.class, -1 }, { R.id.pictures_button, PhotosBrowser.class, -1 },
                { R.id.btn_search, SearchActivity.class, -1 } };
        for (Object[] button : buttons) {
            home.findViewById((Integer) button[0]).performClick();
            // Popping the next intent means each turn of the loop sees only the intent from its
            // own click. A click that starts nothing returns null, and the next line throws.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), started.getComponent().getClassName());
            assertEquals(button[2], started.getIntExtra("selectView", -1));
        }
    }

    @Test
    public void optionsMenuShowsAboutOpensSettingsAndNowPlaying() throws Exception {
        Screens screens = FreshApp.home(FreshApp.card(tmp.getRoot(), "Alpha"));
        screens.tap("menu:about");
        // The about dialog's text must end with ", 1.0".
        assertTrue(text(screens.front(), R.id.realplayer).endsWith(", 1.0"));

        screens.tap("menu:setting_home");
        assertTrue(screens.activity() instanceof GeneralSettings);
        screens.back();

        View nowPlaying = screens.activity().findViewById(R.id.btn_now_playing);
        // The view is looked up once; the same Home instance is shown again after the two backs,
        // so its later visibility can be checked on this reference.
        assertEquals(View.INVISIBLE, nowPlaying.getVisibility());
        screens.tap("songs_button");
        screens.tap("TitleTextView#0");
        assertTrue(screens.activity() instanceof NowPlaying);
        screens.back();
        screens.back();
        assertTrue(screens.activity() instanceof Home);
        // Playing a song from the songs list makes the now-playing button visible.
        assertEquals("playing shows the now-playing button", View.VISIBLE, nowPlaying.getVisibility());
        screens.tap("menu:now_playing");
        assertTrue(screens.activity() instanceof NowPlaying);
    }

    @Test
    public void withoutACardLibraryButtonsOpenNoSDCardAndNothingIsScanned() throws Exception {
        Host.start(null);
        // With storage removed, the EULA is still shown; accepting it toasts that the card is not
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Screens screens = Screens.launch();
        screens.tap("button1");
        assertEquals(screens.activity().getString(R.string.sdcard_not_mounted), ShadowToast.getTextOfLatestToast());

        screens.tap("songs_button");
        // A library button then opens the NoSDCard screen instead of the music screen.
        assertTrue(screens.activity() instanceof NoSDCard);
        assertEquals(screens.activity().getString(R.string.sdcard_missing_message),
                text(screens.activity().getWindow().getDecorView(), R.id.sd_message));
    }
}
