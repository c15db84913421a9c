/*
 * Runnable bound at construction to one Audio426866 and one AudioItem; when run, it resets the
 * activity's package-visible track info fields to the item alone and opens dialog 2 without
 * reading any tags.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426866AssetFailedRunnable implements Runnable
{
  final Audio426866 activity;
  final AudioItem item;

  Audio426866AssetFailedRunnable(Audio426866 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback that shows dialog 2 with only the item's title and description. Every other field
    // is emptied so values from an earlier track cannot remain.
    activity.removeDialog(3);
    // Both references are dropped, since this request is finished.
    activity.metadataTask = null;
    activity.pendingItem = null;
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
