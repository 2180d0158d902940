/*
 * Runs off the main thread through BackgroundTask and hands its result to the callback given to
 * the constructor. Only the first descriptor passed to execute is used. Every path through the
 * work releases the retriever and closes the descriptor.
 */
package com.rennono.BoarSounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title embedded in an asset. Executed with the asset's open file descriptor, which it
 * closes when done, it answers a TrackMetadata holding the title, or TrackMetadata.empty() when
 * the asset has none or cannot be read.
 */
public class AssetMetadataTask extends BackgroundTask<AssetFileDescriptor, TrackMetadata> {
    public AssetMetadataTask(BackgroundTaskCallback<TrackMetadata> callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a stretch of the APK file, so the offset and length pick it out.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackMetadata.ofTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
