/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a field and in shared preferences, so other components can poll it through the static
 * getStatus helpers. The static currentPlaylist is shared state: the loaded and expanded
 * broadcasts replace it, and expand and save requests read it, so one of those or
 * setCurrentPlaylist must run first. A cancel request is handled on the main thread in
 * onStartCommand. It sets volatile flags that the worker checks after loading or building.
 */
package com.valterio.lagu_happy_asmara.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves a Playlist in the background
 * and broadcasts the results to local receivers.
 */
public class Audioplayer_1588486684_f318d0bb79_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is this prefix plus a suffix, and getActionPrefix hands it
	 * to callers that build or match those names.
	 */
	private static final String ACTION_PREFIX = "com.sampledev.lagu_happy_asmara.offline.Audioplayer_1588486684_f318d0bb79.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Name of the shared preferences file that holds the STATUS key, written by persistStatus and
	 * read by getStatus.
	 */
	private static final String PLAYLIST_MANAGER = "com.sampledev.lagu_happy_asmara.offline.Audioplayer_1588486684_f318d0bb79.PlaylistManager";

	private static final String EXTRA_FILENAME = "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.STATUS";
	/**
	 * Read by handleLoad with a default of one day; createLoadIntent puts 0L here, which turns off
	 * the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Expansion saves only when this flag is true and the FILENAME extra is not empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand sets it on the main thread while handleLoad and handleExpand
	 * read it on the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the store of the load or save in progress; savePlaylist replaces the store from a
	 * load, so cancel and onDestroy act on whichever one ran last.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * In-memory copy of the last status; the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives any one service instance and stays visible to the static
	 * getter.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Sets the Playlist that is to be expanded and saved.
	 * @param playlist the Playlist that will be expanded and saved
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the current Playlist, as set by the most recent load, expand or
	 * setCurrentPlaylist() call.
	 * @return the Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audioplayer_1588486684_f318d0bb79_PlaylistManager() {
		super("Audioplayer_1588486684_f318d0bb79_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When the status is SAVING the store is left alone, so a save in progress is not marked
		// cancelled; a pending or running build is still cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.requestState = Playlist.PlaylistStore.RequestState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind queued work.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.requestState = Playlist.PlaylistStore.RequestState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Even a cancel intent is passed on and queued; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				handleLoad(intent);
			} else if (ACTION_EXPAND.equals(action)) {
				handleExpand(intent);
			} else if (ACTION_SAVE.equals(action)) {
				handleSave(intent);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Loads the playlist named in the intent and broadcasts the result.
	 * @param intent the LOAD intent carrying the filename and the maximum age
	 */
	private void handleLoad(final Intent intent) {
		setStatus(PlaylistStatus.LOADING);

		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Defaults to one day
		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

		// A null or empty filename is reported as ERROR_LOADING, and the error broadcast has no
		// filename extra when it is null.
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}

		Playlist playlist = loadPlaylist(filename, maxAgeMillis);

		// Since && binds tighter than ||, this reads as cancelled, or loader cancelled, or
		// expander cancelled; any one of them makes the result CANCELLED_LOADING even if a
		// playlist was returned.
		if (cancelled || (loader != null && loader.isCancelled() ||
			(expander != null && expander.isCancelled()))) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		} else if (playlist != null) {
			broadcastLoaded(filename, playlist);
		} else {
			// The broadcast carries whatever status loadPlaylist() left: STALE, NOT_FOUND or
			// ERROR_LOADING.
			broadcastNotLoaded(filename);
		}
	}

	private void handleExpand(final Intent intent) {
		Playlist playlist = null;

		setStatus(PlaylistStatus.EXPANDING);

		Playlist current = getCurrentPlaylist();
		if (current == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		final String playlistId = current.id;
		final int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		final int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		final int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		final int typeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A null filename passes this test when the flag is set; savePlaylist then rejects it and
		// reports ERROR_SAVING.
		final boolean save =
			!"".equals(filename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			// Reported once: the checks after building would report it again
			return;
		} else if (current != null) {
			Resources resources = getResources();
			if (resources != null) {
				// The builder takes the current playlist's id and name, and the timestamps are
				// copied below so the expanded playlist keeps them.
				this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
				String[] fileUris = resources.getStringArray(fileRes);
				String[] titles = resources.getStringArray(titleRes);
				String[] descriptions = resources.getStringArray(descRes);
				String[] trackTypes = resources.getStringArray(typeRes);

				expander.lastLoadedTime = current.lastLoadedTime;
				expander.lastExpandedTime = current.lastExpandedTime;

				expander.createdTime = current.createdTime;
				expander.modifiedTime = current.modifiedTime;

				playlist = expander
					.addTracks(fileUris, titles, descriptions, trackTypes)
					.build();
			}
		}

		// A cancel that arrives during build() calls expander.cancel(), so the result is discarded
		// even when build returned a playlist.
		if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		} else if (playlist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// Receives the expanded playlist. broadcastExpanded() then makes it current, and it is
			// passed to savePlaylist() explicitly.
			AudioService.onPlaylistExpanded(playlist);
			broadcastExpanded(playlist);
			if (save) {
				savePlaylist(playlist, filename);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}

	private void handleSave(final Intent intent) {
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	}

	/**
	 * Loads the playlist from the given file.  When maxAgeMillis is positive and
	 * the stored playlist is older than that (or dated in the future), the status
	 * becomes STALE and no playlist is returned.
	 * @param filename The filename to load
	 * @param maxAgeMillis The maximum age of a stored playlist, or 0 for no limit
	 * @return the loaded Playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		try {
			this.loader = new Playlist.PlaylistStore();
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// On cancel nothing is set here: the status stays LOADING and null is returned. A
			// file that holds no playlist is ERROR_LOADING.
			if (!loader.isCancelled() && !loader.hasError()) {
				// For example, now = 10,000 and timestamp = 4,000 give age 6,000; with
				// maxAgeMillis 5,000 that is STALE. A timestamp later than now gives a negative
				// age, which is also STALE. With maxAgeMillis 0 any age is accepted.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasError()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fne) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException from save all end in
		// ERROR_SAVING and an error broadcast. Only success returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The store wrapping this playlist replaces loader, so onStartCommand and onDestroy
			// can reach the running save.
			loader = new Playlist.PlaylistStore(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Each status change is written to preferences at once, so the static status checks see it
	 * from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS, status);
	}

	/**
	 * Writes the status to shared preferences so that other components can read it.
	 * @param key the preference key
	 * @param status the PlaylistStatus to persist
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously; each setStatus call in this class runs from a
				// handler on the worker thread, not the main thread.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		// Returns UNKNOWN until a status has been stored; the stored string must be a
		// PlaylistStatus name, which persistStatus guarantees by writing name().
		if (prefs != null && prefs.contains(STATUS)) {
			value = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0L disables the staleness check, so any stored playlist that loads without
	 * error is returned.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588486684_f318d0bb79_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (filename != null && playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is made current before sending, so a receiver that calls
			// getCurrentPlaylist sees it.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		if (filename != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
			// ERROR_LOADING.
			intent.putExtra(EXTRA_STATUS, this.status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Makes the expanded playlist current before receivers hear of it, which is what a
			// later save request reads.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always present, while the filename and playlist id are added only
		// when they are not null.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
