package com.valterio.lagu_happy_asmara.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME into a new map, registers it under that name and
 * broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it cannot be read.
 * MERGE_AND_DELETE goes back as it came.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String filename = intent.getStringExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILENAME");
        String result;
        try
        {
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        } catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.sampledev.lagu_happy_asmara.offline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.FILENAME", filename);
        broadcast.putExtra("com.sampledev.lagu_happy_asmara.offline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.sampledev.lagu_happy_asmara.offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
