package com.bravenix.anak.muslim.lengkap.laguanakislami;

// Receives the result of the track info download.
final class Audio426871$16 implements Downloader.DownloadListener {
    final Audio426871 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo2 ti) {
        this$0.showTrackInfo(item, ti);
    }

    @Override
    public final void onError(String reason, int responseCode) {
        // Only codes -3 and -1 keep the reason in lastBadHtml. Other failures are dropped without
        // any action.
        if ((responseCode == -3) || (responseCode == -1)) {
            this$0.lastBadHtml = reason;
        }
    }

    Audio426871$16(Audio426871 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
}
