/*
 * Mutable holder with public fields and no behaviour of its own.
 */
package com.rennono.BoarSounds;

/**
 * The artist, album and year of a track, each "" or null when unknown.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
