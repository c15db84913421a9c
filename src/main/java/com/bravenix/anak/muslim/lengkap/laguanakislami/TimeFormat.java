/*
 * Turns milliseconds into the clock text shown by the time labels.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import java.util.Locale;

/** Formats a playback time for the time labels. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on; a negative time gives "0:00". */
    public static String format(int ms) {
        if (ms < 0) {
            ms = 0;
        }
        // Integer division drops remainders: 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds,
        // so "1:02:05", while 999 ms still shows "0:00".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
