/*
 * Runs on the BackgroundTask machinery with the first path as input. doInBackground asks
 * MediaMetadataRetriever for the title tag and turns any failure into TrackMetadata.empty(). That
 * value becomes the task's result for the callback passed to super.
 */
package com.rennono.BoarSounds;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title embedded in an audio file. Executed with the file's path, it answers a
 * TrackMetadata holding the title, or TrackMetadata.empty() when the file has none or cannot be
 * read.
 */
public class FileMetadataTask extends BackgroundTask<String, TrackMetadata> {
    public FileMetadataTask(BackgroundTaskCallback<TrackMetadata> callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... paths) {
        // One retriever is made per call and released in finally whatever the outcome, so a failed
        // read does not keep it open.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws IllegalArgumentException for a file it cannot open.
            retriever.setDataSource(paths[0]);
            return TrackMetadata.ofTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
