package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads URLs one after another on its own worker thread, so a CANCEL (handled at once on the
 * main thread) is seen between two reads. A download writes TO_PATH + ".part" and renames it to
 * TO_PATH when complete. Each run ends with exactly one DOWNLOADED, CANCELLED or ERROR broadcast.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.";
    private static final String BROADCAST = "com.bravenix.anak.muslim.lengkap.laguanakislami.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.bravenix.anak.muslim.lengkap.laguanakislami.FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** URIs asked to stop; a new start of a URI clears its mark. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private HandlerThread worker;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        worker = new HandlerThread("FileDownloader");
        worker.start();
        handler = new Handler(worker.getLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(fromUri);
        } else {
            cancelled.remove(fromUri);
            handler.post(() -> download(intent));
        }
        // Queued behind the download, so the service stops only after its last request.
        handler.post(() -> stopSelf(startId));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void download(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        broadcastManager.sendBroadcast(reply("DOWNLOADING", intent).putExtra(EXTRA + "TO_PATH", toPath));
        File part = new File(toPath + ".part");
        String error = null;
        boolean complete = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType() == null ? ""
                    : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (unacceptable != null && unacceptable.contains(type)) {
                error = "Unacceptable content type " + type;
            } else if (copy(connection, part, intent)) {
                complete = part.renameTo(new File(toPath));
                if (!complete) {
                    error = "Unable to rename " + part;
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (complete) {
            Intent downloaded = new Intent(BROADCAST + "DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.sendBroadcast(downloaded.putExtras(intent));
            return;
        }
        part.delete();
        if (error != null) {
            broadcastManager.sendBroadcast(reply("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", error));
        } else {
            broadcastManager.sendBroadcast(reply("CANCELLED", intent));
        }
    }

    /** Copies the body into part with PROGRESS broadcasts; false when cancelled. */
    private boolean copy(HttpURLConnection connection, File part, Intent intent) throws IOException {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        long total = Math.max(0, connection.getContentLength());
        long done = 0;
        long lastReport = 0;
        byte[] buffer = new byte[16384];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            while (!cancelled.contains(fromUri)) {
                int n = in.read(buffer);
                if (n < 0) {
                    return true;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    broadcastManager.sendBroadcast(reply("PROGRESS", intent)
                            .putExtra(EXTRA + "TO_PATH", intent.getStringExtra(EXTRA + "TO_PATH"))
                            .putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
        }
        return false;
    }

    /** A reply carrying FROM_URI and AUDIO_CACHE_FILENAME of the request. */
    private static Intent reply(String name, Intent request) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    }
}
