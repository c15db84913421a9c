package com.bravenix.anak.muslim.lengkap.laguanakislami;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the fourth screen, run as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio426871Test {
    private static final String MANAGER = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.";

    private ScreenHarness h;
    private Application app;
    private ActivityController<Audio426871> controller;
    private Audio426871 screen;
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void setUp() {
        h = new ScreenHarness();
        app = h.app;
    }

    @After
    public void tearDown() {
        if (controller != null && !screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(Audio426871.class, intent).setup();
        screen = controller.get();
        assertTrue(h.settle(() -> recycler().getChildCount() > 0, 5000));
        h.settle();
    }

    private void launch() {
        launch(new Intent(app, Audio426871.class));
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler().getChildCount(); i++) {
            titles.add(text(recycler().getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String screenText(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        h.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        h.settle();
    }

    private void contextItem(int action, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(action);
        screen.onContextItemSelected(item);
        h.settle();
    }

    private String playing() {
        return h.audio.get().getCurrentItem().title;
    }

    private String shared() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Asks for a row's info through its context menu and returns the info dialog. */
    private Dialog info(int position) {
        contextItem(6, position);
        assertTrue(h.settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return ShadowDialog.getLatestDialog();
    }

    /** Closes it with OK; Robolectric prepares a managed dialog only when creating it, so it is removed too. */
    private void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.settle();
        screen.removeDialog(2);
    }

    private List<String> listen(String... broadcasts) {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : broadcasts) {
            filter.addAction(MANAGER + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring((MANAGER + "broadcast.").length()));
            }
        }, filter);
        return heard;
    }

    /** Writes the screen's playlist file as its manager saves it: (type, url, title) per track. */
    private void savedPlaylist(String... tracks) throws Exception {
        int n = tracks.length / 3;
        String[] types = new String[n];
        String[] urls = new String[n];
        String[] titles = new String[n];
        for (int i = 0; i < n; i++) {
            types[i] = tracks[3 * i];
            urls[i] = tracks[3 * i + 1];
            titles[i] = tracks[3 * i + 2];
        }
        Playlist list = new Playlist.PlaylistBuilder(Audio426871.class.getName(), "Audio426871/playlist_4")
                .addTracks(urls, titles, new String[n], types).build();
        new Playlist.PlaylistLoader(list).save(app, "Audio426871_playlist.json");
    }

    /** A local station whose statistics page answers with this status and body; returns its stream URL. */
    private String station(int status, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /** Settings.System.canWrite answers from the app op (Robolectric 4.18 has no setter for it). */
    private void canWrite(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void listShowsItsTracks() {
        launch();
        assertEquals("[Track 1, Track 2, Track 3]", rows().toString());
    }

    @Test
    public void tappingATrackPlaysIt() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        launch();
        recycler().getChildAt(2).performClick();
        h.settle();
        assertTrue(h.audio.get().isPlaying());
        assertEquals("Track 3", playing());
        assertEquals("Track 3", screenText(R.id.track_title));
        assertEquals("0:10", screenText(R.id.time_total));
        h.play(3500);
        assertEquals("0:03", screenText(R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndStop() {
        launch();
        recycler().getChildAt(0).performClick();
        h.settle();
        click(R.id.pause);
        assertTrue(h.audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(h.audio.get().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals("Track 2", playing());
        click(R.id.prev);
        assertEquals("Track 1", playing());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, h.audio.get().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekingMovesPlaybackAndTime() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        launch();
        recycler().getChildAt(0).performClick();
        h.settle();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        h.settle();
        int position = h.audio.get().getPosition();
        assertTrue(position >= 6000 && position < 7000);
        assertEquals("0:06", screenText(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicators() {
        launch();
        SharedPreferences prefs = app.getSharedPreferences(
                "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioActivity", Context.MODE_PRIVATE);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        Object off = shuffle.getColorFilter();
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(off, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(off, shuffle.getColorFilter());

        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, h.audio.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareFromMenuAndContextMenu() {
        launch();
        menu(R.id.share);
        assertEquals("Listening to Lagu Anak Islami", shared());
        recycler().getChildAt(1).performClick();
        h.settle();
        menu(R.id.share);
        assertEquals("Listening to Track 2", shared());
        contextItem(4, 2);
        assertEquals("Listening to Track 3", shared());
    }

    @Test
    public void refreshExpandsAgainWithItsSpinner() {
        launch();
        Toolbar bar = (Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        List<String> heard = listen("PLAYLIST_EXPANDED");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        h.settle();
        assertEquals(List.of("PLAYLIST_EXPANDED"), heard);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("[Track 1, Track 2, Track 3]", rows().toString());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndARemoteFile() throws Exception {
        String song = "http://127.0.0.1:1/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ARTIST, "Anak Sholeh");
        savedPlaylist("asset", "track1.wav", "Track 1", "file", song, "Song");
        launch();
        Dialog dialog = info(0);
        assertEquals("Track 1", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        close(dialog);
        dialog = info(1);
        assertEquals("Song", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Anak Sholeh", text(dialog.getWindow().getDecorView(), R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        savedPlaylist("stream", station(200, "<html><body>4,1,9,50,6,64,Nasyid</body></html>"), "Radio");
        launch();
        Dialog dialog = info(0);
        assertEquals("Radio\n\nNasyid", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Stream is online\nListeners: 4 current, 6 unique\nPeak listeners: 9\nMax listeners: 50\n"
                + "Bitrate: 64 kbps", text(dialog.getWindow().getDecorView(), R.id.shoutcast_text));
    }

    @Test
    public void trackInfoErrorsShowTheTitleAndAFailedStationIsNotAskedAgain() throws Exception {
        savedPlaylist("stream", station(500, ""), "Radio", "asset", "missing.wav", "Gone");
        launch();
        Dialog dialog = info(0);
        assertEquals("Radio", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        close(dialog);
        close(info(0));
        assertEquals(1, hits.get());
        dialog = info(1);
        assertEquals("Gone", text(dialog.getWindow().getDecorView(), R.id.title_text));
        close(dialog);
        screen.showDialog(3);
        h.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWrite(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        launch();
        contextItem(1, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        canWrite(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request),
                text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.settle();
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        h.settle();
        contextItem(2, 1);
        contextItem(3, 2);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            assertTrue(h.settle(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null, 300));
        }
    }

    @Test
    public void aCacheBroadcastStartsTheSyncThatDropsAMissingFile() {
        launch();
        AudioCacheService cache = h.cache.get();
        cache.setItemFlag("track2.wav", true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        assertTrue(h.settle(() -> !cache.getItem("track2.wav").cached, 3000));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        launch(new Intent(app, Audio426871.class).putExtra("AutoPlayTrack", 1));
        assertTrue(h.audio.get().isPlaying());
        assertEquals("Track 2", playing());
    }

    @Test
    public void upGoesToTheHomeScreen() {
        launch();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stateIsKeptAcrossARotation() {
        launch();
        recycler().getChildAt(1).performClick();
        h.settle();
        info(2);
        controller.recreate();
        screen = controller.get();
        h.settle();
        // Android shows a managed dialog again after recreation; Robolectric keeps none, so the test does.
        screen.showDialog(2);
        assertEquals("Track 3", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        assertEquals("Track 2", screenText(R.id.track_title));
        assertEquals("[Track 1, \u25b6 Track 2, Track 3]", rows().toString());
        assertTrue(h.audio.get().isPlaying());
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedNextTime() {
        launch();
        File file = app.getFileStreamPath("Audio426871_playlist.json");
        assertTrue(file.delete());
        controller.pause().stop();
        h.settle();
        assertTrue(file.exists());
        controller.destroy();
        List<String> heard = listen("PLAYLIST_LOADED", "PLAYLIST_EXPANDED");
        launch();
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
        assertEquals("[Track 1, Track 2, Track 3]", rows().toString());
    }
}
