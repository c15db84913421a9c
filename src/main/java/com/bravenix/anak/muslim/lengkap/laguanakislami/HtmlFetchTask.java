package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track file by its URL. */
public class HtmlFetchTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public HtmlFetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new TrackInfo();
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
