package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.widget.Toast;

final class Audio426866$19 implements Runnable
{
  final Audio426866 this$0;

  Audio426866$19(Audio426866 paramAudio426866)
  {
    this$0 = paramAudio426866;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
