/*
 * Tests two playlist manager services side by side. Each action (LOAD, EXPAND, SAVE, CANCEL) is
 * started as an intent through ServiceHost, and the test checks the local broadcasts it produces,
 * by suffix, along with their STATUS and PLAYLIST_ID extras. Both managers keep their current
 * playlist in statics, as AudioService.playlist does, so tests that read them set them first
 * through setCurrent. The status tests hold a job at a named pipe so its in-progress state can be
 * read, then free it by opening the pipe's other end. The receiver collects every broadcast, and
 * run() compares and clears the list after each start.
 */
package com.valterio.lagu_happy_asmara.offline;

import static org.junit.Assert.*;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.valterio.lagu_happy_asmara.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final Class<? extends Service> M86 = Audioplayer_1588486686_f2a1889789_PlaylistManager.class;
    private static final Class<? extends Service> M84 = Audioplayer_1588486684_f318d0bb79_PlaylistManager.class;
    /**
     * Prefix joined to each extra's name. Both managers use it, unlike the action and broadcast
     * prefixes, which come from each manager's own class.
     */
    private static final String X = "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.";

    private final ServiceHost host = new ServiceHost();
    /**
     * Broadcasts received since the last run(), in arrival order.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Both managers' names are registered. A broadcast from the wrong manager would then reach
        // got with its full name intact and fail the check in run().
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(prefix(M86) + "broadcast." + name);
            filter.addAction(prefix(M84) + "broadcast." + name);
        }
        // A filter must list every category an intent carries, so this lets broadcasts with
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // The receiver is removed before the services are destroyed.
        host.destroy();
    }

    private static String prefix(Class<?> manager) {
        // Any class other than M86 is answered as M84.
        return manager == M86 ? Audioplayer_1588486686_f2a1889789_PlaylistManager.getActionPrefix()
                : Audioplayer_1588486684_f318d0bb79_PlaylistManager.getActionPrefix();
    }

    private static Playlist current(Class<?> manager) {
        return manager == M86 ? Audioplayer_1588486686_f2a1889789_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1588486684_f318d0bb79_PlaylistManager.getCurrentPlaylist();
    }

    /** The statics outlive a test: each test that reads them sets them. */
    private static void setCurrent(Class<?> manager, Playlist playlist) {
        // Only the named manager gets the playlist; the other is set to null.
        // AudioService.playlist is cleared too, so an expand's assertSame cannot pass on a
        // leftover.
        Audioplayer_1588486686_f2a1889789_PlaylistManager.setCurrentPlaylist(manager == M86 ? playlist : null);
        Audioplayer_1588486684_f318d0bb79_PlaylistManager.setCurrentPlaylist(manager == M84 ? playlist : null);
        AudioService.playlist = null;
    }

    private Intent intent(Class<?> manager, String action, String file) {
        // The action is the manager's prefix plus "action." plus the name, and the explicit class
        // routes it to that manager. A null file still puts a FILENAME extra, holding null.
        return new Intent(prefix(manager) + "action." + action, null, host.app, manager)
                .putExtra(X + "FILENAME", file);
    }

    private Intent expand(Class<?> manager) {
        // Points the expansion at the app's four song arrays; FILENAME stays null unless a test
        // puts it again.
        return intent(manager, "EXPAND", null)
                .putExtra(X + "FILES_RES_ID", R.array.song_files)
                .putExtra(X + "TITLES_RES_ID", R.array.song_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.song_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.song_track_types);
    }

    /** Starts the intent as Android would, checks its broadcasts' names, returns the last. */
    private Intent run(Intent intent, String... names) throws Exception {
        // startService only queues the intent, and host.run() delivers it along with whatever it
        // starts.
        host.app.startService(intent);
        host.run();
        // For an action "P.action.LOAD" the split gives "P.", so each broadcast
        // "P.broadcast.PLAYLIST_LOADED" is reduced to PLAYLIST_LOADED.
        String prefix = intent.getAction().split("action\\.")[0] + "broadcast.";
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : got) {
            actions.add(broadcast.getAction().replace(prefix, ""));
        }
        assertEquals(Arrays.asList(names), actions);
        // Every caller passes at least one name, so got is non-empty once the check passes.
        Intent last = got.get(got.size() - 1);
        // Cleared so the next run() sees only its own broadcasts.
        got.clear();
        return last;
    }

    private static String extra(Intent broadcast, String name) {
        return broadcast.getStringExtra(X + name);
    }

    private static Playlist playlist(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Mine");
        // A createdTime of 11 lets a test check that an expansion keeps it.
        builder.createdTime = 11;
        String[] titles = {"A", "B"};
        // The titles double as descriptions and track types.
        return builder.addTracks(new String[] {"a.wav", "b.wav"}, titles, titles, titles).build();
    }

    /** Saves a playlist through the store, then dates it ageMillis back. */
    private void saveFile(String name, long ageMillis) throws Exception {
        new Playlist.PlaylistStore(playlist("saved")).save(host.app, name);
        // The stored timestamp is rewritten to now minus ageMillis, so an ageMillis of 1000 makes
        // the file one second old.
        JSONObject json = new JSONObject(StorageHelper.readText(host.app.openFileInput(name)));
        write(name, json.put("timestamp", System.currentTimeMillis() - ageMillis).toString());
    }

    private void write(String name, String text) throws Exception {
        try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void loadsAFreshFile86() throws Exception {
        setCurrent(M86, null);
        saveFile("p.json", 0);
        // Loading a fresh file reports the saved id and makes its titles current.
        Intent loaded = run(intent(M86, "LOAD", "p.json"), "PLAYLIST_LOADED");
        assertEquals("saved", extra(loaded, "PLAYLIST_ID"));
        assertArrayEquals(new String[] {"A", "B"}, current(M86).titles);
    }

    @Test
    public void staleOnlyPastAPositiveMaxAge84() throws Exception {
        saveFile("p.json", 1000);
        Intent load = intent(M84, "LOAD", "p.json").putExtra(X + "MAX_AGE_MILLISECS", 999L);
        // A file 1000 ms old is past a max age of 999 and so is STALE.
        assertEquals("STALE", extra(run(load, "PLAYLIST_NOT_LOADED"), "STATUS"));
        // The same intent is reused; putExtra replaces the max age with 60000, which the file is
        // within.
        run(load.putExtra(X + "MAX_AGE_MILLISECS", 60000L), "PLAYLIST_LOADED");
        // 1000 × 86,400,000 ms is 1000 days, yet the file still loads through createLoadIntent,
        // where no max age is put here.
        saveFile("old.json", 1000L * 86400000L);
        run(Audioplayer_1588486684_f318d0bb79_PlaylistManager.createLoadIntent(host.app, "old.json"),
                "PLAYLIST_LOADED");
    }

    @Test
    public void noFileIsNotFound86() throws Exception {
        // A missing file is NOT_FOUND, reported as PLAYLIST_NOT_LOADED rather than ERROR.
        assertEquals("NOT_FOUND", extra(run(intent(M86, "LOAD", "none"), "PLAYLIST_NOT_LOADED"), "STATUS"));
    }

    @Test
    public void noFileNameIsAnError86() throws Exception {
        // A null file name is ERROR_LOADING under the ERROR broadcast.
        assertEquals("ERROR_LOADING", extra(run(intent(M86, "LOAD", null), "ERROR"), "STATUS"));
    }

    @Test
    public void notAPlaylistIsALoadingError() throws Exception {
        write("p.json", "not a playlist");
        for (Class<?> manager : Arrays.asList(M86, M84)) {
            // Unparseable text gives the status ERROR_LOADING but arrives as PLAYLIST_NOT_LOADED,
            // for both managers.
            assertEquals("ERROR_LOADING", extra(run(intent(manager, "LOAD", "p.json"), "PLAYLIST_NOT_LOADED"), "STATUS"));
        }
    }

    @Test
    public void expandKeepsTheTracksAndTheOldPlaylist86() throws Exception {
        // before is kept to check that expanding builds a new playlist and leaves the old one's
        // tracks alone.
        Playlist before = playlist("mine");
        setCurrent(M86, before);
        assertEquals("mine", extra(run(expand(M86), "PLAYLIST_EXPANDED"), "PLAYLIST_ID"));
        // The array titles follow A and B.
        assertArrayEquals(new String[] {"A", "B", "Song One", "Song Two", "Song Three"}, current(M86).titles);
        assertArrayEquals(new String[] {"a.wav", "b.wav"}, before.fileNames);
        // The expanded playlist is also handed to AudioService.
        assertSame(current(M86), AudioService.playlist);
    }

    @Test
    public void expandFromTheArraysAndSaveALoadableFile84() throws Exception {
        setCurrent(M84, playlist("mine"));
        // With SAVE_AFTER_EXPANDING and a file name, the expansion is followed by a save.
        run(expand(M84).putExtra(X + "FILENAME", "e.json").putExtra(X + "SAVE_AFTER_EXPANDING", true),
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        String[] songs = host.app.getResources().getStringArray(R.array.song_titles);
        // Here the titles equal the arrays alone: A and B are not kept, unlike the M86 expansion
        // above.
        assertArrayEquals(songs, current(M84).titles);
        // createdTime 11 is carried over from the old playlist.
        assertEquals(11, current(M84).createdTime);
        assertSame(current(M84), AudioService.playlist);
        // Cleared so the LOAD below must read e.json back.
        setCurrent(M84, null);
        run(intent(M84, "LOAD", "e.json"), "PLAYLIST_LOADED");
        assertArrayEquals(songs, current(M84).titles);
    }

    @Test
    public void savesTheCurrentPlaylist86() throws Exception {
        setCurrent(M86, playlist("mine"));
        run(intent(M86, "SAVE", "s.json"), "PLAYLIST_SAVED");
        assertTrue(host.app.getFileStreamPath("s.json").exists());
    }

    @Test
    public void savingWithNoPlaylistIsAnError84() throws Exception {
        setCurrent(M84, null);
        // SAVE with no current playlist gives ERROR_SAVING.
        assertEquals("ERROR_SAVING", extra(run(intent(M84, "SAVE", "s.json"), "ERROR"), "STATUS"));
    }

    @Test
    public void aCancelWinsOverALoad86() throws Exception {
        setCurrent(M86, null);
        saveFile("p.json", 0);
        // CANCEL is queued first, so run() delivers it before LOAD. The load then ends as
        // CANCELLED_LOADING and the current playlist stays null.
        host.app.startService(intent(M86, "CANCEL", null));
        assertEquals("CANCELLED_LOADING", extra(run(intent(M86, "LOAD", "p.json"), "ERROR"), "STATUS"));
        assertNull(current(M86));
    }

    @Test
    public void aCancelEndsAnExpansionAsCancelledOnly() throws Exception {
        for (Class<?> manager : Arrays.asList(M86, M84)) {
            setCurrent(manager, playlist("mine"));
            host.app.startService(intent(manager, "CANCEL", null));
            // The cancelled expansion ends with an ERROR broadcast only, and the playlist "mine"
            // stays current.
            assertEquals("CANCELLED_EXPANDING", extra(run(expand(manager), "ERROR"), "STATUS"));
            assertEquals("mine", current(manager).id);
        }
    }

    /** A named pipe: a job opening it waits there until the test opens it too. */
    private void pipe(String name) throws Exception {
        File pipe = new File(host.app.getFilesDir(), name);
        // mkfifo must exit 0. The pipe lives in the files directory, so the managers and the store
        // reach it by its name.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
    }

    /** The status, isExpanding, isLoadingOrExpanding and isSavingOrExpanding, read from the app. */
    private String status(Class<?> manager) {
        // Four values joined by spaces, such as "LOADING false true false"; M86 reads its status
        // with readStatus and M84 with getStatus.
        return manager == M86 ? Audioplayer_1588486686_f2a1889789_PlaylistManager.readStatus(host.app) + " "
                + Audioplayer_1588486686_f2a1889789_PlaylistManager.isExpanding(host.app) + " "
                + Audioplayer_1588486686_f2a1889789_PlaylistManager.isLoadingOrExpanding(host.app) + " "
                + Audioplayer_1588486686_f2a1889789_PlaylistManager.isSavingOrExpanding(host.app)
                : Audioplayer_1588486684_f318d0bb79_PlaylistManager.getStatus(host.app) + " "
                + Audioplayer_1588486684_f318d0bb79_PlaylistManager.isExpanding(host.app) + " "
                + Audioplayer_1588486684_f318d0bb79_PlaylistManager.isLoadingOrExpanding(host.app) + " "
                + Audioplayer_1588486684_f318d0bb79_PlaylistManager.isSavingOrExpanding(host.app);
    }

    /** The job runs on its own thread: waits up to 10 s for it to reach the status. */
    private void assertStatusBecomes(String expected, Class<?> manager) throws Exception {
        // At most 1000 tries of 10 ms.
        for (int i = 0; i < 1000 && !expected.equals(status(manager)); i++) {
            Thread.sleep(10);
        }
        assertEquals(expected, status(manager));
    }

    @Test
    public void statusWhileAndAfterLoading86() throws Exception {
        pipe("pipe");
        Intent load = Audioplayer_1588486686_f2a1889789_PlaylistManager.createLoadIntent(host.app, "pipe");
        // Called directly with startId 1, not through host.run(), so nothing idles the loopers
        // while the job is held at the pipe.
        host.service(M86).onStartCommand(load, 0, 1);
        assertStatusBecomes("LOADING false true false", M86);
        // Writing into the pipe opens its other end, so the load reads a playlist and can finish;
        // idle() then lets its result reach the main looper.
        new Playlist.PlaylistStore(playlist("mine")).save(host.app, "pipe");
        host.idle();
        // After the load the status is FRESH and all three flags are false.
        assertEquals("FRESH false false false", status(M86));
    }

    @Test
    public void statusWhileAndAfterSaving84() throws Exception {
        setCurrent(M84, playlist("mine"));
        pipe("pipe");
        host.service(M84).onStartCommand(intent(M84, "SAVE", "pipe"), 0, 1);
        assertStatusBecomes("SAVING false false true", M84);
        // Reading from the pipe frees the save job; this load only drains the pipe.
        new Playlist.PlaylistStore().load(host.app, "pipe");
        host.idle();
        assertEquals("SAVED false false false", status(M84));
    }

    @Test
    public void aBuilderCancelledBeforeBuildBuildsNothing() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.cancel();
        assertTrue(builder.isCancelled());
        // A builder cancelled before build() returns null.
        assertNull(builder.build());
    }
}
