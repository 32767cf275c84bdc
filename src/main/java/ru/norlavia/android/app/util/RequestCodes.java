/*
 * Hands out increasing request codes starting at 101; the atomic increment keeps them distinct
 * across threads.
 */
package ru.norlavia.android.app.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes unique in the process, above the fixed codes the screens use (1, 2).
 */
public class RequestCodes {

    public static final AtomicInteger last = new AtomicInteger(100);

    public static int next() {
        return last.incrementAndGet();
    }
}
