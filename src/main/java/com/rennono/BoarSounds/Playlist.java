/*
 * Models a playlist and how it is saved. Playlist holds the items, a current index that is either
 * -1 or in range, and the play and repeat modes. next and previous walk either the list order or a
 * stored shuffle permutation. PlaylistBuilder turns parallel track arrays into a new Playlist,
 * while Storage writes one to a private JSON file or reads it back, and the Storage-based
 * constructor then adopts the loaded fields. Builder and Storage each keep a volatile state that
 * another thread can set to CANCELLED, and their long loops check it to stop early.
 */
package com.rennono.BoarSounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track and the play modes that decide which track comes
 * next.
 */
public class Playlist {
    public enum PlaylistMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlaylistKind {AUTOMATIC}

    /**
     * MANUAL is a user's step; TRACK_ENDED is the service moving on when a track finishes.
     */
    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    public String id;
    public String name;
    public String description;
    public String ownerClassName;
    public String folder;
    public String category;
    public String sourceName;
    public int sortOrder;
    public int lastPosition;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes, read only in SHUFFLE mode. order() rebuilds it whenever its
     * size no longer matches the item count.
     */
    public List<Integer> shuffleOrder;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Neither saved nor loaded by Storage, and not copied by the Storage constructor, so a
     * reloaded playlist starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * Private so that reads go through getCurrentIndex, which reports -1 for any value that has
     * fallen out of range, for example after the items shrink.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Takes over the playlist that storage has loaded.
     */
    Playlist(Storage storage, Context context) {
        Playlist loaded = storage.playlist;
        id = loaded.id;
        name = loaded.name;
        description = loaded.description;
        ownerClassName = loaded.ownerClassName;
        folder = loaded.folder;
        category = loaded.category;
        sourceName = loaded.sourceName;
        sortOrder = loaded.sortOrder;
        lastPosition = loaded.lastPosition;
        // The item and shuffle lists are shared with the loaded playlist, not copied, so a change
        // made through either object shows in both.
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        playlistMode = loaded.playlistMode;
        repeatMode = loaded.repeatMode;
        // Copied as stored; an out-of-range index from the file is hidden by getCurrentIndex
        // rather than corrected.
        currentIndex = loaded.currentIndex;
    }

    /**
     * Whether this screen's list is expanded by the playlist manager and kept in a file, rather
     * than built at once from the track arrays.
     */
    public static boolean isExpandable(Context context) {
        // Reads a boolean resource, so the answer can differ between resource configurations.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Everything the comparison of two playlists needs is loaded with the class itself.
     */
    public static void ensureLoaded() {
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range index, including -1, clears the current track instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrentTrack(int index) {
        // The -1 check stops a caller's -1 from matching when there is no current track, since
        // getCurrentIndex also returns -1 then.
        return index != -1 && index == getCurrentIndex();
    }

    public String getFileName(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.path : null;
    }

    /**
     * Same list when id and owner agree, whatever the items and modes.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    public void shuffle() {
        // Shuffles a fresh 0..size-1 list, so the result is always a permutation of the current
        // items. The old order is replaced, not reshuffled in place.
        List<Integer> order = listOrder();
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private List<Integer> listOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * The play order: shuffleOrder while shuffling, else the list order.
     */
    private List<Integer> order() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // A missing order, or one left from a different item count, is rebuilt. For three
            // items, a stored order of four entries is replaced by a new shuffle of 0, 1 and 2.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // In SEQUENTIAL mode a new identity order is built on every call, and shuffleOrder is left
        // untouched for a later switch back.
        return listOrder();
    }

    /**
     * Moves to the next track; returns false when there is none, which ends play with repeat off.
     * A track that ends under ONE_TRACK stays current.
     */
    public boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        int current = getCurrentIndex();
        // Only an automatic advance repeats the track. A MANUAL next under ONE_TRACK still moves
        // on, and with no current track the code falls through and picks the first entry.
        if (current != -1 && repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL) {
            return true;
        }
        List<Integer> order = order();
        // indexOf gives -1 when there is no current track, so position becomes 0 and play starts
        // at the first entry of the order. Trace with order [2, 0, 1] and current 0: indexOf is 1
        // and position is 2, so track 1 plays next.
        int position = order.indexOf(current) + 1;
        // Past the end, ALL_TRACKS wraps to position 0. Any other mode leaves currentIndex
        // unchanged and returns false.
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the track before; at the start it wraps only with ALL_TRACKS.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = order();
        // Trace with order [2, 0, 1]. Current 2 gives position -1, which returns false unless
        // ALL_TRACKS wraps to track 1. With no current track indexOf is -1, so position is -2 and
        // play starts at the last entry whatever the repeat mode.
        int position = order.indexOf(getCurrentIndex()) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS && getCurrentIndex() != -1) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Builds a playlist from the four parallel track arrays: files, titles, descriptions and types.
     */
    public static class PlaylistBuilder {
        public enum Source {RESOURCES}

