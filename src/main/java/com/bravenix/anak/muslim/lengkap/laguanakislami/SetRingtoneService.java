/*
 * Makes a playlist track the device's default ringtone, notification or alarm sound, working on
 * the IntentService worker thread. onHandleIntent reads the track, its asset folder and the sound
 * type from the intent, then calls setSound. It always ends with one local broadcast whose action
 * is RINGTONE_SET or ERROR. setSound copies the audio into the public folder for that type,
 * replaces any MediaStore row for the same path, and makes the new row the default.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the public folder of that
 * type, registers it with the MediaStore and sets it with RingtoneManager. Replies RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The class-name prefix keeps these extra keys and reply actions apart from other intents.
     */
    private static final String PREFIX = "com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String reply = ERROR;
        try {
            // Live stream tracks are never copied; a live track or a missing item leaves the reply
            // at ERROR.
            if (item != null && !item.source.isLive()) {
                setSound(item, folder, type);
                reply = RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            // reply stays ERROR
        }
        // The DEFAULT category is added, so a receiver's IntentFilter must also list
        // CATEGORY_DEFAULT, because every category of the intent has to appear in the filter.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(reply).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = Environment.DIRECTORY_RINGTONES;
        // Any type other than notification or alarm keeps the ringtone folder and flag.
        String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        // The last path segment names the file: a url ending in tones/track3.wav gives track3.wav.
        // A url without '/' is used whole, since lastIndexOf returns -1 and the substring starts
        // at 0.
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // A file already there with this name is overwritten by the copy.
        File file = new File(dir, name);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.url);
        } else {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
            in = connection.getInputStream();
            if (mimeType == null) {
                // Only network tracks can fall back to the server's Content-Type; an asset with an
                // unknown extension keeps a null MIME type.
                mimeType = connection.getContentType();
            }
        }
        // Both streams are closed even when the copy fails; the IOException then reaches
        // onHandleIntent and the reply is ERROR.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(flag, true);
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // A track set before has its row already: replace it
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
        Uri uri = getContentResolver().insert(table, values);
        // A null Uri means no row was created, so no default is set and the reply becomes ERROR.
        if (uri == null) {
            throw new IOException("MediaStore refused " + file);
        }
        // The same type that picked the folder and flag tells RingtoneManager which default to
        // replace.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
