/*
 * Hands out request codes from one process-wide atomic counter, so calls from any thread get
 * distinct values starting at 1.
 */
package com.rennono.BoarSounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
