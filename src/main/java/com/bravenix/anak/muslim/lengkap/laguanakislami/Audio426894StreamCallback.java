/*
 * Download listener bound at construction to one Audio426894 and one AudioItem; results go to
 * showTrackInfo with that item, and the error path records the URL in lastBadHtml for the two
 * codes tested.
 */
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
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastBadHtml. All other codes are ignored.
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = url;
        }
    }
}
