package com.rennono.BoarSounds;

/**
 * The download cache as AudioCacheService offers it.
 */
public interface AudioCacheApi {
}
