/*
 * Passes one item's fetched metadata to its screen, and keeps the failing URI when the fetch
 * status is -3 or -1.
 */
package com.rennono.BoarSounds;

/**
 * Metadata listener for one AudioItem. Results go to its Audio501882's onTrackInfoLoaded.
 */
final class Audio501882_MetadataListener
implements MetadataFetchTask.Listener {
    final Audio501882 activity;
    final AudioItem audioItem;

    Audio501882_MetadataListener(Audio501882 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void onMetadata(TrackMetadata trackMetadata) {
        // The item is kept in the listener, so the screen learns which track the metadata belongs
        // to even if other fetches are running.
        this.activity.onTrackInfoLoaded(this.audioItem, trackMetadata);
    }

    @Override
    public void onError(String uri, int statusCode) {
        // Only status codes -3 and -1 record the uri as lastBadUrl. Other errors are ignored.
        if (statusCode == -3 || statusCode == -1) {
            this.activity.lastBadUrl = uri;
        }
    }
}
