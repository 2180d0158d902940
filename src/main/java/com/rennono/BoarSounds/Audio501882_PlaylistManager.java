/*
 * Loads, expands and saves a playlist in the background and reports each outcome to the rest of
 * the app. Work arrives as intents: LOAD reads a stored playlist, EXPAND rebuilds the current
 * playlist with tracks taken from string-array resources, SAVE writes the current playlist, and
 * CANCEL stops the work that is running. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static query methods can read progress from outside the service.
 * Results are sent as local broadcasts, and a loaded or expanded playlist is kept in a static
 * field that other classes read and set.
 */
package com.rennono.BoarSounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio501882_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static accessors; LOAD and EXPAND results replace it,
     * and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * The latest status of this instance; broadcastError and the NOT_LOADED broadcast copy its
     * name into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent in onStartCommand, and never cleared for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Handles to the running builder and storage job, kept so that onStartCommand and onDestroy
     * can cancel them from outside the worker.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.Storage loader;

    public Audio501882_PlaylistManager() {
        super("Audio501882_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for this service with a maximum age of 0, which turns off the staleness
     * check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.example.BoarSounds.Audio501882.PlaylistManager.action.LOAD", null, context,
                Audio501882_PlaylistManager.class);
        intent.putExtra("com.example.BoarSounds.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.BoarSounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading was cancelled, found nothing, was too old
     * or failed; the status then tells these cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        this.loader = new Playlist.Storage();
        Playlist loadedPlaylist = null;
        if (this.loader != null) {
            try {
                long startMilliSecs = System.currentTimeMillis();
                this.loader.load(this, filename);
                boolean cancelling = this.loader.isCancelled();
                boolean empty = this.loader.state == Playlist.Storage.State.EMPTY;
                // A cancelled or EMPTY load leaves the status at LOADING and returns null.
                if (!cancelling && !empty) {
                    // The age is measured from the moment before loading started, so time spent
                    // reading the file does not count toward it.
                    long ageMilliSecs = startMilliSecs - this.loader.timestamp;
                    // Example: with maxAge 86,400,000 ms, a timestamp 90,000,000 ms old gives
                    // STALE. A timestamp in the future gives a negative age, which is also STALE.
                    if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = new Playlist(this.loader, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException ignored) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the status that setStatus persisted, so callers outside the service can see it;
     * UNKNOWN is returned until a status has been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.example.BoarSounds.Audio501882.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String status = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            currentStatus = PlaylistStatus.valueOf(status);
        }
        return currentStatus;
    }

    /**
     * The common start of every action string this service uses.
     */
    public static String getActionPrefix() {
        return "com.example.BoarSounds.Audio501882.PlaylistManager.";
    }

    /**
     * Lets other classes install a playlist that a later SAVE or EXPAND will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio501882_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Every path that does not save reaches the end of the method, which reports ERROR_SAVING
     * together with the filename. This covers a null playlist, a null or empty filename, and an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null) {
            if (!"".equals(filename)) {
                this.setStatus(PlaylistStatus.SAVING);
                this.loader = new Playlist.Storage(playlist);
                if (this.loader != null) {
                    try {
                        this.loader.save(this, filename);
                        this.setStatus(PlaylistStatus.SAVED);
                        // The return skips the error report at the end of the method.
                        this.broadcastPlaylistSaved(filename);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates the field and the shared preferences together, so the status broadcasts and the
     * static queries agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.BoarSounds.Audio501882.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.BoarSounds.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "com.example.BoarSounds.Audio501882.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously on this worker thread, so the status is stored
                // before the next step starts.
                edit.commit();
            }
        }
    }

    /**
     * Either id may be null and is then left out. The STATUS extra carries the status the caller
     * has just set.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.BoarSounds.Audio501882.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.BoarSounds.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.example.BoarSounds.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.BoarSounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it also works without a running service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every broadcast goes through this
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save is not cut off. Only PENDING or RUNNING
        // jobs are marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.state == Playlist.Storage.State.PENDING || this.loader.state == Playlist.Storage.State.RUNNING)) {
            this.loader.state = Playlist.Storage.State.CANCELLED;
        }
        // A builder that is still pending or running is cancelled when the service goes away.
        if (this.expander != null) {
            if (this.expander.state == Playlist.PlaylistBuilder.State.PENDING
                    || this.expander.state == Playlist.PlaylistBuilder.State.RUNNING) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.BoarSounds.Audio501882.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.example.BoarSounds.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit, while createLoadIntent sends 0, which
                // means no limit.
                long maxAgeMilliSecs = intent.getLongExtra("com.example.BoarSounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMilliSecs);
                // A cancel can arrive during the load, either through the flag or by marking the
                // loader, so both are checked after loading returns.
                if (!(this.cancelled || this.loader != null && this.loader.isCancelled())) {
                    if (this.expander == null || !this.expander.isCancelled()) {
                        // The playlist becomes current before PLAYLIST_LOADED is sent, so
                        // receivers that read getCurrentPlaylist see it.
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.BoarSounds.Audio501882.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.example.BoarSounds.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.example.BoarSounds.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                        // The STATUS extra tells receivers why there is no playlist: STALE,
                        // NOT_FOUND or ERROR_LOADING, or LOADING when the stored playlist was
                        // empty.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.BoarSounds.Audio501882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("com.example.BoarSounds.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.example.BoarSounds.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                // Reached when a cancel came in during the load; any playlist that was loaded is
                // dropped.
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if ("com.example.BoarSounds.Audio501882.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist;
                String saveFilename = null;
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on the playlist already held in currentPlaylist. Without one it
                // ends with ERROR_EXPANDING and an error broadcast that has no ids.
                playlist = Audio501882_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int fileResId = intent.getIntExtra("com.example.BoarSounds.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResId = intent.getIntExtra("com.example.BoarSounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.example.BoarSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typeResId = intent.getIntExtra("com.example.BoarSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    saveFilename = intent.getStringExtra("com.example.BoarSounds.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename with the flag set still
                    // saves, and savePlaylist then reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(saveFilename)
                            && intent.getBooleanExtra("com.example.BoarSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (!this.cancelled) {
                        if (playlist != null) {
                            Resources r = this.getResources();
                            if (r != null) {
                                this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (this.expander != null) {
                                    String[] items = r.getStringArray(fileResId);
                                    String[] titles = r.getStringArray(titleResId);
                                    String[] descriptions = r.getStringArray(descResId);
                                    String[] trackTypes = r.getStringArray(typeResId);
                                    Playlist.PlaylistBuilder builder = this.expander;
                                    // The builder keeps the description, sort order, category and
                                    // last position of the source playlist, and then adds the
                                    // tracks from the four resource arrays.
                                    builder.description = playlist.description;
                                    builder.sortOrder = playlist.sortOrder;
                                    builder.category = playlist.category;
                                    builder.lastPosition = playlist.lastPosition;
                                    expandedPlaylist = builder.addTracks(items, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    // The builder may have been cancelled from the main thread while it was
                    // building.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.BoarSounds.Audio501882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.example.BoarSounds.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                            // Saving comes after the PLAYLIST_EXPANDED broadcast, so the status
                            // goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (shouldSave) {
                                this.savePlaylist(expandedPlaylist, saveFilename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
                return;
            }
            // SAVE writes whatever currentPlaylist holds, using the filename from the intent.
            if ("com.example.BoarSounds.Audio501882.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.example.BoarSounds.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.example.BoarSounds.Audio501882.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread, so CANCEL takes effect at once instead of waiting behind queued
     * intents.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Marks the running jobs as cancelled through their shared references; the worker sees
        // this at its next check.
        if (intent != null && "com.example.BoarSounds.Audio501882.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.Storage.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf stops the service, and onDestroy then cancels any job that is still pending
            // or running.
            this.stopSelf();
        }
        // The CANCEL intent is also passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
