package com.bravenix.anak.muslim.lengkap.laguanakislami;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the first screen, run as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio426860Test {
    private static final String MANAGER = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426860.PlaylistManager.";

    private ScreenHarness h;
    private Application app;
    private ActivityController<Audio426860> controller;
    private Audio426860 screen;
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
        controller = Robolectric.buildActivity(Audio426860.class, intent).setup();
        screen = controller.get();
        assertTrue(h.settle(() -> ((RecyclerView) view(R.id.recycler)).getChildCount() > 0, 5000));
        h.settle();
    }

    private void launch() {
        launch(new Intent(app, Audio426860.class));
    }

    /** Lets every track last ten seconds, so that time can be seen to pass. */
    private static void longTracks() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    private String shown(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        view(id).performClick();
        h.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        h.settle();
    }

    private void tapRow(int position) {
        ((RecyclerView) view(R.id.recycler)).getChildAt(position).performClick();
        h.settle();
    }

    private void contextItem(int action, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(action);
        screen.onContextItemSelected(item);
        h.settle();
    }

    private String currentTitle() {
        return h.audio.get().getCurrentItem().title;
    }

    private String sharedText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Asks for the info of a row and waits for its dialog. */
    private Dialog trackInfo(int position) {
        contextItem(6, position);
        assertTrue(h.settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Closes the info dialog. Android prepares a managed dialog on every showDialog; Robolectric's
     * showDialog prepares it only when it creates it, so the closed dialog is removed as well.
     */
    private void closeDialog(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.settle();
        screen.removeDialog(2);
    }

    private List<String> listen(String... actions) {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(MANAGER + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(MANAGER.length() + 10));
            }
        }, filter);
        return heard;
    }

    /** Writes the screen's playlist file as the manager would have saved it: one track per (type, url, title). */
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
        Playlist list = new Playlist.PlaylistBuilder(Audio426860.class.getName(), "Audio426860/playlist_1")
                .addTracks(urls, titles, new String[n], types).build();
        new Playlist.PlaylistLoader(list).save(app, "Audio426860_playlist.json");
    }

    /** A station whose statistics page answers with this status and body; returns the stream URL. */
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

    @Test
    public void listShowsTheScreensTracks() {
        launch();
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        assertEquals(3, list.getChildCount());
        String[] titles = {"Track 1", "Track 2", "Track 3"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.row_title));
        }
    }

    @Test
    public void tappingATrackPlaysIt() {
        longTracks();
        launch();
        tapRow(1);
        assertTrue(h.audio.get().isPlaying());
        assertEquals("Track 2", currentTitle());
        assertEquals("Track 2", shown(R.id.track_title));
        assertEquals("0:10", shown(R.id.time_total));
        h.play(2000);
        assertEquals("0:02", shown(R.id.time_current));
        int progress = ((SeekBar) view(R.id.seekbar)).getProgress();
        assertTrue(progress >= 2000 && progress < 3000);
    }

    @Test
    public void playPausePreviousNextAndStop() {
        launch();
        tapRow(0);
        click(R.id.pause);
        assertTrue(h.audio.get().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(h.audio.get().isPlaying());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals("Track 2", currentTitle());
        click(R.id.prev);
        assertEquals("Track 1", currentTitle());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, h.audio.get().getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void seekingMovesPlaybackAndTime() {
        longTracks();
        launch();
        tapRow(0);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        h.settle();
        int position = h.audio.get().getPosition();
        assertTrue(position >= 4000 && position < 5000);
        assertEquals("0:04", shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() {
        launch();
        SharedPreferences prefs = app.getSharedPreferences(
                "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioActivity", Context.MODE_PRIVATE);
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        Object inactive = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(inactive, shuffle.getColorFilter());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(inactive, shuffle.getColorFilter());

        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.get().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, h.audio.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsTheTrackFromMenuAndContextMenu() {
        launch();
        tapRow(1);
        menu(R.id.share);
        assertEquals("Listening to Track 2", sharedText());
        contextItem(4, 0);
        assertEquals("Listening to Track 1", sharedText());
    }

    @Test
    public void goToCurrentTrackToasts() {
        launch();
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshRebuildsThePlaylistWithTheSpinner() {
        launch();
        Toolbar bar = (Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        List<String> heard = listen("PLAYLIST_EXPANDED");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        h.settle();
        assertEquals(List.of("PLAYLIST_EXPANDED"), heard);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getChildCount());
    }

    @Test
    public void trackInfoOfAnAssetTrack() {
        launch();
        Dialog info = trackInfo(0);
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("Placeholder tone 1", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        savedPlaylist("stream", station(200, "<html><body>2,1,5,100,3,128,Song A</body></html>"), "Radio");
        launch();
        Dialog info = trackInfo(0);
        assertEquals("Radio\n\nSong A", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 2 current, 3 unique\nPeak listeners: 5\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoErrorsStillShowTheTrackAndSkipAFailedStation() throws Exception {
        savedPlaylist("stream", station(404, ""), "Radio", "asset", "missing.wav", "Gone");
        launch();
        Dialog info = trackInfo(0);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        closeDialog(info);
        closeDialog(trackInfo(0));
        assertEquals(1, hits.get());
        info = trackInfo(1);
        assertEquals("Gone", text(info, R.id.title_text));
        closeDialog(info);
        screen.showDialog(3);
        h.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        contextItem(1, 0);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                text(rationale, android.R.id.message));
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        contextItem(2, 1);
        contextItem(3, 2);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int type : types) {
            assertTrue(h.settle(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null, 5000));
        }
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        launch(new Intent(app, Audio426860.class).putExtra("AutoPlayTrack", 2));
        assertTrue(h.audio.get().isPlaying());
        assertEquals("Track 3", currentTitle());
    }

    @Test
    public void upGoesToTheHomeScreen() {
        launch();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void stateIsKeptAcrossARotation() {
        launch();
        tapRow(1);
        trackInfo(0);
        controller.recreate();
        screen = controller.get();
        h.settle();
        // Android shows a managed dialog again after recreation; Robolectric's showDialog keeps no
        // managed dialogs, so the test shows it as Android would.
        screen.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("Track 2", shown(R.id.track_title));
        assertTrue(h.audio.get().isPlaying());
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedNextTime() {
        launch();
        File file = app.getFileStreamPath("Audio426860_playlist.json");
        assertTrue(file.delete());
        controller.pause().stop();
        h.settle();
        assertTrue(file.exists());
        controller.destroy();
        List<String> heard = listen("PLAYLIST_LOADED", "PLAYLIST_EXPANDED");
        launch();
        assertEquals(List.of("PLAYLIST_LOADED"), heard);
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getChildCount());
    }
}
