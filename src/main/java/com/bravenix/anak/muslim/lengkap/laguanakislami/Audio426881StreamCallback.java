/*
 * Download listener fixed at construction to one Audio426881 and one AudioItem, so each result
 * reaches onTrackInfoLoaded paired with the item it was requested for, and the listed errors set
 * lastBadHtml.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426881StreamCallback implements Downloader.DownloadListener {
	final Audio426881 audio;

	final AudioItem item;

	Audio426881StreamCallback(Audio426881 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		// Forwards the downloaded info for this item to Audio426881.
		audio.onTrackInfoLoaded(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL; other errors are dropped.
		if (code == -3 || code == -1) {
			audio.lastBadHtml = url;
		}
	}
}
