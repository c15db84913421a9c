package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.widget.Toast;

final class Audio426871$19 implements Runnable {
    final Audio426871 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

     Audio426871$19(Audio426871 this$0) {
        this.this$0 = this$0;
    }
}
