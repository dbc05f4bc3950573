/*
 * Runs as an Android service that keeps an in-memory cache map of audio entries keyed by source
 * URI, starts downloads into it, and saves and loads whole maps by name through separate worker
 * services. Work goes out as intents: enqueueDownload starts the downloader, startSaver and
 * startLoader start the saver and loader, and four inner receivers registered in onCreate turn the
 * broadcasts those components send back into this service's own local broadcasts. Shared fields
 * tie the flow together. currentName and cacheMap name the active cache. savingName and
 * loadingName stop a second save or load of the same name from starting. pendingDownloads and
 * activeDownloads decide when the foreground notification ends, and lastChangeTime against
 * lastSaveTime decides whether a save is needed. A static name-to-map registry, shared by every
 * instance, lets maps be found by name.
 */
package com.valterio.lagu_happy_asmara.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.valterio.lagu_happy_asmara.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
        extends Service implements AudioCache
{
    /**
     * Static registry of maps by cache name. It stays null until registerMap first creates it as a
     * ConcurrentHashMap, which is why findMap and the merge path check for null before using it.
     * Entries are removed when registerMap is given a null map or after a merge-and-delete has
     * absorbed a file.
     */
    private static Map<String, AudioCacheMap> mapsByName;

    /**
     * Name of the active cache. It starts empty, and switchCache treats an empty value as "no
     * cache chosen yet", so the first switch merges rather than saves. Only setCurrentName assigns
     * it, and the receivers compare incoming file names against it.
     */
    private String currentName = "";
    /**
     * Name of the regular load in flight. startLoader refuses to start a second load for the same
     * name while this matches, and the loader receiver clears it to empty when that load ends. It
     * is null until onCreate sets it to empty.
     */
    private String loadingName;
    /**
     * Name of a load to start once the save in progress has finished. The saver receiver consumes
     * it after any outcome, and startLoader clears it when it starts that same name itself.
     */
    private String pendingLoadName = "";
    /**
     * Name of the save in flight. startSaver skips a second save of the same name while this
     * matches, and the saver receiver ignores reports for any other name, then resets it to empty.
     */
    private String savingName;
    /**
     * Stamped by the status listener and by completed loads or merges; isDirty compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Set only when the saver reports SAVED for savingName, so a cancelled or failed save leaves
     * the cache dirty and the next saveIfChanged tries again.
     */
    private long lastSaveTime;

    /**
     * Assigned in onCreate before any receiver is registered. Every receiver here listens through
     * it and every broadcast method sends through it, so these events stay within the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Handles the saver's three outcomes. Each acts only when the FILENAME extra equals
     * savingName, so a late report for a name no longer being saved changes nothing. Each outcome
     * clears savingName and then starts the deferred load in pendingLoadName, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Success is the only outcome that moves lastSaveTime. For example, a change stamped
            // at 1000 and a SAVED report at 1200 make isDirty false until the next change stamps a
            // time above 1200.
            if ("com.sampledev.lagu_happy_asmara.offline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingName))
                {
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    // savingName is cleared before the deferred load starts, so a later startSaver
                    // for this same name is accepted again.
                    AudioCacheService.this.savingName = "";
                    // startLoader clears pendingLoadName itself when it starts that name, but the
                    // explicit reset below also drops the request when startLoader skipped it
                    // because the same name was already loading.
                    if (AudioCacheService.this.pendingLoadName != null
                            && AudioCacheService.this.pendingLoadName.length() > 0)
                    {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else if ("com.sampledev.lagu_happy_asmara.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // A cancelled save sends the cancel broadcast but leaves lastSaveTime alone, so
                // the map still counts as changed.
                final String filename = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingName))
                {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingName = "";
                    if (AudioCacheService.this.pendingLoadName != null
                            && AudioCacheService.this.pendingLoadName.length() > 0)
                    {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else if ("com.sampledev.lagu_happy_asmara.offline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // A failed save is reported with broadcastError, whose FILE extra is empty, so
                // listeners cannot tell which save failed.
                final String filename = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingName))
                {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingName = "";
                    if (AudioCacheService.this.pendingLoadName != null
                            && AudioCacheService.this.pendingLoadName.length() > 0)
                    {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles loader results for two kinds of request: a regular load of a cache name, matched
     * against currentName and loadingName, and a merge request started by mergeAndDelete, marked
     * by the MERGE_AND_DELETE extra. A merge request does not set loadingName, so the two kinds do
     * not block each other.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.sampledev.lagu_happy_asmara.offline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // The extra defaults to false when it is absent, so a result without it is
                    // treated as a regular load.
                    final boolean mergeAndDelete =
                            intent.getBooleanExtra("com.sampledev.lagu_happy_asmara.offline.extra.MERGE_AND_DELETE", false);
                    boolean broadcast = false;
                    if (mergeAndDelete)
                    {
                        // A merge of the active cache into itself is refused here, just as
                        // mergeAndDelete refuses to start one.
                        if (filename != null && filename.length() > 0
                                && !filename.equals(AudioCacheService.this.currentName))
                        {
                            // The loaded map is looked up in the static registry under the file
                            // name. If none is registered there, nothing is merged, deleted or
                            // broadcast.
                            final AudioCacheMap map = findMap(filename);
                            if (map != null)
                            {
                                // The adopted map is rebound to this service's listeners so that
                                // its later status changes and deletions reach this instance's
                                // broadcasts.
                                map.deleteListener = AudioCacheService.this.deleteListener;
                                map.statusListener = AudioCacheService.this.statusListener;

                                // merge is called on the loaded map with the active map as its
                                // argument. It is skipped when both are the same object or there
                                // is no active map yet.
                                if (map != AudioCacheService.this.cacheMap
                                        && AudioCacheService.this.cacheMap != null)
                                {
                                    map.merge(AudioCacheService.this.cacheMap);
                                }
                                // The loaded map becomes the active one and is registered under
                                // currentName, replacing whatever was registered there. The old
                                // file's own registry entry is removed a few steps below.
                                AudioCacheService.this.cacheMap = map;
                                registerMap(AudioCacheService.this.currentName, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory. The file is deleted on a background
                                // task whose result is ignored, since its contents now live in the
                                // active map.
                                final File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.Callback()
                                    {
                                        @Override
                                        public final void onFinished(boolean success)
                                        {
                                            // The result of deleting the merged file is not used.
                                        }
                                    }).execute(path);
                                }
                                // The not-found flag makes any later mergeAndDelete for this name
                                // return without starting the loader, because the file has now
                                // been absorbed and deleted.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && mapsByName != null)
                                {
                                    // Dropping the entry keeps findMap from handing out the
                                    // absorbed map under its old name.
                                    mapsByName.remove(filename);
                                }
                                broadcast = true;
                            }
                        }
                    } else
                    {
                        // A regular load result is used only if its name is still the active cache
                        // name. A result for a name switched away from is dropped without clearing
                        // loadingName.
                        if (filename.equals(AudioCacheService.this.currentName))
                        {
                            // setCurrentName is called with newcache true. If a map is registered
                            // under the name, the active map is merged into it and it becomes
                            // active. If no map is registered, a fresh map replaces the active one
                            // and startLoader is called, which does nothing here because
                            // loadingName still equals this name until it is cleared a few steps
                            // below.
                            AudioCacheService.this.setCurrentName(filename, true);
                            if (filename.equals(AudioCacheService.this.pendingLoadName))
                            {
                                AudioCacheService.this.pendingLoadName = "";
                            }
                            // Stamping the change time after adopting the loaded map marks the
                            // combined result as unsaved, so saveIfChanged writes it back.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            AudioCacheService.this.loadingName = "";
                        }
                    }
                    // Only the merge branch sets broadcast, and its LOADED broadcast carries the
                    // absorbed file's name rather than currentName.
                    if (broadcast)
                    {
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                }
            } else if ("com.sampledev.lagu_happy_asmara.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Cancellations count only for the regular load named in loadingName. Merge
                // requests never set loadingName, so their cancellations are ignored unless the
                // names happen to match.
                final String filename = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingName))
                {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingName = "";
                }
            } else if ("com.sampledev.lagu_happy_asmara.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // For a merge request, a missing file sets the not-found flag so the same name is
                // not tried again. For a regular load, it is reported as a generic error and the
                // loading slot is freed.
                final String filename = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.lagu_happy_asmara.offline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                } else
                {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingName))
                    {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingName = "";
                    }
                }
            } else if ("com.sampledev.lagu_happy_asmara.offline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Errors on merge requests are dropped without a broadcast. Only a regular load
                // matching loadingName frees its slot and reports the error.
                final String filename = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.lagu_happy_asmara.offline.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingName))
                    {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingName = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles results from the updater service. FileDownloaderReceiver starts that service for
     * finished downloads that belong to a cache other than the active one. Here KEY is the source
     * URI, and the bookkeeping mirrors the downloader receiver: a key in pendingDownloads is
     * removed and lowers activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.sampledev.lagu_happy_asmara.offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.PATH");
                    // The autoplay intent is fired before the bookkeeping. A CanceledException
                    // means its creator has cancelled it, so there is nothing left to start.
                    final boolean autoplay = intent.getBooleanExtra("com.sampledev.lagu_happy_asmara.offline.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        final PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.sampledev.lagu_happy_asmara.offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e)
                            {
                                // Ignored
                            }
                        }
                    }
                    // Only a key this service is tracking lowers activeDownloads. An untracked key
                    // still gets its DOWNLOADED broadcast in the else branch.
                    if (AudioCacheService.this.isPending(key))
                    {
                        // The set is reset to null once it is empty; addPending recreates it and
                        // isPending treats null as "nothing pending".
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                            {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        // The count is clamped at zero so that extra terminal events cannot drive
                        // it negative. For example, with two downloads queued the count is 2: the
                        // first result brings it to 1 and the notification stays, and the second
                        // brings it to 0, saves if dirty, and leaves the foreground.
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0)
                        {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            // Passing true to stopForeground also removes the download
                            // notification.
                            stopForeground(true);
                        }
                    } else
                    {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.sampledev.lagu_happy_asmara.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Cancelled and failed updates send no broadcast of their own here; they only
                // release the pending slot and the count.
                final String key = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (AudioCacheService.this.isPending(key))
                    {
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                            {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0)
                        {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.sampledev.lagu_happy_asmara.offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Same release steps as a cancellation: the key leaves the pending set and the
                // active count drops, ending the foreground state at zero.
                final String key = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (AudioCacheService.this.isPending(key))
                    {
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                            {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0)
                        {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Central handler for downloader events. The AUDIO_CACHE_FILENAME extra names the cache the
     * download was started for, and isCurrent is true when that equals currentName. An event for
     * another cache still updates the active map when that map happens to contain the same URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String cacheName = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.AUDIO_CACHE_FILENAME");
            // A missing cache name makes isCurrent false, so the event then depends only on
            // whether the active map contains the URI.
            final boolean isCurrent = cacheName != null && cacheName.equals(currentName);
            if ("com.sampledev.lagu_happy_asmara.offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.FROM_URI");
                // A DOWNLOADING event marks the item, adds the URI to the pending set, and
                // re-broadcasts. Adding a URI that enqueueDownload already added leaves the set
                // unchanged.
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri)))
                {
                    final String toPath = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPending(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }
            // This test starts a new if chain, so a DOWNLOADING action also passes through the
            // checks below without matching any of them.
            if ("com.sampledev.lagu_happy_asmara.offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))
                    {
                        final String toPath = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.TO_PATH");

                        // The entry is marked cached before its status changes, so a listener
                        // reacting to DOWNLOADED already sees it as cached.
                        AudioCacheService.this.cacheMap.setCached(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.sampledev.lagu_happy_asmara.offline.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            final PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.sampledev.lagu_happy_asmara.offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e)
                                {
                                    // Ignored
                                }
                            }
                        }
                        // Whether the download was tracked is read before the URI leaves the
                        // pending set, since isPending would report false after the removal.
                        final boolean pending = isCurrent || isPending(fromUri);
                        // The URI is removed from the pending set whether or not it counted as
                        // pending.
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                            {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // A download for the active cache lowers the count even when its URI was
                        // not in the set, because enqueueDownload raised the count when it queued
                        // a download for this cache.
                        if (pending)
                        {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0)
                            {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache is handed on to the updater, which
                    // records it in that cache. All three of cache name, URI and path must be
                    // non-empty before the hand-off.
                    if (!isCurrent)
                    {
                        // Send this to updater:
                        final String path = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.TO_PATH");
                        if (cacheName != null && !cacheName.isEmpty())
                        {
                            if (fromUri != null && !fromUri.isEmpty())
                            {
                                if (path != null && !path.isEmpty())
                                {
                                    // The intent is addressed both by action and by component, so
                                    // it reaches only the updater service.
                                    final Intent newIntent =
                                            new Intent("com.sampledev.lagu_happy_asmara.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null)
                                    {
                                        // Copying the original extras carries AUTOPLAY and
                                        // AUTOPLAY_INTENT to the updater. The three extras set
                                        // next override the copied ones with the checked values.
                                        newIntent.putExtras(intent.getExtras());
                                    }
                                    newIntent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.AUDIO_CACHE_FILENAME", cacheName);
                                    newIntent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.KEY", fromUri);
                                    newIntent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.PATH", path);
                                    // On API 26 and later, a service started this way must call
                                    // startForeground shortly after starting, or the system stops
                                    // it.
                                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.sampledev.lagu_happy_asmara.offline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Progress is shown only for downloads the active cache knows about; other
                    // progress events are dropped.
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))
                    {
                        final long progress =
                                intent.getLongExtra("com.sampledev.lagu_happy_asmara.offline.extra.PROGRESS_BYTES",0);
                        final long total =
                                intent.getLongExtra("com.sampledev.lagu_happy_asmara.offline.extra.TOTAL_BYTES",0);
                        final String toPath = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.TO_PATH");
                        // The label is the last path segment: "/music/song.mp3" gives "song.mp3",
                        // a path using backslashes is split on the last backslash, and a path with
                        // no separator is used whole. A missing path leaves the label empty.
                        String fileName = "";
                        if (toPath != null)
                        {
                            int n = toPath.lastIndexOf('/');
                            if (n < 0)
                            {
                                n = toPath.lastIndexOf('\\');
                            }
                            if (n >= 0)
                            {
                                fileName = toPath.substring(n + 1);
                            }
                            else
                            {
                                fileName = toPath;
                            }
                        }

                        // Both byte counts default to 0 when absent and are narrowed to int for
                        // the progress bar, so values above Integer.MAX_VALUE do not fit. The
                        // builder is shared, so the text and progress set here stay on it for
                        // later builds.
                        final Notification notification =
                                getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // The notification uses the same id as startForeground, so each update
                        // replaces the foreground notification instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.sampledev.lagu_happy_asmara.offline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // A cancelled download marks the entry CANCELLED and, if tracked, releases the
                // pending slot and count. No AudioCache broadcast is sent here beyond what the
                // map's status change triggers.
                final String fromUri = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))
                    {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // Same tracked-or-current rule as for a finished download, so a download
                        // queued for the active cache lowers the count even if its DOWNLOADING
                        // event never arrived.
                        final boolean pending = isCurrent || isPending(fromUri);
                        if (pending)
                        {
                            if (AudioCacheService.this.pendingDownloads != null)
                            {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty())
                                {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0)
                            {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.sampledev.lagu_happy_asmara.offline.FileDownloader.broadcast.ERROR".equals(action))
            {
                // A failed download marks the entry ERROR and broadcasts the error for the URI,
                // with the message when one is supplied and generically otherwise.
                final String fromUri = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))
                    {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        final String errorMessage = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            AudioCacheService.this.broadcastErrorFor(fromUri, errorMessage);
                        } else
                        {
                            AudioCacheService.this.broadcastError();
                        }
                        // The release steps below match the cancelled case, so every tracked
                        // download that ends lowers the count exactly once through this receiver.
                        final boolean pending = isCurrent || isPending(fromUri);
                        if (pending)
                        {
                            if (AudioCacheService.this.pendingDownloads != null)
                            {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty())
                                {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0)
                            {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns a map's delete callbacks into broadcasts: DELETED on success, or an ERROR for the key
     * whose message names the path. Field initializers run in textual order, so this listener
     * already exists when the next field passes it to the first map.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(final String key,
                                              final String path, final boolean success)
        {
            if (success)
            {
                broadcastDeleted(key, path);
            } else
            {
                broadcastErrorFor(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The first map is built when the instance is constructed. onCreate replaces it only if it is
     * null or the EMPTY sentinel, and then attaches the status listener, which this initializer
     * does not set.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    /**
     * Optional extra receiver of status changes; statusListener forwards to it only when it is
     * non-null.
     */
    private AudioCache.StatusListener listener;
    /**
     * Attached to every map this service adopts. Each status change stamps lastChangeTime, so
     * isDirty turns true, and is then re-broadcast as STATUS_CHANGE before being forwarded to the
     * optional listener.
     */
    private AudioCache.StatusListener statusListener = new AudioCache.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key,
                                              CacheItem.Status status)
        {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null)
            {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Capacity given to every map this class creates.
     */
    static int getDefaultCapacity()
    {
        return 1024;
    }

    /**
     * The broadcast manager is fetched first because every receiver registration below uses it. On
     * API 26 and later the "audio_cache" channel must exist before the shared builder's
     * notifications are shown. Each receiver is registered only if its field is still null, so one
     * instance cannot register the same receiver twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // The channel uses low importance, stays hidden on the lock screen, and turns off badges,
        // lights and vibration, so progress updates stay unobtrusive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the EMPTY sentinel is replaced with a fresh map, so the methods below have
        // a real map to write into.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
        {
            this.cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        // The status listener is attached here rather than in the field initializer, so every map
        // adopted at creation stamps change times.
        this.cacheMap.statusListener = statusListener;

        // The downloader filter lists all five actions that FileDownloaderReceiver handles, plus
        // the default category that the downloader's broadcasts are matched against.
        if (this.downloaderReceiver == null)
        {
            final IntentFilter downloaderIntentFilter =
                    new IntentFilter("com.sampledev.lagu_happy_asmara.offline.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.sampledev.lagu_happy_asmara.offline.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.sampledev.lagu_happy_asmara.offline.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.sampledev.lagu_happy_asmara.offline.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.sampledev.lagu_happy_asmara.offline.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderIntentFilter);
        }

        if (this.saverReceiver == null)
        {
            final IntentFilter saverIntentFilter =
                    new IntentFilter("com.sampledev.lagu_happy_asmara.offline.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.sampledev.lagu_happy_asmara.offline.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.sampledev.lagu_happy_asmara.offline.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(this.saverReceiver, saverIntentFilter);
            // The save slot is reset together with registering its receiver, so a save name left
            // over from a previous destroy does not block a new save.
            this.savingName = "";
        }

        if (this.loaderReceiver == null)
        {
            final IntentFilter loaderIntentFilter =
                    new IntentFilter("com.sampledev.lagu_happy_asmara.offline.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.sampledev.lagu_happy_asmara.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.sampledev.lagu_happy_asmara.offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.sampledev.lagu_happy_asmara.offline.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderIntentFilter);
            // The load slot is reset in the same way as the save slot.
            this.loadingName = "";
        }

        if (this.updaterReceiver == null)
        {
            final IntentFilter updaterIntentFilter =
                    new IntentFilter("com.sampledev.lagu_happy_asmara.offline.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.sampledev.lagu_happy_asmara.offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.sampledev.lagu_happy_asmara.offline.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterIntentFilter);
        }
    }

    /**
     * Dispatches on the intent action. START only brings the service up, and SET_ITEM is accepted
     * without doing anything. START_NOT_STICKY means the system does not recreate the service
     * after killing it unless start intents are still waiting.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        final String action = intent.getAction();
        if (action.equals("com.sampledev.lagu_happy_asmara.offline.AudioCache.action.START"))
        {
            // Starting the service is all this action does.
        } else if (action.equals("com.sampledev.lagu_happy_asmara.offline.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME falls back to currentName. If both are empty, saveCache
            // reaches startSaver, which returns without saving.
            String filename = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && AudioCacheService.this.currentName != null
                    && AudioCacheService.this.currentName.length() > 0)
            {
                filename = AudioCacheService.this.currentName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // successful save; otherwise it runs unconditionally.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.sampledev.lagu_happy_asmara.offline.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged)
            {
                if (isDirty())
                {
                    saveCache(filename);
                }
            } else
            {
                saveCache(filename);
            }
        } else if (action.equals("com.sampledev.lagu_happy_asmara.offline.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && AudioCacheService.this.currentName != null
                    && AudioCacheService.this.currentName.length() > 0)
            {
                filename = AudioCacheService.this.currentName;
            }
            // Loading uses the same name fallback as saving, and startLoader ignores the request
            // if the name is empty or already loading.
            startLoader(filename);
        } else if (action.equals("com.sampledev.lagu_happy_asmara.offline.AudioCache.action.SET_ITEM"))
        {
            // Not handled by this service.
        } else if (action.equals("com.sampledev.lagu_happy_asmara.offline.AudioCache.action.DOWNLOAD"))
        {
            final String uri = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.sampledev.lagu_happy_asmara.offline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.sampledev.lagu_happy_asmara.offline.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.sampledev.lagu_happy_asmara.offline.extra.AUTOPLAY_INTENT");
            // The boolean result of enqueueDownload is not used by this command path.
            enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.sampledev.lagu_happy_asmara.offline.AudioCache.action.DELETE"))
        {
            // Deletion goes through the same method bound clients call, so a missing or uncached
            // URI does nothing.
            deleteCachedFile(intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call raises the active count by one. Calling startForeground again with the same id
     * only replaces the notification, so one notification covers all active downloads.
     */
    private void showForegroundNotification(Notification notification)
    {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under the active name only when isDirty reports unsaved changes; this runs when the
     * last download ends and on destroy.
     */
    private void saveIfChanged()
    {
        if (isDirty())
        {
            saveCache(this.currentName);
        }
    }

    /**
     * The active map is saved under the given name, even when that name differs from currentName,
     * as with a SAVE_CACHE intent that names another file.
     */
    private void saveCache(String name)
    {
        startSaver(name, this.cacheMap);
    }

    /**
     * Returns without effect for an empty name or a null map. Only the name travels in the intent;
     * the map itself is left in the static registry under that name.
     */
    private void startSaver(final String name, final AudioCacheMap map)
    {
        if (name == null || name.length() == 0)
        {
            return;
        }
        if (map == null)
        {
            return;
        }
        // A save already running for this name is not started again; the saver receiver frees the
        // slot when the save ends.
        if (!name.equals(this.savingName))
        {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(name, map);
            intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILENAME", name);
            this.savingName = name;
            // The saver is started as a foreground service, as the platform requires for services
            // started this way on API 26 and later.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts a regular load unless the name is empty or the same name is already loading. The
     * result comes back through AudioCacheLoaderReceiver, which compares it with currentName.
     */
    final void startLoader(final String name)
    {
        if (name == null || name.length() == 0)
        {
            return;
        }
        if (!name.equals(this.loadingName))
        {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILENAME", name);
            this.loadingName = name;
            // Unlike the saver, the loader is started with plain startService.
            startService(intent);
            if (name.equals(this.pendingLoadName))
            {
                this.pendingLoadName = "";
            }
        }
    }

    /**
     * Puts a map under a name, or removes the name when the map is null. Empty or null names are
     * ignored, and the map store is created on first use.
     */
    public static void registerMap(final String name, final AudioCacheMap map)
    {
        if (name == null || name.length() == 0)
        {
            return;
        }

        if (mapsByName == null)
        {
            mapsByName = new ConcurrentHashMap<>();
        }
        if (map != null)
        {
            mapsByName.put(name, map);
        } else
        {
            mapsByName.remove(name);
        }
    }

    /**
     * Records in private preferences that the named cache file has been absorbed or is missing.
     * mergeAndDelete reads the same "notfound_" key and skips such names.
     */
    private static void markNotFound(Context context, final String name)
    {
        if (name == null || name.length() == 0)
        {
            return;
        }
        // apply writes the flag asynchronously.
        final SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The key is the prefix plus the cache name, so each name has its own flag.
                editor.putBoolean("notfound_" + name, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns the registered map for a name, or null for an empty name, an unknown name, or a
     * registry not created yet.
     */
    public static AudioCacheMap findMap(final String name)
    {
        if ((name != null) && (name.length() > 0) && (mapsByName != null))
        {
            return mapsByName.get(name);
        } else
        {
            return null;
        }
    }

    /**
     * Asks the loader to read the named cache file so that the loader receiver can merge it into
     * the active map and delete the file. Names flagged as not found, and the active name itself,
     * are skipped. The request does not use loadingName, so it neither blocks nor is blocked by a
     * regular load.
     */
    public final void mergeAndDelete(final String name)
    {
        if (name.length() == 0)
        {
            return;
        }

        // Without a stored flag the default of false lets the merge request go ahead.
        boolean notFound = false;

        if (name != null && name.length() > 0)
        {
            final SharedPreferences prefs = this.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                notFound = prefs.getBoolean("notfound_" + name, false);
            }
        }

        if (!notFound)
        {
            if (!name.equals(this.currentName))
            {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILENAME", name);
                // The MERGE_AND_DELETE marker is what routes the loader's reply to the merge
                // branch of AudioCacheLoaderReceiver.
                intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes the named cache active. If the registry has a map for the name, that map gets this
     * service's listeners and, when newcache is true, the previous active map is merged into it.
     * Otherwise a fresh empty map becomes active at once, is registered, and the loader is started
     * to fill it from storage.
     */
    private void setCurrentName(final String name, final boolean newcache)
    {
        AudioCacheMap map = findMap(name);
        // For example, switching to "b" when no map is registered under "b" swaps in an empty map,
        // and entries appear only after the loader's LOADED result arrives for "b".
        if (map == null)
        {
            map = new AudioCacheMap(getDefaultCapacity(), this.deleteListener);
            this.cacheMap = map;
            this.cacheMap.statusListener = this.statusListener;
            registerMap(name, this.cacheMap);
            startLoader(name);
        } else
        {
            map.deleteListener = deleteListener;
            map.statusListener = this.statusListener;

            // Merging happens only when the two maps are different objects, so adopting the same
            // map again is a no-op apart from the listener rebinding above.
            if (newcache)
            {
                if (this.cacheMap != null && map != this.cacheMap)
                {
                    map.merge(this.cacheMap);
                }
            }

            this.cacheMap = map;
        }
        // The name is set last, after cacheMap has been replaced, so the receivers' currentName
        // checks match the map now in use.
        this.currentName = name;
    }

    /**
     * Switches the active cache to a new name. An empty name, or the name already active, returns
     * early. When no name was active yet, the current in-memory entries are merged into the new
     * cache. Otherwise the old map is registered and saved under its own name first and the new
     * cache is adopted without merging.
     */
    public final void switchCache(final String name)
    {
        if (name.length() == 0)
        {
            return;
        }
        // With no map at all, as after onDestroy, the save step is skipped and the name is simply
        // adopted.
        if (this.cacheMap != null)
        {
            if (name.equals(this.currentName))
            {
                return;
            }
            if (this.currentName == null || this.currentName.length() <= 0)
            {
                setCurrentName(name, true);
                return;
            }
            // Registering before saving keeps the outgoing map findable under its old name, so a
            // later switch back adopts it rather than loading from the file.
            registerMap(this.currentName, this.cacheMap);
            saveCache(this.currentName);
        }
        setCurrentName(name, false);
    }

    /**
     * Dirty means a change stamped after the last successful save; with change 1500 and save 1200
     * this returns true, and with both equal it returns false.
     */
    private boolean isDirty()
    {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * URIs whose downloads this service is tracking. It is null rather than empty when nothing is
     * tracked.
     */
    private Set<String> pendingDownloads;

    /**
     * Creates the set on first use; adding a URI that is already present leaves the set unchanged.
     */
    private void addPending(final String uri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * A null URI or a missing set both count as not pending.
     */
    final boolean isPending(final String uri)
    {
        return (this.pendingDownloads != null
                && uri != null
                && this.pendingDownloads.contains(uri));
    }

    /**
     * Queues a download with no overwrite and no autoplay.
     */
    public final boolean download(final String uri)
    {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Number of downloads holding the service in the foreground. showForegroundNotification raises
     * it, tracked terminal events lower it, and it is clamped at zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;

    /**
     * One builder is shared by every download notification. Text and progress set on it persist
     * into later builds.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built lazily on first use, on the "audio_cache" channel created in onCreate, as an ongoing
     * notification that alerts only once.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * queued. Returns false for a null map, an empty URI, or unavailable storage. Only the queued
     * case raises the active count and starts the downloader.
     */
    public final boolean enqueueDownload(final String uri, final boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI already in flight is not queued twice, and the caller is told it is taken care of.
        if (this.isPending(uri))
        {
            return true;
        }
        if ((this.cacheMap != null) && (uri != null) && (uri.length() > 0))
        {
            // Overwrite skips the cache check. A cached entry whose file has vanished also falls
            // through and is downloaded again.
            if (!overwrite && this.cacheMap.isCached(uri))
            {
                final String path = this.cacheMap.getFilePath(uri);
                final File file = new File(path);
                // A file that is present sets the entry to READY and reports ALREADY_IN_CACHE with
                // its path instead of downloading.
                if (file.exists())
                {
                    this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyCached(uri, path);
                    return true;
                }
            }
            // Without available storage nothing is queued and the method returns false.
            if (StorageHelper.isAvailable())
            {
                this.cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                // The cache directory is created first; the result of mkdirs is not checked, since
                // the directory may already exist.
                final File directory = new File(cacheMap.getDirectory());
                directory.mkdirs();
                // The new path is stored in the map before the intent reads it back, so the
                // downloader's TO_PATH matches the map entry.
                final String path = this.cacheMap.createFilePath(uri);
                this.cacheMap.setFilePath(uri, path);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.FROM_URI", uri);
                intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.TO_PATH", this.cacheMap.getFilePath(uri));
                // The downloader is asked for audio and is told that text/html is unacceptable.
                intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.AUDIO_CACHE_FILENAME", this.currentName);
                intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.OVERWRITE", overwrite);
                final ArrayList<String> array = new ArrayList<>();
                array.add("text/html");
                intent.putStringArrayListExtra("com.sampledev.lagu_happy_asmara.offline.extra.UNACCEPTABLE_MIME_TYPES", array);
                // Only a queued download raises activeDownloads and puts the service in the
                // foreground, since only it ends in a terminal event that lowers the count. The
                // empty text clears any file name left on the shared builder by an earlier
                // progress update.
                showForegroundNotification(
                        getNotificationBuilder()
                                .setContentText("")
                                .build());
                startService(intent);
                // The URI is tracked right after the downloader starts, so a second request for it
                // returns true through isPending.
                this.addPending(uri);
                return true;
            }
        }
        // Reached for a null map, an empty URI, or unavailable storage.
        return false;
    }

    /**
     * Asks the downloader to cancel a download only while its entry is QUEUED or DOWNLOADING. The
     * downloader's CANCELLED broadcast, not this call, is what lowers activeDownloads.
     */
    public final void cancelDownload(final String uri)
    {
        if ((this.cacheMap != null) && (uri != null) && (uri.length() > 0))
        {
            final CacheItem.Status status = this.cacheMap.getStatus(uri);
            if ((status == CacheItem.Status.QUEUED)
                    || (status == CacheItem.Status.DOWNLOADING))
            {
                // The intent is addressed to the downloader both by action and by component.
                final Intent intent = new Intent("com.sampledev.lagu_happy_asmara.offline.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.FROM_URI", uri);
                intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.AUDIO_CACHE_FILENAME", this.currentName);
                startService(intent);
            }
        }
    }

    /**
     * Removes the cached file for a URI. Returns false for a null map, an empty URI, unavailable
     * storage or an uncached entry, and true otherwise. A true result does not mean the file is
     * already gone, since deletion runs on a background task.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        if ((this.cacheMap != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            // Storage is checked before the cache entry is inspected.
            if (!StorageHelper.isAvailable())
            {
                return false;
            }
            // Only entries marked cached are considered; an uncached entry returns false.
            if (this.cacheMap.isCached(fromUri))
            {
                final String path = this.cacheMap.getFilePath(fromUri);
                // A cached entry with an empty path is left unchanged, yet the method still
                // returns true.
                if ((path != null) && (path.length() > 0))
                {
                    final File file = new File(path);
                    if (file.exists())
                    {
                        // The entry is reset only when the delete succeeds. A failure leaves it
                        // cached and broadcasts an error naming the path.
                        new FileDeleteTask(new FileDeleteTask.Callback()
                        {
                            @Override
                            public final void onFinished(boolean success)
                            {
                                if (success)
                                {
                                    AudioCacheService.this.cacheMap.setCached(fromUri, false);
                                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                    AudioCacheService.this.broadcastDeleted(fromUri, path);
                                } else
                                {
                                    AudioCacheService.this.broadcastErrorFor(fromUri,
                                            AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else
                    {
                        // A file that has already vanished is reset immediately, with no broadcast
                        // apart from what the status change itself triggers.
                        this.cacheMap.setCached(fromUri, false);
                        this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty name once cacheMap is null, as it is after onDestroy, even if currentName
     * still holds a value.
     */
    public final String getCurrentName()
    {
        if (this.cacheMap != null)
        {
            return this.currentName;
        } else
        {
            return "";
        }
    }

    /**
     * With no map, an empty item is returned rather than null.
     */
    public final CacheItem getItem(final String fromUri)
    {
        if (this.cacheMap != null)
        {
            return this.cacheMap.getItem(fromUri);
        } else
        {
            return CacheItem.empty();
        }
    }

    public final boolean hasKey(final String fromUri)
    {
        if (this.cacheMap != null)
        {
            return this.cacheMap.contains(fromUri);
        } else
        {
            return false;
        }
    }

    public final boolean isCached(final String fromUri)
    {
        if (this.cacheMap != null)
        {
            return this.cacheMap.isCached(fromUri);
        } else
        {
            return false;
        }
    }

    /**
     * Keep is stored as the entry's cached flag.
     */
    public final void setKeep(final String fromUri, final boolean keep)
    {
        if (this.cacheMap != null)
        {
            this.cacheMap.setCached(fromUri, keep);
        }
    }

    public final void setProgress(final String fromUri, final int progress)
    {
        if (this.cacheMap != null)
        {
            this.cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status status)
    {
        if (this.cacheMap != null)
        {
            this.cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setProgressAndStatus(final String fromUri, final int progress,
                                           final CacheItem.Status status)
    {
        if (this.cacheMap != null)
        {
            this.cacheMap.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final String getFilePath(final String fromUri)
    {
        if (this.cacheMap != null)
        {
            return this.cacheMap.getFilePath(fromUri);
        } else
        {
            return "";
        }
    }

    public final String getDisplayName(final String fromUri)
    {
        if (this.cacheMap != null)
        {
            return this.cacheMap.getDisplayName(fromUri);
        } else
        {
            return "";
        }
    }

    /**
     * A new binder wrapping this service is returned on each bind.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Receivers are unregistered first so that no late broadcast touches the map after it is
     * released. The pending save runs before cacheMap is cleared, because saveCache passes
     * cacheMap to startSaver.
     */
    @Override
    public void onDestroy()
    {
        // Each receiver field is nulled after unregistering so that a repeated destroy skips it.
        if (this.downloaderReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingName = "";
        }

        if (this.loaderReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingName = "";
        }

        if (this.updaterReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // The final save still uses currentName and the live map, so unsaved changes are handed to
        // the saver.
        saveIfChanged();

        // The listeners are detached because the map may remain in the static registry and must
        // not call back into a destroyed service.
        if (this.cacheMap != null)
        {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Every broadcast method here sends through the local manager and adds CATEGORY_DEFAULT, so
     * its intents match filters that list the default category.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampledev.lagu_happy_asmara.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(final String fromUri, final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampledev.lagu_happy_asmara.offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String name)
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampledev.lagu_happy_asmara.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILENAME", name);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by enqueueDownload when the file is already present, in place of the DOWNLOADING and
     * DOWNLOADED pair.
     */
    private void broadcastAlreadyCached(final String fromUri, final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampledev.lagu_happy_asmara.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(final String name)
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampledev.lagu_happy_asmara.offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILENAME", name);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String name)
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampledev.lagu_happy_asmara.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILENAME", name);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The empty FILE extra marks an error that has no specific item, such as a failed save or
     * load.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampledev.lagu_happy_asmara.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the same ERROR action, but with the item's URI as FILE and a readable message.
     */
    final void broadcastErrorFor(final String fromUri, final String error)
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampledev.lagu_happy_asmara.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILE", fromUri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.sampledev.lagu_happy_asmara.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so status must not be null.
     */
    final void broadcastStatusChange(String fileName, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.lagu_happy_asmara.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.STATUS", status.name());
        intent.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILE", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }
}
