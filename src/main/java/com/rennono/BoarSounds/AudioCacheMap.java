/*
 * The download cache's bookkeeping, keyed by track URI. A LinkedHashMap keeps insertion order,
 * which trim uses to evict from the front. Every setter follows the same pattern: change the item
 * inside the lock, then trim, then call listeners outside the lock, so listener code never runs
 * while the map is locked. Reads return copies or plain values, and merge and snapshot let the
 * loader, saver and updater services exchange items without sharing CacheItem objects.
 */
package com.rennono.BoarSounds;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's items keyed by a track's URI, kept oldest first. Setters create an item
 * that is missing. Holding more than size items drops the oldest ones, deletes their files and
 * reports each deletion to deleteListener. Every access to the items locks the map, so the
 * screen's AsyncTask can read it while the main thread updates it; the listeners are called
 * outside the lock.
 */
public class AudioCacheMap {
    /**
     * Told, on the main thread, the outcome of deleting the file of an item the map dropped.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean okay);
    }

    /**
     * A shared map that holds nothing: its size of 0 drops anything written into it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called after every setStatus or setIntAndStatus, on the thread that made the change.
     */
    public volatile StatusListener statusListener;
    /**
     * Read once into a local in each delete callback, so it can be replaced or cleared from
     * another thread at any time.
     */
    public volatile DeleteListener deleteListener;
    /**
     * The most items kept; for example, a size of 10 drops the first-added item when an eleventh
     * key is set.
     */
    private final int size;
    /**
     * A put on an existing key keeps that key's place, so "oldest" means first added, not least
     * recently changed; only merge moves a key to the end.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns a copy, so a reader on another thread sees one consistent item. A key that is not
     * in the map gives CacheItem.empty().
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy is returned, so changing it does not change the map.
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    /**
     * NONE for a key that is not in the map.
     */
    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            // A status set on an unknown key creates the item, which can push the oldest item out.
            obtain(key).state = status;
        }
        // Runs after the lock is released, so a listener may call back into the map without
        // waiting on itself.
        statusChanged(key, status);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    public void setCached(String key, boolean cached) {
        synchronized (this) {
            obtain(key).downloaded = cached;
        }
        // obtain may have added an item, and trim then enforces the size.
        trim();
    }

    /**
     * The cache folder plus the item's file name, or "" while the item has no file name.
     */
    public synchronized String getPath(String key) {
        String name = getName(key);
        // For example, a name of "boar.mp3" gives the cache folder path followed by /boar.mp3.
        return (name.length() > 0) ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * The item's file name inside the cache folder, "" when it has none.
     */
    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /**
     * The cache folder on external storage,
     * for example /sdcard/Android/data/com.rennono.BoarSounds/cache/audio.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * Makes a file name from the URI's last path segment, keeping its extension and replacing
     * characters other than letters, digits, '.', '_' and '-' by '_'. The key's own current name
     * is reused; a name another item uses, or whose file exists, gets a number, for example
     * "http://a/b/boar.mp3" gives "boar.mp3", then "boar-1.mp3" for another URI ending the same.
     */
    public synchronized String createLocalName(String key) {
        // getLastPathSegment decodes escapes, so ".../my%20song!.mp3" gives "my song!.mp3", which
        // becomes "my_song_.mp3". A URI with no path segment gives "", so the stem becomes
        // "audio".
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment == null) {
            segment = "";
        }
        segment = segment.replaceAll("[^A-Za-z0-9._-]", "_");
        // dot > 0 treats a leading dot as part of the stem, so ".mp3" gets no extension and keeps
        // ".mp3" as the name.
        int dot = segment.lastIndexOf('.');
        String stem = (dot > 0) ? segment.substring(0, dot) : segment;
        String extension = (dot > 0) ? segment.substring(dot) : "";
        if (stem.length() == 0) {
            stem = "audio";
        }
        CacheItem own = items.get(key);
        File directory = new File(getDirectory());
        String name = stem + extension;
        int number = 0;
        // The loop stops at the first candidate that is already this key's own name, or that no
        // item uses and no file occupies.
        while (!(((own != null) && name.equals(own.fileName)) ||
                (!isNameUsed(name) && !new File(directory, name).exists()))) {
            number++;
            name = stem + "-" + number + extension;
        }
        // The name is only returned, not stored; nothing reserves it until setLocalName records
        // it.
        return name;
    }

    public void setLocalName(String key, String name) {
        synchronized (this) {
            obtain(key).fileName = name;
        }
        trim();
    }

    /**
     * Stores the item's playback position in milliseconds.
     */
    public void setInt(String key, int value) {
        // Creates the item if missing, like the other setters, and then trims.
        synchronized (this) {
            obtain(key).position = value;
        }
        trim();
    }

    public void setIntAndStatus(String key, int value, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.position = value;
            item.state = status;
        }
        // Position and state change together under one lock, so a reader never sees one updated
        // without the other.
        statusChanged(key, status);
    }

    /**
     * Copies other's items into this map as its newest ones, in other's order. Where both hold a
     * key, other's item wins. Listeners are not called except for items dropped by the size.
     */
    public void merge(AudioCacheMap other) {
        // other's items are copied under other's lock before this map's lock is taken, so two maps
        // are never locked at once.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Removing before put moves an existing key to the newest end; put alone would
                // leave it in its old place.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
        trim();
    }

    /**
     * Copies of all items with their keys, oldest first.
     */
    synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        // The copies let the saver serialise the items without holding the lock while it writes
        // the file.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), copy(entry.getValue())));
        }
        return entries;
    }

    /**
     * The caller holds the lock. A new item is added as the newest.
     */
    private CacheItem obtain(String key) {
        // A missing key gets a fresh CacheItem.empty() that belongs only to this map.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * A linear scan over all items; it runs inside createLocalName's lock.
     */
    private boolean isNameUsed(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    private void statusChanged(String key, CacheItem.CacheState status) {
        // Trims before notifying, so the listener sees the map already within its size.
        trim();
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Drops the oldest items while the map holds more than size. Each dropped item that has a
     * file name gets its file deleted off the main thread and the result reported; an item that
     * never had a file has nothing to delete or report.
     */
    private void trim() {
        // Keys and paths are collected under the lock, and the deletions start after the lock is
        // released.
        List<String> keys = new ArrayList<String>();
        List<String> paths = new ArrayList<String>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            // For example, with a size of 2 and three items, only the first item is removed, then
            // the loop stops.
            while ((items.size() > size) && iterator.hasNext()) {
                Map.Entry<String, CacheItem> entry = iterator.next();
                String name = entry.getValue().fileName;
                // An item without a file name is removed with no deletion and no listener call.
                if (name.length() > 0) {
                    keys.add(entry.getKey());
                    paths.add(new File(getDirectory(), name).getPath());
                }
                iterator.remove();
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            final String key = keys.get(i);
            final String path = paths.get(i);
            // One FileDeleteTask runs per dropped file; its callback reads deleteListener when the
            // result arrives, not when the item was dropped.
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Copies the four fields the map reads and writes, so the copy and the stored item can change
     * independently.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        copy.state = item.state;
        copy.downloaded = item.downloaded;
        copy.fileName = item.fileName;
        copy.position = item.position;
        return copy;
    }
}
