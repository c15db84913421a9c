package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426866$17 implements TrackInfoListener
{
  final Audio426866 this$0;
  final AudioItem val$item;

  Audio426866$17(Audio426866 paramAudio426866, AudioItem paramAudioItem)
  {
    this$0 = paramAudio426866;
    val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // This swaps dialog 3 for dialog 2, filled from the item and the fetched info.
    this$0.removeDialog(3);
    this$0.metadataTask = null;
    this$0.trackInfoTitle = val$item.title;
    // A null result still opens the dialog, with artist, album and year empty rather than null.
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    // The flag is set before showDialog so the dialog sees it.
    this$0.showingTrackInfo = true;
    this$0.pendingItem = null;
    this$0.showDialog(2);
  }
}
