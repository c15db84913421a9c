package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426868$16
  implements Downloader.DownloadListener
{
  final Audio426868 this$0;
  final AudioItem val$ai;

  Audio426868$16(Audio426868 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$ai = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 result)
  {
    this.this$0.loadTrackInfo(this.val$ai, result);
  }
  
  @Override
  public final void onError(String message, int errorCode)
  {
    // Only codes -3 and -1 store the message in lastErrorHtml; other errors are ignored here.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.this$0.lastErrorHtml = message;
    }
  }
}
