package com.bravenix.anak.muslim.lengkap.laguanakislami;

/**
 * Receives the tags of an asset or remote file for Audio426860's track info dialog.
 */
final class FileCallback implements TrackInfoListener {
    private final Audio426860 activity;
    private final AudioItem item;

    FileCallback(Audio426860 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = info.artist;
        activity.trackInfoAlbum = info.album;
        activity.trackInfoYear = info.year;
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingInfoItem = null;
        activity.showDialog(2);
    }
}
