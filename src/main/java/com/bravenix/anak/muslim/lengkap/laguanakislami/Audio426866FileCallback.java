/*
 * Listener bound to one Audio426866 and one AudioItem; it fills the activity's track info fields
 * from the item plus whatever tags the read returned, the same fields that the asset-failure
 * runnable fills with blanks.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426866FileCallback implements TrackInfoListener
{
  final Audio426866 activity;
  final AudioItem item;

  Audio426866FileCallback(Audio426866 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // This swaps dialog 3 for dialog 2, filled from the item and the fetched info.
    activity.removeDialog(3);
    activity.metadataTask = null;
    // The title comes from the item, never from the tags.
    activity.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year empty rather than null.
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Shoutcast is blanked whatever the result holds.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    // The flag is set before showDialog so the dialog sees it.
    activity.showingTrackInfo = true;
    activity.pendingItem = null;
    activity.showDialog(2);
  }
}
