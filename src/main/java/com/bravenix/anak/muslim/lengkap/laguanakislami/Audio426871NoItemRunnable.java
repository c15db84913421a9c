/*
 * Runnable that closes dialog 3 and shows a long toast with unable_to_get_track_info, leaving
 * Audio426871's track info fields and dialog 2 untouched.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.widget.Toast;

final class Audio426871NoItemRunnable implements Runnable {
    final Audio426871 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

     Audio426871NoItemRunnable(Audio426871 activity) {
        this.activity = activity;
    }
}
