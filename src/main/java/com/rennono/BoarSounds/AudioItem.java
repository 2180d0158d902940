/*
 * A track's description that the player, share and cache code pass around. The path decides how
 * the track is reached, and isRemote, isAsset and normalizePath classify and compare paths. Items
 * travel between components as Parcelables, writing fields in a fixed order that createFromParcel
 * must read back in the same order.
 */
package com.rennono.BoarSounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The path is an asset path (relative to the playlist folder), a file
 * path, or an http(s) URL.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of track, as the track types array names it ("audio" or "live_stream").
     */
    public enum Type {
        AUDIO, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Anything else, including null, gives AUDIO, and the comparison ignores case, so
         * "LIVE_STREAM" also matches.
         */
        static Type fromName(String name) {
            return "live_stream".equalsIgnoreCase(name) ? LIVE_STREAM : AUDIO;
        }
    }

    /**
     * Text fields may be null; an empty() item has all of them null.
     */
    public String title;
    public String description;
    public String path;
    public String artist;
    public String album;
    public String year;
    /**
     * AUDIO unless a constructor or the parcel sets otherwise.
     */
    public Type type = Type.AUDIO;

    public AudioItem() {
    }

    public AudioItem(String path, String title, String description, Type type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isRemote() {
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }

    /**
     * Assets are named by a relative path without a scheme, for example "grunt.wav".
     */
    public boolean isAsset() {
        return path != null && path.length() > 0 && !path.startsWith("/") && !path.contains(":");
    }

    /**
     * Only a URL means something to someone else; asset and file paths are local to this device.
     */
    public boolean isShareable() {
        return isRemote();
    }

    /**
     * Trims the path and drops a "file://" scheme, so that the same file compares equal.
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        String result = path.trim();
        if (result.startsWith("file://")) {
            result = result.substring("file://".length());
        }
        return result;
    }

    /**
     * Two items match when both exist and name the same track path.
     */
    public static boolean matches(AudioItem a, AudioItem b) {
        // The comparison ignores case, and null paths normalise to "", so two items that both lack
        // a path match.
        return a != null && b != null && normalizePath(a.path).equalsIgnoreCase(normalizePath(b.path));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field must agree, so two items matching by path can still be unequal.
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(path, other.path) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes only the path, which keeps it consistent with equals, because equal items always
        // share a path.
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(path);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by constant name and read back with valueOf, so both sides must have
        // the same constants.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.path = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
