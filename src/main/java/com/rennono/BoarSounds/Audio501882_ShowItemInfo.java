/*
 * Shows the track-info dialog for an item using only the item's own title and description, with no
 * fetched metadata.
 */
package com.rennono.BoarSounds;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * cleared.
 */
final class Audio501882_ShowItemInfo
implements Runnable {
    final Audio501882 activity;
    final AudioItem audioItem;

    Audio501882_ShowItemInfo(Audio501882 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void run() {
        // The metadata dialog is removed and any pending metadata display cancelled first, so only
        // the track-info dialog stays on screen.
        this.activity.removeDialog(Audio501882.DIALOG_METADATA);
        this.activity.cancelMetadataShow();
        // Unlike the TrackInfo callback, showMetadata runs here before the fields are filled.
        // Dialog 2 still opens only after all of them are set.
        this.activity.showMetadata();
        this.activity.trackInfoTitle = this.audioItem.title;
        // Blanks overwrite the values another item left in the screen's shared fields, so the
        // dialog never shows stale values.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.removeTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio501882.DIALOG_TRACKINFO);
    }
}
