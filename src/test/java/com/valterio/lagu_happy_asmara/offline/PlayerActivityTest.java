/*
 * Drives the player activity under Robolectric, with a ServiceHost running the services that the
 * activity starts and binds. The tests check the song list, tag reading after a tap, the details
 * dialog on a long press, which downloads leave pendingPath set, and the grid's column count
 * together with the settings screen. Tests that need real downloads first save a playlist pointing
 * at a local HttpServer, then launch. setUp and tearDown reset the cache registration, the storage
 * state, the activity, the services and the server, so each test starts alike.
 */
package com.valterio.lagu_happy_asmara.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valterio.lagu_happy_asmara.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own host and services.
     */
    private final ServiceHost host = new ServiceHost();
    private HttpServer server;
    private ActivityController<Audioplayer_1588486686_f2a1889789> controller;
    private Audioplayer_1588486686_f2a1889789 activity;

    @Before
    public void setUp() {
        // Puts null under the player's cache name before each test. External storage is marked
        // mounted, which the download tests rely on until one of them changes it.
        AudioCacheService.registerMap(Audioplayer_1588486686_f2a1889789.CACHE_NAME, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Null only if launch never ran; the activity is destroyed before host.destroy() ends the
        // services.
        if (controller != null) {
            controller.destroy();
        }
        host.destroy();
        if (server != null) {
            // stop(0) closes the server without waiting for exchanges still in progress.
            server.stop(0);
        }
    }

    private void launch() throws Exception {
        // Registered before setup() so that a bind made while the activity is created already gets
        // the cache service's binder.
        host.bindableAudioCache();
        controller = Robolectric.buildActivity(Audioplayer_1588486686_f2a1889789.class).setup();
        activity = controller.get();
        // Delivers the service starts queued during setup, and those they start in turn, until
        // none remain.
        host.run();
    }

    /** The test's own song server on 127.0.0.1, in a saved playlist that the player loads. */
    private String[] serveSongs() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .mp3 get 200 with 3000 zero bytes. Any other path gets 404 with
            // length -1, which means no body.
            boolean found = exchange.getRequestURI().getPath().endsWith(".mp3");
            byte[] body = new byte[found ? 3000 : 0];
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The middle uri has no .mp3 ending, so the server answers it with 404 and its download
        // fails.
        String[] uris = {base + "one.mp3", base + "missing", base + "three.mp3"};
        Playlist playlist = new Playlist.PlaylistBuilder("test", "test")
                .addTracks(uris, new String[] {"Served One", "Served Two", "Served Three"},
                        new String[] {"", "", ""}, new String[] {"audio/mpeg", "audio/mpeg", "audio/mpeg"})
                .build();
        // Saved under the player's playlist file before launch, so the player shows these three
        // titles instead of Song One to Song Three.
        new Playlist.PlaylistStore(playlist).save(host.app, Audioplayer_1588486686_f2a1889789.PLAYLIST_FILE);
        return uris;
    }

    private View song(int position) {
        // getChildAt counts laid-out children, so a position matches the song's index while all
        // three songs are on screen.
        return ((RecyclerView) activity.findViewById(R.id.songs)).getChildAt(position);
    }

    private List<String> shownTitles() {
        RecyclerView songs = activity.findViewById(R.id.songs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < songs.getChildCount(); i++) {
            // Each child is cast straight to TextView, so the list's item views are bare text
            // views.
            titles.add(((TextView) songs.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Waits for the tag reader's thread, handing its result to the main looper. */
    private void await(BooleanSupplier done) throws Exception {
        // At most 500 tries of 10 ms, about 5 s. Each try idles the loopers so a result posted
        // from the worker thread gets delivered; the assert fails if done never turns true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            host.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String detailsShown() {
        // The details dialog is the latest AlertDialog shown, and its message holds the tag lines.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startShowsTheSongsAndSavesThePlaylist() throws Exception {
        launch();
        System.out.println("The player shows: " + shownTitles());
        assertEquals(Arrays.asList("Song One", "Song Two", "Song Three"), shownTitles());
        // Launching with no saved playlist writes one under PLAYLIST_FILE.
        assertTrue(host.app.getFileStreamPath(Audioplayer_1588486686_f2a1889789.PLAYLIST_FILE).exists());
    }

    @Test
    public void tapDownloadsTheSongAndShowsItsTags() throws Exception {
        String[] uris = serveSongs();
        // The cache path is worked out before launch so the shadow retriever holds tags for that
        // exact path, where the downloaded file must land.
        String path = AudioCacheMap.EMPTY.createFilePath(uris[0]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asmara");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        // 65000 ms is 65 s, shown below as 1:05.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        launch();
        assertEquals(Arrays.asList("Served One", "Served Two", "Served Three"), shownTitles());

        // The click starts the download through the services and host.run() carries it out. The
        // tag reader then works on its own thread, so await polls infoReady.
        song(0).performClick();
        host.run();
        await(() -> activity.infoReady);
        assertTrue(new java.io.File(path).exists());
        // No album or composer metadata was given, so those lines stay empty.
        assertEquals("Title: Served One\nArtist: Asmara\nAlbum: \nGenre: Pop\nComposer: \nDuration: 1:05",
                detailsShown());
        // The selected-track line joins the title and the formatted duration.
        assertEquals("Served One (1:05)",
                ((TextView) activity.findViewById(R.id.selected_track)).getText().toString());
    }

    @Test
    public void failingTagReadShowsTheToast() throws Exception {
        String[] uris = serveSongs();
        // Keyed by the third uri's cache path wrapped as a DataSource, so reading that file's tags
        // throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                AudioCacheMap.EMPTY.createFilePath(uris[2])), new IllegalArgumentException("unreadable"));
        launch();

        song(2).performClick();
        host.run();
        // The toast comes after the tag reader's thread fails, hence the wait.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsEachSongsTitleWithEmptyTags() throws Exception {
        launch();
        song(0).performLongClick();
        // A long press shows details from the song list alone: with no metadata every tag is empty
        // and the duration is 0:00.
        assertEquals("Title: Song One\nArtist: \nAlbum: \nGenre: \nComposer: \nDuration: 0:00", detailsShown());
        song(1).performLongClick();
        assertTrue(detailsShown().startsWith("Title: Song Two\n"));
    }

    @Test
    public void onlyCancelledAndFailedDownloadsKeepTheirPath() throws Exception {
        String[] uris = serveSongs();
        launch();
        // With storage reported removed, the first song's tap leaves pendingPath null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        song(0).performClick();
        host.run();
        assertNull(activity.pendingPath);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The second uri gets a 404, so its download fails and its path stays in pendingPath.
        song(1).performClick();
        host.run();
        assertEquals(AudioCacheMap.EMPTY.createFilePath(uris[1]), activity.pendingPath);

        song(2).performClick();
        // Cancelled right after the tap, while the download's start is still queued.
        host.service(AudioCacheService.class).cancelDownload(uris[2]);
        // Held until host.run() idles it, the downloader still has the download queued when CANCEL comes.
        shadowOf((Looper) ReflectionHelpers.getField(host.service(FileDownloader.class), "mServiceLooper")).pause();
        host.run();
        // The cancelled download's path is kept as well.
        assertEquals(AudioCacheMap.EMPTY.createFilePath(uris[2]), activity.pendingPath);
    }

    @Test
    @Config(qualifiers = "w2000dp-h1080dp-mdpi")
    public void settingsTurnColumnScalingOff() throws Exception {
        launch();
        GridLayoutManager grid = (GridLayoutManager) ((RecyclerView) activity.findViewById(R.id.songs)).getLayoutManager();
        // A 1080 screen wants columns of 1080 / 3 = 360: a 2000 wide view comes closest with 6.
        assertEquals(6, grid.getSpanCount());
        // Taken off the screen and put back, the list keeps its 6 columns.
        View songs = activity.findViewById(R.id.songs);
        ViewGroup parent = (ViewGroup) songs.getParent();
        parent.removeView(songs);
        parent.addView(songs);
        assertEquals(6, grid.getSpanCount());

        // The options menu is built into a RoboMenu and its first item chosen. That starts the
        // settings screen, whose intent is read back to build it.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.getItem(0));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // The screen's first fragment is the preference fragment, and its first row is the column
        // scaling preference.
        RecyclerView list = ((PreferenceFragmentCompat) screen.getSupportFragmentManager().getFragments().get(0)).getListView();
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(activity.getString(R.string.column_scaling), title.getText().toString());
        // The title may wrap onto more than one line.
        assertTrue(title.getMaxLines() > 1);
        // Clicking the row turns column scaling off.
        list.getChildAt(0).performClick();

        // The change shows only after a pause and resume, when the grid has 3 columns.
        controller.pause().resume();
        assertEquals(3, grid.getSpanCount());
    }
}
