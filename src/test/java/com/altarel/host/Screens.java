package com.altarel.host;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.altarel.IMP.home.Home;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The device's activity stack: starts an activity, lets the app run, follows the activities it
 * starts and finishes (handing back results), and taps views by their id names.
 */
public class Screens {
    /** The activities on screen, front first, with the intent that started each one. */
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    private final Deque<IntentForResult> mStarts = new ArrayDeque<>();
    private final Set<SurfaceHolder> mSurfaces = new HashSet<>();

    public Screens(Class<? extends Activity> type, Intent intent) throws InterruptedException {
        mStack.push(Robolectric.buildActivity(type, intent).setup());
        mStarts.push(new IntentForResult(intent, -1));
        settle();
    }

    /** Home as the launcher starts it. */
    public static Screens launch() throws InterruptedException {
        return new Screens(Home.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Home.class));
    }

    /** Home as the launcher starts it, past the EULA (the first scan runs). */
    public static Screens home() throws InterruptedException {
        Screens s = launch();
        s.tap("button1");
        return s;
    }

    /** The activity in front. */
    public Activity activity() {
        return mStack.peek().get();
    }

    /**
     * Taps by id name ("android:name" for a framework id): "name" clicks that view (in a dialog
     * in front, else on the screen behind it), "name#k" the k-th such view (a row of a list is
     * clicked as its list item), and "menu:name" picks that item of the options menu.
     */
    public void tap(String tap) throws InterruptedException {
        boolean menu = tap.startsWith("menu:");
        String[] parts = (menu ? tap.substring(5) : tap).split("#");
        Resources res = activity().getResources();
        // "android:name" is the framework's id of that name
        int id = parts[0].startsWith("android:") ? res.getIdentifier(parts[0].substring(8), "id", "android")
                : res.getIdentifier(parts[0], "id", activity().getPackageName());
        if (id == 0) {
            id = res.getIdentifier(parts[0], "id", "android");
        }
        assertNotEquals("no view id named " + parts[0], 0, id);
        if (menu) {
            assertTrue("no menu item " + parts[0], shadowOf(activity()).clickMenuItem(id));
        } else {
            List<View> views = new ArrayList<>();
            find(front(), id, views);
            if (views.isEmpty()) {
                find(activity().getWindow().getDecorView(), id, views);
            }
            int k = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            assertTrue("no view " + tap + " on the screen in front", k < views.size());
            click(views.get(k));
        }
        settle();
    }

    private static void find(View view, int id, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** A view in a row of a list clicks the row as the list's item; any other view is clicked. */
    private static void click(View view) {
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView && !view.isClickable()) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }

    /** Lets the app run, then follows started and finished activities. */
    public void settle() throws InterruptedException {
        while (true) {
            runApp();
            if (createSurfaces(activity().getWindow().getDecorView())) {
                runApp();
            }
            Activity front = activity();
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
    public static void runApp() throws InterruptedException {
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

    /** Finishes the front activity, as the back key does, and lets the one below come back. */
    public void back() throws InterruptedException {
        activity().finish();
        settle();
    }

    /** The window in front: a dialog of the front activity that is showing, else the activity. */
    public View front() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == activity())) {
                return dialog.getWindow().getDecorView();
            }
        }
        return activity().getWindow().getDecorView();
    }

    /**
     * Clicks the shown list row with this text, in the dialog or menu in front or else on the
     * screen (failing that, the first row whose text holds it).
     */
    public void choose(String text) throws InterruptedException {
        View row = null;
        for (View root : new View[] { front(), activity().getWindow().getDecorView() }) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View v : found) {
                if (v.isShown() && (row == null || text.contentEquals(((TextView) v).getText())
                        && !text.contentEquals(((TextView) row).getText()))) {
                    row = v;
                }
            }
        }
        assertTrue("no entry " + text, row != null);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** The device makes the surface of a SurfaceView once it shows: tells its callbacks. */
    private boolean createSurfaces(View view) {
        boolean created = false;
        if (view instanceof SurfaceView && view.isShown()) {
            FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            if (mSurfaces.add(holder)) {
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceCreated(holder);
                }
                created = true;
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            created |= createSurfaces(((ViewGroup) view).getChildAt(i));
        }
        return created;
    }
}
