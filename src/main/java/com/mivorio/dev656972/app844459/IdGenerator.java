package com.mivorio.dev656972.app844459;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that never repeat in a process: PendingIntents with equal
 * intents and codes are shared, and their extras don't tell them apart.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }

    public static int next() {
        return nextId();
    }
}
