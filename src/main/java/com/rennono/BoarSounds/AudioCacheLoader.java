/*
 * Queued intents are handled one after another on the IntentService worker thread. read builds the
 * map from the JSON file, and onHandleIntent registers the map only if reading succeeded, then
 * always sends one result through LocalBroadcastManager, which reaches only receivers inside this
 * app's process. A failed load leaves whatever map was registered under that name before.
 */
package com.rennono.BoarSounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the app's file EXTRA_FILENAME, as AudioCacheSaver wrote it, into a new map on its worker
 * thread and registers it under that name with AudioCacheService.registerCacheMap. Broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR (a file it cannot read or parse) with the name, echoing the
 * EXTRA_MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            // Registration happens only after the whole file has parsed, so a half-read map is
            // never visible to other code.
            AudioCacheService.registerCacheMap(fileName, read(this, fileName));
            action = AudioCacheService.LOADER_BROADCAST_LOADED;
        } catch (FileNotFoundException exception) {
            action = AudioCacheService.LOADER_BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException | IllegalArgumentException exception) {
            // IllegalArgumentException here comes from CacheState.valueOf meeting a state name it
            // does not know.
            exception.printStackTrace();
            action = AudioCacheService.LOADER_BROADCAST_ERROR;
        }
        Intent result = new Intent();
        result.setAction(action);
        // An intent's categories must all appear in a receiver's filter, so receivers have to list
        // CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The flag is only passed through, not used here; it is false when the request did not set
        // it.
        result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * A new map of AudioCacheService.defaultCacheSize() with no listeners, holding the file's
     * items in their saved order. Throws FileNotFoundException when there is no such file, and
     * IllegalArgumentException for a state name CacheItem.CacheState does not know.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
        try {
            char[] buffer = new char[4096];
            int count;
            // Reads 4096 characters at a time until read returns -1 at end of stream.
            while ((count = reader.read(buffer)) >= 0) {
                text.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        // A missing "items" array or unparsable text throws JSONException, which onHandleIntent
        // reports as ERROR.
        JSONArray items = new JSONObject(text.toString()).getJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // Each key is added as the newest item, so the saved oldest-first order is rebuilt. If a
        // key repeats, it keeps its first place and its later values win. Once the file holds more
        // items than the default size, each setter trims the oldest items and deletes their files.
        for (int i = 0; i < items.length(); i++) {
            JSONObject json = items.getJSONObject(i);
            String key = json.getString("key");
            map.setLocalName(key, json.getString("fileName"));
            map.setCached(key, json.getBoolean("downloaded"));
            map.setIntAndStatus(key, json.getInt("position"), CacheItem.CacheState.valueOf(json.getString("state")));
        }
        return map;
    }
}
