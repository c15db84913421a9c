/*
 * Download listener for one item: results go to Audio426868.loadTrackInfo with the item fixed at
 * construction, and the error codes tested below leave the failing URL in lastErrorHtml.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426868StreamCallback
  implements Downloader.DownloadListener
{
  final Audio426868 activity;
  final AudioItem item;

  Audio426868StreamCallback(Audio426868 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 result)
  {
    this.activity.loadTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 store the URL in lastErrorHtml; other errors are ignored here.
    if ((code == -3) || (code == -1)) {
      this.activity.lastErrorHtml = url;
    }
  }
}
