package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426903$18
  implements Runnable
{
  final Audio426903 this$0;
  final AudioItem val$item;

  Audio426903$18(Audio426903 paramAudio, AudioItem paramAudioItem)
  {
    this$0 = paramAudio;
    val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Shows the item's own title and description with the other fields empty, so dialog 2 opens
    // even with no track info.
    this$0.removeDialog(3);
    this$0.infoTask = null;
    this$0.pendingInfoItem = null;
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
