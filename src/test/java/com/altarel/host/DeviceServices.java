/*
 * Replaces Robolectric's recording of service calls with a set of running app services, keyed by
 * component name and shared statically by every context. startService and bindService create the
 * service on first use and post its onStartCommand or onBind to the main looper, so neither runs
 * until that looper runs; stopService removes and destroys it at once. Intents that do not resolve
 * to a service in this app's package get only the recorded behaviour. reset clears the set and the
 * start counter.
 */
package com.altarel.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's part in running the app's own services, which Robolectric only records:
 * startService creates the service if it isn't running and delivers the intent to
 * onStartCommand; bindService connects to a running service (or creates it for
 * BIND_AUTO_CREATE); stopService destroys it. Registered for every test in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceServices extends ShadowContextImpl {
    /**
     * An entry exists from creation until stopService, so get and bindService see a service as
     * soon as startService returns, before its onStartCommand has run.
     */
    private static final Map<ComponentName, Service> running = new HashMap<ComponentName, Service>();
    /**
     * Counts every delivered onStartCommand since the last reset, across all services, so start
     * ids go 1, 2, 3 in delivery order.
     */
    private static int startId;

    @Resetter
    public static void reset() {
        ShadowContextImpl.reset();
        running.clear();
        startId = 0;
    }

    /** The running instance of an app service, or null. */
    public static Service get(Class<? extends Service> type) {
        return running.get(new ComponentName(RuntimeEnvironment.getApplication(), type));
    }

    @Implementation
    @Override
    protected ComponentName startService(final Intent intent) {
        // super.startService records the intent first, even when the intent does not resolve and
        // null is returned.
        super.startService(intent);
        final ComponentName name = resolve(intent);
        if (name == null) {
            return null;
        }
        final Service service = create(name, intent);
        // The start is delivered later on the main looper and skipped if running no longer holds
        // this instance by then, for example when stopService ran before the looper did.
        post(new Runnable() {
            public void run() {
                if (running.get(name) == service) {
                    service.onStartCommand(intent, 0, ++startId);
                }
            }
        });
        return name;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        super.stopService(intent);
        // resolve may return null; no entry is ever stored under null, so an unknown intent
        // destroys nothing and returns false.
        Service service = running.remove(resolve(intent));
        if (service != null) {
            service.onDestroy();
        }
        return service != null;
    }

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        final ComponentName name = resolve(intent);
        // Hands off to Robolectric's recording only when the intent doesn't resolve, or the
        // service isn't running and BIND_AUTO_CREATE is absent; for example flags 0 on a stopped
        // service connects nothing here.
        if (name == null || (!running.containsKey(name) && (flags & android.content.Context.BIND_AUTO_CREATE) == 0)) {
            return super.bindService(intent, connection, flags);
        }
        final Service service = create(name, intent);
        post(new Runnable() {
            public void run() {
                // onBind runs on every bind, not once per service, and the connection hears of it
                // only after the main looper runs.
                IBinder binder = service.onBind(intent);
                connection.onServiceConnected(name, binder);
            }
        });
        return true;
    }

    /**
     * Uses the package manager's resolution, so only services declared for the app are found, and
     * rejects any whose package differs from the app's.
     */
    private static ComponentName resolve(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (info == null || !RuntimeEnvironment.getApplication().getPackageName().equals(info.serviceInfo.packageName)) {
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    @SuppressWarnings("unchecked")
    private static Service create(ComponentName name, Intent intent) {
        Service service = running.get(name);
        if (service == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
                // Builds the service through Robolectric with the triggering intent and calls
                // onCreate once, before any start or bind is delivered.
                service = Robolectric.buildService(type, intent).create().get();
            } catch (ClassNotFoundException e) {
                // A resolved class that cannot be loaded fails the calling test at once.
                throw new IllegalStateException(e);
            }
            running.put(name, service);
        }
        return service;
    }

    private static void post(Runnable runnable) {
        // A new Handler per post, all on the main looper, so posted starts and binds run in the
        // order they were requested.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
