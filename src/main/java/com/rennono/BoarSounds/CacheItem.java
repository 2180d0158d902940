/*
 * Holds the mutable fields of one download-cache entry: state NONE, not downloaded, an empty file
 * name and position 0. empty() returns a new entry each time, never a shared one.
 */
package com.rennono.BoarSounds;

/**
 * One track's entry in the download cache.
 */
public class CacheItem {
    /**
     * Download states that the cache service sets, and play states that the playlist screen sets.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    /**
     * The file is in the cache.
     */
    public boolean downloaded;
    /**
     * The file's name inside the cache folder.
     */
    public String fileName = "";
    /**
     * The playback position in milliseconds.
     */
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
