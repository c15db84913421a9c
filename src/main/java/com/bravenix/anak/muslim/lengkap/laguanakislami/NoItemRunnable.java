package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.widget.Toast;

/**
 * Closes Audio426860's progress dialog when there is no track to get info for.
 */
final class NoItemRunnable implements Runnable {
    private final Audio426860 activity;

    NoItemRunnable(Audio426860 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
