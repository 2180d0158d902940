/*
 * Applies a finished download to a cache file that is not the current one, on the IntentService
 * worker thread. It picks the registered map or builds one, updates the item with three setters,
 * writes the whole map with AudioCacheSaver.write, and then sends one local broadcast that carries
 * the request's key, path and autoplay extras back. Like the saver, it enters the foreground in
 * onStartCommand before its intent is queued.
 */
package com.rennono.BoarSounds;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records, on its worker thread, a download that finished for a cache file other than
 * AudioCacheService's current one. SET_DOWNLOADED takes that map (the registered one, else read
 * from its file, else a new one when there is no file), marks EXTRA_KEY cached with status
 * DOWNLOADED and the file name of EXTRA_PATH, and saves the file. Broadcasts SAVED or ERROR with
 * EXTRA_KEY, EXTRA_PATH and the autoplay extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * AudioCacheService starts this service with startForegroundService, so on Android O and later
     * it must go into the foreground promptly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped with no broadcast.
        if (!AudioCacheService.UPDATER_ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        // The file name comes from AUDIO_CACHE_FILENAME_EXTRA, not from EXTRA_FILENAME, which the
        // loader and the saver use.
        String fileName = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String action = AudioCacheService.UPDATER_BROADCAST_ERROR;
        try {
            // A registered map is changed in place, so its status listener fires on this worker
            // thread.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    // A map read from the file is not registered; it exists only for this save.
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException exception) {
                    // Only a missing file starts a new map; a file that cannot be parsed reports
                    // ERROR and stays as it is.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // For example, a path of ".../cache/audio/boar.mp3" stores "boar.mp3".
            map.setLocalName(key, new File(path).getName());
            map.setCached(key, true);
            // The status is set last, so the listener it triggers sees the item's name and cached
            // flag already in place.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            action = AudioCacheService.UPDATER_BROADCAST_SAVED;
        } catch (IOException | JSONException | IllegalArgumentException exception) {
            exception.printStackTrace();
        }
        Intent result = new Intent();
        result.setAction(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_KEY, key);
        result.putExtra(AudioCacheService.EXTRA_PATH, path);
        // Autoplay is false when the request did not set it.
        result.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        // The pending intent is copied only when present, so the result never carries a null
        // extra.
        if (autoplayIntent != null) {
            result.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
