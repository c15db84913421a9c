package com.bravenix.anak.muslim.lengkap.laguanakislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowToast;

/** The screen Audio426881 as the app starts it, each job through its own controls. */
@RunWith(RobolectricTestRunner.class)
public class Audio426881Test {
    private static final String FILE = "Audio426881_playlist.json";
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;

    private ScreenHarness harness;
    private ActivityController<Audio426881> controller;
    private Audio426881 screen;
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private volatile int status = 200;

    @Before
    public void setUp() {
        harness = new ScreenHarness();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs the app until the condition holds: lists, tags and statistics come from worker threads. */
    private void await(BooleanSupplier condition) {
        assertTrue(harness.settle(condition, 20000));
        harness.settle();
    }

    private boolean listed() {
        RecyclerView.Adapter<?> adapter = screen.recyclerView.getAdapter();
        return adapter != null && adapter.getItemCount() > 0
                && Audio426881_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED;
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(Audio426881.class, intent).setup();
        screen = controller.get();
        await(this::listed);
    }

    private void launch() {
        launch(new Intent(harness.app, Audio426881.class));
    }

    /** Saves a list with an asset track and a live stream served by a local SHOUTcast page, as a past run would. */
    private void launchWithStream() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] body = "<html><body>12,1,30,100,9,128,Song A</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        Playlist list = new Playlist.PlaylistBuilder(Audio426881.class.getName(), "Audio426881/playlist_5")
                .addTracks(new String[] {"track1.wav", url}, new String[] {"Track 1", "Radio"},
                        new String[] {"Placeholder tone 1", ""}, new String[] {"asset", "stream"})
                .build();
        new Playlist.PlaylistLoader(list).save(harness.app, FILE);
        launch();
    }

    private AudioService service() {
        return harness.audio.get();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String title() {
        return text(screen.getWindow().getDecorView(), R.id.track_title);
    }

    private View row(int position) {
        screen.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.recyclerView.layout(0, 0, 480, 800);
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(View view) {
        view.performClick();
        harness.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        harness.settle();
    }

    private void context(int action, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(action);
        screen.onContextItemSelected(item);
        harness.settle();
    }

    /** The track-info dialog once the lookup has ended. */
    private Dialog trackInfo(int position) {
        context(TRACK_INFO, position);
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        harness.settle();
    }

    /** The current track of the list in the playlist file, -2 while there is no readable file. */
    private int savedIndex() {
        try {
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.open(harness.app, FILE);
            return loader.read(harness.app).getCurrentIndex();
        } catch (IOException e) {
            return -2;
        }
    }

    private void setWriteSettings(int mode) {
        shadowOf(harness.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), harness.app.getPackageName(), mode);
    }

    @Test
    public void listShowsTheArraysTracksWithTheBundledListExpanded() {
        launch();
        assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Track 1 Track 2 Track 3",
                text(row(0), R.id.row_title) + " " + text(row(1), R.id.row_title) + " " + text(row(2), R.id.row_title));
        assertEquals("Placeholder tone 2", text(row(1), R.id.row_description));
    }

    @Test
    public void tappingATrackPlaysIt() {
        launch();
        tap(row(1));
        assertTrue(service().isPlaying());
        assertEquals("Track 2", title());
        assertEquals("\u25B6 Track 2", text(row(1), R.id.row_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPausePreviousNextAndStop() {
        launch();
        tap(screen.findViewById(R.id.play));
        assertEquals("Track 1", title());
        tap(screen.findViewById(R.id.pause));
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(screen.findViewById(R.id.next));
        assertEquals("Track 2", title());
        tap(screen.findViewById(R.id.prev));
        assertEquals("Track 1", title());
        assertTrue(service().isPlaying());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals(screen.getString(R.string.no_track), title());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch();
        tap(row(0));
        tap(screen.findViewById(R.id.pause));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(ScreenHarness.TRACK_MS, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        harness.settle();
        assertEquals(600, service().getPosition());
        assertEquals(600, bar.getProgress());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() {
        launch();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The choice is kept for the next start of any screen.
        assertEquals("ONE_TRACK", screen.getSharedPreferences(
                "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioActivity", 0).getString("REPEAT_MODE", null));
        tap(row(2));
        harness.play(ScreenHarness.TRACK_MS + 100);
        assertEquals("Track 3", title());
        assertTrue(service().isPlaying());
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenTrack() {
        launch();
        tap(row(1));
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track 2", sent.getStringExtra(Intent.EXTRA_TEXT));
        context(SHARE, 2);
        assertEquals("Listening to Track 3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainUnderItsSpinner() {
        launch();
        Toolbar bar = (Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        await(() -> !refresh.isActionViewExpanded());
        assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsDetailsWithoutStreamStatistics() {
        launch();
        Dialog dialog = trackInfo(0);
        assertEquals("Track 1", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Placeholder tone 1", text(dialog.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception {
        launchWithStream();
        View info = trackInfo(1).getWindow().getDecorView();
        String sep = System.getProperty("line.separator");
        assertEquals("Radio" + sep + sep + "Song A", text(info, R.id.title_text));
        assertEquals(String.join(sep, "Stream is online", "Listeners: 12 current, 9 unique", "Peak listeners: 30",
                "Max listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
        // A live stream is never set as a sound.
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context(ALARM, 1);
        assertEquals("A live stream cannot be set as " + screen.getString(R.string.alarm_sound),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStationWhosePageFailedIsNotAskedAgain() throws Exception {
        status = 404;
        launchWithStream();
        Dialog dialog = trackInfo(1);
        assertEquals("Radio", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(trackInfo(1).isShowing());
        assertEquals(1, hits.get());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        SetRingtoneServiceTest.MediaProvider media =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        launch();
        context(RINGTONE, 2);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        context(NOTIFICATION, 1);
        context(ALARM, 0);

        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        await(() -> media.rows.size() == 3 && RingtoneManager.getActualDefaultRingtoneUri(screen, types[2]) != null);
        String[] files = {"track3.wav", "track2.wav", "track1.wav"};
        for (int i = 0; i < 3; i++) {
            long id = ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
            String path = media.rows.get((int) id).getAsString(MediaStore.MediaColumns.DATA);
            assertEquals(files[i], new File(path).getName());
        }
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        launch(new Intent(harness.app, Audio426881.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service().isPlaying());
        assertEquals("Track 3", title());
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        launch();
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rotationKeepsPlaybackAndTheOpenTrackInfo() {
        launch();
        tap(row(1));
        trackInfo(0);
        controller.recreate();
        screen = controller.get();
        await(this::listed);
        assertEquals("Track 2", title());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("\u25B6 Track 2", text(row(1), R.id.row_title));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track 1", text(dialog.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedNextTime() {
        launch();
        tap(row(2));
        menu(R.id.stop);
        controller.pause().stop().destroy();
        await(() -> savedIndex() == 2);
        service().setPlaylist(null);

        launch();
        // The saved list comes back with its current track, which an expanded list would not have.
        assertEquals("\u2022 Track 3", text(row(2), R.id.row_title));
    }
}
