/*
 * Runnable bound to one Audio426881 and one AudioItem that closes dialog 3, clears trackInfoTask
 * and pendingTrackInfoItem, then writes the item's data into the track info fields and opens
 * dialog 2.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426881AssetFailedRunnable implements Runnable {
	final Audio426881 audio;

	final AudioItem item;

	Audio426881AssetFailedRunnable(Audio426881 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the dialog with only the title and description. Artist, album, year and shoutcast
		// are all left empty.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Scroll is reset to 0 for the new content.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
