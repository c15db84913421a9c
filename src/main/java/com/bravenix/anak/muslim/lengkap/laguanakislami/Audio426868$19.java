package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.widget.Toast;

final class Audio426868$19
    implements Runnable {
    final Audio426868 this$0;

    Audio426868$19(Audio426868 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
