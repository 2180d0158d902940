/*
 * Holds what is known about a track: a title fixed at construction, plus stream figures in public
 * fields that are set afterwards. empty() and ofTitle() hand out one shared instance for the case
 * where nothing was found.
 */
package com.rennono.BoarSounds;

/**
 * What was found out about a track: the title embedded in a file, or for a live stream the
 * station's status and listener counts together with the song now playing.
 */
public class TrackMetadata {
    /**
     * The one instance that means nothing was found. Callers compare against it by identity.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    /**
     * Nonzero while the stream is up.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;
    private final String title;

    /**
     * A null title is kept as "".
     */
    public TrackMetadata(String title) {
        this.title = title != null ? title : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Metadata holding only a title, or empty() when the title is null or "".
     */
    static TrackMetadata ofTitle(String title) {
        // Only this path maps a missing title to EMPTY; new TrackMetadata(null) or new
        // TrackMetadata("") makes a distinct instance that fails an identity check against
        // empty().
        return title != null && title.length() > 0 ? new TrackMetadata(title) : EMPTY;
    }

    /**
     * Never null; "" when there is no title.
     */
    public String getTitle() {
        return title;
    }
}
