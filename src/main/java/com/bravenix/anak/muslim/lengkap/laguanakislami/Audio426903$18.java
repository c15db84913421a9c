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
    Audio426903.access$5300(this$0);
    Audio426903.access$5500(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio426903.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
