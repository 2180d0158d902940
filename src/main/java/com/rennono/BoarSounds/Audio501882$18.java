package com.rennono.BoarSounds;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * cleared.
 */
final class Audio501882$18
implements Runnable {
    final Audio501882 this$0;
    final AudioItem val$audioItem;

    Audio501882$18(Audio501882 audio501882, AudioItem audioItem) {
        this.this$0 = audio501882;
        this.val$audioItem = audioItem;
    }

    @Override
    public void run() {
        this.this$0.removeDialog(3);
        this.this$0.cancelMetadataShow();
        // Unlike the TrackInfo callback, showMetadata runs here before the fields are filled.
        // Dialog 2 still opens only after all of them are set.
        this.this$0.showMetadata();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        Audio501882 audio501882 = this.this$0;
        String string = "";
        audio501882.trackInfoArtist = string;
        this.this$0.trackInfoAlbum = string;
        this.this$0.trackInfoYear = string;
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.removeTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
