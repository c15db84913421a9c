package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.widget.Toast;

final class Audio426903$19
  implements Runnable
{
  final Audio426903 this$0;

  Audio426903$19(Audio426903 paramAudio)
  {
    this$0 = paramAudio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
