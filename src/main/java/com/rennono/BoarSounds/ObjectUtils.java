/*
 * Holds a static equality helper that accepts nulls; Playlist.isSameAs uses it to compare ids and
 * owners.
 */
package com.rennono.BoarSounds;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Equality that takes nulls: two nulls are equal, a null and a value are not.
     */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
