/*
 * Text tags of a track; every field starts as "", so readers need no null checks.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

/** Tags read from a track file; "" when a tag is unknown. */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
