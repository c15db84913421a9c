/*
 * Task whose doInBackground reads tags from the asset's byte range and whose onPostExecute passes
 * the resulting TrackInfo to the listener given at construction.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track packed in the app's assets; the descriptor is closed afterwards. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor passed is read.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick the track out of the larger file that the asset
            // lives in.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new TrackInfo();
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
                // Nothing more to release.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
