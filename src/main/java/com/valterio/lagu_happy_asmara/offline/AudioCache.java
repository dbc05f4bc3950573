package com.valterio.lagu_happy_asmara.offline;

/**
 * The audio cache that AudioCacheService keeps: a map from URIs to downloaded files.
 */
public interface AudioCache
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
