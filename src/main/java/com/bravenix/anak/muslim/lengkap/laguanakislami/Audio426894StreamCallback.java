package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426894StreamCallback implements Downloader.DownloadListener {
    final Audio426894 audio;
    final AudioItem item;

    Audio426894StreamCallback(Audio426894 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int state) {
        // Only states -3 and -1 keep the returned HTML in lastBadHtml. All other states are
        // ignored.
        if (state == -3 || state == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
