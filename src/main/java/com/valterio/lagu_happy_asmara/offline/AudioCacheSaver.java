package com.valterio.lagu_happy_asmara.offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the file of that name and
 * broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache service started in the foreground, on the "audio_cache" channel
     * that AudioCacheService creates.
     */
    static Notification foregroundNotification(final Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(1, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String filename = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "ERROR";
        if (map != null)
        {
            try
            {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent("com.sampledev.lagu_happy_asmara.offline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
