package com.altarel.host;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.IMP.home.Home;
import com.android.internal.view.menu.MenuBuilder;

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
     * clicked as its list item), "name=TEXT" types TEXT into that field, "long:name[#k]"
     * long-presses it (a list row opens its context menu), "menu:name" picks the item of that id
     * (or whose title is the string of that name) from the context menu in front, else from the
     * options menu as it shows once prepared, and "back" presses the Back key.
     */
    public void tap(String tap) throws InterruptedException {
        if (tap.equals("back")) {
            back();
            return;
        }
        int typed = tap.indexOf('=');
        boolean menu = tap.startsWith("menu:");
        boolean press = tap.startsWith("long:");
        String[] parts = (typed >= 0 ? tap.substring(0, typed) : menu || press ? tap.substring(5) : tap).split("#");
        Resources res = activity().getResources();
        // "android:name" is the framework's id of that name
        int id = parts[0].startsWith("android:") ? res.getIdentifier(parts[0].substring(8), "id", "android")
                : res.getIdentifier(parts[0], "id", activity().getPackageName());
        if (id == 0) {
            id = res.getIdentifier(parts[0], "id", "android");
        }
        if (menu) {
            pick(parts[0], id);
        } else {
            assertNotEquals("no view id named " + parts[0], 0, id);
            List<View> views = new ArrayList<>();
            find(front(), id, views);
            if (views.isEmpty()) {
                find(activity().getWindow().getDecorView(), id, views);
            }
            int k = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            assertTrue("no view " + tap + " on the screen in front", k < views.size());
            if (typed >= 0) {
                ((TextView) views.get(k)).setText(tap.substring(typed + 1));
            } else if (press) {
                views.get(k).performLongClick();
            } else {
                click(views.get(k));
            }
        }
        settle();
    }

    /** Picks the named item from the context menu in front, else from the prepared options menu. */
    private void pick(String name, int id) {
        Resources res = activity().getResources();
        int title = res.getIdentifier(name, "string", activity().getPackageName());
        Dialog dialog = dialog();
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : null;
        if (list == null || list.getCount() == 0 || !(list.getItemAtPosition(0) instanceof MenuItem)) {
            MenuItem item = optionsMenu().findItem(id);
            assertTrue("no menu item " + name + " to pick", item != null && item.isVisible() && item.isEnabled());
            activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            return;
        }
        for (int i = 0; i < list.getCount(); i++) {
            MenuItem item = (MenuItem) list.getItemAtPosition(i);
            if ((id != 0 && item.getItemId() == id) || (title != 0 && res.getString(title).contentEquals(item.getTitle()))) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, item.getItemId());
                return;
            }
        }
        throw new AssertionError("no item " + name + " in the context menu");
    }

    /** The front activity's options menu as it shows once prepared. */
    public Menu optionsMenu() {
        Menu options = new MenuBuilder(activity());
        activity().onCreateOptionsMenu(options);
        activity().onPrepareOptionsMenu(options);
        return options;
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

    /** Presses the Back key on the window in front (a dialog, else the activity). */
    public void back() throws InterruptedException {
        Dialog dialog = dialog();
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (dialog != null) {
                dialog.dispatchKeyEvent(key);
            } else {
                activity().dispatchKeyEvent(key);
            }
        }
        settle();
    }

    /** The showing dialog that the front activity (or no activity) opened, or null. */
    private Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && (!(owner instanceof Activity) || owner == activity())) {
                return dialog;
            }
        }
        return null;
    }

    /** The window in front: a dialog of the front activity that is showing, else the activity. */
    public View front() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView();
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
