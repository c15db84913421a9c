/*
 * Runnable that only closes dialog 3 and shows a long toast with unable_to_get_track_info; none of
 * Audio426868's info fields change, and dialog 2 is not shown.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.widget.Toast;

final class Audio426868NoItemRunnable
    implements Runnable {
    final Audio426868 activity;

    Audio426868NoItemRunnable(Audio426868 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