        public enum State {PENDING, RUNNING, FINISHED, CANCELLED}

        public String id;
        public String name;
        public Source source = Source.RESOURCES;
        public PlaylistKind kind = PlaylistKind.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public int sortOrder;
        public String category;
        public int lastPosition;
        /**
         * Volatile so that cancel() called from another thread is seen by a build or addTracks
         * running elsewhere.
         */
        public volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            // The owner is the Context's class name, which isSameAs later compares; the other
            // constructor leaves it null.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Replaces rather than appends, because items is cleared first.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            return addTracks(files, titles, descriptions, types);
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files sets the count. A shorter or null titles, descriptions or types array gives ""
            // for the missing entries through valueAt. A cancel between iterations stops adding
            // but keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
                        AudioItem.Type.fromName(valueAt(types, i))));
            }
            return this;
        }

        private static String valueAt(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // RUNNING is set only after the first cancel check, so a builder cancelled before
            // build() never reports RUNNING.
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.sourceName = source.name();
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.sortOrder = sortOrder;
            playlist.category = category;
            playlist.lastPosition = lastPosition;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            // The playlist gets its own copy of the items, so later setTracks or addTracks calls
            // on this builder do not change it.
            playlist.items = new ArrayList<>(items);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            // A cancel that arrives while the playlist is being filled still wins: the finished
            // object is discarded, null is returned and the state stays CANCELLED.
            if (isCancelled()) {
                return null;
            }
            state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Keeps a playlist as JSON in the app's files, with the time it was saved.
     */
    public static class Storage {
        public enum State {EMPTY, PENDING, RUNNING, FINISHED, CANCELLED}

        /**
         * Volatile for the same cross-thread cancel as the builder's state. load checks it between
         * steps; save never does.
         */
        public volatile State state = State.PENDING;
        /**
         * Milliseconds since the epoch, set by save and read back by load.
         */
        public long timestamp;
        /**
         * Package-private: save writes it, load replaces it, and the Playlist(Storage, Context)
         * constructor reads it.
         */
        Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it is not
         * a playlist. A file without tracks leaves the state EMPTY.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput reads from the app's private files directory, and the stream is closed
            // before parsing begins.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The cancel check in the loop condition can stop reading midway; the check below
                // then returns and discards the partial bytes.
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                // timestamp, playlistMode, repeatMode, items and each item's type are required
                // through get*, and a missing one throws JSONException. The other fields fall back
                // to null, 0 or -1 through opt*. An unknown enum name throws
                // IllegalArgumentException from valueOf.
                timestamp = json.getLong("timestamp");
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.folder = json.optString("folder", null);
                loaded.category = json.optString("category", null);
                loaded.sourceName = json.optString("sourceName", null);
                loaded.sortOrder = json.optInt("sortOrder");
                loaded.lastPosition = json.optInt("lastPosition");
                loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.optString("path", null), item.optString("title", null),
                            item.optString("description", null), AudioItem.Type.valueOf(item.getString("type")));
                    audioItem.artist = item.optString("artist", null);
                    audioItem.album = item.optString("album", null);
                    audioItem.year = item.optString("year", null);
                    loaded.items.add(audioItem);
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                // A missing key gives -1, meaning no current track.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                // playlist is assigned only after the whole file has parsed, so a failure partway
                // keeps whatever it held before.
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                // Both a JSON error and an unknown enum name end here; the state becomes FINISHED
                // and the caller gets an IOException wrapping the cause.
                state = State.FINISHED;
                throw new IOException("Not a playlist: " + filename, e);
            }
            if (!isCancelled()) {
                // A cancel during parsing leaves the state CANCELLED with the parsed playlist
                // already in place.
                state = playlist.size() == 0 ? State.EMPTY : State.FINISHED;
            }
        }

        /**
         * Needs playlist to be set, either through the Storage(Playlist) constructor or by an
         * earlier load.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name. The whole JSON is built in
            // memory and written in one call.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("folder", playlist.folder);
                json.put("category", playlist.category);
                json.put("sourceName", playlist.sourceName);
                json.put("sortOrder", playlist.sortOrder);
                json.put("lastPosition", playlist.lastPosition);
                json.put("playlistMode", playlist.playlistMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // getCurrentIndex writes -1 for an out-of-range index, so a reload never gets a
                // stale position from here.
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("path", audioItem.path);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    item.put("type", audioItem.type.name());
                    items.put(item);
                }
                json.put("items", items);
                // Left out when null. load then leaves shuffleOrder null, and order() builds one
                // on first use in SHUFFLE mode.
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // FINISHED is set even when writing failed, so callers learn of a failure only
                // from the exception.
                state = State.FINISHED;
            }
        }
    }
}
