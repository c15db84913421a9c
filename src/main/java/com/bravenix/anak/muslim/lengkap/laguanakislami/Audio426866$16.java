package com.bravenix.anak.muslim.lengkap.laguanakislami;

/**
 * Listener tied to one item's download.
 */
final class Audio426866$16 implements Downloader.DownloadListener
{
  final Audio426866 this$0;
  final AudioItem val$item;

  Audio426866$16(Audio426866 paramAudio426866, AudioItem paramAudioItem)
  {
    this$0 = paramAudio426866;
    val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2)
  {
    this$0.showTrackInfoDialog(val$item, paramTrackInfo2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the returned text in lastBadHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this$0.lastBadHtml = paramString;
  }
}
