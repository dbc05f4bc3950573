/*
 * Connects the player to AudioCacheService: the constructor starts and binds the service and
 * listens to its local broadcasts. Requests made before the binding arrives wait in a list and are
 * sent once the service has been switched to the player's cache. Each URI has one listener,
 * removed at the first outcome (finished, cancelled, failed or refused), so it is told at most
 * once. The collections are not locked; both the service connection callbacks and the local
 * broadcasts arrive on the main thread.
 */
package com.valterio.lagu_happy_asmara.offline;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player's client of AudioCacheService: it binds the service, switches it to the player's
 * cache, has it download songs and tells each song's listener how its download ended.
 */
final class Downloader {

    interface Listener {

        void onDownloadFinished(DownloadResult result);

        /**
         * @param code CANCELLED, FAILED, or NOT_TAKEN when the cache could not take the song
         */
        void onDownloadStopped(String path, int code);
    }

    static final int CANCELLED = -1;
    static final int NOT_TAKEN = -2;
    static final int FAILED = -3;

    private static final String BROADCAST = "com.sampledev.lagu_happy_asmara.offline.AudioCache.broadcast.";
    private static final String EXTRA = "com.sampledev.lagu_happy_asmara.offline.extra.";

    private final Context context;
    private final String cacheName;
    /**
     * One listener per URI, so a second download of the same URI replaces the first listener.
     */
    private final Map<String, Listener> listeners = new HashMap<>();
    /**
     * URIs requested before the service was bound.
     */
    private final List<String> waiting = new ArrayList<>();
    private AudioCacheService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The cache is switched before the waiting URIs are sent, so they go to the player's
            // cache.
            service.switchCache(cacheName);
            for (String uri : waiting) {
                enqueue(uri);
            }
            waiting.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BROADCAST + "STATUS_CHANGE")) {
                String uri = intent.getStringExtra(EXTRA + "FILE");
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Only CANCELLED and ERROR end a download here; other statuses have no effect.
                if (CacheItem.Status.CANCELLED.name().equals(status)) {
                    stop(uri, CANCELLED);
                } else if (CacheItem.Status.ERROR.name().equals(status)) {
                    stop(uri, FAILED);
                }
            } else {
                // DOWNLOADED and ALREADY_IN_CACHE are both treated as finished, with the path
                // taken from TO_PATH.
                String uri = intent.getStringExtra(EXTRA + "FROM_URI");
                // Removed so that the listener hears only the first outcome.
                Listener listener = listeners.remove(uri);
                if (listener != null) {
                    listener.onDownloadFinished(new DownloadResult(uri, intent.getStringExtra(EXTRA + "TO_PATH")));
                }
            }
        }
    };

    Downloader(Context context, String cacheName) {
        this.context = context;
        this.cacheName = cacheName;
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Started as well as bound, so that downloads go on while no client is bound.
        context.startService(new Intent("com.sampledev.lagu_happy_asmara.offline.AudioCache.action.START",
                null, context, AudioCacheService.class));
        context.bindService(new Intent(context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
    }

    void download(String uri, Listener listener) {
        listeners.put(uri, listener);
        if (service != null) {
            enqueue(uri);
        } else {
            waiting.add(uri);
        }
    }

    private void enqueue(String uri) {
        // A false return means the cache did not take the URI.
        if (!service.download(uri)) {
            stop(uri, NOT_TAKEN);
        }
    }

    private void stop(String uri, int code) {
        Listener listener = listeners.remove(uri);
        if (listener != null) {
            // The file path comes from the service; while unbound, the listener gets "".
            listener.onDownloadStopped(service != null ? service.getFilePath(uri) : "", code);
        }
    }

    void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // With the receiver gone, no broadcast reaches the remaining listeners after this.
        context.unbindService(connection);
        service = null;
    }
}
