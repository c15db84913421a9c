/*
 * Callback through which metadata tasks deliver a track's TrackInfo.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

/** Receives the tags read by AssetMetadataTask or HtmlFetchTask, on the main thread. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
