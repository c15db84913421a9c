/*
 * Runnable holding only its Audio426894; it shows the unable_to_get_track_info toast for a long
 * duration and leaves the track info fields and dialog 2 untouched.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.widget.Toast;

final class Audio426894NoItemRunnable implements Runnable {
    final Audio426894 audio;

    Audio426894NoItemRunnable(Audio426894 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dismisses dialog 3 before the toast.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
