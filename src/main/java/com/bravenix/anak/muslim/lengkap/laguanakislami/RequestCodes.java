/*
 * Issues increasing request codes from one counter shared by the whole process.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out PendingIntent request codes, so PendingIntents that differ only in extras stay apart. */
public final class RequestCodes {
    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodes() {
    }

    /** A code not handed out before in this process (1, 2, 3, ...). */
    public static int next() {
        // The atomic increment lets any thread call this without two callers getting the same
        // code; the counter starts at 0, so the first code is 1.
        return LAST.incrementAndGet();
    }
}
