package com.valterio.lagu_happy_asmara.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valterio.lagu_happy_asmara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private final ServiceHost host = new ServiceHost();

    private ActivityController<Audioplayer_1588486686_f2a1889789> launch() throws Exception {
        host.bindableAudioCache();
        ActivityController<Audioplayer_1588486686_f2a1889789> controller =
                Robolectric.buildActivity(Audioplayer_1588486686_f2a1889789.class).setup();
        host.run();
        return controller;
    }

    private static List<String> shownTitles(Audioplayer_1588486686_f2a1889789 activity) {
        RecyclerView songs = activity.findViewById(R.id.songs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < songs.getChildCount(); i++) {
            titles.add(((TextView) songs.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void startShowsTheSongsAndSavesThePlaylist() throws Exception {
        ActivityController<Audioplayer_1588486686_f2a1889789> controller = launch();
        List<String> titles = shownTitles(controller.get());
        System.out.println("The player shows: " + titles);
        assertEquals(Arrays.asList("Song One", "Song Two", "Song Three"), titles);
        assertTrue(host.app.getFileStreamPath(Audioplayer_1588486686_f2a1889789.PLAYLIST_FILE).exists());
        controller.destroy();
    }
}
