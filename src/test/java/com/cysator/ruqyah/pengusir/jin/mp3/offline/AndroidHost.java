/*
 * A test-side harness shared by the screen, player and cache tests. Construct one per test, before
 * any service is used, because the constructor resets the broadcast manager, pauses AsyncTasks and
 * registers the binders. Services are kept in a map keyed by class, so every lookup, bind and
 * delivery reaches the same instance until an IntentService finishes.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Android's part for the tests and the start command: startService and bindService only
 * record intents under Robolectric, so this builds each service the app starts or binds, hands
 * bindService the service's own binder and routes each started intent to its service
 * (onStartCommand, then onHandleIntent for an IntentService, as its worker thread would).
 * AsyncTasks wait in {@link #background} until {@link #idle()} runs them.
 */
final class AndroidHost {
    /**
     * The package prefix from which the app's actions and extras are built.
     */
    static final String PREFIX = "com.cysator.ruqyah.pengusir.jin.mp3.offline.";
    final Application app = RuntimeEnvironment.getApplication();
    final PausedExecutorService background = new PausedExecutorService();
    /**
     * One live instance per service class; deliver() removes an IntentService once its intent has
     * run.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Increases on every onStartCommand, so each start gets a distinct id, as Android would give
     * it.
     */
    private int startId;

    AndroidHost() {
        try {
            // LocalBroadcastManager is a static singleton: one made in an earlier test still
            // reaches that test's services, so a new test starts with a new one.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            instance.setAccessible(true);
            context.setAccessible(true);
            Object old = instance.get(null);
            // Cleared only when the singleton belongs to another Application, so the next
            // getInstance builds one bound to this test's app.
            if (old != null && context.get(old) != app) {
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Set before the services and the screen are built, so every AsyncTask they start waits in
        // background.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Both actions map to the one AudioService instance, because service() returns the cached
        // object.
        bindable(AudioService.class, PREFIX + "audio.action.START");
        bindable(AudioService.class, PREFIX + "audio.action.PLAY");
        bindable(AudioCacheService.class, PREFIX + "AudioCache.action.START");
    }

    /** Creates, starts and resumes the screen as the launcher would, then lets everything settle. */
    ActivityController<Audio445017> launch() {
        ActivityController<Audio445017> controller = Robolectric.buildActivity(Audio445017.class).setup();
        // setup() leaves posted work and AsyncTasks pending; idle() runs them, along with any
        // services the screen started.
        idle();
        return controller;
    }

    private void bindable(Class<? extends Service> cls, String action) {
        // Built here rather than at bind time, so the binder handed out belongs to the same
        // instance that service() later returns.
        Service service = service(cls);
        Intent intent = new Intent(action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, cls), service.onBind(intent));
    }

    /** The live instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            if (IntentService.class.isAssignableFrom(cls)) {
                // Created but not started; the looper it made in onCreate is quit just below, so
                // queued intents never run on their own.
                service = Robolectric.buildIntentService((Class<? extends IntentService>) cls).create().get();
                try {
                    // Its worker thread would run the intents concurrently; deliver() runs them instead.
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    ((Looper) looper.get(service)).quit();
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            } else {
                service = Robolectric.buildService(cls).create().get();
            }
            services.put(cls, service);
        }
        return (T) service;
    }

    /** onStartCommand only, as the main thread does before an IntentService queues the intent. */
    Service startCommand(Intent intent) {
        Class<? extends Service> cls;
        try {
            // The intent must name its component explicitly; an implicit intent has none, and
            // getClassName then throws a NullPointerException.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Service service = service(cls);
        // Flags are always 0, as for a first delivery.
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }

    /** onHandleIntent of an IntentService, as its worker thread runs it. */
    static void handle(Service service, Intent intent) {
        try {
            // getDeclaredMethod looks only at the concrete class, so the service has to declare
            // onHandleIntent itself rather than inherit it.
            Method m = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            m.setAccessible(true);
            m.invoke(service, intent);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the exception thrown inside onHandleIntent, so the test reports that
            // exception and not the reflective wrapper.
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Routes one started intent; an IntentService ends once its intent is handled. */
    void deliver(Intent intent) {
        Service service = startCommand(intent);
        if (service instanceof IntentService) {
            handle(service, intent);
            // Destroyed and forgotten, so the next start builds a fresh instance, like a stopped
            // IntentService.
            service.onDestroy();
            services.remove(service.getClass());
        }
    }

    /** Runs the main looper, waiting AsyncTasks and started services until nothing is left. */
    void idle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each pass runs the main looper, then the queued tasks, then one started intent.
            // Finding work forces another pass, because each step can post more work for the
            // others; the loop ends only after a pass finds nothing.
            busy = background.runAll() > 0;
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                deliver(next);
                busy = true;
            }
        }
    }
}
