/*
 * Passes one item's download result to Audio426866.showTrackInfoDialog together with that item,
 * and on an error records the URL in the activity's lastBadHtml field for the codes checked below.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

/**
 * Listener tied to one item's download.
 */
final class Audio426866StreamCallback implements Downloader.DownloadListener
{
  final Audio426866 activity;
  final AudioItem item;

  Audio426866StreamCallback(Audio426866 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 info)
  {
    activity.showTrackInfoDialog(item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the URL in lastBadHtml. Other codes are ignored.
    if ((code == -3) || (code == -1))
      activity.lastBadHtml = url;
  }
}
