package com.bravenix.anak.muslim.lengkap.laguanakislami;

/**
 * Opens dialog 2 without track info, blanking artist, album and year. Unlike the listener version,
 * access$5500 runs before the fields are set.
 */
final class Audio426871$18 implements Runnable {
    final Audio426871 this$0;
    final AudioItem item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio426871.access$5300(this$0);
        Audio426871.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio426871.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

     Audio426871$18(Audio426871 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
}
