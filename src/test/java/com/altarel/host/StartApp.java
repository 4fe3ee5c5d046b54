package com.altarel.host;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app as the launcher does and plays the user's taps:
 * <pre>mvn -B test -Dtest=StartApp [-Dstart.media=FOLDER] [-Dstart.taps=ID,ID,...]</pre>
 * start.media: a folder whose files are put on the card (none by default). start.taps: view id
 * names clicked in turn on the screen in front ("button1" etc. reach dialog buttons). After the
 * start and after each tap it prints the texts on screen and writes target/start-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** The activities on screen, front first, with the intent that started each one. */
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    private final Deque<IntentForResult> mStarts = new ArrayDeque<>();

    @Test
    public void start() throws IOException, InterruptedException {
        String media = System.getProperty("start.media", "");
        Host.start(media.isEmpty() ? null : new File(media));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Home.class);
        mStack.push(Robolectric.buildActivity(Home.class, launcher).setup());
        mStarts.push(new IntentForResult(launcher, -1));
        settle();
        show(0);
        int n = 0;
        for (String tap : System.getProperty("start.taps", "").split(",")) {
            if (tap.trim().isEmpty()) {
                continue;
            }
            Resources res = mStack.peek().get().getResources();
            int id = res.getIdentifier(tap.trim(), "id", mStack.peek().get().getPackageName());
            if (id == 0) {
                id = res.getIdentifier(tap.trim(), "id", "android");
            }
            assertNotEquals("no view id named " + tap, 0, id);
            View view = front().findViewById(id);
            assertNotNull("no view " + tap + " on the screen in front", view);
            System.out.println("== tap " + tap);
            view.performClick();
            settle();
            show(++n);
        }
    }

    /** Lets the app run, then follows started and finished activities. */
    private void settle() throws InterruptedException {
        while (true) {
            runApp();
            Activity front = mStack.peek().get();
            IntentForResult started = shadowOf(front).getNextStartedActivityForResult();
            if (started != null) {
                open(started);
            } else if (front.isFinishing() && mStack.size() > 1) {
                close();
            } else {
                return;
            }
        }
    }

    /**
     * Runs what is posted and one second of the app's timers, then waits for work on other
     * threads until the main thread has had nothing to do for a second (at most 30 s).
     */
    private static void runApp() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(Duration.ofSeconds(1));
        for (int quiet = 0, waited = 0; quiet < 10 && waited < 300; waited++) {
            Thread.sleep(100);
            quiet = main.isIdle() ? quiet + 1 : 0;
            main.idle();
        }
    }

    private void open(IntentForResult started) {
        ComponentName component = started.intent.getComponent();
        Class<? extends Activity> type;
        try {
            type = Class.forName(component == null ? "" : component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("== started outside the app: " + started.intent);
            return;
        }
        System.out.println("== start " + type.getSimpleName());
        ActivityController<? extends Activity> back = mStack.peek();
        back.pause();
        mStack.push(Robolectric.buildActivity(type, started.intent).setup());
        mStarts.push(started);
        back.stop();
    }

    /** The front activity finished: the one below comes back, with its result if it asked. */
    private void close() {
        ActivityController<? extends Activity> done = mStack.pop();
        IntentForResult started = mStarts.pop();
        System.out.println("== finish " + done.get().getClass().getSimpleName());
        done.pause();
        ActivityController<? extends Activity> back = mStack.peek();
        back.restart();
        if (started.requestCode >= 0) {
            shadowOf(back.get()).receiveResult(started.intent, shadowOf(done.get()).getResultCode(),
                    shadowOf(done.get()).getResultIntent());
        }
        back.resume();
        done.stop().destroy();
    }

    /** The window in front: a dialog of the front activity that is showing, else the activity. */
    private View front() {
        Activity activity = mStack.peek().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()
                && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == activity)) {
            return dialog.getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    private void show(int n) throws IOException {
        Activity activity = mStack.peek().get();
        System.out.println("== screen " + n + ": " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished)" : ""));
        View root = front();
        printTexts(root, activity.getResources());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "start-" + n + ".png");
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
