package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426866$18 implements Runnable
{
  final Audio426866 this$0;
  final AudioItem val$item;

  Audio426866$18(Audio426866 paramAudio426866, AudioItem paramAudioItem)
  {
    this$0 = paramAudio426866;
    val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Fallback that shows dialog 2 with only the item's title and description. Every other field
    // is emptied so values from an earlier track cannot remain.
    this$0.removeDialog(3);
    this$0.metadataTask = null;
    this$0.pendingItem = null;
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
