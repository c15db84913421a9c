/*
 * Runnable bound to one Audio426894 and one AudioItem that closes dialog 3 and then opens dialog 2
 * from the item's title and description alone; the loader and the waiting item are cleared through
 * the activity's own methods.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426894AssetFailedRunnable implements Runnable {
    final Audio426894 audio;
    final AudioItem item;

    Audio426894AssetFailedRunnable(Audio426894 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Used when no track info is available. Unlike the listener path, the waiting item is
        // cleared before the fields are filled and before showingTrackInfo is set.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoLoader();
        this.audio.clearTrackInfoItem();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // This runnable and the file callback both reset scroll through resetTrackInfoScroll
        // before showing the dialog.
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
