/*
 * Forwards stream statistics for one live AudioItem to Audio426860 for its track info dialog, and
 * records failed stations in the activity's lastErrorHtml.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

/**
 * Receives the stream statistics of a live track for Audio426860's track info dialog.
 */
final class StreamCallback implements Downloader.DownloadListener {
    private final Audio426860 activity;
    private final AudioItem item;

    StreamCallback(Audio426860 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo2 info) {
        activity.requestShowTrackInfo(item, info);
    }

    @Override
    public void onError(String url, int code) {
        // An unreadable or unparsable status page remembers the station, so the next request for
        // it skips the fetch.
        if (code == -3 || code == -1) {
            // Any other code leaves lastErrorHtml unchanged, so that station is fetched again the
            // next time.
            activity.lastErrorHtml = url;
        }
    }
}
