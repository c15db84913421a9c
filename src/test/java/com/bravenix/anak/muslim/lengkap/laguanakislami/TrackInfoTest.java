/*
 * Tests three AsyncTask loaders. AssetMetadataTask and HtmlFetchTask read tags through
 * Robolectric's metadata retriever shadow into TrackInfo. Downloader fetches a stream's statistics
 * page over HTTP and reports a TrackInfo2 or an error code to its listener. A local HttpServer on
 * a free port answers only /7.html with the test's status and page, while each Downloader is given
 * streamUrl(); a page arriving therefore shows that Downloader requests /7.html. Tasks run on
 * their own thread, and finish() joins that thread and idles the main looper to deliver results.
 * The requested and release latches let a test hold the answer mid-request.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Holds TrackInfo2 results and "url code" error strings in the order the listener receives
     * them.
     */
    private final List<Object> reports = new ArrayList<>();
    private final Downloader.DownloadListener statsListener = new Downloader.DownloadListener() {
        @Override
        public void onTrackInfo(TrackInfo2 info) {
            reports.add(info);
        }

        @Override
        public void onError(String url, int code) {
            reports.add(url + " " + code);
        }
    };
    private HttpServer server;
    private Thread worker;
    private int status;
    private String page;
    private CountDownLatch requested = new CountDownLatch(1);
    /**
     * A count of zero lets the handler answer at once; the cancel test replaces it to hold the
     * response.
     */
    private CountDownLatch release = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        // Background work runs on a thread the test can join; results then wait on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(r -> (worker = new Thread(r)).start());
        // Port 0 takes any free port, and backlog 0 leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // This countdown comes before the wait, so a test can know its request reached the
            // server while the answer is still held.
            requested.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
                // Answer anyway.
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // With an empty page the length is 0, which this server sends as a chunked body with
            // no data.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void finish() throws Exception {
        worker.join();
        // By the time join returns, the task has posted its result, and idling runs the callback
        // on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tagsOfAnAssetAndOfARemoteFileComeBack() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tilawah");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Anak");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Lagu");
        String remote = "http://127.0.0.1:1/song.mp3";
        // The retriever shadow matches this string directly, so nothing listens on port 1.
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_YEAR, "2015");
        List<TrackInfo> tags = new ArrayList<>();

        new AssetMetadataTask(tags::add).execute(afd);
        finish();
        new HtmlFetchTask(tags::add).execute(remote);
        finish();

        // A tag that has no metadata comes back as an empty string; a null would have printed
        // "null", and here the year is empty.
        assertEquals("Tilawah|Anak|Lagu|", String.join("|", tags.get(0).title, tags.get(0).artist,
                tags.get(0).album, tags.get(0).year));
        assertEquals("|||2015", String.join("|", tags.get(1).title, tags.get(1).artist,
                tags.get(1).album, tags.get(1).year));
        // The task closes the descriptor it was given.
        assertFalse(afd.getFileDescriptor().valid());
    }

    @Test
    public void statisticsPageBecomesTrackInfo2() throws Exception {
        status = 200;
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Nasyid - Sholawat, Badar</body></html>";

        new Downloader(statsListener).execute(streamUrl());
        finish();

        TrackInfo2 info = (TrackInfo2) reports.get(0);
        assertEquals(1, reports.size());
        // The first six comma-separated numbers fill the fields in order: 12 current, 1 status, 30
        // peak, 100 max, 9 unique, 128 bitrate.
        assertEquals("12 1 30 100 9 128", info.currentListeners + " " + info.streamStatus + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
        // Everything after the sixth comma is the song, including its own comma.
        assertEquals("Nasyid - Sholawat, Badar", info.getCurrentSong());
    }

    @Test
    public void unusablePagesReachTheErrorCallThenTheEmptyResult() throws Exception {
        status = 200;
        page = "<html><body>Stream is up</body></html>";
        new Downloader(statsListener).execute(streamUrl());
        finish();
        status = 404;
        new Downloader(statsListener).execute(streamUrl());
        finish();

        // TrackInfo2 has no equals(): the empty result is matched by identity.
        assertEquals(Arrays.asList(streamUrl() + " -3", TrackInfo2.empty(), streamUrl() + " -1", TrackInfo2.empty()),
                reports);
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        status = 404;
        page = "";
        release = new CountDownLatch(1);
        Downloader task = new Downloader(statsListener);
        task.execute(streamUrl());
        // Waits until the request is held at the server, so the cancel lands while the task is
        // blocked on the network.
        requested.await();
        task.cancel(true);
        release.countDown();
        finish();

        assertTrue(task.isCancelled());
        // A cancelled task calls neither onError nor onTrackInfo.
        assertTrue(reports.isEmpty());
    }
}
