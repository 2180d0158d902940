/*
 * Runs the audio cache as an Android service: it owns the current AudioCacheMap and its file name,
 * starts the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services, and
 * hears back from them through four inner receivers registered on the LocalBroadcastManager in
 * onCreate. Each outcome is relayed to the app as this service's own local broadcasts. Downloads
 * share two pieces of state, the pendingDownloads set and the activeDownloads counter: download
 * raises the counter and the foreground notification, and each finished, cancelled or failed
 * tracked download lowers it, saving changed data and leaving the foreground when it reaches zero.
 * Saves and loads are kept from overlapping by savingName, loadingName and pendingLoadName, while
 * lastChangeTime, lastSaveTime and saveStartTime decide whether a save is needed. Maps are also
 * kept in a static registry keyed by cache file name, so a name passed in an intent can be
 * resolved to its map.
 */
package com.rennono.BoarSounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides the intent actions handled in onStartCommand, the public final methods below give bound
 * clients direct access to the current map, and each of them falls back to an empty result once
 * onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Holds the keys whose downloads this service is tracking. It is null rather than empty
     * whenever nothing is pending: every removal below resets it to null once it empties, and
     * isPending treats null as "not pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Counts the active downloads that hold the foreground notification. Every decrement clamps it
     * at zero, and the step that brings it to zero also triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Built lazily by getNotificationBuilder and then reused, so progress updates keep the same
     * title, icon and flags and change only the text and bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Handles the FileDownloader broadcasts. A broadcast is acted on when it is tagged with the
     * current cache file name, or when the current map already knows the URI. DOWNLOADED
     * broadcasts that belong to another cache file are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
            // A missing file name counts as "not current", so the URI must then be found in
            // cacheMap before anything is done.
            final boolean isCurrentMap = (cacheFileName != null && cacheFileName.equals(currentName));
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // An empty or missing URI is ignored. The key is recorded as pending here, which
                // also covers downloads this service learns about only through the broadcast.
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentMap || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    // Intent to broadcast
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // On a finished download, the item is marked cached and DOWNLOADED. The autoplay
            // PendingIntent, if one was sent, is fired before any bookkeeping is done.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentMap || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent pendingAutoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingAutoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException. It is
                                    // swallowed so that the pending set, the counter and the
                                    // broadcast below still run.
                                    pendingAutoplayIntent.send();
                                } catch (PendingIntent.CanceledException cancelledException) {
                                    // Nothing to do
                                }
                            }
                        }
                        // This is worked out before the key is removed from pendingDownloads,
                        // because after the removal isPending would be false for every key. For
                        // example, a download tagged with another cache file that was never
                        // recorded here is untracked and leaves activeDownloads alone.
                        final boolean untracked = ((!isCurrentMap) && (!isPending(fromUri)));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Intent to broadcast
                        broadcastDownloaded(fromUri, toPath);
                        // Only tracked downloads give back their count. When the last one ends,
                        // changed data is saved and stopForeground(true) removes the download
                        // notification.
                        if (!untracked) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This block sits outside the contains check, so a download for another cache
                    // file is forwarded even when the current map doesn't know its URI. The
                    // updater needs the cache file name, the key and the path to be non-empty.
                    if (!isCurrentMap) {
                        // Let AudioCacheUpdater record the download in the cache
                        // file it belongs to.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if ((cacheFileName != null) && (!cacheFileName.isEmpty()) &&
                                (fromUri != null) && (!fromUri.isEmpty()) &&
                                (toPath != null) && (!toPath.isEmpty())) {
                            Intent serviceIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras, including the autoplay ones, are
                                // copied first. The name, key and path put after them then
                                // override any copies with the same keys.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, cacheFileName);
                            serviceIntent.putExtra(EXTRA_KEY, fromUri);
                            serviceIntent.putExtra(EXTRA_PATH, toPath);
                            // startForegroundService is used because the service is started from a
                            // receiver callback. On newer Android versions, background starts of
                            // plain services can be refused.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            // Progress only updates the shared notification; the cache map is not touched. The
            // text is reduced to the last path segment, with backslash as the fallback separator.
            // For example, "/files/audio/a1.mp3" shows as "a1.mp3" and a null path shows as "".
            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentMap || cacheMap.contains(fromUri)) {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (toPath == null) {
                            toPath = "";
                        } else {
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                toPath = toPath.substring(slash + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder().
                                setContentText(toPath).
                                setProgress((int) total, (int) progress, false).
                                build();
                        // The same id is used for the foreground notification, so this replaces it
                        // in place instead of adding a second notification.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            }
            // A cancel always marks the item CANCELLED. The download gives back its count only if
            // it is tagged with the current file or is still pending, which matches the rule used
            // for DOWNLOADED.
            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentMap || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentMap || isPending(fromUri)) {
                            // Cancel pending download
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // The downloader's error text travels on to the app in EXTRA_FILE under
            // BROADCAST_ERROR. With no text, broadcastError sends the same action with an empty
            // EXTRA_FILE.
            if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentMap || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((message != null) && (message.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Pending and counter cleanup here matches the cancel branch, so a failed
                        // download also releases the foreground notification when it is the last
                        // one.
                        if (isCurrentMap || isPending(fromUri)) {
                            // Cancel pending download
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Reacts only to broadcasts naming the file in savingName. Saves started under an earlier name
     * that have since been replaced are ignored. Every outcome clears savingName and then starts a
     * load that was deferred in pendingLoadName.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(savingName))) {
                    // lastSaveTime is the time the save was started, so that changes made while
                    // it ran still count as unsaved in hasUnsavedChanges.
                    lastSaveTime = saveStartTime;
                    // The saved file name is passed on in EXTRA_FILENAME of BROADCAST_SAVED.
                    broadcastSaved(fileName);
                    savingName = "";
                    // startLoad clears pendingLoadName itself when it launches that name. The
                    // explicit reset after it also drops the request when startLoad skipped it
                    // because the same file is already loading.
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                // Each branch returns, so one broadcast is handled by at most one action branch.
                return;
            }
            // A cancelled save leaves lastSaveTime unchanged, so the data still counts as unsaved
            // for the next saveIfChanged.
            if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(savingName))) {
                    broadcastCancelled(fileName);
                    savingName = "";
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            if (SAVER_BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(savingName))) {
                    broadcastError();
                    savingName = "";
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Holds the file being saved, or "" when no save is running. startSaver refuses a second save
     * under the same name while this is set.
     */
    private String savingName;
    /**
     * Set to System.currentTimeMillis() by each status change and each load or merge.
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set when startSaver launches the saver, and copied into lastSaveTime only when the save
     * succeeds.
     */
    private long saveStartTime;

    /**
     * Handles AudioCacheLoader broadcasts. A normal load is accepted only for the current file
     * name. A merge-and-delete load folds another file's entries into the current map.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.length() > 0)) {
                    // For a merge, the broadcast is relayed only if the loaded map was found in
                    // the registry and merged. loadingName is not cleared on this path.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (mergeAndDeleteInternal(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentName)) {
                        // At this point setCurrentKey finds the map registered under the name. If
                        // that is a different object from the current map, the current entries are
                        // merged into it and it becomes current.
                        setCurrentKey(fileName, true);
                        if (fileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        // Marking a change after a load makes the merged state count as unsaved,
                        // so the next saveIfChanged writes it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingName = "";
                    }
                }
                return;
            }
            if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(loadingName))) {
                    broadcastCancelled(fileName);
                    loadingName = "";
                }
                return;
            }
            // For a merge-and-delete request, a missing file is remembered in SharedPreferences.
            // Otherwise only the load in progress is failed and cleared.
            if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // File not found during merge and delete.  Mark the file so that in the
                    // future we will not have to request it be loaded
                    markNotFound(AudioCacheService.this, fileName);
                } else if ((fileName != null) && (fileName.equals(loadingName))) {
                    broadcastError();
                    loadingName = "";
                }
                return;
            }
            // Errors from merge-and-delete loads are dropped without a broadcast. Errors for the
            // load in progress are reported and clear loadingName.
            if (LOADER_BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if ((fileName != null) && (fileName.equals(loadingName))) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingName;

    /**
     * Handles AudioCacheUpdater broadcasts, which report downloads written into a cache file other
     * than the current one. Only keys still in pendingDownloads give back their activeDownloads
     * count.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay is fired here as well, because the updater receives the
                    // downloader's extras, autoplay ones included, through the forwarded intent.
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendingAutoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingAutoplayIntent != null) {
                            try {
                                pendingAutoplayIntent.send();
                            } catch (PendingIntent.CanceledException cancelledException) {
                                // Nothing to do
                            }
                        }
                    }
                    // Whether or not the key was tracked, the app gets BROADCAST_DOWNLOADED. Only
                    // a tracked key also releases its pending entry and count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Intent to broadcast
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Intent to broadcast
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // A key that isn't pending is ignored, so an updater cancel can't lower the
                // counter twice for a download the downloader receiver already settled.
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    // Cancel pending download
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    // Cancel pending download
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The extras and actions use a different prefix from the broadcast names below, so a filter
     * built on one prefix will not match the other.
     */
    public static final String AUDIO_CACHE_EXTRA_PREFIX = "com.example.BoarSounds.extra.";
    public static final String AUDIO_CACHE_ACTION_PREFIX = "com.example.BoarSounds.AudioCache.action.";
    /**
     * AUDIO_CACHE_PREFS names the SharedPreferences file for not-found marks. Each mark's key is
     * AUDIO_CACHE_NOT_FOUND_PREFIX followed by the cache file name; for example, file "b2" is
     * stored as "notfound_b2".
     */
    public static final String AUDIO_CACHE_PREFS = "AudioCacheService";
    public static final String AUDIO_CACHE_NOT_FOUND_PREFIX = "notfound_";
    // Actions
    public static final String ACTION_START = AUDIO_CACHE_ACTION_PREFIX + "START";
    public static final String ACTION_DOWNLOAD = AUDIO_CACHE_ACTION_PREFIX + "DOWNLOAD";
    public static final String ACTION_SAVE_CACHE = AUDIO_CACHE_ACTION_PREFIX + "SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = AUDIO_CACHE_ACTION_PREFIX + "LOAD_CACHE";
    public static final String ACTION_SET_ITEM = AUDIO_CACHE_ACTION_PREFIX + "SET_ITEM";
    public static final String ACTION_DELETE = AUDIO_CACHE_ACTION_PREFIX + "DELETE";
    /**
     * Read only by ACTION_SAVE_CACHE. When it is true, the save is skipped unless
     * hasUnsavedChanges reports newer changes.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = AUDIO_CACHE_EXTRA_PREFIX + "ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = AUDIO_CACHE_EXTRA_PREFIX + "OVERWRITE";
    public static final String EXTRA_AUTOPLAY = AUDIO_CACHE_EXTRA_PREFIX + "AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = AUDIO_CACHE_EXTRA_PREFIX + "AUTOPLAY_INTENT";
    /**
     * Marks loader broadcasts that answer a merge-and-delete request; the loader receiver reads
     * it.
     */
    static final String EXTRA_MERGE_AND_DELETE = AUDIO_CACHE_EXTRA_PREFIX + "MERGE_AND_DELETE";
    static final String EXTRA_FILENAME = AUDIO_CACHE_EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FROM_URI = AUDIO_CACHE_EXTRA_PREFIX + "FROM_URI";
    private static final String BROADCAST_PREFIX = "com.sampledev.BoarSounds.AudioCache.broadcast.";
    /**
     * The public broadcasts below are sent only through LocalBroadcastManager, so only receivers
     * in this process get them.
     */
    public static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";
    public static final String EXTRA_STATUS = AUDIO_CACHE_EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILE = AUDIO_CACHE_EXTRA_PREFIX + "FILE";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String EXTRA_TO_PATH = AUDIO_CACHE_EXTRA_PREFIX + "TO_PATH";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_ERROR_MESSAGE = AUDIO_CACHE_EXTRA_PREFIX + "ERROR_MESSAGE";
    /**
     * Tags a download with the cache file name that was current when it started. The downloader
     * receiver compares it with currentName to tell the current map's downloads from those of
     * other files.
     */
    static final String AUDIO_CACHE_FILENAME_EXTRA = AUDIO_CACHE_EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    // Extras shared with the downloader and the updater
    static final String EXTRA_KEY = AUDIO_CACHE_EXTRA_PREFIX + "KEY";
    static final String EXTRA_PATH = AUDIO_CACHE_EXTRA_PREFIX + "PATH";
    static final String EXTRA_PROGRESS_BYTES = AUDIO_CACHE_EXTRA_PREFIX + "PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = AUDIO_CACHE_EXTRA_PREFIX + "TOTAL_BYTES";
    static final String EXTRA_ACCEPT_HEADER = AUDIO_CACHE_EXTRA_PREFIX + "ACCEPT_HEADER";
    static final String EXTRA_TIMESTAMP = AUDIO_CACHE_EXTRA_PREFIX + "TIMESTAMP";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = AUDIO_CACHE_EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    // Broadcasts and actions of the helper services
    private static final String DOWNLOADER_BROADCAST_PREFIX = "com.sampledev.BoarSounds.FileDownloader.broadcast.";
    static final String DOWNLOADER_BROADCAST_DOWNLOADED = DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADED";
    static final String DOWNLOADER_BROADCAST_DOWNLOADING = DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADING";
    static final String DOWNLOADER_BROADCAST_PROGRESS = DOWNLOADER_BROADCAST_PREFIX + "PROGRESS";
    static final String DOWNLOADER_BROADCAST_CANCELLED = DOWNLOADER_BROADCAST_PREFIX + "CANCELLED";
    static final String DOWNLOADER_BROADCAST_ERROR = DOWNLOADER_BROADCAST_PREFIX + "ERROR";
    private static final String SAVER_BROADCAST_PREFIX = "com.sampledev.BoarSounds.AudioCacheSaver.broadcast.";
    static final String SAVER_BROADCAST_SAVED = SAVER_BROADCAST_PREFIX + "SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = SAVER_BROADCAST_PREFIX + "CANCELLED";
    static final String SAVER_BROADCAST_ERROR = SAVER_BROADCAST_PREFIX + "ERROR";
    private static final String LOADER_BROADCAST_PREFIX = "com.sampledev.BoarSounds.AudioCacheLoader.broadcast.";
    static final String LOADER_BROADCAST_LOADED = LOADER_BROADCAST_PREFIX + "LOADED";
    static final String LOADER_BROADCAST_FILE_NOT_FOUND = LOADER_BROADCAST_PREFIX + "FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = LOADER_BROADCAST_PREFIX + "CANCELLED";
    static final String LOADER_BROADCAST_ERROR = LOADER_BROADCAST_PREFIX + "ERROR";
    private static final String UPDATER_BROADCAST_PREFIX = "com.sampledev.BoarSounds.AudioCacheUpdater.broadcast.";
    static final String UPDATER_BROADCAST_SAVED = UPDATER_BROADCAST_PREFIX + "SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = UPDATER_BROADCAST_PREFIX + "CANCELLED";
    static final String UPDATER_BROADCAST_ERROR = UPDATER_BROADCAST_PREFIX + "ERROR";
    /**
     * This is the action of the intent the downloader receiver sends to AudioCacheUpdater for
     * downloads belonging to another cache file.
     */
    static final String UPDATER_ACTION_SET_DOWNLOADED = "com.sampledev.BoarSounds.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * One id serves both the channel created in onCreate on Android O and later and the
     * NotificationCompat.Builder.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    // Defaults
    static int defaultCacheSize() {
        return 1024;
    }
    /**
     * Static, so registered maps outlive any one instance of the service within the process. It is
     * created lazily as a ConcurrentHashMap, so lookups can run on other threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null or empty name is ignored. A null map removes the entry for the name, and a non-null
     * map replaces any earlier one.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * is unknown.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap cacheMap = null;
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
            cacheMap = cacheMaps.get(fileName);
        }
        return cacheMap;
    }
    /**
     * fileName must not be null, since length() is called on it directly. An empty name returns
     * false without reading preferences.
     */
    static boolean isMarkedNotFound(android.content.Context context, String fileName) {
        boolean isMarked = false;
        if (fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AUDIO_CACHE_PREFS, MODE_PRIVATE);
            if (preferences != null) {
                String key = AUDIO_CACHE_NOT_FOUND_PREFIX + fileName;
                isMarked = preferences.getBoolean(key, false);
            }
        }
        return isMarked;
    }
    /**
     * apply() stores the mark in memory at once and writes it to disk in the background. A null or
     * empty name is ignored.
     */
    private static void markNotFound(android.content.Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences(AUDIO_CACHE_PREFS, MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor!= null) {
                    String key = AUDIO_CACHE_NOT_FOUND_PREFIX + fileName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Set in onCreate. Every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Each map this service adopts gets this listener, so deletions the map performs itself are
     * reported as BROADCAST_DELETED or as an error naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean okay) {
            if (okay) {
                // Intent to broadcast
                broadcastDeleted(key, path);
            } else {
                // Intent to broadcast deletion failure
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The current map. It is replaced by setCurrentKey and mergeAndDeleteInternal and set to null
     * in onDestroy. The one built here has no status listener until onCreate attaches one.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Stays "" until setCurrentKey runs. While it is empty, saveIfChanged does nothing, because
     * startSaver needs a non-empty name.
     */
    String currentName = "";
    private StatusListener statusListener;
    /**
     * Every status change of the current map goes through here. It stamps lastChangeTime, which is
     * what makes hasUnsavedChanges true, broadcasts the state name with the key in EXTRA_FILE, and
     * then calls the optional extra listener.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            // Intent to broadcast
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);
            // The field is read into a local once, so the null check and the call use the same
            // listener even if the field changes in between.
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Holds a load waiting for a save to finish, or "". The saver receiver starts it, and
     * startLoad clears it when it launches the same name.
     */
    private String pendingLoadName = "";
    /**
     * The ArraySet is created on first use. Adding a key that is already present changes nothing,
     * so repeated DOWNLOADING broadcasts still leave one entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * A null key or a null set gives false, so callers need no null checks of their own.
     */
    final boolean isPending(String fromUri) {
        return ((pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri)));
    }

    /**
     * Every call adds one active download. The matching decrement happens in the receivers when
     * that download ends, or in download when none was started.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        // Calling this again while already in the foreground replaces the notification under the
        // same id. The count is what decides when stopForeground runs.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The builder is shared, so the text set by the last caller stays until the next one changes
     * it; download sets "" and progress sets the file name. setOnlyAlertOnce keeps progress
     * updates from alerting again, and setOngoing keeps the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), NOTIFICATION_CHANNEL_ID);
            notificationBuilder.
                setContentTitle(getString(R.string.status_downloading)).
                setCategory(NotificationCompat.CATEGORY_SERVICE).
                setSmallIcon(android.R.drawable.stat_sys_download).
                setTicker("").
                setOnlyAlertOnce(true).
                setOngoing(true).
                setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Each broadcast helper adds CATEGORY_DEFAULT, so it reaches receivers whose filters list that
     * category.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        // Intent to broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        // Intent to broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Intent to broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        // Intent to broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The file name is put in EXTRA_FILENAME, matching BROADCAST_SAVED and BROADCAST_LOADED, which
     * are also about cache files.
     */
    final void broadcastCancelled(String fromUri) {
        // Intent to broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends BROADCAST_ERROR with an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE, for failures that
     * have no key or text to report.
     */
    final void broadcastError() {
        // Intent to broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends BROADCAST_ERROR with both the item key and the text, for example the "unable to delete
     * file" message built by deleteItem and the delete listener.
     */
    final void broadcastErrorMessage(String fromUri, String error) {
        // Intent to broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fromUri) {
        // Intent to broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fromUri) {
        // Intent to broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public android.os.IBinder onBind(android.content.Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance. Bound clients call the
        // public methods on it directly, not through intents.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(android.content.Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    /**
     * If no map is registered under key, a fresh empty map becomes current, is registered, and is
     * loaded. The previous map is not merged in that case. When the LOADED broadcast later calls
     * this again with load true, the registered map is found, and the current map's entries are
     * merged into it if it is a different object.
     */
    final void setCurrentKey(String key, boolean load) {
        AudioCacheMap temp = getCacheMap(key);
        if (temp == null) {
            // If cache isn't loaded already, allocate new and start loading
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusChangeListener;
            // The new map is registered before the load starts, so the name resolves to a map at
            // once, even before the loader finishes.
            registerCacheMap(key, cacheMap);
            startLoad(key);
        } else {
            // If cache is loaded, then merge if requested then set as current
            temp.deleteListener = deleteListener;
            temp.statusListener = statusChangeListener;
            if ((load) && (cacheMap != null) && (temp != cacheMap)) {
                temp.merge(cacheMap);
            }
            cacheMap = temp;
        }
        // currentName changes only after cacheMap does. The loader and downloader receivers
        // compare incoming names with it.
        currentName = key;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O (API 26) onward. IMPORTANCE_LOW with lights,
        // vibration and badge off keeps download progress quiet, and VISIBILITY_SECRET hides it on
        // the lock screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel audioDownloads = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            audioDownloads.setLockscreenVisibility(Notification.
                    VISIBILITY_SECRET);
            audioDownloads.setShowBadge(false);
            audioDownloads.enableLights(false);
            audioDownloads.enableVibration(false);
            notificationManager.createNotificationChannel(audioDownloads);
        }
        // AudioCacheMap.EMPTY is treated like null, so the service always starts with a map it can
        // change, and the status listener is attached to it.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusChangeListener;
        // Each receiver is created and registered only if its field is null. onDestroy resets the
        // fields, so a later onCreate registers fresh receivers.
        if (downloaderReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingName = "";
            }
        }
        if (loaderReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingName = "";
            }
        }
        if (updaterReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no helper broadcast arrives while the service is
     * being torn down. saveIfChanged still runs before cacheMap is cleared, because startSaver
     * needs the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // The map can stay in the static registry after the service is gone, so its listeners
            // are detached to stop it calling back into this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Saves under currentName. When currentName is empty, or a save with that name is already
     * running, startSaver does nothing.
     */
    private void saveIfChanged() {
        final boolean hasChanges = hasUnsavedChanges();
        if (hasChanges) {
            startSaver(currentName, cacheMap);
        }
    }

    /**
     * The comparison is strict. For example, with a change at 150 and a completed save started at
     * 120, lastSaveTime becomes 120 and the data is still unsaved. A change stamped at exactly 120
     * counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(android.content.Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        // Both the intent and its action must be non-null, since getAction and equals are called
        // on them without checks. Actions that don't match any branch fall through to the return.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do
        }  else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty EXTRA_FILENAME falls back to currentName. If both are empty,
            // startSave receives the empty name and does nothing.
            if (((filename == null) || (filename.length() == 0)) &&
                ((currentName != null) && (currentName.length() > 0))) {
                filename = currentName;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if ((!onlyIfChanged) || hasUnsavedChanges()) {
                startSave(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0)) &&
                    ((currentName != null) && (currentName.length() > 0))) {
                filename = currentName;
            }
            // Loading the current file again is skipped by startLoad if that same name is already
            // loading.
            startLoad(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The downloader's PendingIntent is passed through unchanged, so the downloader or
            // updater receiver can fire it once the file is in place.
            PendingIntent pendingAutoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, pendingAutoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }
        // START_NOT_STICKY means Android won't recreate the service just to deliver a null intent
        // after killing it.
        return Service.START_NOT_STICKY;
    }

    final void startSave(String name) {
        startSaver(name, cacheMap);
    }

    /**
     * A save starts only for a non-empty name and a non-null map, and only if that name isn't
     * already being saved. A different name replaces savingName, so the earlier save's result
     * broadcast is then ignored by the saver receiver.
     */
    private void startSaver(String name, AudioCacheMap map) {
        if ((name != null) && (name.length() > 0) && (map != null) && (!name.equals(savingName))) {
            android.content.Intent intent = new android.content.Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is published in the static
            // registry under that name before the saver is started.
            registerCacheMap(name, map);
            intent.putExtra(EXTRA_FILENAME, name);
            savingName = name;
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A name already being loaded is skipped. Unlike the saver, the loader is started with plain
     * startService.
     */
    final void startLoad(String name) {
        if ((name != null) && (name.length() > 0) && (!name.equals(loadingName))) {
            android.content.Intent intent = new android.content.Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, name);
            loadingName = name;
            startService(intent);
            if (name.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * Needs a name other than currentName whose map is registered, and returns false otherwise.
     * The current map's entries are merged into the loaded map, which then becomes current and is
     * re-registered under currentName. The file with that name is deleted asynchronously, marked
     * not found, and dropped from the registry.
     */
    boolean mergeAndDeleteInternal(String fileName) {
        boolean isReady = false;
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(currentName))) {
            AudioCacheMap temp = getCacheMap(fileName);
            if (temp != null) {
                isReady = true;
                temp.deleteListener = deleteListener;
                temp.statusListener = statusChangeListener;
                if ((temp != cacheMap) && (cacheMap != null)) {
                    temp.merge(cacheMap);
                }
                cacheMap = temp;
                // After this, currentName resolves to the merged map. The old name's entry is
                // removed further down, so only currentName points at it.
                registerCacheMap(currentName, cacheMap);
                // Delete merged file now if exists
                File deleting = getFileStreamPath(fileName);
                final String path = deleting.getAbsolutePath();
                if (deleting.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            // Result is not needed
                        }
                    }).execute(path);
                }
                // Mark the file not found as it was just deleted.
                markNotFound(this, fileName);
                if ((fileName.length() > 0) && (cacheMaps != null)) {
                    cacheMaps.remove(fileName);
                }
            }
        }
        return isReady;
    }

    /**
     * Like the other public getters, this returns a neutral value ("" here) when cacheMap is null.
     */
    public final String getCacheDirectory() {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getDirectory();
        }
        return path;
    }

    /**
     * CacheItem.empty() stands in for a missing map, so callers never get null from this path.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String key) {
        boolean itemFound = false;
        if (cacheMap != null) {
            itemFound = cacheMap.contains(key);
        }
        return itemFound;
    }

    public final boolean isItemCached(String key) {
        boolean allCached = false;
        if (cacheMap != null) {
            allCached = cacheMap.isCached(key);
        }
        return allCached;
    }

    public final String getItemPath(String key) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(key);
        }
        return path;
    }

    public final String getItemName(String key) {
        String name = "";
        if (cacheMap != null) {
            name = cacheMap.getName(key);
        }
        return name;
    }

    /**
     * A key that is already pending returns true without starting anything. Otherwise the
     * foreground notification is raised and counted first. Then either an existing cached file is
     * reported, or a download is queued when the network is available. Whatever started no
     * download gives its count back at the end.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingAutoplayIntent) {
        boolean isSuccess;
        if (isPending(key)) {
            isSuccess = true;
        } else {
            Notification notification = getNotificationBuilder().
                    setContentText("").
                    build();
            // The notification is raised even when the item turns out to be cached. For example,
            // with the counter at 0, a cache hit makes it 1 here and then 0 again below, which
            // runs saveIfChanged and stopForeground.
            startForegroundNotification(notification);
            isSuccess = false;
            if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
                // With overwrite false, a cached item is reused only if its file still exists. A
                // cached entry whose file is gone falls through to a fresh download.
                if ((overwrite == false) && (cacheMap.isCached(key))) {
                    // Use and broadcast existing
                    String path = cacheMap.getPath(key);
                    if (new File(path).exists()) {
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        // Broadcast already in cache so nothing more to do
                        broadcastAlreadyInCache(key, path);
                        isSuccess = true;
                    }
                }
                if ((isSuccess == false) && (NetworkUtils.isAvailable())) {
                    // Actually download
                    cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                    // mkdirs creates any missing parent folders and returns false if they already
                    // exist; its result isn't needed, since the downloader writes to the path.
                    File dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();
                    // The local name is stored before getPath is read, so the path sent to the
                    // downloader uses this new name.
                    String local = cacheMap.createLocalName(key);
                    cacheMap.setLocalName(key, local);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra(EXTRA_FROM_URI, key);
                    downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(key));
                    downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Tagging the download with the current file name lets the receiver tell later
                    // whether the map has been switched in the meantime.
                    downloadIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentName);
                    downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (pendingAutoplayIntent != null) {
                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingAutoplayIntent);
                    }
                    // The downloader always gets overwrite false. The caller's overwrite flag only
                    // decides whether the cached copy is reused above.
                    downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                    java.util.ArrayList<String> unacceptable = new java.util.ArrayList<String>();
                    unacceptable.add("text/html");
                    downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                    startService(downloadIntent);
                    // The key becomes pending only after the downloader has been started. This is
                    // what keeps the cleanup below from releasing the count for a queued download.
                    addPendingDownload(key);
                    isSuccess = true;
                }
            }
            // No download was started: the active count and notification are released again.
            if (!isPending(key)) {
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
        return isSuccess;
    }

    /**
     * Calls download without overwrite, autoplay or a PendingIntent.
     */
    public final boolean downloadSimple(String key) {
        final boolean isOverwrite = false;
        final boolean isAutoplay = false;
        boolean isSuccess = download(key, isOverwrite, isAutoplay, null);
        return isSuccess;
    }

    /**
     * Returns true when the item was cached and NetworkUtils reports a network. The result of the
     * file deletion itself arrives later as BROADCAST_DELETED or BROADCAST_ERROR from the
     * callback.
     */
    public final boolean deleteItem(final String key) {
        boolean isSuccess = false;
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (NetworkUtils.isAvailable()) {
                // Delete local
                if (cacheMap.isCached(key)) {
                    final String path = cacheMap.getPath(key);
                    if ((path != null) && (path.length() > 0)) {
                        if (new File(path).exists()) {
                            // FileDeleteTask deletes the file asynchronously. The callback resets
                            // the cached flag and the READY status only after a confirmed
                            // deletion.
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        // Mark as no longer cached
                                        cacheMap.setCached(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // Still mark as not cached if file isn't found
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    isSuccess = true;
                }
            }
        }
        return isSuccess;
    }

    /**
     * Each setter below writes to the current map only; when cacheMap is null it does nothing.
     */
    public final void setItemInt(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setInt(key, value);
        }
    }

    public final void setItemIntAndStatus(String key, int value, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setIntAndStatus(key, value, status);
        }
    }

    /**
     * Despite its name, this sets the cached flag through setCached.
     */
    public final void setItemFlag(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setCached(key, value);
        }
    }

    /**
     * The status change reaches statusChangeListener through the map, which stamps lastChangeTime
     * and sends BROADCAST_STATUS_CHANGE.
     */
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }


}
