/*
 * Stands in for the Android system around the app in Robolectric tests: a test builds one Host,
 * calls launch to start the launcher activity, and calls run whenever pending work should settle.
 * Every service is created at most once and kept in services by class, so started commands and
 * binds reach the same instance. The constructor must run first because it clears static state and
 * wires the bind answers before the activity binds. run then loops over the main looper,
 * started-service intents, IntentService worker loopers and the paused AsyncTask executor until a
 * round finds nothing to do.
 */
package com.rennono.BoarSounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of running the app under Robolectric: it launches the screen from the launcher
 * intent, creates the services that the app starts or binds and hands them their intents, runs
 * background tasks, and answers MediaPlayer's media info (two seconds of sound for every source).
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    /**
     * One instance per service class, created on first need and reused for both binds and starts.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Holds AsyncTask work until run() drains it.
     */
    private final PausedExecutorService backgroundTasks = new PausedExecutorService();
    /**
     * Intents registered as binds; run() uses them to pick binds out from the started intents.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Last start ID handed out; each delivered start gets the next one, beginning at 1.
     */
    private int startId;

    Host() {
        // A new process: no broadcast manager or cache registry left over from an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The field is set by name through reflection, so renaming it in AudioCacheService breaks
        // this line.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
        // Each source is 2000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The screen binds these two; a bound service exists before its client connects.
        bindable(new Intent("com.example.BoarSounds.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /**
     * Creates or reuses the service, asks onBind for its binder up front and registers it, so a
     * later bindService with an equal intent connects to that binder.
     */
    private void bindable(Intent intent) {
        bindIntents.add(intent);
        Service service = service(intent.getComponent());
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // The cast holds because service(ComponentName) builds the instance from the class this
        // component names.
        return (T) service(new ComponentName(app, type));
    }

    private Service service(ComponentName name) {
        try {
            // asSubclass throws ClassCastException if the component's class is not a Service.
            Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type).create().get();
                services.put(type, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            // Wrapped unchecked so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            // filterEquals compares action, data, type, class and categories but not extras, so a
            // bind intent must match on its action too.
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Launches the activity that the manifest declares as the launcher.
     */
    ActivityController<Audio501882> launch(Intent extras) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Extras from the given intent are copied onto the launch intent; null leaves it
        // unchanged.
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() takes the activity through create, start and resume and makes it visible; run()
        // then lets the services and tasks it set off finish.
        ActivityController<Audio501882> controller = Robolectric.buildActivity(Audio501882.class, intent).setup();
        run();
        return controller;
    }

    /**
     * Delivers started services' intents, runs service workers, background tasks and the main
     * thread until none of them has anything left to do.
     */
    void run() {
        // At most 200 rounds; if work keeps appearing, it returns silently after the last one.
        for (int round = 0; round < 200; round++) {
            // Taken before idling, so a main looper that had work at the start of the round makes
            // the round count as busy.
            boolean busy = shadowOf(Looper.getMainLooper()).isIdle() == false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // Robolectric lists bound intents with the started ones; a bind starts nothing.
                if (!isBindIntent(intent)) {
                    // Each start gets a new, increasing start ID, as the system would give.
                    service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
                }
                // Even a skipped bind intent marks the round busy, so one more round runs.
                busy = true;
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // IntentService keeps its worker looper in a private field; idling it runs
                    // onHandleIntent for the queued intents.
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                }
            }
            // runAll returns how many tasks ran; if any ran, their results may have posted more
            // work.
            busy |= backgroundTasks.runAll() > 0;
            // Returns only when nothing happened this round and the main looper is still idle
            // after the worker and task runs.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }
}
