/*
 * Callback told when the cache state of the entry under a key changes.
 */
package com.rennono.BoarSounds;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
