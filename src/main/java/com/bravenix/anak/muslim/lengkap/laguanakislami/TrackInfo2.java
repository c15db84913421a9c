/*
 * Listener counts, bitrate and current song of a live stream, filled in by code in this package. A
 * new instance reads as offline, with zero counts and no song.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

/** Statistics of a live stream's server (SHOUTcast 7.html); empty() stands for "none". */
public class TrackInfo2 {
    /**
     * A single shared instance, so comparing with empty() by identity works.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    /** Non-zero when the stream is online. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String currentSong = "";

    /** The one shared "no statistics" instance; screens compare with it by identity. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song now playing, "" when none. */
    public String getCurrentSong() {
        return currentSong;
    }
}
