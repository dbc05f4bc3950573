/*
 * Robolectric tests that drive AudioCacheService against a real HttpServer on the loopback
 * address. They record every cache broadcast and, at each download PROGRESS, a snapshot of the
 * download notification. Each test switches to its own cache name, starts downloads or commands,
 * and lets the hosted services finish their queued work with host.run. It then checks files on
 * disk, item statuses, saved cache files and the broadcasts in arrival order.
 */
package com.valterio.lagu_happy_asmara.offline;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valterio.lagu_happy_asmara.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.sampledev.lagu_happy_asmara.offline.";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    private static final String PLAY = "test.PLAY";
    /**
     * 5000 bytes is below FileDownloader's 64 KiB progress step, so each song yields only the
     * final PROGRESS, at 5000/5000.
     */
    private static final byte[] SONG = new byte[5000];
    private static final byte[] PAGE = "<html><body>No song here</body></html>".getBytes(StandardCharsets.UTF_8);

    private final ServiceHost host = new ServiceHost();
    private final List<Intent> received = new ArrayList<>();
    /** At each progress update: the notification's text and progress, and whether still in the foreground. */
    private final List<String> progressShown = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService cache;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!PROGRESS.equals(intent.getAction())) {
                received.add(intent);
                return;
            }
            // Registered after the service's receiver, so this sees what the service has just shown.
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
            // One line per update, such as "first.mp3 5000/5000 foreground", in the form the first
            // test builds for comparison.
            progressShown.add(shown.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                    + shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                    + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX)
                    + (shadowOf(cache).isForegroundStopped() ? " stopped" : " foreground"));
        }
    };

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks then run inline on the thread that executes them instead of on a background
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Every path under /songs/ serves the same bytes as audio/mpeg.
        server.createContext("/songs/", exchange -> reply(exchange, "audio/mpeg", SONG));
        server.createContext("/page.html", exchange -> reply(exchange, "text/html; charset=utf-8", PAGE));
        // Any other path gets the server's own 404.
        server.start();

        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter(PROGRESS);
        for (String name : asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED", "SAVED",
                "CANCELLED", "ERROR", "DELETED", "STATUS_CHANGE")) {
            filter.addAction(BROADCAST + name);
        }
        // FileDownloader's broadcasts carry CATEGORY_DEFAULT, and an intent matches only a filter
        // that lists all its categories, so without this no PROGRESS would arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Unregistered first, so broadcasts sent while the services shut down do not reach this
        // test's lists.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        host.destroy();
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A fixed length sends Content-Length, so TOTAL_BYTES is 5000 for a song rather than -1.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The extra of each AudioCache broadcast of that name, in the order they came. */
    private List<String> got(String broadcast, String extra) {
        // An intent lacking the extra adds null, which the error test relies on.
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            if ((BROADCAST + broadcast).equals(intent.getAction())) {
                values.add(intent.getStringExtra(EXTRA + extra));
            }
        }
        return values;
    }

    private Intent command(String action, String extra, String value) {
        return new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value);
    }

    private PendingIntent autoplay(String uri) {
        Intent play = new Intent(PLAY).setPackage(host.app.getPackageName()).putExtra("uri", uri);
        // PendingIntents that differ only in extras count as the same. With one request code, the
        // second call would return the first, still carrying the first uri.
        return PendingIntent.getBroadcast(host.app, uri.hashCode(), play, PendingIntent.FLAG_IMMUTABLE);
    }

    private void download(String name, String uri) throws Exception {
        cache.switchCache(name);
        assertTrue(cache.download(uri));
        // Lets the queued work finish before the caller asserts.
        host.run();
    }

    @Test
    public void downloadsShowProgressPlayAndSaveTheCacheWhenTheLastEnds() throws Exception {
        String first = url("/songs/first.mp3");
        String second = url("/songs/second.mp3");
        cache.switchCache("downloads");
        assertEquals("downloads", cache.getCurrentName());
        assertTrue(cache.enqueueDownload(first, false, true, autoplay(first)));
        assertTrue(cache.enqueueDownload(second, false, true, autoplay(second)));
        host.run();

        String directory = AudioCacheService.findMap("downloads").getDirectory();
        List<String> shown = new ArrayList<>();
        for (String uri : asList(first, second)) {
            File file = new File(cache.getFilePath(uri));
            assertEquals(directory, file.getParent());
            assertEquals(SONG.length, file.length());
            assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
            // Expected per file: its name, 5000/5000, and still in the foreground.
            shown.add(file.getName() + " " + SONG.length + "/" + SONG.length + " foreground");
        }
        assertEquals(asList(first, second), got("DOWNLOADING", "FROM_URI"));
        assertEquals(asList(first, second), got("DOWNLOADED", "FROM_URI"));
        // The second progress comes after the first download ended: still in the foreground.
        assertEquals(shown, progressShown);
        List<String> played = new ArrayList<>();
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if (PLAY.equals(sent.getAction())) {
                played.add(sent.getStringExtra("uri"));
            }
        }
        assertEquals(asList(first, second), played);
        assertEquals(singletonList("downloads"), got("SAVED", "FILENAME"));
        AudioCacheMap saved = AudioCacheMap.load(host.app, "downloads");
        assertTrue(saved.isCached(first) && saved.isCached(second));
        // After the last download, the service has left the foreground and asked for its
        // notification to be removed.
        assertTrue(shadowOf(cache).isForegroundStopped() && shadowOf(cache).getNotificationShouldRemoved());

        // A request for a cached URI is answered with ALREADY_IN_CACHE and does not bring the
        // service back to the foreground.
        assertTrue(cache.download(first));
        host.run();
        assertEquals(singletonList(first), got("ALREADY_IN_CACHE", "FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlPageAndAMissingFileEndInErrors() throws Exception {
        String page = url("/page.html");
        String gone = url("/gone.mp3");
        cache.switchCache("errors");
        cache.download(page);
        cache.download(gone);
        host.run();

        // The new cache name has no file to load yet: the first error names no file.
        assertEquals(asList("", page, gone), got("ERROR", "FILE"));
        List<String> messages = got("ERROR", "ERROR_MESSAGE");
        // Drops the load error's missing message, leaving one per failed download.
        assertTrue(messages.remove(null));
        assertEquals(2, messages.size());
        // FileDownloader puts the full content type, or the HTTP code, into its error message,
        // hence these substring checks.
        assertTrue(messages.get(0), messages.get(0).contains("text/html"));
        assertTrue(messages.get(1), messages.get(1).contains("404"));
        for (String uri : asList(page, gone)) {
            assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
    }

    @Test
    public void aQueuedDownloadIsCancelled() throws Exception {
        String uri = url("/songs/cancelled.mp3");
        cache.switchCache("cancels");
        cache.download(uri);
        cache.cancelDownload(uri);
        // Held until host.run() idles it, the downloader still has the download queued when CANCEL comes.
        Looper queue = ReflectionHelpers.getField(host.service(FileDownloader.class), "mServiceLooper");
        shadowOf(queue).pause();
        host.run();

        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void aFreshSwitchLoadsTheCacheFromItsFile() throws Exception {
        String uri = url("/songs/kept.mp3");
        download("kept", uri);
        cache.switchCache("other");
        host.run();
        // A new process knows the cache only by its file.
        AudioCacheService.registerMap("kept", null);
        cache.switchCache("kept");
        // Right after the switch the URI is not yet cached; the cache file is read only while
        // host.run processes the queued work.
        assertFalse(cache.isCached(uri));
        host.run();

        // Switching away saved the cache named other to its own file.
        assertTrue(host.app.getFileStreamPath("other").exists());
        assertTrue(got("LOADED", "FILENAME").contains("kept"));
        assertTrue(cache.isCached(uri));

        received.clear();
        // A name that was never saved yields one ERROR and no LOADED.
        host.app.startService(command("LOAD_CACHE", "FILENAME", "never_saved"));
        host.run();
        assertEquals(1, got("ERROR", "FILE").size());
        assertTrue(got("LOADED", "FILENAME").isEmpty());
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentGoesIntoItsFile() throws Exception {
        String uri = url("/songs/late.mp3");
        cache.switchCache("before");
        cache.download(uri);
        cache.switchCache("after");
        host.run();

        assertTrue(AudioCacheMap.load(host.app, "before").isCached(uri));
        assertEquals(singletonList(uri), got("DOWNLOADED", "FROM_URI"));
        // The download went into the file of the cache current when it was requested, and the
        // cache current now has no entry for it.
        assertFalse(cache.hasKey(uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url("/songs/deleted.mp3");
        download("deletes", uri);
        String path = cache.getFilePath(uri);
        assertTrue(new File(path).exists());

        host.app.startService(command("DELETE", "FROM_URI", uri));
        host.run();
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        assertEquals(singletonList(uri), got("DELETED", "FROM_URI"));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherCacheFile() throws Exception {
        String old = url("/songs/old.mp3");
        String current = url("/songs/current.mp3");
        download("old_cache", old);
        download("merged", current);
        // Each cache keeps its own entries until they are merged.
        assertFalse(cache.isCached(old));

        cache.mergeAndDelete("old_cache");
        host.run();
        assertTrue(cache.isCached(old));
        assertTrue(cache.isCached(current));
        // Merging also removes the merged cache's file.
        assertFalse(host.app.getFileStreamPath("old_cache").exists());
    }

    @Test
    public void statusChangesAreBroadcastAndAFullCacheDropsItsOldestFile() throws Exception {
        String uri = url("/songs/oldest.mp3");
        download("full", uri);
        String path = cache.getFilePath(uri);
        received.clear();

        cache.setStatus("key0", CacheItem.Status.ERROR);
        // key0 to key(capacity-1) are capacity keys, one more than the default capacity once the
        // downloaded URI is counted. The assertions expect the oldest entry, that URI, to be
        // dropped and its file deleted.
        for (int i = 1; i < AudioCacheService.getDefaultCapacity(); i++) {
            cache.setKeep("key" + i, false);
        }
        host.run();
        // Only setStatus gives a STATUS_CHANGE; the setKeep calls give none.
        assertEquals(singletonList("key0"), got("STATUS_CHANGE", "FILE"));
        assertEquals(singletonList("ERROR"), got("STATUS_CHANGE", "STATUS"));
        assertFalse(cache.hasKey(uri));
        assertFalse(new File(path).exists());
        assertEquals(singletonList(uri), got("DELETED", "FROM_URI"));
    }
}
