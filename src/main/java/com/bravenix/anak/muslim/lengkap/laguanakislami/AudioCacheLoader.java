/*
 * The work runs on the IntentService's worker thread, so reading the file does not block the
 * caller, and the loaded map is sized with AudioCacheService.getDefaultCacheSize().
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from app-private storage, in order of the requests, and registers
 * the map with AudioCacheService.putCache before LOADED; else FILE_NOT_FOUND or ERROR. Replies
 * echo the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILENAME");
        // The result starts as LOADED and changes only when load or putCache throws.
        String result = "LOADED";
        try {
            AudioCacheService.putCache(fileName,
                    AudioCacheMap.load(this, fileName, AudioCacheService.getDefaultCacheSize()));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras onto the reply lets a receiver tell which file the
        // broadcast is about.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.putExtras(intent));
    }
}
