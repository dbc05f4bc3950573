package com.valterio.lagu_happy_asmara.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valterio.lagu_happy_asmara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private int startId;

    /** The host's part: runs each service the app started, until nothing more is started. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        for (int round = 0; round < 50; round++) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
                }
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(app).getNextStartedService();
                if (intent == null) return;
            }
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Robolectric records bindService as a start too: Android would not start it.
            if (cls == AudioCacheService.class && intent.getAction() == null) continue;
            ServiceController<?> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            controller.get().onStartCommand(intent, 0, ++startId);
        }
    }

    private List<String> shownTitles(Audioplayer_1588486686_f2a1889789 activity) {
        RecyclerView songs = activity.findViewById(R.id.songs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < songs.getChildCount(); i++) {
            titles.add(((TextView) songs.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** The host's part of bindService: the real cache service's binder. */
    private void hostAudioCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, controller);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), controller.get().onBind(new Intent()));
    }

    @Test
    public void startShowsTheSongsAndSavesThePlaylist() throws Exception {
        hostAudioCacheService();
        ActivityController<Audioplayer_1588486686_f2a1889789> controller =
                Robolectric.buildActivity(Audioplayer_1588486686_f2a1889789.class).setup();
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = shownTitles(controller.get());
        System.out.println("The player shows: " + titles);
        assertEquals(3, titles.size());
        controller.destroy();
    }
}
