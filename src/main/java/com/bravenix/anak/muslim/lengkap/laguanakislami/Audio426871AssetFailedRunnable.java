/*
 * Runnable bound at construction to one Audio426871 and one AudioItem; when run, it closes dialog
 * 3, drops infoTask and trackInfoItem, and writes the item's title and description so that dialog
 * 2 opens without tags.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

/**
 * Opens dialog 2 without track info, blanking artist, album and year. Unlike the listener version,
 * trackInfoItem is cleared before the fields are set.
 */
final class Audio426871AssetFailedRunnable implements Runnable {
    final Audio426871 activity;
    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll is reset to 0, so a previous track's position is not reused.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

     Audio426871AssetFailedRunnable(Audio426871 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
