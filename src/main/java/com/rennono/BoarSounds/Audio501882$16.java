package com.rennono.BoarSounds;

/**
 * Metadata listener for one AudioItem. Results go to the outer Audio501882's onTrackInfoLoaded.
 */
final class Audio501882$16
implements MetadataFetchTask.Listener {
    final Audio501882 this$0;
    final AudioItem val$audioItem;

    Audio501882$16(Audio501882 audio501882, AudioItem audioItem) {
        this.this$0 = audio501882;
        this.val$audioItem = audioItem;
    }

    @Override
    public void onMetadata(TrackMetadata trackMetadata) {
        this.this$0.onTrackInfoLoaded(this.val$audioItem, trackMetadata);
    }

    @Override
    public void onError(String uri, int statusCode) {
        // Only status codes -3 and -1 record the uri as lastBadUrl. Other errors are ignored.
        if (statusCode == -3 || statusCode == -1) {
            this.this$0.lastBadUrl = uri;
        }
    }
}
