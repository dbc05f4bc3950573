/*
 * Holds a playlist as parallel arrays, where index i of fileNames, titles, descriptions and
 * trackTypes describes one track. PlaylistBuilder assembles tracks under an atomic state machine
 * that another thread may cancel. PlaylistStore writes a playlist as one JSON object to an
 * app-private file and reads it back through a builder. Cancellation in both is cooperative: state
 * is checked at fixed points, and work is not interrupted.
 */
package com.valterio.lagu_happy_asmara.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named list of tracks, held as four parallel arrays: the file URIs, titles, descriptions and
 * track types.
 */
public class Playlist {

    public final String id;
    public final String name;
    /**
     * The constructor takes the builder's arrays without copying them.
     */
    public final String[] fileNames;
    public final String[] titles;
    public final String[] descriptions;
    public final String[] trackTypes;
    /**
     * Save does not store lastLoadedTime; load sets it to the current time instead.
     */
    public final long createdTime;
    public final long modifiedTime;
    public final long lastLoadedTime;
    public final long lastExpandedTime;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        fileNames = builder.fileNames;
        titles = builder.titles;
        descriptions = builder.descriptions;
        trackTypes = builder.trackTypes;
        createdTime = builder.createdTime;
        modifiedTime = builder.modifiedTime;
        lastLoadedTime = builder.lastLoadedTime;
        lastExpandedTime = builder.lastExpandedTime;
    }

    /**
     * Builds a playlist. Adding tracks makes new arrays, so arrays taken from another playlist are
     * left as they were. It can be cancelled from another thread while it runs.
     */
    public static class PlaylistBuilder {

        /**
         * PENDING moves to RUNNING on the first addTracks or build, and RUNNING moves to DONE in
         * build. Any state, DONE included, can become CANCELLED through cancel, and CANCELLED is
         * never left.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;
        private static final int CANCELLED = 3;

        final String id;
        final String name;
        String[] fileNames = new String[0];
        String[] titles = new String[0];
        String[] descriptions = new String[0];
        String[] trackTypes = new String[0];
        long createdTime;
        long modifiedTime;
        long lastLoadedTime;
        long lastExpandedTime;

        private final AtomicInteger state = new AtomicInteger(PENDING);

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        private boolean run() {
            // True in PENDING, which it moves to RUNNING, and in RUNNING. False after build or
            // cancel, so a finished or cancelled builder ignores addTracks and build returns null.
            return state.compareAndSet(PENDING, RUNNING) || state.get() == RUNNING;
        }

        private static String[] append(String[] tracks, String[] added) {
            // copyOf pads the old tracks to the full length, then the added ones fill the tail.
            // Two tracks plus three give five, with the added tracks at indexes 2 to 4; the old
            // array is never written.
            String[] all = Arrays.copyOf(tracks, tracks.length + added.length);
            System.arraycopy(added, 0, all, tracks.length, added.length);
            return all;
        }

        /**
         * Appends the tracks of the four arrays, which are of one length.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // Each array is appended on its own, so equal argument lengths are what keep index i
            // on one track in all four.
            if (run()) {
                fileNames = append(fileNames, files);
                this.titles = append(this.titles, titles);
                this.descriptions = append(this.descriptions, descriptions);
                this.trackTypes = append(this.trackTypes, trackTypes);
            }
            return this;
        }

        /**
         * The playlist, or null when the builder was cancelled.
         */
        public Playlist build() {
            if (!run()) {
                return null;
            }
            // Built before the state check so that a cancel arriving meanwhile still wins: the
            // compareAndSet fails and the object is dropped. A second build returns null, since
            // DONE fails run.
            Playlist playlist = new Playlist(this);
            return state.compareAndSet(RUNNING, DONE) ? playlist : null;
        }

        public void cancel() {
            state.set(CANCELLED);
        }

        public boolean isCancelled() {
            return state.get() == CANCELLED;
        }

        public boolean isRunning() {
            return state.get() == RUNNING;
        }

        public boolean isPending() {
            return state.get() == PENDING;
        }
    }

    /**
     * Reads and writes a playlist, with the time it was saved, as JSON in the app's private file
     * of the given name. Setting requestState to CANCELLED from another thread stops a load or save.
     */
    public static class PlaylistStore {

        public enum RequestState {
            IDLE, LOADING, SAVING, CANCELLED
        }

        /**
         * Volatile, so a CANCELLED written by another thread is seen at the store's next check.
         */
        public volatile RequestState requestState = RequestState.IDLE;
        public long timestamp;
        private Playlist playlist;
        private boolean error;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return requestState == RequestState.LOADING;
        }

        public boolean isSaving() {
            return requestState == RequestState.SAVING;
        }

        public boolean isCancelled() {
            return requestState == RequestState.CANCELLED;
        }

        /**
         * True when the file held no playlist.
         */
        public boolean hasError() {
            return error;
        }

        /**
         * The playlist last loaded, with the time of loading.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        private void finish() {
            // A cancel stays visible through isCancelled after the call returns; any other state
            // goes back to IDLE. load and save overwrite CANCELLED when they start, so a cancel
            // only counts once a call is under way.
            if (requestState != RequestState.CANCELLED) {
                requestState = RequestState.IDLE;
            }
        }

        private static String[] strings(JSONArray array) throws JSONException {
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }
            return strings;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String name) throws IOException {
            requestState = RequestState.LOADING;
            // A missing file makes openFileInput throw FileNotFoundException, which escapes.
            // finish still runs, and playlist, timestamp and error keep their values.
            try (InputStream in = context.openFileInput(name)) {
                String text = StorageHelper.readText(in);
                // Checked once, after the whole text is read; a cancelled load leaves the stored
                // playlist and timestamp unchanged.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.getString("name"));
                builder.fileNames = strings(json.getJSONArray("fileNames"));
                builder.titles = strings(json.getJSONArray("titles"));
                builder.descriptions = strings(json.getJSONArray("descriptions"));
                builder.trackTypes = strings(json.getJSONArray("trackTypes"));
                builder.createdTime = json.getLong("createdTime");
                builder.modifiedTime = json.getLong("modifiedTime");
                builder.lastExpandedTime = json.getLong("lastExpandedTime");
                builder.lastLoadedTime = System.currentTimeMillis();
                timestamp = json.getLong("timestamp");
                // This builder is local and never cancelled, so build returns a playlist, not
                // null.
                playlist = builder.build();
            } catch (JSONException e) {
                // Bad text or a missing key keeps the earlier playlist and only sets error.
                error = true;
            } finally {
                finish();
            }
        }

        public void save(Context context, String name) throws IOException {
            requestState = RequestState.SAVING;
            try {
                // The timestamp written here is the save time; load reads it back into the
                // timestamp field.
                byte[] bytes = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("fileNames", new JSONArray(Arrays.asList(playlist.fileNames)))
                        .put("titles", new JSONArray(Arrays.asList(playlist.titles)))
                        .put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)))
                        .put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)))
                        .put("createdTime", playlist.createdTime)
                        .put("modifiedTime", playlist.modifiedTime)
                        .put("lastExpandedTime", playlist.lastExpandedTime)
                        .toString().getBytes("UTF-8");
                // Checked after serializing but before openFileOutput truncates the file, so a
                // cancelled save leaves the old file whole.
                if (isCancelled()) {
                    throw new IOException("Saving " + name + " was cancelled");
                }
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
            } catch (JSONException e) {
                // Callers see every failure, a cancel included, as IOException.
                throw new IOException(e);
            } finally {
                finish();
            }
        }
    }
}
