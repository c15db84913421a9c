/*
 * Runnable that ends a track info request without dialog 2: it closes dialog 3 and shows a long
 * error toast, changing no activity fields.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.widget.Toast;

final class Audio426866NoItemRunnable implements Runnable
{
  final Audio426866 activity;

  Audio426866NoItemRunnable(Audio426866 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
