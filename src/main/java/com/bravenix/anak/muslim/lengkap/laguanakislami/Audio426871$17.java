package com.bravenix.anak.muslim.lengkap.laguanakislami;

/**
 * Closes dialog 3 and opens dialog 2 with the item's title and description. A null info blanks
 * artist, album and year rather than leaving earlier values.
 */
final class Audio426871$17 implements TrackInfoListener {
    final Audio426871 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = item.title;
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoItem = null;
        this$0.showDialog(2);
    }

     Audio426871$17(Audio426871 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
}
