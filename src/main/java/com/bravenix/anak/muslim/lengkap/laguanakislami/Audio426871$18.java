package com.bravenix.anak.muslim.lengkap.laguanakislami;

/**
 * Opens dialog 2 without track info, blanking artist, album and year. Unlike the listener version,
 * trackInfoItem is cleared before the fields are set.
 */
final class Audio426871$18 implements Runnable {
    final Audio426871 this$0;
    final AudioItem item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

     Audio426871$18(Audio426871 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
}
