/*
 * Runnable that hands a freshly built TrackInfo to a new FileCallback for its Audio426860 and
 * item, so this path builds the dialog through the same code as a real tag result.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

/**
 * Shows Audio426860's track info dialog without tags when the asset cannot be opened.
 */
final class AssetFailedRunnable implements Runnable {
    private final Audio426860 activity;
    private final AudioItem item;

    AssetFailedRunnable(Audio426860 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        new FileCallback(activity, item).onTrackInfo(new TrackInfo());
    }
}
