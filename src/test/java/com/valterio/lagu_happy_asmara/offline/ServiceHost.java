package com.valterio.lagu_happy_asmara.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The host's part that Robolectric leaves to a test: it runs the services that the app starts. */
final class ServiceHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    /** The service of that class, created once, as Android keeps one instance while it runs. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            ServiceController<T> controller = Robolectric.buildService(cls);
            service = controller.create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** bindService's part: clients that bind the cache service get the real one's binder. */
    AudioCacheService bindableAudioCache() {
        AudioCacheService cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        return cache;
    }

    /** Ends the services created here, as Android does when they stop: their receivers go with them. */
    void destroy() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /** Lets the workers and the main looper finish what they hold. */
    void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service start the app asked for, and what those start in turn, until all is done. */
    @SuppressWarnings("unchecked")
    void run() throws ClassNotFoundException {
        for (int round = 0; round < 100; round++) {
            List<Intent> started = new ArrayList<>();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(intent);
            }
            if (started.isEmpty()) {
                idle();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
            }
            for (Intent intent : started) {
                Class<? extends Service> cls =
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Robolectric records bindService as a start too; Android would not start it.
                if (cls != AudioCacheService.class || intent.getAction() != null) {
                    service(cls).onStartCommand(intent, 0, ++startId);
                }
            }
        }
        throw new AssertionError("the services never settled");
    }
}
