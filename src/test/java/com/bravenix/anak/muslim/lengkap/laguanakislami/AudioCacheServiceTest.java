/*
 * Tests the download cache service under Robolectric against a local HTTP server that serves a
 * fixed 64 KiB body. The service is driven with action intents through its ServiceController. The
 * helper services it starts (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater)
 * are only queued, so run() picks their start intents from the application's queue and builds each
 * service by hand. Outcomes are read from the local broadcasts recorded in heard, the global
 * test.AUTOPLAY broadcasts counted in autoplays, files on disk, item states and the notification
 * count. Since downloads and the server run on other threads, await() idles the main looper and
 * sleeps until a condition holds.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action, extra and broadcast name used here.
     */
    private static final String P = "com.bravenix.anak.muslim.lengkap.laguanakislami.";
    /**
     * The body is zero-filled, and its 65536-byte length is checked against the downloaded file;
     * the slow endpoint sends it in two parts, 1024 and 64512 bytes.
     */
    private static final byte[] BODY = new byte[64 * 1024];

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();
    /**
     * Holds the slow response after its first 1024 bytes; tearDown counts it down too, so a
     * handler still waiting is let go instead of blocking for up to 10 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    /**
     * Registered on the application, not LocalBroadcastManager, because the autoplay PendingIntent
     * is created with PendingIntent.getBroadcast.
     */
    private final BroadcastReceiver autoplay = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            autoplays++;
        }
    };
    private int autoplays;
    /**
     * Accept header of the latest request, written on a server thread.
     */
    private String accept;
    private String tmpDir;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService acs;

    @Before
    public void setUp() throws IOException {
        ScreenHarness.resetLocalBroadcasts();
        tmpDir = System.getProperty("java.io.tmpdir");
        // Points java.io.tmpdir at the per-test folder so that anything placed under it goes away
        // with the folder; the old value is kept in tmpDir and put back in tearDown.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        // Port 0 takes any free port, so base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", ex -> serve(ex, "audio/mpeg", false));
        server.createContext("/slow.mp3", ex -> serve(ex, "audio/mpeg", true));
        // Contexts match by path prefix, so a path under none of them, such as /missing.mp3, gets
        // the server's 404.
        server.createContext("/page", ex -> serve(ex, "text/html; charset=utf-8", false));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An intent matches a filter only if every category it carries is in the filter, so
        // DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        app.registerReceiver(autoplay, new IntentFilter("test.AUTOPLAY"));
        acs = newService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        release.countDown();
        server.stop(0);
        for (String name : new String[] {"a.dat", "b.dat", "c.dat", "saved.dat"}) {
            // putCache is static and outlives a test, so every cache name the tests select is set
            // back to null.
            AudioCacheService.putCache(name, null);
        }
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    @Test
    public void downloadEndsInTheCacheWithBroadcastsAndOneAutoplay() {
        String url = base + "/tone.mp3";
        String path = download(url, true);
        assertEquals(BODY.length, new File(path).length());
        assertEquals(acs.getCacheDirectory(), new File(path).getParent());
        CacheItem item = acs.getItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        assertEquals(path, acs.getCachedFilePath(item.fileName));
        assertEquals(path, last("DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(path, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // The server records each request's Accept header, so this checks what the downloader
        // asked for.
        assertEquals("audio/*", accept);
        assertEquals(1, autoplays);
        // A second request finds the file and leaves no "Downloading" notification behind.
        controller.withIntent(downloadIntent(url, false)).startCommand(0, 2);
        idle();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(0, notifications());
    }

    @Test
    public void theMapSurvivesSaveAndLoad() {
        String queued = base + "/a.mp3";
        String downloaded = base + "/b.mp3";
        // One item is only queued, while the other is flagged cached and DOWNLOADED, so the reload
        // can be checked for both the state and the flag.
        acs.setItemStatus(queued, CacheItem.CacheState.QUEUED);
        acs.setItemFlag(downloaded, true);
        acs.setItemStatus(downloaded, CacheItem.CacheState.DOWNLOADED);
        // The save request names saved.dat; the saver it queues is then run by hand and reports
        // SAVED.
        controller.withIntent(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved.dat")).startCommand(0, 1);
        run(AudioCacheSaver.class);
        await(() -> last("SAVED") != null);
        // As in a new process: nothing registered, a new service selects the file.
        AudioCacheService.putCache("saved.dat", null);
        controller.destroy();
        acs = newService();
        acs.selectCache("saved.dat");
        run(AudioCacheLoader.class);
        await(() -> last("LOADED") != null);
        assertEquals(CacheItem.CacheState.QUEUED, acs.getItem(queued).status);
        assertTrue(acs.getItem(downloaded).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(downloaded).status);
    }

    @Test
    public void deleteRemovesTheFileAndTheItem() {
        String url = base + "/tone.mp3";
        String path = download(url, false);
        // Start id 2 follows the id 1 used inside download().
        controller.withIntent(action("DELETE").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 2);
        await(() -> last("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(acs.getItem(url).cached);
        assertEquals(CacheItem.CacheState.READY, acs.getItem(url).status);
    }

    @Test
    public void aRefusedTypeOrAFailedRequestEndsInError() {
        for (String url : new String[] {base + "/page", base + "/missing.mp3"}) {
            // heard is cleared for each URL so that last("ERROR") belongs to it. /page is refused
            // as text/html and /missing.mp3 fails with 404, and in both cases neither the final
            // nor the temporary file remains.
            heard.clear();
            download(url, false);
            assertEquals(CacheItem.CacheState.ERROR, acs.getItem(url).status);
            assertEquals(url, last("ERROR").getStringExtra(P + "extra.FILE"));
            String message = last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(url.endsWith("page") ? "text/html" : "404"));
            assertFalse(new File(acs.getItemPath(url)).exists());
            assertFalse(new File(acs.getItemTempPath(url)).exists());
        }
        assertEquals(0, notifications());
    }

    @Test
    public void cancelStopsADownload() {
        String url = base + "/slow.mp3";
        // /slow.mp3 stalls after 1024 bytes until release, so the download is still running when
        // cancelDownload is called.
        controller.withIntent(downloadIntent(url, false)).startCommand(0, 1);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        await(() -> last("DOWNLOADING") != null);
        acs.cancelDownload(url);
        // cancelDownload queues another FileDownloader start; it is handed to the running
        // downloader as id 2 before the server is released to finish the stream.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        release.countDown();
        await(() -> acs.getItem(url).status == CacheItem.CacheState.CANCELLED);
        assertNull(last("DOWNLOADED"));
        assertFalse(new File(acs.getItemPath(url)).exists());
        assertFalse(new File(acs.getItemTempPath(url)).exists());
        assertEquals(0, notifications());
    }

    @Test
    public void aDownloadForAnotherCacheAutoplaysOnce() {
        String url = base + "/tone.mp3";
        // The download is requested while a.dat is selected, then b.dat queues the same URL.
        // DOWNLOADED is heard twice, the second time after the updater runs, yet the autoplay
        // intent fires only once.
        acs.selectCache("a.dat");
        controller.withIntent(downloadIntent(url, true)).startCommand(0, 1);
        acs.selectCache("b.dat");
        acs.setItemStatus(url, CacheItem.CacheState.QUEUED);
        run(FileDownloader.class);
        await(() -> last("DOWNLOADED") != null);
        run(AudioCacheUpdater.class);
        await(() -> heard.stream().filter(i -> i.getAction().endsWith("DOWNLOADED")).count() == 2);
        assertEquals(1, autoplays);
    }

    @Test
    public void aDownloadRequestedBeforeACacheIsSelectedKeepsItsItem() {
        String url = base + "/tone.mp3";
        // No cache is selected when DOWNLOAD arrives and c.dat is selected only afterwards, yet
        // the item still ends DOWNLOADED with no notification left behind.
        controller.withIntent(downloadIntent(url, false)).startCommand(0, 1);
        acs.selectCache("c.dat");
        run(FileDownloader.class);
        await(() -> acs.getItem(url).status == CacheItem.CacheState.DOWNLOADED);
        assertEquals(0, notifications());
    }

    private AudioCacheService newService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The instance the tests call is taken from the binder's serviceRef.
        return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    private Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    private Intent downloadIntent(String url, boolean autoplay) {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
        return action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", autoplay).putExtra(P + "extra.AUTOPLAY_INTENT", play);
    }

    /** Sends DOWNLOAD, runs the downloader it starts and returns the item's path. */
    private String download(String url, boolean autoplay) {
        controller.withIntent(downloadIntent(url, autoplay)).startCommand(0, 1);
        run(FileDownloader.class);
        // Waits for either outcome so the error test can use the same helper.
        await(() -> last("DOWNLOADED") != null || last("ERROR") != null);
        return acs.getItemPath(url);
    }

    /** The next intent started for service (ACS's startService does not run it here). */
    private Intent next(Class<? extends Service> service) {
        // Drains Robolectric's queue of started services into started, so intents for other
        // services stay there for later calls.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            started.add(i);
        }
        for (Intent i : started) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                // The removal inside the for-each is followed at once by return, so the iterator
                // is never advanced again and no ConcurrentModificationException can arise.
                started.remove(i);
                return i;
            }
        }
        throw new AssertionError("not started: " + service.getSimpleName());
    }

    private <T extends Service> ServiceController<T> run(Class<T> service) {
        return Robolectric.buildService(service, next(service)).create().startCommand(0, 1);
    }

    private Intent last(String name) {
        // Keeps overwriting found, so the most recent matching broadcast is returned, or null if
        // none was heard.
        Intent found = null;
        for (Intent i : heard) {
            if (i.getAction().equals(P + "AudioCache.broadcast." + name)) {
                found = i;
            }
        }
        return found;
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the worker threads and the main looper run until done holds. */
    private static void await(BooleanSupplier done) {
        // Allows at most 10 s, sleeping 10 ms between checks so that worker and server threads can
        // move on.
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !done.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void serve(HttpExchange ex, String type, boolean slow) throws IOException {
        accept = ex.getRequestHeaders().getFirst("Accept");
        ex.getResponseHeaders().set("Content-Type", type);
        // The full length is declared even for the slow endpoint, so the client expects all 65536
        // bytes and keeps reading after the first 1024.
        ex.sendResponseHeaders(200, BODY.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(BODY, 0, slow ? 1024 : BODY.length);
            out.flush();
            if (slow) {
                // If release is not counted down within 10 s, the rest of the body is still
                // written.
                release.await(10, TimeUnit.SECONDS);
                out.write(BODY, 1024, BODY.length - 1024);
            }
        } catch (InterruptedException e) {
            // The handler may throw only IOException, so an interrupt is wrapped in one.
            throw new IOException(e);
        }
    }
}
