/*
 * Records that one cache key has finished downloading, saves the change to the named cache file
 * and answers by local broadcast. When a map is registered in AudioCacheService, that live map is
 * the one changed. Otherwise the map is loaded from storage, or started empty when the file does
 * not exist yet. Requests run one at a time on the IntentService worker thread. The reply copies
 * every extra of the request, so the caller gets AUTOPLAY and AUTOPLAY_INTENT back without keeping
 * its own state.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file, else a new map) and saves it. Replies SAVED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService,
 * so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reuses the saver's notification but under its own id, so both services can be in the
        // foreground at once without replacing each other's notification.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        // Starts as SAVED and becomes ERROR only when loading or saving throws IOException.
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    // FileNotFoundException is caught here as the first-save case; any other
                    // IOException from loading falls to the outer catch and gives ERROR.
                    map = AudioCacheMap.load(this, fileName, AudioCacheService.getDefaultCacheSize());
                } catch (FileNotFoundException e) {
                    // A missing file starts a new map with the default cache size, and the key is
                    // then added to it.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path, downloaded flag and DOWNLOADED state are all set before the single save below,
            // so the file is written once with all three changes.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action ends in SAVED or ERROR; putExtras(intent) copies every request extra,
        // including AUDIO_CACHE_FILENAME and KEY, into the reply.
        Intent reply = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.putExtras(intent));
    }
}
