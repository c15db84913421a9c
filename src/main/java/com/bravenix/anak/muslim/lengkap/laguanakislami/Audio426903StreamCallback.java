/*
 * Download listener bound at construction to one Audio426903 and one AudioItem, so each result and
 * each error is handled for the item it was created with.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426903StreamCallback implements Downloader.DownloadListener {

	final Audio426903				activity;
	final AudioItem	item;

	Audio426903StreamCallback(Audio426903 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
  public final void onTrackInfo(TrackInfo2 info) {
    // Passes the result on together with the item this listener was created for.
    activity.showTrackInfo(item, info);
  }

	@Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 keep the URL in lastBadHtml. Every other error is dropped.
    if ((code == -3) || (code == -1)) {
      activity.lastBadHtml = url;
    }
  }
}
