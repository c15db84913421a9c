/*
 * Download listener tied at construction to one Audio426871 and one AudioItem; a result is
 * forwarded to showTrackInfo with that item, and the only thing an error can change is
 * lastBadHtml.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

// Receives the result of the track info download.
final class Audio426871StreamCallback implements Downloader.DownloadListener {
    final Audio426871 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo2 ti) {
        activity.showTrackInfo(item, ti);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastBadHtml. Other failures are dropped without
        // any action.
        if ((code == -3) || (code == -1)) {
            activity.lastBadHtml = url;
        }
    }

    Audio426871StreamCallback(Audio426871 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
