/*
 * Runnable bound to one Audio426868 and one AudioItem that closes dialog 3 and opens dialog 2,
 * with the item's title and description and every other info field empty.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426868AssetFailedRunnable
    implements Runnable {
    final Audio426868 activity;
    final AudioItem item;

    Audio426868AssetFailedRunnable(Audio426868 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The task and the item are cleared through the activity's own methods before any field is
        // written.
        this.activity.clearMetadataTask();
        this.activity.clearTrackInfoItem();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.infoShowing = true;
        this.activity.showDialog(2);
    }
}
