/*
 * Tells which player the audio screens use; getPlayerType ignores its Context and always returns
 * STREAM.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.content.Context;

/** Player preferences of the audio screens. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player to use; only the built-in player exists. */
    public static PlayerType getPlayerType(Context c) {
        return PlayerType.STREAM;
    }
}
