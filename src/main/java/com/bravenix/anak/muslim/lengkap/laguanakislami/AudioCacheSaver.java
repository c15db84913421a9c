/*
 * Saves an in-memory audio cache map to storage on a background worker and reports the outcome by
 * a local broadcast. Each start intent is handled in turn on the IntentService's single worker
 * thread. The map is never created here: it is only looked up in AudioCacheService by the file
 * name. A name with nothing registered therefore yields CANCELLED and leaves storage untouched.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to app-private storage
 * and replies SAVED, ERROR, or CANCELLED when no map is registered. Started with
 * startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes to the foreground before the intent joins the worker queue, so a service started
        // with startForegroundService meets the system's deadline even while earlier requests are
        // still waiting.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification the saver and the updater show while they run, on AudioCacheService's channel. */
    static Notification foregroundNotification(Context context) {
        // Builds a new notification on every call; it carries only a title and the system download
        // icon, with no tap target and no action buttons.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // CANCELLED stays when getCache returns null for the name, including a null FILENAME
        // extra.
        String result = "CANCELLED";
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                // Only IOException from the write is turned into ERROR.
                result = "ERROR";
            }
        }
        // The action ends in the result word, e.g. "...broadcast.SAVED", so receivers tell
        // outcomes apart by action. FILENAME is echoed so a listener can match the reply to its
        // request.
        Intent reply = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheSaver.broadcast." + result);
        // Carries CATEGORY_DEFAULT like AudioService's broadcasts, so filters of the same form
        // match it.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
