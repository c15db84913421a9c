/*
 * Runnable bound to one Audio426903 and one AudioItem that closes dialog 3, drops infoTask and
 * pendingInfoItem, and fills the track info fields before opening dialog 2.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426903AssetFailedRunnable
  implements Runnable
{
  final Audio426903 activity;
  final AudioItem item;

  Audio426903AssetFailedRunnable(Audio426903 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows the item's own title and description with the other fields empty, so dialog 2 opens
    // even with no track info.
    activity.removeDialog(3);
    // Both references are cleared before any field is written, so the activity holds no task and
    // no waiting item once the dialog opens.
    activity.infoTask = null;
    activity.pendingInfoItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
