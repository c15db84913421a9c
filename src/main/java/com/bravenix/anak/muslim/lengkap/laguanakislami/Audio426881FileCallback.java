/*
 * Listener bound to one Audio426881 and one AudioItem that turns a tag read result into the
 * activity's track info fields and swaps dialog 3 for dialog 2, taking the title and description
 * from the item.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426881FileCallback implements TrackInfoListener {
	final Audio426881 audio;

	final AudioItem item;

	Audio426881FileCallback(Audio426881 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// All track-info fields are set before showDialog(2), so the dialog shows them. With null
		// info, artist, album and year are empty. The shoutcast field is always cleared.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// pendingTrackInfoItem is cleared after the flag is set, unlike in the asset-failure
		// runnable, which clears it first.
		audio.pendingTrackInfoItem = null;
		audio.showDialog(2);
	}
}
