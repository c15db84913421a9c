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
public class Audio426894Test {
    private static final String LIST_FILE = "Audio426894_playlist.json";

    private ScreenHarness h;
    private ActivityController<Audio426894> controller;
    private Audio426894 a;
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void setUp() {
        h = new ScreenHarness();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(Audio426894.class, intent).setup();
        a = controller.get();
        settled();
    }

    /** Waits until the screen shows its list and its manager has loaded or saved it. */
    private void settled() {
        assertTrue(h.settle(() -> {
            RecyclerView.Adapter<?> rows = ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
            PlaylistStatus status = Audio426894_PlaylistManager.getStatus(a);
            return rows != null && rows.getItemCount() > 0 && !spinnerShown(a.getWindow().getDecorView())
                    && (status == PlaylistStatus.FRESH || status == PlaylistStatus.SAVED);
        }, 30000));
        h.settle();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String title() {
        return text(a.getWindow().getDecorView(), R.id.track_title);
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

    /** Waits for the track info dialog with that title and returns its view. */
    private View trackInfo(String title) {
        assertTrue(h.settle(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && d.findViewById(R.id.title_text) != null
                    && title.equals(text(d.getWindow().getDecorView(), R.id.title_text));
        }, 30000));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Robolectric prepares a managed dialog only when it creates it, so the closed one goes. */
    private void closeTrackInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        a.removeDialog(2);
    }

    private static boolean spinnerShown(View view) {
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

    /**
     * Saves the screen's list as asset track 1, a live stream "Radio" whose server answers 7.html
     * with page (a local server when page is not null), and an asset that is not packed.
     */
    private String saveListWithStream(String page) throws Exception {
        int port = 1;
        if (page != null) {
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
            port = server.getAddress().getPort();
        }
        String url = "http://127.0.0.1:" + port + "/;stream.mp3";
        Playlist list = new Playlist.PlaylistBuilder(Audio426894.class.getName(), "Audio426894/playlist_6")
                .addTracks(new String[] {"track1.wav", url, "missing.wav"},
                        new String[] {"Track 1", "Radio", "Missing"}, new String[] {"Placeholder tone 1", "Live", ""},
                        new String[] {"asset", "stream", "asset"})
                .build();
        new Playlist.PlaylistLoader(list).save(h.app, LIST_FILE);
        return url;
    }

    @Test
    public void listShowsItsTracksWithTheBundledList() {
        launch(null);
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Track 1", text(row(0), R.id.row_title));
        assertEquals("Placeholder tone 2", text(row(1), R.id.row_description));
        assertEquals("Track 3", text(row(2), R.id.row_title));
        assertEquals("No track", title());
    }

    @Test
    public void tappingATrackPlaysIt() {
        launch(null);
        row(1).performClick();
        h.settle();
        assertEquals("Track 2", playing());
        assertEquals("Track 2", title());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPausePreviousNextAndStop() {
        launch(null);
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
        launch(null);
        click(R.id.play);
        click(R.id.pause);
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        assertEquals(ScreenHarness.TRACK_MS, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        h.settle();
        assertEquals(600, h.audio.get().getPosition());
        assertEquals(600, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() {
        launch(null);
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
    public void shareFromTheMenuAndTheContextMenu() throws Exception {
        String url = saveListWithStream(null);
        launch(null);
        menu(R.id.share);
        assertEquals("Listening to Lagu Anak Islami", sharedText());
        row(0).performClick();
        h.settle();
        menu(R.id.share);
        assertEquals("Listening to Track 1", sharedText());
        context(4, 1);
        assertEquals("Listening to Radio " + url, sharedText());
        context(4, 2);
        assertEquals("Listening to Missing", sharedText());
    }

    @Test
    public void refreshShowsItsSpinnerUntilTheListIsExpandedAgain() {
        launch(null);
        View decor = a.getWindow().getDecorView();
        assertFalse(spinnerShown(decor));
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(spinnerShown(decor));
        settled();
        assertFalse(spinnerShown(decor));
        assertEquals(PlaylistStatus.SAVED, Audio426894_PlaylistManager.getStatus(a));
        assertEquals("Track 3", text(row(2), R.id.row_title));
    }

    @Test
    public void trackInfoOfAnAssetTrack() {
        launch(null);
        context(6, 1);
        View info = trackInfo("Track 2");
        assertEquals("Placeholder tone 2", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception {
        saveListWithStream("<html><body>5,1,9,100,7,128,Song A</body></html>");
        launch(null);
        context(6, 1);
        String stats = text(trackInfo("Radio\n\nSong A"), R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith(a.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(a.getString(R.string.metadata_current_listeners, 5, 7)));
        assertTrue(stats, stats.contains(a.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoErrorsShowBasicInfoAndABadStationIsNotAskedAgain() throws Exception {
        saveListWithStream("<html><body>not a station</body></html>");
        launch(null);
        context(6, 1);
        assertEquals(View.GONE, trackInfo("Radio").findViewById(R.id.shoutcast_text).getVisibility());
        closeTrackInfo();
        context(6, 1);
        trackInfo("Radio");
        assertEquals(1, hits.get());
        closeTrackInfo();
        context(6, 2);
        assertEquals(View.GONE, trackInfo("Missing").findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void aCacheBroadcastStartsTheSyncOfTheCacheRecords() {
        launch(null);
        AudioCacheService cache = h.cache.get();
        cache.setItemStatus("track1.wav", CacheItem.CacheState.PLAYING);
        cache.setItemFlag("track2.wav", true);
        LocalBroadcastManager.getInstance(a).sendBroadcast(
                new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT));
        assertTrue(h.settle(() -> !cache.getItem("track2.wav").cached, 10000));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem("track1.wav").status);
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) h.app.getSystemService(Activity.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(h.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(null);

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
        a.onRequestPermissionsResult(1, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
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
        launch(new Intent(h.app, Audio426894.class).putExtra("AutoPlayTrack", 2));
        assertEquals("Track 3", playing());
    }

    @Test
    public void upGoesToTheHomeScreen() {
        launch(null);
        ActionBar bar = a.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void rotationKeepsTheTrackInfoAndThePlayingTrack() {
        launch(null);
        row(1).performClick();
        h.settle();
        context(6, 0);
        trackInfo("Track 1");
        controller.recreate();
        a = controller.get();
        settled();
        assertEquals("Placeholder tone 1", text(trackInfo("Track 1"), R.id.description_text));
        assertEquals("Track 2", playing());
        assertEquals("Track 2", title());
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedNextTime() throws Exception {
        launch(null);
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
        launch(null);
        assertEquals("Saved title", text(row(0), R.id.row_title));
    }
}
