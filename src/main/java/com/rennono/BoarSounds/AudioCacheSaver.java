/*
 * Turns a registered cache map into its JSON file. onStartCommand enters the foreground before the
 * intent is queued, and onHandleIntent later fetches the map by name, writes it with write, and
 * always sends one local broadcast. write and startForegroundNotification are also used by
 * AudioCacheUpdater, so both services share one file format and one notification.
 */
package com.rennono.BoarSounds;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.getCacheMap) into the app's
 * files under that name, on its worker thread, and broadcasts SAVED or ERROR with the name. A
 * name with no registered map is an ERROR. The file is UTF-8 JSON:
 * {"version":1,"items":[{"key":"http://host/boar.mp3","fileName":"boar.mp3","downloaded":true,
 * "state":"DOWNLOADED","position":0}, ...]}, with the items oldest first.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Written into every file as "version".
     */
    private static final int FORMAT_VERSION = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts this service with startForegroundService, so on Android O and later
     * it must go into the foreground promptly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification comes before super queues the intent, so the foreground call is made
        // right away and does not wait for earlier queued work.
        startForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // ERROR is the default, so a missing map and a failed write both report the same action.
        String action = AudioCacheService.SAVER_BROADCAST_ERROR;
        // The map is looked up when the intent is handled, not when it was queued, so the file
        // gets the map's latest items.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map != null) {
            try {
                write(this, fileName, map);
                action = AudioCacheService.SAVER_BROADCAST_SAVED;
            } catch (IOException | JSONException exception) {
                exception.printStackTrace();
            }
        }
        Intent result = new Intent();
        result.setAction(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Replaces the app's file fileName with the map's items, in the format described above.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // The snapshot is one locked copy, so the file matches a single moment even while the main
        // thread keeps changing the map.
        List<Map.Entry<String, CacheItem>> entries = map.snapshot();
        JSONArray items = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("key", entry.getKey());
            json.put("fileName", item.fileName);
            json.put("downloaded", item.downloaded);
            // The enum constant's name is what AudioCacheLoader passes to valueOf, so renaming a
            // CacheState constant makes older files fail to load.
            json.put("state", item.state.name());
            json.put("position", item.position);
            items.put(json);
        }
        JSONObject root = new JSONObject();
        root.put("version", FORMAT_VERSION);
        root.put("items", items);
        // The whole JSON text is built before the file is opened, so a JSONException leaves the
        // old file untouched. MODE_PRIVATE replaces any existing contents.
        Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
        try {
            writer.write(root.toString());
        } finally {
            writer.close();
        }
    }

    /**
     * Puts service into the foreground on Android O and later, with a quiet notification on
     * AudioCacheService's "audio_cache" channel. The notification goes when the service stops.
     */
    static void startForegroundNotification(Service service) {
        // Before Android O nothing is shown, and the service runs as a plain background service.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(
                    service, AudioCacheService.NOTIFICATION_CHANNEL_ID).
                    setContentTitle(service.getString(R.string.audio_cache_saving)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_notify_sync).
                    setOnlyAlertOnce(true).
                    setShowWhen(false).
                    build();
            // The saver and the updater use the same notification id, so they show one
            // notification, not two.
            service.startForeground(R.id.audio_cache_file_notification, notification);
        }
    }
}
