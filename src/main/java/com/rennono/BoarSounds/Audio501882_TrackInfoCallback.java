/*
 * Receives one item's fetched track info and copies it, with the item's title and description,
 * into the screen's shared track-info fields before showing the track-info dialog.
 */
package com.rennono.BoarSounds;

/**
 * Fills the track-info fields for one AudioItem, then swaps dialog 3 for dialog 2.
 */
final class Audio501882_TrackInfoCallback
implements TrackInfoCallback {
    final Audio501882 activity;
    final AudioItem audioItem;

    Audio501882_TrackInfoCallback(Audio501882 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Closing the metadata dialog and cancelling the pending display first keeps the two
        // dialogs from overlapping.
        this.activity.removeDialog(Audio501882.DIALOG_METADATA);
        this.activity.cancelMetadataShow();
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null result still opens the dialog; the blank strings replace the previous item's
        // artist, album and year, because the fields are shared across items.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is always cleared, because a fetched TrackInfo provides no value for it.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // All fields are assigned before showDialog(2), so the dialog reads this item's values.
        this.activity.removeTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showMetadata();
        this.activity.showDialog(Audio501882.DIALOG_TRACKINFO);
    }
}
