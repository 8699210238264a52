/*
 * Lets a Robolectric test run code that lists the app's content providers, binds and starts the
 * services its manifest declares, and makes blocking client calls without stalling the main
 * looper. The Services shadow turns bindService, unbindService and startService for declared
 * services into tasks that post queues in pending and drains in order on the main looper. service
 * creates each instance once, and binders caches one binder per service and intent. The maps are
 * shared between the worker thread that issues calls and the main thread that runs the tasks, so
 * connections and started are touched under the AndroidHost class lock. call must be made on the
 * main thread, because only its looper idling lets the tasks run, and reset must follow every
 * test.
 */
package com.brivelor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.brivelor.sync.KiiClient;
import com.brivelor.sync.SyncPref;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The Android host's part that Robolectric does not do: {@link Providers} answers
 * queryContentProviders from the manifest's providers; {@link Services} serves bindService and
 * startService for the services the manifest declares (each created once, onBind once per intent,
 * callbacks on the main looper, as Android does); {@link #call} runs a KiiClient call on a worker
 * thread while the main thread runs the looper (SyncManager blocks until its connections arrive).
 *
 * <pre>
 * &#64;RunWith(RobolectricTestRunner.class)
 * &#64;Config(shadows = {AndroidHost.Providers.class, AndroidHost.Services.class})
 * public class FooTest {
 *     &#64;After public void tearDown() { AndroidHost.reset(); }
 *     &#64;Test public void refresh() throws Exception {
 *         Context ctx = RuntimeEnvironment.getApplication();
 *         // Android creates the providers on the main thread at app start; Robolectric on first use
 *         ctx.getContentResolver().acquireContentProviderClient("com.brivelor.sync.generic.demo").close();
 *         int r = AndroidHost.call(() -&gt; KiiClient.getInstance(ctx).refresh());
 * </pre>
 */
public final class AndroidHost {

    /** Longest a call may take before the test fails. */
    public static final long CALL_TIMEOUT_MS = 60000;

    /**
     * Each live service, keyed by its class; an entry lives from the first bind or start until its
     * last unbind or reset, so onCreate runs once per entry.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Binder from onBind per service class and per intent as Intent.FilterComparison compares
     * them, which ignores extras, so a later bind with an equal intent reuses the binder without
     * another onBind.
     */
    private static final Map<Class<?>, Map<Intent.FilterComparison, IBinder>> binders = new HashMap<>();
    /**
     * Open connections and the class each is bound to; a queued bind task whose connection is gone
     * from here does nothing, and a service stays alive while any value here names its class.
     */
    private static final Map<ServiceConnection, Class<?>> connections = new HashMap<>();
    /**
     * Classes named by startService; such a service outlives its last unbind until reset.
     */
    private static final Set<Class<?>> started = new HashSet<>();
    /**
     * Tasks waiting for the main looper in submission order; filled from any thread under its own
     * monitor and emptied by the looper message that post sends.
     */
    private static final ArrayDeque<Runnable> pending = new ArrayDeque<>();
    /**
     * True while a looper message is draining pending, so a nested drain, started when a service
     * creation idles the looper, returns at once and leaves the rest to the outer loop.
     */
    private static boolean draining;
    /**
     * Incremented before each onStartCommand, so the first start gets 1; reset leaves it as is.
     */
    private static int startId;

    private AndroidHost() {
    }

    /**
     * Runs work on a worker thread and the main looper on the calling (main) thread until the work
     * returns; its exception is thrown here.
     */
    public static <T> T call(Callable<T> work) throws Exception {
        // The FutureTask lets the main thread poll for the result and receive any exception from
        // the work wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task, "host-worker").start();
        long end = System.currentTimeMillis() + CALL_TIMEOUT_MS;
        while (true) {
            // Runs every queued main-looper message, such as the bind and start tasks the work
            // posted, before each check; work that waits for a service connection would otherwise
            // never finish.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short wait sends the loop back to idling the looper about every 5 ms while
                // the worker runs.
                return task.get(5, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                // Errors such as failed assertions in the work are rethrown unchanged; any other
                // cause is an Exception, since that is all Callable.call may throw.
                if (e.getCause() instanceof Error) {
                    throw (Error) e.getCause();
                }
                throw (Exception) e.getCause();
            } catch (TimeoutException e) {
                // A timeout only ends the loop once the deadline has passed.
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("call did not return in " + CALL_TIMEOUT_MS + " ms");
                }
            }
        }
    }

    /**
     * Destroys the hosted services and forgets the app's singletons (Robolectric keeps static
     * state from test to test, while each test has a new application). Call on the main thread
     * after each test.
     */
    public static void reset() throws Exception {
        // Idles first so tasks already queued, such as an unbind, run before the services are
        // destroyed and the queue is dropped.
        shadowOf(Looper.getMainLooper()).idle();
        // onDestroy is called directly on each instance still in the map.
        for (Service s : services.values()) {
            s.onDestroy();
        }
        services.clear();
        binders.clear();
        connections.clear();
        started.clear();
        pending.clear();
        // Nulls these static fields through reflection, so the next test's new application does
        // not meet state built on this one.
        clearStatic(KiiClient.class, "INSTANCE");
        clearStatic(SyncPref.class, "mContext");
    }

    /**
     * Sets a static field to null whatever its access modifier; throws NoSuchFieldException if the
     * class declares no such field.
     */
    private static void clearStatic(Class<?> cls, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The declared service class the intent names, or null. */
    private static Class<?> declaredService(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        try {
            // Only explicit intents are hosted: no component, a component the package manager
            // lists as no service, or a class that cannot be loaded all give null and leave the
            // call to Robolectric.
            ComponentName c = intent.getComponent();
            return c == null ? null
                    : Class.forName(app.getPackageManager().getServiceInfo(c, 0).name);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            return null;
        }
    }

    /** The service, created on first use (its creation may run queued main-looper tasks). */
    @SuppressWarnings("unchecked")
    private static Service service(Class<?> cls) {
        // The instance goes into the map before create is called, so a lookup during onCreate
        // finds it and builds no second instance.
        Service s = services.get(cls);
        if (s == null) {
            ServiceController<?> c = Robolectric.buildService((Class<? extends Service>) cls);
            services.put(cls, s = c.get());
            c.create();
        }
        return s;
    }

    /**
     * Runs r on the main looper after the tasks posted before it, also when a service creation
     * (which idles the looper) runs queued tasks early.
     */
    private static void post(Runnable r) {
        // Locked because bindService and startService run on the worker thread while the main
        // thread drains.
        synchronized (pending) {
            pending.add(r);
        }
        // One looper message per task, each draining the whole queue; later messages find it empty
        // or a drain running and do nothing, so every task runs once, in order.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Reached when a service creation inside a running task idles the looper; returning
            // keeps queued tasks from running inside that task and out of order.
            if (draining) {
                return;
            }
            draining = true;
            try {
                // Polls until the queue is empty, so tasks added during the drain also run here.
                for (Runnable next; (next = nextPending()) != null; ) {
                    next.run();
                }
            } finally {
                // Cleared in finally so a task that throws does not stop later drains.
                draining = false;
            }
        });
    }

    /**
     * The oldest task, taken under the queue's lock, or null when the queue is empty.
     */
    private static Runnable nextPending() {
        synchronized (pending) {
            return pending.poll();
        }
    }

    /** Answers queryContentProviders with the providers the manifest declares. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class Providers extends ShadowApplicationPackageManager {
        @Implementation
        protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
            // Reads the app's own package with providers requested on top of the caller's flags
            // and keeps those whose processName equals the argument; a null processName keeps all.
            // Example: one provider in the app's process and one in another, queried for the app's
            // process, gives one.
            List<ProviderInfo> result = new ArrayList<>();
            Context app = RuntimeEnvironment.getApplication();
            try {
                PackageInfo p = app.getPackageManager().getPackageInfo(app.getPackageName(),
                        flags | PackageManager.GET_PROVIDERS);
                // providers is null when the manifest declares none, and the answer is then an
                // empty list.
                if (p.providers != null) {
                    for (ProviderInfo info : p.providers) {
                        if (processName == null || processName.equals(info.processName)) {
                            result.add(info);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Failing to find the app's own package is rethrown unchecked rather than answered
                // with an empty list.
                throw new IllegalStateException(e);
            }
            return result;
        }
    }

    /** Serves bindService, unbindService and startService for the manifest's services. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Services extends ShadowContextImpl {
        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
            // Intents naming no declared service go to ShadowContextImpl's usual handling.
            Class<?> cls = declaredService(intent);
            if (cls == null) {
                return super.bindService(intent, conn, flags);
            }
            // Copied at call time, so the task binds with the intent as it was when bindService
            // was called.
            Intent copy = new Intent(intent);
            // Registered now rather than in the task, so an unbind arriving before the task runs
            // removes it and the task then skips this connection.
            synchronized (AndroidHost.class) {
                connections.put(conn, cls);
            }
            // onServiceConnected is delivered later on the main thread, never inside bindService,
            // which returns true at once.
            post(() -> {
                synchronized (AndroidHost.class) {
                    if (!connections.containsKey(conn)) {
                        return;
                    }
                }
                Service s = service(cls);
                Map<Intent.FilterComparison, IBinder> bound = binders.computeIfAbsent(cls, k -> new HashMap<>());
                Intent.FilterComparison key = new Intent.FilterComparison(copy);
                // onBind runs once per distinct intent; an equal intent later gets the cached
                // binder.
                if (!bound.containsKey(key)) {
                    bound.put(key, s.onBind(copy));
                }
                conn.onServiceConnected(new ComponentName(RuntimeEnvironment.getApplication(), cls), bound.get(key));
            });
            return true;
        }

        @Implementation
        protected void unbindService(ServiceConnection conn) {
            Class<?> cls;
            synchronized (AndroidHost.class) {
                // Removing the connection first turns any bind task still queued for it into a
                // no-op.
                cls = connections.remove(conn);
            }
            // A connection bound elsewhere goes to the default handling.
            if (cls == null) {
                super.unbindService(conn);
                return;
            }
            // The last connection gone, a service that was not started is destroyed.
            post(() -> {
                synchronized (AndroidHost.class) {
                    // Checked when the task runs, not at unbind time. Example: bind A, unbind A,
                    // bind B before the looper runs; B's connection names the class, so nothing is
                    // destroyed and B connects to the same instance.
                    if (connections.containsValue(cls) || started.contains(cls)) {
                        return;
                    }
                }
                // Binders go with the service, so a later bind creates a new instance and calls
                // onBind again.
                binders.remove(cls);
                Service s = services.remove(cls);
                if (s != null) {
                    s.onDestroy();
                }
            });
        }

        @Implementation
        protected ComponentName startService(Intent intent) {
            Class<?> cls = declaredService(intent);
            if (cls == null) {
                return super.startService(intent);
            }
            Intent copy = new Intent(intent);
            synchronized (AndroidHost.class) {
                // Marked at once, so an unbind task still waiting in the queue sees the mark and
                // keeps the service.
                started.add(cls);
            }
            // Creates the service if needed and calls onStartCommand with flags 0; repeated starts
            // reach the same instance with rising ids.
            post(() -> service(cls).onStartCommand(copy, 0, ++startId));
            // The component is returned before the service has run, as with startService.
            return new ComponentName(RuntimeEnvironment.getApplication(), cls);
        }
    }
}
