/*
 * One mode; PodcastPreferences reads it by name and falls back to STREAM.
 */
package com.rennono.BoarSounds;

/**
 * How remote tracks are played.
 */
public enum PlaybackMode {
    STREAM
}
