package com.bravenix.anak.muslim.lengkap.laguanakislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio426866Test {
    private static final String LIST_FILE = "Audio426866_playlist.json";
    /** Longest wait for background work (the first HTTP fetch of a run can take seconds). */
    private static final long WAIT_MS = 60000;

    private ScreenHarness h;
    private ActivityController<Audio426866> controller;
    private Audio426866 a;
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void setUp() {
        h = new ScreenHarness();
    }

    @After
    public void tearDown() {
        // the screen is stopped so that nothing of it outlives the test
        if (controller != null && !a.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private Audio426866 launch(Intent intent) {
        controller = Robolectric.buildActivity(Audio426866.class, intent).setup();
        a = controller.get();
        // frames (the action bar's menu) are drawn on the looper's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        h.settle();
        return a;
    }

    private Audio426866 launch() {
        return launch(null);
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        h.settle();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        h.settle();
    }

    /** A context-menu choice: the group is the action, the item id the row. */
    private void context(int action, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(action);
        a.onContextItemSelected(item);
        h.settle();
    }

    private String playing() {
        AudioService service = h.audio.get();
        return service.isPlaying() ? service.getCurrentItem().title : service.getState().name();
    }

    private String sharedText() {
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private View trackInfo(String title) {
        assertTrue(h.settle(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && d.findViewById(R.id.title_text) != null
                    && title.equals(text(d.getWindow().getDecorView(), R.id.title_text));
        }, WAIT_MS));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private boolean spinnerShown(View view) {
        if (view instanceof ProgressBar && !(view instanceof SeekBar)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinnerShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Writes the screen's saved list with one live stream at a local server answering 7.html with page. */
    private void saveListWithStream(String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        Playlist list = new Playlist.PlaylistBuilder(Audio426866.class.getName(), "Audio426866/playlist_2")
                .addTracks(new String[] {"track1.wav", url}, new String[] {"Track 1", "Radio"},
                        new String[] {"Placeholder tone 1", "Live"}, new String[] {"asset", "stream"})
                .build();
        new Playlist.PlaylistLoader(list).save(h.app, LIST_FILE);
    }

    @Test
    public void listShowsTheTracksOfItsArraysAndBundledList() {
        launch();
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Track 1", text(row(0), R.id.row_title));
        assertEquals("Placeholder tone 2", text(row(1), R.id.row_description));
        assertEquals("Track 3", text(row(2), R.id.row_title));
        assertEquals("No track", text(a.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysIt() {
        launch();
        row(1).performClick();
        h.settle();
        assertEquals("Track 2", playing());
        assertEquals("Track 2", text(a.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPausePreviousNextAndStop() {
        launch();
        click(R.id.play);
        assertEquals("Track 1", playing());
        click(R.id.pause);
        assertEquals("Paused", playing());
        click(R.id.next);
        assertEquals("Track 2", playing());
        click(R.id.prev);
        assertEquals("Track 1", playing());
        menu(R.id.stop);
        assertEquals("Stopped", playing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch();
        click(R.id.play);
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        assertEquals(ScreenHarness.TRACK_MS, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        h.settle();
        int position = h.audio.get().getPosition();
        assertTrue(String.valueOf(position), position >= 600 && position < 700);
        assertEquals(600, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() {
        launch();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.get().getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, h.audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.get().getRepeatMode());
        assertEquals("ONE_TRACK", h.app.getSharedPreferences(
                "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() {
        launch();
        menu(R.id.share);
        assertEquals("Listening to Lagu Anak Islami", sharedText());
        row(0).performClick();
        h.settle();
        menu(R.id.share);
        assertEquals("Listening to Track 1", sharedText());
        context(4, 2);
        assertEquals("Listening to Track 3", sharedText());
    }

    @Test
    public void refreshShowsItsSpinnerUntilTheListIsExpandedAgain() {
        launch();
        View decor = a.getWindow().getDecorView();
        assertFalse(spinnerShown(decor));
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(spinnerShown(decor));
        h.settle();
        assertFalse(spinnerShown(decor));
        assertEquals(PlaylistStatus.SAVED, Audio426866_PlaylistManager.readStatus(a));
        assertEquals("Track 3", text(row(2), R.id.row_title));
    }

    @Test
    public void trackInfoOfAnAssetTrack() {
        launch();
        context(6, 1);
        View info = trackInfo("Track 2");
        assertEquals("Placeholder tone 2", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception {
        saveListWithStream("<html><body>5,1,9,100,7,128,Song A</body></html>");
        launch();
        assertEquals("Radio", text(row(1), R.id.row_title));
        context(6, 1);
        View info = trackInfo("Radio\n\nSong A");
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith(a.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(a.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStreamWithoutStatisticsShowsBasicInfoAndIsNotAskedAgain() throws Exception {
        saveListWithStream("<html><body>not a station</body></html>");
        launch();
        context(6, 1);
        View info = trackInfo("Radio");
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        context(6, 1);
        trackInfo("Radio");
        assertEquals(1, hits.get());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) h.app.getSystemService(Activity.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(h.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();

        context(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.settle();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(a).getLastRequestedPermission();
        assertEquals(1, storage.requestCode);
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(1, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        h.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE));

        context(2, 1);
        context(3, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_ALARM));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "track3.wav").exists());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        launch(new Intent(h.app, Audio426866.class).putExtra("AutoPlayTrack", 2));
        assertEquals("Track 3", playing());
    }

    @Test
    public void upGoesToTheHomeScreen() {
        launch();
        ActionBar bar = a.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void rotationKeepsTheTrackInfoAndThePlayingTrack() {
        launch();
        row(1).performClick();
        h.settle();
        context(6, 0);
        trackInfo("Track 1");
        controller.recreate();
        a = controller.get();
        h.settle();
        View info = trackInfo("Track 1");
        assertEquals("Placeholder tone 1", text(info, R.id.description_text));
        assertEquals("Track 2", playing());
        assertEquals("Track 2", text(a.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedNextTime() throws Exception {
        launch();
        File saved = new File(h.app.getFilesDir(), LIST_FILE);
        assertTrue(saved.delete());
        controller.pause().stop();
        h.settle();
        assertTrue(saved.exists());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(h.app, LIST_FILE);
        Playlist list = loader.read(h.app);
        list.get(0).title = "Saved title";
        new Playlist.PlaylistLoader(list).save(h.app, LIST_FILE);
        controller.destroy();
        launch();
        assertEquals("Saved title", text(row(0), R.id.row_title));
    }

    @Test
    public void cacheSyncKeepsTheFlagOfACachedFileAndClearsAMissingOne() throws Exception {
        launch();
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        File kept = new File(cache.getDirectory(), "kept.wav");
        kept.getParentFile().mkdirs();
        assertTrue(kept.exists() || kept.createNewFile());
        cache.setPath("track1.wav", kept.getPath());
        cache.setDownloaded("track1.wav", true);
        cache.setPath("track2.wav", new File(cache.getDirectory(), "gone.wav").getPath());
        cache.setDownloaded("track2.wav", true);
        LocalBroadcastManager.getInstance(h.app).sendBroadcast(new Intent(
                "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        assertTrue(h.settle(() -> !cache.isDownloaded("track2.wav"), WAIT_MS));
        assertTrue(cache.isDownloaded("track1.wav"));
    }
}
