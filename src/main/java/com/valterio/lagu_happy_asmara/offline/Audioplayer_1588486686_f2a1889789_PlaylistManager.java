/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a saved playlist through
 * Playlist.PlaylistStore, accepts it only if it is young enough, and makes it the static current
 * playlist. EXPAND builds a new playlist from the current one plus track arrays taken from app
 * resources, and can save it afterwards. SAVE writes the current playlist to a file. Every step
 * records a PlaylistStatus both in a field and in private shared preferences, so static helpers
 * can query it from other components, and error broadcasts carry that status. CANCEL is acted on
 * at once in onStartCommand by setting flags that the worker checks after loading or building.
 */
package com.valterio.lagu_happy_asmara.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the playlist.
 *
 * This is an {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1588486686_f2a1889789_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD =
            "com.sampledev.lagu_happy_asmara.offline.Audioplayer_1588486686_f2a1889789.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.sampledev.lagu_happy_asmara.offline.Audioplayer_1588486686_f2a1889789.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.sampledev.lagu_happy_asmara.offline.Audioplayer_1588486686_f2a1889789.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.sampledev.lagu_happy_asmara.offline.Audioplayer_1588486686_f2a1889789.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.sampledev.lagu_happy_asmara.offline.Audioplayer_1588486686_f2a1889789.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.sampledev.lagu_happy_asmara.offline.Audioplayer_1588486686_f2a1889789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.sampledev.lagu_happy_asmara.offline.Audioplayer_1588486686_f2a1889789.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.sampledev.lagu_happy_asmara.offline.Audioplayer_1588486686_f2a1889789.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.sampledev.lagu_happy_asmara.offline.Audioplayer_1588486686_f2a1889789.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME =
            "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME =
            "com.sampledev.lagu_happy_asmara.offline.Audioplayer_1588486686_f2a1889789.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Equals 24 hours; used only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Written in onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once set it stays set for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept across intents handled by the same instance, so a builder from an earlier EXPAND is
     * still seen by the cancel checks of a later LOAD.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Read by onDestroy on the main thread and by broadcastError; setStatus is the only writer
     * after construction.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives this service instance and is shared with other package code through
     * the accessors below.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1588486686_f2a1889789_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1588486686_f2a1889789_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null
                    && (playlistStore.isLoading() || playlistStore.isSaving())) {
                // Marks the store as cancelled rather than stopping it directly; the store's own
                // code decides how it reacts to the request state.
                playlistStore.requestState = Playlist.PlaylistStore.RequestState.CANCELLED;
            }
        }
        // The builder is cancelled even while a save runs, since a save never uses the builder.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a request
        // already running on the worker thread instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.requestState = Playlist.PlaylistStore.RequestState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf without a start id asks the whole service to stop, not just this
                // request; when it stops, onDestroy cancels any remaining store or builder work.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass and later reaches the empty branch
        // in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions and broadcasts the result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // Null or empty filename: status becomes ERROR_LOADING and the error broadcast
                // omits the filename extra when it is null.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(
                            filename, maxAgeMillis);
                    // Any of three signals counts as a cancel: the service flag, a cancelled
                    // store, or a cancelled builder left from an earlier expand.
                    if (!cancelled &&
                            ((playlistStore == null || !playlistStore.isCancelled()) && (playlistBuilder == null || !playlistBuilder
                                    .isCancelled()))) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast goes out, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent
                                    .putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expand works on one playlist even if another
                // thread replaces the static field meanwhile.
                final Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist != null) {
                    String currentPlaylistId = existingPlaylist.id;
                    // All four resource ids must be supplied; with a missing extra the id is 0,
                    // for which Resources.getStringArray throws Resources.NotFoundException.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptionsResourceId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; with the save flag set, savePlaylist then
                    // rejects it and the result is ERROR_SAVING plus an error broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        // Reported once: the checks after building would report it again
                        return;
                    } else if (existingPlaylist != null) {
                        Resources appResources = getResources();
                        if (appResources != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
                            final String[] files = appResources
                                    .getStringArray(filesResourceId);
                            final String[] titles = appResources
                                    .getStringArray(titlesResourceId);
                            final String[] descriptions = appResources
                                    .getStringArray(descriptionsResourceId);
                            final String[] trackTypes = appResources
                                    .getStringArray(trackTypesResourceId);
                            // Start from the tracks the playlist already has
                            playlistBuilder.fileNames = existingPlaylist.fileNames;
                            playlistBuilder.titles = existingPlaylist.titles;
                            playlistBuilder.descriptions = existingPlaylist.descriptions;
                            playlistBuilder.trackTypes = existingPlaylist.trackTypes;
                            expandedPlaylist = playlistBuilder.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                    // A cancelled builder wins over a built playlist, so an expand cancelled late
                    // is reported as CANCELLED_EXPANDING and the result is dropped.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; currentPlaylist is replaced
                        // only afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so receivers read the expanded
                        // playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        // Saving runs on the same worker thread after the expanded broadcast,
                        // moving status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Stored before the argument checks, so a null current playlist or filename still
                // goes SAVING and then ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel has already been processed in onStartCommand
            }
        }
    }

    /**
     * Loads the playlist from a file. Returns null if it is stale, missing or could not be read.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {
        // A fresh store per load; the field is replaced so onStartCommand and onDestroy can cancel
        // this load.
        playlistStore = new Playlist.PlaylistStore();
        Playlist loadedPlaylist = null;
        try {
            // Taken before load so the time spent reading does not count toward the file's age.
            final long currentTimeMillis = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (!(playlistStore.isCancelled() || playlistStore.hasError())) {
                final long ageMillis = currentTimeMillis - playlistStore.timestamp;
                // A max age of zero or less disables the age check. With the default 86400000, a
                // timestamp 90000000 ms old is STALE, and one 1000 ms in the future gives a
                // negative age and is also STALE.
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    loadedPlaylist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent sets
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistStore.hasError()) {
                // The file held no playlist
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException notFoundException) {
            // No saved playlist
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioError) {
            ioError.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // If the store was cancelled without an error, no branch sets a status, it stays LOADING
        // and null is returned; the caller's cancel check then sets CANCELLED_LOADING.
        return loadedPlaylist;
    }

    /**
     * Writes the playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // One flag covers both a rejected argument and a failed write, so both end in the same
        // ERROR_SAVING path.
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so a CANCEL arriving during the write can set the store's
            // request state.
            playlistStore = new Playlist.PlaylistStore(playlist);
            try {
                playlistStore.save(this, filename);
                saved = true;
                // Stored before broadcastSaved so that any component querying readStatus after the
                // broadcast sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ioError) {
                ioError.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status and the stored copy in step; broadcastError reads the field, so a
     * status must be set before each error broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor preferencesEditor = sharedPrefs.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the next step on
                // the worker thread runs.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Reads the last stored status of the manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context
                .getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Only setStatus writes this key and it stores enum names, so valueOf resolves them; an
        // unknown name would make valueOf throw IllegalArgumentException.
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Helper method to determine if the Manager is currently expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, so it shows the last status written, which stays stored after
        // the service has stopped.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method to determine if the Manager is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method to determine if the Manager is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent that loads the playlist from the given file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588486686_f2a1889789_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero takes the maxAgeMillis <= 0 branch in loadPlaylist, so the file is accepted however
        // old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the failure kind from this status name, such as ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The prefix for all package-wide actions
     */
    public static String getActionPrefix() {
        // Every ACTION_ constant above begins with this string.
        return "com.sampledev.lagu_happy_asmara.offline.Audioplayer_1588486686_f2a1889789.PlaylistManager.";
    }

}
