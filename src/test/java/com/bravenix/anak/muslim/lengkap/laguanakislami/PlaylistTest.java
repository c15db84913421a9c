/*
 * Checks how a Playlist moves its current track under the repeat and shuffle modes and how it
 * compares with other lists. It also checks how PlaylistBuilder expands a "playlist" track that
 * names an .m3u URL. A throwaway HTTP server on a free local port serves one m3u body for every
 * path, answers /missing.m3u with 404, and holds /slow.m3u until the test has cancelled the
 * builder. Two latches order that exchange between the server thread and the worker thread.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/** Play order of a list, and .m3u lists at a URL (served on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String[] THREE = {"a.wav", "b.wav", "c.wav"};

    @Test
    public void currentTrackMovesInPlayOrderUnderTheModes() {
        Playlist p = build("list", new String[] {"asset", "asset", "asset"}, THREE);
        // A built list starts at index -1 (the dump at the m3u check shows it), so the first
        // manual advance lands on 0; going back from 0 wraps to 2, and advancing from 2 wraps to 0
        // even with repeat OFF.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.moveToPrevious();
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());

        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // At a track's end the repeat mode decides: ONE_TRACK keeps 2, ALL_TRACKS wraps to 0, and
        // OFF past the last track leaves -1.
        p.advance(Playlist.AdvanceReason.END_OF_TRACK);
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.advance(Playlist.AdvanceReason.END_OF_TRACK);
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.advance(Playlist.AdvanceReason.END_OF_TRACK);
        assertEquals(-1, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> visited = new HashSet<>();
        // Three manual advances under shuffle must reach all three tracks, while getUrlAt(0) still
        // follows the list's stored order.
        for (int i = 0; i < 3; i++) {
            p.advance(Playlist.AdvanceReason.MANUAL);
            visited.add(p.getCurrentIndex());
        }
        assertEquals(3, visited.size());
        assertEquals("a.wav", p.getUrlAt(0));

        Playlist again = build("list", new String[] {"asset"}, new String[] {"a.wav"});
        // A one-track list with the same name and id counts as the same list although it is
        // another object; a different name or null does not.
        assertTrue(p.isSameAs(again) && !p.isSameInstance(again));
        assertFalse(p.isSameAs(build("other", new String[0], new String[0])) || p.isSameAs(null));
    }

    @Test
    public void m3uAtUrlExpandsIntoItsEntriesUnlessCancelledOrUnreadable() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow.m3u")) {
                asked.countDown();
                try {
                    answer.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = ("#EXTM3U\n#EXTINF:-1,Radio\n" + base + "/live\n\n" + base + "/song.mp3?x=1\n")
                    .getBytes(StandardCharsets.UTF_8);
            boolean missing = exchange.getRequestURI().getPath().equals("/missing.m3u");
            // A length of -1 sends no body, which the 404 uses.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(missing ? new byte[0] : body);
            }
        });
        server.start();
        try {
            Playlist p = build("list", new String[] {"playlist", "asset"}, new String[] {base + "/list.m3u", "x.wav"});
            // The m3u track is replaced in place by its entries: the #EXTINF line titles /live,
            // which becomes a STREAM, the blank line is skipped, song.mp3?x=1 becomes a FILE
            // titled with its own URL, and the asset row follows.
            assertEquals("id|list|list|SEQUENTIAL|OFF|-1|STREAM:" + base + "/live:Radio|FILE:" + base
                    + "/song.mp3?x=1:" + base + "/song.mp3?x=1|ASSET:x.wav:x.wav", PlaylistManagerTest.dump(p));

            // A 404 for the list makes build return null.
            assertNull(build("list", new String[] {"playlist"}, new String[] {base + "/missing.m3u"}));

            Playlist.PlaylistBuilder slow = new Playlist.PlaylistBuilder("id", "list");
            Thread worker = new Thread(() -> slow.addTracks(new String[] {base + "/slow.m3u"}, new String[] {""},
                    new String[] {""}, new String[] {"playlist"}));
            worker.start();
            // asked fires only once the server is holding the request, so cancel() lands during
            // the fetch; answer then lets the response finish and the worker end.
            asked.await();
            slow.cancel();
            answer.countDown();
            worker.join();
            assertTrue(slow.isCancelled());
            assertEquals(0, slow.build().size());
        } finally {
            server.stop(0);
        }
    }

    private static Playlist build(String name, String[] types, String[] files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.name = name;
        builder.playlistId = "id";
        // The file names serve as urls, titles and descriptions alike, so every title equals its
        // file name, as in "x.wav:x.wav".
        return builder.addTracks(files, files, files, types).build();
    }
}
