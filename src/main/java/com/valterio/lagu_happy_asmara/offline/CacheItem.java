package com.valterio.lagu_happy_asmara.offline;

/**
 * One entry of an AudioCacheMap, keyed by the URI it was downloaded from.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String filePath = "";
    public boolean cached;
    public int progress;
    public Status status = Status.READY;

    /**
     * The item that stands for a URI the cache does not hold.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
