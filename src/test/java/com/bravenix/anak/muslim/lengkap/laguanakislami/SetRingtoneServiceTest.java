/*
 * Checks that SetRingtoneService handles an asset track and reports the result on
 * LocalBroadcastManager. The service copies the track into the public folder for the sound type,
 * inserts a MediaStore row flagged for that type and makes it the default. setUp registers
 * MediaProvider under MediaStore.AUTHORITY so every insert lands in its rows list. setUp also
 * records each reply's action in order. setAs runs the service once on the test thread, and the
 * assertions read the new default back from RingtoneManager and match it to the stored row.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Stands in for the device's MediaStore provider: Robolectric's FakeMediaProvider acts for a scoped-storage app and
     * refuses the _data column, which this app (targetSdk 28, legacy storage) may write. Keeps the inserted rows.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * A row's index in this list is the id in the URI that insert returned for it.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the size after adding minus one, so the first insert gets id 0 and the
            // third gets id 2.
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the MIME type stored in the row whose index is the URI's id; an id
            // outside the list throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private MediaProvider media;
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        // The manager's static instance outlives each test, so receivers from earlier tests would
        // otherwise record this test's replies too.
        ScreenHarness.resetLocalBroadcasts();
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent matches only when every category it carries is in the filter, so adding
        // DEFAULT lets replies that carry it reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    private void setAs(String url, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(AudioItem.Source.ASSET, url, "Tone", ""))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio426860/playlist_1")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // handleIntent runs the service's work synchronously on the test thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers broadcasts through the main looper, so replies arrive
        // only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetTrackBecomesTheDefaultSoundOfEachType() {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // Index i pairs a ringtone type with its public folder and its MediaStore flag; rows and
        // replies accumulate, so the i-th call owns replies.get(i).
        for (int i = 0; i < 3; i++) {
            setAs("track1.wav", types[i]);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), types[i]);
            // The default URI's id is the index of the row that the service inserted for this
            // type.
            ContentValues row = media.rows.get((int) ContentUris.parseId(uri));
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track1.wav");
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean(flags[i]));
            assertEquals(8044, file.length());
            assertEquals(SetRingtoneService.RINGTONE_SET, replies.get(i));
        }
    }

    @Test
    public void aMissingAssetSendsError() {
        setAs("missing.wav", RingtoneManager.TYPE_RINGTONE);
        // A missing asset produces exactly one ERROR reply and inserts nothing.
        assertEquals(List.of(SetRingtoneService.ERROR), replies);
        assertTrue(media.rows.isEmpty());
    }
}
