/*
 * Reads the playback mode preference as an enum name, falling back to STREAM when it is unset;
 * valueOf throws for a stored name that no constant matches.
 */
package com.rennono.BoarSounds;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlaybackMode getPlaybackMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("playback_mode", PlaybackMode.STREAM.name());
        return PlaybackMode.valueOf(mode);
    }
}
