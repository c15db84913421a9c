/*
 * Fetches and parses a streaming server's statistics page in the background and hands the result
 * to a listener. doInBackground builds the page URL from the stream URL's scheme, host and port
 * and reads the whole body. It then takes the text inside the body element and splits it into
 * seven comma fields. Any failure yields TrackInfo2.empty(), and an error code is kept in a field.
 * onPostExecute reads that field to call onError before onTrackInfo, so the listener always gets
 * exactly one onTrackInfo per run.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's statistics from its SHOUTcast server: execute(streamUrl) fetches
 * scheme://host:port/7.html, whose body holds one line
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 */
public class Downloader extends MetadataTask<String, TrackInfo2> {

    /** Receives the statistics on the main thread. */
    public interface DownloadListener {
        /** Called once per run: the parsed statistics, or TrackInfo2.empty(). */
        void onTrackInfo(TrackInfo2 info);

        /**
         * Called before the empty result when the page is unusable: code -1 when it cannot be
         * read (or HTTP error), -3 when it is not a statistics line.
         */
        default void onError(String url, int code) {
        }
    }

    /** The server serves 7.html only to browsers; others get the stream itself. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";
    /**
     * Applies to both the connect and each read; a timeout throws an IOException, which is
     * reported as -1.
     */
    private static final int TIMEOUT_MS = 15000;

    private final DownloadListener listener;
    private String url;
    /**
     * Stays 0 unless a failure occurs; it is written in doInBackground and read in onPostExecute.
     */
    private int errorCode;

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        url = params[0];
        String body;
        try {
            // An IOException and a non-200 response both end as a null body, so both report code
            // -1.
            body = fetch(url);
        } catch (IOException e) {
            body = null;
        }
        if (body == null) {
            errorCode = -1;
            return TrackInfo2.empty();
        }
        TrackInfo2 info = parse(body);
        if (info == null) {
            errorCode = -3;
            return TrackInfo2.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onTrackInfo(info);
    }

    /** The body of the stream server's 7.html, or null on an HTTP error. */
    private static String fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Only the scheme, host and port of the stream URL are kept; a stream on port 8000 at path
        // /live gives /7.html on that host and port 8000. A URL without a port carries -1, which
        // URL treats as the scheme's default port.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200 gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Reads to the end in 4 KB chunks and decodes only after all bytes are in, so a
                // multi-byte UTF-8 character split across chunks is still decoded correctly.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Runs on every path, after the input stream has been closed.
            connection.disconnect();
        }
    }

    /** The statistics in the page's body text, or null when it is not a statistics line. */
    private static TrackInfo2 parse(String html) {
        String text = html;
        // Searches a lowercase copy so that "<BODY" and "<body" both match.
        String lower = html.toLowerCase(Locale.US);
        int body = lower.indexOf("<body");
        if (body >= 0) {
            // The text starts after the '>' that closes the body tag, so its attributes are
            // skipped; without "</body" the rest of the page is taken.
            int start = lower.indexOf('>', body) + 1;
            int end = lower.indexOf("</body", start);
            text = html.substring(start, end >= 0 ? end : html.length());
        }
        // The limit of 7 keeps any commas inside the song title in the last field, e.g.
        // "5,1,9,100,4,128,A, B" gives the title "A, B".
        String[] fields = text.trim().split(",", 7);
        // Fewer than seven fields means the text is not a statistics line.
        if (fields.length < 7) {
            return null;
        }
        TrackInfo2 info = new TrackInfo2();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A non-number in any of the six numeric fields rejects the whole line.
            return null;
        }
        info.currentSong = fields[6].trim();
        return info;
    }
}
