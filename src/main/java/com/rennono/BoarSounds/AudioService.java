/*
 * Runs audio playback as a service that is both started with command intents and bound by a
 * screen. onStartCommand turns each intent into play, pause, stop or a track move. Every track
 * change goes through startTrack, which builds a fresh MediaPlayer, and the player callbacks then
 * either move on or fail. The service keeps its state in its own fields, and setState copies it
 * into the current Playlist's playerState. Playlists loaded on another thread reach the service
 * through the static instance, and its main-thread Handler runs them before playlistArrived
 * touches any field.
 */
package com.rennono.BoarSounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer, driven by PLAY, PAUSE, STOP, PREV and NEXT
 * intents and read by a bound screen. Every state change is reported through local broadcasts.
 * All playback runs on the main thread, where the MediaPlayer callbacks arrive as well.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The names travel in STATE_CHANGED broadcasts and are read back with valueOf.
     */
    public enum PlayerState {Stopped, Preparing, Playing, Paused}

    /**
     * onStartCommand compares actions with equals, so an intent whose action differs from these
     * strings by one character is ignored.
     */
    private static final String ACTION_PREFIX = "com.example.BoarSounds.audio.action.";
    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String EXTRA_PREFIX = "com.example.BoarSounds.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    /**
     * Carries a PendingIntent that PLAY sends to have its playlist loaded when the service does
     * not hold it.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String BROADCAST_PREFIX = "com.example.BoarSounds.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * The download cache file that the playlist screen shares with this service.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * The running service, set in onCreate and cleared in onDestroy. The playlist manager reaches
     * it from its worker thread, hence volatile.
     */
    private static volatile AudioService instance;

    /**
     * Where a new track starts, in milliseconds, when shouldResume is set. Read once by the next
     * track that starts, then reset to 0.
     */
    public int playlistCursor;
    /**
     * Set by setShouldResume and cleared by onPrepared for every track that starts, so it applies
     * to one track only.
     */
    private boolean shouldResume;
    /**
     * Bound to the main looper rather than the creating thread, so takeOver's posts run where
     * onStartCommand and the player callbacks run, and the fields need no lock.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * Starts as Stopped; stop() broadcasts only when the state actually changes from this.
     */
    private PlayerState state = PlayerState.Stopped;
    /**
     * Kept from the last intent that carried PLAYER_TYPE and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    private Playlist playlist;
    /**
     * The track the player holds; null while stopped.
     */
    private AudioItem currentItem;
    /**
     * Only the stream branch of startTrack sets this true. A remote item played from the cache
     * leaves it false.
     */
    private boolean streaming;
    /**
     * A PLAY that waits for its playlist to be loaded: the playlist id, the track index and title.
     */
    private boolean waitingForPlaylist;
    private String pendingPlaylistId;
    /**
     * These keep their values after the wait ends; only waitingForPlaylist says whether they still
     * apply.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    /**
     * Called by the playlist manager on its worker thread once a saved playlist is loaded. A
     * running service that waits for this list plays the waiting track from it; one that plays
     * the same list takes it over.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        takeOver(playlist);
    }

    /**
     * Called by the playlist manager on its worker thread when it has rebuilt a playlist, with
     * the list as it was before. It is handled like a loaded list.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        takeOver(playlist);
    }

    /**
     * Reads instance once into a local, so the null check and the post use the same service. With
     * no running service, or a null list, the list is dropped.
     */
    private static void takeOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published only after broadcastManager is set, because takeOver may reach the service
        // from another thread as soon as the volatile write is visible.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Clears the field only if it still points here, so a newer service that replaced this one
        // stays reachable.
        if (instance == this) {
            instance = null;
        }
        // Pending takeOver posts are dropped before the player is released, so no playlist arrives
        // while stop runs.
        handler.removeCallbacksAndMessages(null);
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * START only starts the service. PLAY plays the track at TRACK_INDEX; when it names a
     * playlist the service does not hold, the PLAYLIST_LOAD_INTENT is sent and the track plays
     * once that list arrives through onPlaylistLoaded.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Any command that carries PLAYER_TYPE updates playerType, even PAUSE or STOP; without
            // it the previous value stays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                String title = intent.getStringExtra(EXTRA_TITLE);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // A load is requested only when the PLAY brought a load intent and the held list
                // is missing or has another id. Example: the service holds list "a" and PLAY names
                // "b" with a load intent, so it stores "b", the index and the title, then sends
                // the intent.
                if (loadIntent != null && (playlist == null || !ObjectUtils.equal(playlist.id, playlistId))) {
                    waitingForPlaylist = true;
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    pendingTitle = title;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // If the load intent was cancelled, the wait is dropped and the PLAY is
                        // lost without any broadcast.
                        waitingForPlaylist = false;
                    }
                } else {
                    waitingForPlaylist = false;
                    // With no playlist held, play returns at once, so a PLAY before any list is
                    // set does nothing.
                    play(findTrack(playlist, index, title));
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                waitingForPlaylist = false;
                stop();
            } else if (ACTION_PREV.equals(action)) {
                // PREV and NEXT move the playlist's index first and restart only when it moved.
                // startTrack always starts afresh, even from a paused track.
                if (playlist != null && playlist.previous()) {
                    startTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    startTrack(playlist.getCurrentIndex());
                }
            }
        }
        // The service is not recreated after the system kills it; playback needs a fresh PLAY.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * A track that is being prepared counts as playing, since play was asked for.
     */
    public boolean isPlaying() {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * Whether the current track is a remote file played as it arrives, rather than from the
     * assets, a file or the download cache.
     */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or the no-track text while there is none.
     */
    public String getNowPlayingText() {
        // An empty title falls back to the no-track text like a missing one.
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    /**
     * The playback position in milliseconds, or -1 unless playing or paused.
     */
    public int getPosition() {
        // Preparing and Stopped both give -1, because the player has no usable position before it
        // is prepared.
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * The track's length in milliseconds, or -1 unless playing or paused.
     */
    public int getDuration() {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            return player.getDuration();
        }
        return -1;
    }

    /**
     * Moves a playing or paused track to the position in milliseconds and broadcasts it.
     */
    public void seekTo(int position) {
        // Ignored while preparing or stopped. The broadcast carries the requested position, not
        // the one the player settles on.
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes the list the one that PLAY, PREV, NEXT and the end of a track work on. The same list
     * takes over the player state; the playing track goes on until the next PLAY.
     */
    public void setPlaylist(Playlist playlist) {
        if (playlist != null && playlist.isSameAs(this.playlist)) {
            // Only a list counted as the same as the held one takes the player's state; any other
            // list keeps its own until setState writes to it.
            playlist.playerState = state;
        }
        this.playlist = playlist;
    }

    /**
     * Whether the next track that starts begins at playlistCursor rather than at 0.
     */
    public void setShouldResume(boolean shouldResume) {
        this.shouldResume = shouldResume;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * A list that a waiting PLAY asked for is played from; the same list as the one playing
     * replaces it, with its current index moved to the playing track.
     */
    private void playlistArrived(Playlist loaded) {
        // The wait is cleared before play, so a later copy of the same list falls through to the
        // takeover branch.
        if (waitingForPlaylist && ObjectUtils.equal(pendingPlaylistId, loaded.id)) {
            waitingForPlaylist = false;
            setPlaylist(loaded);
            play(findTrack(loaded, pendingTrackIndex, pendingTitle));
        } else if (playlist != null && playlist != loaded && playlist.isSameAs(loaded)) {
            if (currentItem != null) {
                for (int i = 0; i < loaded.size(); i++) {
                    // Without a match, loaded keeps whatever current index it came with.
                    if (AudioItem.matches(currentItem, loaded.getItem(i))) {
                        loaded.setCurrentIndex(i);
                        break;
                    }
                }
            }
            // No player call is made here, so the playing track goes on, now belonging to loaded.
            loaded.playerState = state;
            playlist = loaded;
        }
    }

    /**
     * The index of the track to play: the given one, unless a title is given that another track
     * of the list carries instead.
     */
    private static int findTrack(Playlist list, int index, String title) {
        // && binds tighter than ||, so the index stands when there is no list or title, or when
        // the index is valid and its item already has the title. Example: index 2 with title "B",
        // where item 2 is "C" and item 0 is "B", gives 0; if no item is titled "B", 2 comes back
        // unchanged.
        if (list == null || title == null || list.isValidIndex(index) && title.equals(list.getItem(index).title)) {
            return index;
        }
        for (int i = 0; i < list.size(); i++) {
            if (title.equals(list.getItem(i).title)) {
                return i;
            }
        }
        return index;
    }

    /**
     * Plays the track at index. The paused current track resumes, and a track already playing
     * or being prepared goes on. An index outside the list starts the first track in play order.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Only when the player holds this very track does play resume it or leave it be. A Stopped
        // state falls through and restarts the track.
        if (player != null && playlist.isCurrentTrack(index) && AudioItem.matches(currentItem, playlist.getItem(index))) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
                return;
            }
            if (state != PlayerState.Stopped) {
                return;
            }
        }
        // Resetting the index to -1 before next makes next pick the start of the play order.
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        startTrack(index);
    }

    /**
     * Starts the track at index afresh with a new player: from the assets, a file, the download
     * cache, or streamed from its URL. A track that cannot be opened ends in an ERROR broadcast.
     */
    private void startTrack(int index) {
        // The old player is released first, so any callback it still delivers no longer matches
        // player.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            // A missing item stops playback rather than leaving a stale currentItem.
            stop();
            return;
        }
        currentItem = item;
        streaming = false;
        // The screen receives TRACK_CHANGED, then NOW_PLAYING_TEXT_CHANGED, then STATE_CHANGED
        // with Preparing.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textIntent);
        setState(PlayerState.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder "sounds" and path "boar.mp3" open the asset "sounds/boar.mp3"; a
                // null or empty folder opens the path as it is.
                String assetPath = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + '/' + item.path : item.path;
                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // MediaPlayer leaves the descriptor to the caller, and finally closes it
                    // whether or not setDataSource succeeded.
                    descriptor.close();
                }
            } else if (item.isRemote()) {
                // A remote item that is fully downloaded plays from its cache file and is prepared
                // synchronously like a local file.
                String cachedPath = getCachedPath(item.path);
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                } else {
                    // A stream is prepared in the background; onPrepared starts it.
                    streaming = true;
                    player.setDataSource(item.path);
                    player.prepareAsync();
                    // Returning skips the synchronous prepare below, which MediaPlayer rejects on
                    // a player that is already preparing.
                    return;
                }
            } else {
                player.setDataSource(AudioItem.normalizePath(item.path));
            }
            // prepare() blocks this thread until the source is ready, and onPrepared is then
            // called by hand to start playback.
            player.prepare();
            onPrepared(player);
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any failure while opening ends as Stopped plus an ERROR broadcast; stop releases the
            // half-built player.
            fail(item);
        }
    }

    /**
     * The download cache's file for the URL, when the cache holds it and the file exists.
     */
    private static String getCachedPath(String url) {
        // No map, an unknown URL, an entry not yet cached or a file gone from disk all return
        // null, and the track then streams.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        if (cacheMap != null && cacheMap.contains(url) && cacheMap.isCached(url)) {
            String path = cacheMap.getPath(url);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Starts the prepared player. A prepare() that also reports through the listener starts it
     * only once, since the state is no longer Preparing the second time.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // A late onPrepared from a player that a skip has replaced is ignored, because it is no
        // longer player.
        if (mp != player || state != PlayerState.Preparing) {
            return;
        }
        // Example: setShouldResume(true) with playlistCursor 45000 starts the track at 45 s. A
        // cursor of 0 starts at the beginning either way.
        if (shouldResume && playlistCursor > 0) {
            player.seekTo(playlistCursor);
        }
        // Both are cleared even when no seek happened, so the resume never carries over to a later
        // track.
        shouldResume = false;
        playlistCursor = 0;
        player.start();
        setState(PlayerState.Playing);
    }

    /**
     * Moves on as the playlist's modes say: ONE_TRACK plays the same track again, and after the
     * last track play stops unless ALL_TRACKS wraps to the first.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion of a released or replaced player is ignored.
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion and advance to the next track.
        if (mp == player && currentItem != null) {
            fail(currentItem);
        }
        return true;
    }

    private void pause() {
        // Only a Playing player pauses. During Preparing the request is dropped and the track
        // still starts.
        if (player != null && state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    /**
     * Releases the player and reports Stopped with the no-track text.
     */
    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        // A stop while already stopped broadcasts nothing, so a repeated STOP, or onDestroy after
        // a stop, sends no duplicate.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
            Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
            broadcast(intent);
        }
    }

    /**
     * Stops, then broadcasts the error last so that the screen keeps showing its message.
     */
    private void fail(AudioItem item) {
        stop();
        // The path names the track when its title is missing or empty.
        String name = item.title != null && item.title.length() > 0 ? item.title : item.path;
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play, name));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            // The field is nulled so that getPosition, seekTo and pause see no player.
            player.release();
            player = null;
        }
    }

    /**
     * Sets the state on the service and its playlist and broadcasts it with the player type.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every category on an intent must appear in a receiver's filter for it to match, so
        // receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
