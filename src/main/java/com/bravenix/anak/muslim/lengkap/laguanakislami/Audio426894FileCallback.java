/*
 * Listener bound to one Audio426894 and one AudioItem that receives a tag read result, writes it
 * into the activity's track info fields next to the item's title and description, and opens dialog
 * 2.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426894FileCallback implements TrackInfoListener {
    final Audio426894 audio;
    final AudioItem item;

    Audio426894FileCallback(Audio426894 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is dismissed first. A null result blanks artist, album and year. Title and
        // description always come from the item, and the waiting item is cleared after
        // showingTrackInfo is set.
        this.audio.removeDialog(3);
        // The loader is cleared right after dialog 3 goes, since its read is finished.
        this.audio.clearTrackInfoLoader();
        this.audio.trackInfoTitle = this.item.title;
        if (result != null) {
            this.audio.trackInfoArtist = result.artist;
            this.audio.trackInfoAlbum = result.album;
            this.audio.trackInfoYear = result.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast is blanked whatever the result holds.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        this.audio.clearTrackInfoItem();
        // showDialog runs last, after every field and the flag are in place.
        this.audio.showDialog(2);
    }
}
