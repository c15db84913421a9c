/*
 * Listener bound to one Audio426871 and one AudioItem that receives a tag read result and writes
 * it, together with the item's title and description, into the activity's track info fields.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

/**
 * Closes dialog 3 and opens dialog 2 with the item's title and description. A null info blanks
 * artist, album and year rather than leaving earlier values.
 */
final class Audio426871FileCallback implements TrackInfoListener {
    final Audio426871 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blanked on this path whatever the result holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // trackInfoItem is cleared only after showingTrackInfo is set, the reverse of the
        // asset-failure runnable's order.
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }

     Audio426871FileCallback(Audio426871 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
