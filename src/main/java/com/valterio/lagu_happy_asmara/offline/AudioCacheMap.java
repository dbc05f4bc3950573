/*
 * Keeps one audio cache as an access-ordered map from URI to CacheItem, capped at a capacity; each
 * insertion past the cap evicts the least recently used entry and deletes that entry's file.
 * Setters create an item when the key is new, while getters return a detached empty item for an
 * unknown key, so reads never add entries. All map access happens under the map's own lock, and
 * status listeners are called after that lock is released. save writes entries in their current
 * order and load puts them back in that order, so a reloaded map keeps its recency order.
 */
package com.valterio.lagu_happy_asmara.offline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one audio cache by URI, at most capacity of them: past it the least recently used
 * item is dropped and its file deleted. A cache is kept in the app's private file of its name as
 * JSON, which the saver, the loader and the updater all go through.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, each item a setter creates is evicted as soon as it is put. Its path is
     * still empty at that point, so no file is touched and the getters keep returning empty items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read at eviction time rather than captured, so assigning it after construction still takes
     * effect.
     */
    public DeleteListener deleteListener;
    public AudioCache.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        // The third argument, true, orders entries by access. Every get, including those made by
        // getItem and the setters, moves the key to the newest end; containsKey does not.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest)
            {
                // Called after each put. Example with capacity 2: put A, put B, get A, put C
                // leaves size 3, so B, the eldest, is removed.
                if (size() <= capacity)
                {
                    return false;
                }
                final String path = eldest.getValue().filePath;
                // An item never given a path still holds the empty string, so it is dropped
                // without deleting anything or calling the listener.
                if (path.length() > 0)
                {
                    final File file = new File(path);
                    final boolean success = !file.exists() || file.delete();
                    if (AudioCacheMap.this.deleteListener != null)
                    {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem item(final String key)
    {
        CacheItem item = this.items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(final String key)
    {
        return this.items.containsKey(key);
    }

    public synchronized CacheItem getItem(final String key)
    {
        final CacheItem item = this.items.get(key);
        // The fallback is not put in the map, so changes made to it are lost. An unknown key reads
        // as not cached, READY, progress 0 and an empty path.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(final String key)
    {
        return getItem(key).cached;
    }

    public synchronized void setCached(final String key, final boolean cached)
    {
        item(key).cached = cached;
    }

    public synchronized CacheItem.Status getStatus(final String key)
    {
        return getItem(key).status;
    }

    /**
     * The listener runs outside the lock, so the map is never held while it runs. It is called on
     * every set, even when the status does not change.
     */
    public void setStatus(final String key, final CacheItem.Status status)
    {
        synchronized (this)
        {
            item(key).status = status;
        }
        if (this.statusListener != null)
        {
            this.statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(final String key, final int progress)
    {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(final String key, final int progress, final CacheItem.Status status)
    {
        // These are two separately locked steps, so another thread can see the new progress with
        // the old status between them.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized String getFilePath(final String key)
    {
        return getItem(key).filePath;
    }

    public synchronized void setFilePath(final String key, final String path)
    {
        item(key).filePath = path;
    }

    /**
     * A path in the cache folder, named after the URI's file name and told apart by the URI's hash.
     */
    public String createFilePath(final String uri)
    {
        // Example: a URI ending in song.mp3 gives "<hex of its hashCode>_song.mp3" under
        // getDirectory(). Two URIs with the same last segment get different names unless their
        // hashes are equal.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + getDisplayName(uri))
                .getAbsolutePath();
    }

    /**
     * The folder for downloaded songs on external storage; StorageHelper.isAvailable() tells
     * whether it can be used.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "lagu_happy_asmara").getAbsolutePath();
    }

    public String getDisplayName(final String uri)
    {
        // getLastPathSegment is null for a URI with no path segments, such as a bare host, and
        // then the whole URI is used.
        final String name = Uri.parse(uri).getLastPathSegment();
        return name != null ? name : uri;
    }

    /**
     * Adds the items of the other map that this one lacks.
     */
    public void merge(final AudioCacheMap other)
    {
        final List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock, and this map's lock is taken only
        // afterwards, so the two locks are never held together.
        synchronized (other)
        {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this)
        {
            for (final Map.Entry<String, CacheItem> entry : entries)
            {
                if (!this.items.containsKey(entry.getKey()))
                {
                    // The CacheItem objects are put as they are, so both maps share them. Each put
                    // can evict this map's least recently used entry and delete its file.
                    this.items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Reads the cache file of the given name into a new map of the default capacity.
     */
    public static AudioCacheMap load(final Context context, final String name) throws IOException
    {
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        // A missing file throws FileNotFoundException from openFileInput, which the catch below
        // does not take, so callers can tell it apart from a damaged file.
        try (InputStream in = context.openFileInput(name))
        {
            final JSONArray array = new JSONObject(StorageHelper.readText(in)).getJSONArray("items");
            for (int i = 0; i < array.length(); i++)
            {
                final JSONObject json = array.getJSONObject(i);
                // Items are inserted in file order, oldest first. If the file holds more entries
                // than the default capacity, the earliest ones are evicted here and their files
                // deleted.
                final CacheItem item = map.item(json.getString("key"));
                item.filePath = json.getString("path");
                item.cached = json.getBoolean("cached");
                item.progress = json.getInt("progress");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
            }
        } catch (JSONException | IllegalArgumentException e)
        {
            // Status.valueOf throws IllegalArgumentException for an unknown name; that and
            // malformed JSON both end up as this IOException.
            throw new IOException("Not an audio cache: " + name, e);
        }
        return map;
    }

    /**
     * Writes this map, least recently used item first, to the cache file of the given name.
     */
    public synchronized void save(final Context context, final String name) throws IOException
    {
        final JSONArray array = new JSONArray();
        try
        {
            for (final Map.Entry<String, CacheItem> entry : this.items.entrySet())
            {
                final CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.filePath)
                        .put("cached", item.cached).put("progress", item.progress)
                        .put("status", item.status.name()));
            }
            // The whole JSON text is built before the file is opened, because openFileOutput with
            // MODE_PRIVATE replaces the file's contents. A JSONException therefore leaves the old
            // file intact.
            final byte[] bytes = new JSONObject().put("items", array).toString().getBytes("UTF-8");
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE))
            {
                out.write(bytes);
            }
        } catch (JSONException e)
        {
            throw new IOException(e);
        }
    }
}
