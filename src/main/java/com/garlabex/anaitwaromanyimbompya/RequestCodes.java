/*
 * Issues increasing ints from one shared atomic counter, so concurrent callers each get their own
 * value.
 */
package com.garlabex.anaitwaromanyimbompya;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so no two pending intents replace each other.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // The first call returns 1; after Integer.MAX_VALUE calls the counter wraps to negative
        // values.
        return last.incrementAndGet();
    }
}
