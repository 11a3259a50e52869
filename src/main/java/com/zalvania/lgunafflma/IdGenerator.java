/*
 * Hands out increasing ints from one atomic counter shared by the whole process, starting at 1;
 * concurrent callers get distinct values until the counter wraps.
 */
package com.zalvania.lgunafflma;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that are unique in the process, so that PendingIntents differing only in their
 * extras don't replace each other.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
