package com.rennono.BoarSounds;

/**
 * Fills the track-info fields for one AudioItem, then swaps dialog 3 for dialog 2.
 */
final class Audio501882$17
implements TrackInfoCallback {
    final Audio501882 this$0;
    final AudioItem val$audioItem;

    Audio501882$17(Audio501882 audio501882, AudioItem audioItem) {
        this.this$0 = audio501882;
        this.val$audioItem = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackMetadata) {
        this.this$0.removeDialog(3);
        this.this$0.cancelMetadataShow();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        }
        else {
            Audio501882 audio501882 = this.this$0;
            String string = "";
            audio501882.trackInfoArtist = string;
            this.this$0.trackInfoAlbum = string;
            this.this$0.trackInfoYear = string;
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        // All fields are assigned before showDialog(2), so the dialog reads this item's values.
        this.this$0.removeTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showMetadata();
        this.this$0.showDialog(2);
    }
}
