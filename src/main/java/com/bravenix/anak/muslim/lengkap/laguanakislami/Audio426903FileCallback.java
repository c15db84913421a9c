/*
 * Listener bound to one Audio426903 and one AudioItem that copies a tag read result into the
 * activity's track info fields, takes the title and description from the item, closes dialog 3 and
 * opens dialog 2.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426903FileCallback implements TrackInfoListener
{
  final Audio426903 activity;
  final AudioItem item;

  Audio426903FileCallback(Audio426903 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    activity.removeDialog(3);
    // infoTask is dropped because the read it stood for has finished.
    activity.infoTask = null;
    activity.trackInfoTitle = item.title;
    // Null track info leaves artist, album and year empty rather than null.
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
    // All fields, including the flag, are set before showDialog(2), so the dialog shows the values
    // gathered here.
    activity.showingTrackInfo = true;
    activity.pendingInfoItem = null;
    activity.showDialog(2);
  }
}
