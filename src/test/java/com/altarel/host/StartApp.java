package com.altarel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarel.IMP.home.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Starts the app as the launcher does and plays the user's taps:
 * <pre>mvn -B test -Dtest=StartApp [-Dstart.media=FOLDER] [-Dstart.videos=FOLDER] [-Dstart.taps=ID,ID,...]</pre>
 * start.media: a folder whose files are put on the card (none by default). start.videos: a folder
 * of videos the web video search finds, served by the local VideoSearchServer. start.taps: taps in
 * turn on the screen in front, in the forms of Screens.tap ("name", "name#k", "name=TEXT",
 * "long:name", "menu:name", "back"; "button1" etc. reach dialog buttons). Last.fm is always the
 * local LastFmServer (any non-empty user name and password log in; it prints each track it is told
 * of). After the start and after each tap it prints the texts on screen and writes
 * target/start-N.png; after the last tap the app runs on for ten seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private Screens mScreens;

    @Test
    public void start() throws IOException, InterruptedException {
        String media = System.getProperty("start.media", "");
        Host.start(media.isEmpty() ? null : new File(media));
        String videos = System.getProperty("start.videos", "");
        if (!videos.isEmpty()) {
            VideoSearchServer.start(new File(videos));
        }
        LastFmServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Home.class);
        mScreens = new Screens(Home.class, launcher);
        show(0);
        int n = 0;
        for (String tap : System.getProperty("start.taps", "").split(",")) {
            if (tap.trim().isEmpty()) {
                continue;
            }
            System.out.println("== tap " + tap);
            mScreens.tap(tap.trim());
            show(++n);
        }
        // as a user looks at the last screen (a song that plays is scrobbled after eight seconds)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Screens.runApp();
    }

    private void show(int n) throws IOException {
        Activity activity = mScreens.activity();
        System.out.println("== screen " + n + ": " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished)" : ""));
        View screen = activity.getWindow().getDecorView();
        save(screen, "start-" + n, activity.getResources());
        if (mScreens.front() != screen) {
            System.out.println("== dialog in front:");
            save(mScreens.front(), "start-" + n + "-dialog", activity.getResources());
        }
    }

    private static void save(View root, String name, Resources res) throws IOException {
        printTexts(root, res);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + png.getPath());
    }

    /** Prints the visible texts with their view id names, and the tappable views without text. */
    private static void printTexts(View view, Resources res) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if ((text != null && text.length() > 0) || (view.isClickable() && view.getId() != View.NO_ID)) {
            String name = "";
            try {
                name = view.getId() == View.NO_ID ? "" : res.getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                // an id made at run time
            }
            System.out.println("  [" + name + "] " + (text == null ? "" : text));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), res);
            }
        }
    }
}
