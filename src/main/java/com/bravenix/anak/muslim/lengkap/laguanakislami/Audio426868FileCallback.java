/*
 * Listener bound to one Audio426868 and one AudioItem that turns a tag read result into the
 * activity's info fields and opens dialog 2. It matches the asset-failure runnable, except that
 * artist, album and year come from the result.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426868FileCallback
    implements TrackInfoListener {
    final Audio426868 activity;
    final AudioItem item;

    Audio426868FileCallback(Audio426868 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 and the metadata task are cleared before dialog 2 opens.
        this.activity.removeDialog(3);
        this.activity.clearMetadataTask();
        this.activity.infoTitle = this.item.title;
        // A null result blanks artist, album and year rather than keeping values from an earlier
        // track.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // Shoutcast is always blanked on this path.
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.infoShowing = true;
        this.activity.clearTrackInfoItem();
        this.activity.showDialog(2);
    }
}
