/*
 * Runnable holding only its Audio426903; it shows a long unable_to_get_track_info toast and
 * changes no track info field, so dialog 2 is never opened here.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.widget.Toast;

final class Audio426903NoItemRunnable
  implements Runnable
{
  final Audio426903 activity;

  Audio426903NoItemRunnable(Audio426903 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is removed before the toast is shown.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
