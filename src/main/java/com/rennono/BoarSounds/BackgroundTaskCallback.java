/*
 * Declares the single method through which a BackgroundTask hands over its result.
 */
package com.rennono.BoarSounds;

/**
 * Receives the result of a BackgroundTask on the main thread.
 */
public interface BackgroundTaskCallback<T> {
    void onResult(T result);
}
