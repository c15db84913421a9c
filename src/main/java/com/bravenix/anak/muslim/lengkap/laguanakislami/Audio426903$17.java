package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426903$17 implements TrackInfoListener
{
  final Audio426903 this$0;
  final AudioItem val$item;

  Audio426903$17(Audio426903 paramAudio, AudioItem paramAudioItem)
  {
    this$0 = paramAudio;
    val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    this$0.infoTask = null;
    this$0.trackInfoTitle = val$item.title;
    // Null track info leaves artist, album and year empty rather than null.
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
    // All fields, including the flag, are set before showDialog(2), so the dialog shows the values
    // gathered here.
    this$0.showingTrackInfo = true;
    this$0.pendingInfoItem = null;
    this$0.showDialog(2);
  }
}
