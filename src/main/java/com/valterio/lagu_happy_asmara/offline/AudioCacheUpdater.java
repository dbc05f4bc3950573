/*
 * Records a finished download in a named audio cache from a service that runs in the foreground.
 * It uses the map AudioCacheService has registered under that name, else the saved file, else a
 * fresh map. It marks the key cached with its path and DOWNLOADED status, writes the file and
 * answers with a local broadcast.
 */
package com.valterio.lagu_happy_asmara.offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache named by AUDIO_CACHE_FILENAME (its
 * registered map, else its file, else a new map), writes that cache's file and broadcasts SAVED
 * with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT as they came; ERROR with KEY when that fails.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // ID 2 keeps this service's notification apart from AudioCacheSaver's, which uses 1.
        startForeground(2, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Any other action ends here with no broadcast.
        if (!"com.sampledev.lagu_happy_asmara.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        final String name = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.KEY");
        final String path = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.PATH");
        // The action is chosen once the outcome is known; KEY is put first so that both SAVED and
        // ERROR carry it.
        final Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.KEY", key);
        try
        {
            // The registered map is tried first so that its listeners see the change and the file
            // matches what is in memory.
            AudioCacheMap map = AudioCacheService.findMap(name);
            if (map == null)
            {
                try
                {
                    map = AudioCacheMap.load(this, name);
                } catch (FileNotFoundException e)
                {
                    // With no saved cache yet, the update starts from an empty map, which is only
                    // written to the file here and not registered.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            map.setCached(key, true);
            map.setFilePath(key, path);
            // Calls the map's status listener if it has one; a map loaded or created here has
            // none.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, name);
            broadcast.setAction("com.sampledev.lagu_happy_asmara.offline.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.PATH", path);
            broadcast.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.sampledev.lagu_happy_asmara.offline.extra.AUTOPLAY", false));
            final PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.sampledev.lagu_happy_asmara.offline.extra.AUTOPLAY_INTENT");
            // Null when the request carried no such extra.
            broadcast.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e)
        {
            e.printStackTrace();
            broadcast.setAction("com.sampledev.lagu_happy_asmara.offline.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
