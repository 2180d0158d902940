/*
 * Single-method callback, so a lambda can receive the details.
 */
package com.rennono.BoarSounds;

/**
 * Receives a track's artist, album and year; null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
