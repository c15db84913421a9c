package com.bravenix.anak.muslim.lengkap.laguanakislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screen Audio426868 as the app starts it: its list, player controls, menus and track jobs. */
@RunWith(RobolectricTestRunner.class)
public class Audio426868Test {
    private static final String P = "com.bravenix.anak.muslim.lengkap.laguanakislami.";
    private static final String LIST_FILE = "Audio426868_playlist.json";
    private static final List<String> TRACKS = Arrays.asList("Track 1", "Track 2", "Track 3");

    private ScreenHarness harness;
    private ActivityController<Audio426868> controller;
    private Audio426868 activity;
    private HttpServer server;
    private final AtomicInteger statsRequests = new AtomicInteger();
    private int statsStatus = 200;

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

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(Audio426868.class, intent).setup();
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        harness.settle(() -> list.getChildCount() > 0, 300);
        harness.settle();
    }

    private AudioService audio() {
        return harness.audio.get();
    }

    private String string(int id, Object... args) {
        return activity.getString(id, args);
    }

    private List<String> rowTitles() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void tapRow(int position) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position).performClick();
        harness.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        harness.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        harness.settle();
    }

    private void contextMenu(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        harness.settle();
    }

    private boolean showing(int viewId) {
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** The track-info dialog's text of that view once it shows, null while it is hidden. */
    private String infoText(int viewId) {
        assertTrue(harness.settle(() -> shadowOf(activity).getDialogById(2) != null
                && shadowOf(activity).getDialogById(2).isShowing(), 300));
        TextView view = shadowOf(activity).getDialogById(2).findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Settings.System.canWrite reads this app-op. */
    private void canWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) harness.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), harness.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The refresh item's spinner (its action view) shows in the action bar. */
    private static boolean spinning(View view) {
        boolean found = view.getClass() == ProgressBar.class && view.isShown();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found |= spinning(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /** Saves a list of one live stream for the next launch; a local server gives its statistics page. */
    private void saveStreamList() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statsRequests.incrementAndGet();
            byte[] body = "<html><body>12,1,30,100,9,128,Nasyid Badar</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(statsStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        saveList(url, "stream");
    }

    private void saveList(String file, String type) throws Exception {
        Playlist list = new Playlist.PlaylistBuilder(Audio426868.class.getName(), "Audio426868/playlist_3")
                .addTracks(new String[] {file}, new String[] {"Radio"}, new String[] {"Live"}, new String[] {type}).build();
        new Playlist.PlaylistLoader(list).save(harness.app, LIST_FILE);
    }

    @Test
    public void listShowsItsTracks() {
        launch(null);
        assertEquals(TRACKS, rowTitles());
    }

    @Test
    public void tappingATrackPlaysIt() {
        launch(null);
        tapRow(1);

        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        assertEquals("Track 2", text(R.id.track_title));
        assertTrue(showing(R.id.pause));
        assertFalse(showing(R.id.play));
    }

    @Test
    public void playPausePreviousNextAndMenuStop() {
        launch(null);
        click(R.id.play);
        assertEquals("Track 1", audio().getCurrentTitle());
        assertTrue(audio().isPlaying());
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(showing(R.id.play));
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        assertTrue(audio().isPlaying());
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
        assertEquals(string(R.string.no_track), text(R.id.track_title));
        assertTrue(showing(R.id.play));
    }

    @Test
    public void seekBarMovesThePlayback() {
        launch(null);
        click(R.id.play);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        assertEquals(ScreenHarness.TRACK_MS, bar.getMax());

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        harness.settle();

        // The player runs on by the looper's clock while the seek completes.
        assertTrue(audio().getPosition() >= 600 && audio().getPosition() < 700);
        assertTrue(bar.getProgress() >= 600 && bar.getProgress() < 700);
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() {
        launch(null);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
        assertEquals(string(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        assertEquals(string(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        assertEquals("ALL_TRACKS", harness.app.getSharedPreferences(
                P + "AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesThePlayingTrackFromTheMenuAndARowFromTheContextMenu() {
        launch(null);
        menu(R.id.share);
        assertEquals(string(R.string.listening_to, string(R.string.app_name)),
                shadowOf(harness.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.next);
        menu(R.id.share);
        Intent shared = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(string(R.string.listening_to, "Track 1"), shared.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(4, 2);
        assertEquals(string(R.string.listening_to, "Track 3"),
                shadowOf(harness.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshSpinsUntilTheListIsExpandedAgain() {
        launch(null);
        assertFalse(spinning(activity.getWindow().getDecorView()));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(spinning(activity.getWindow().getDecorView()));

        harness.settle();
        assertFalse(spinning(activity.getWindow().getDecorView()));
        assertEquals(PlaylistStatus.SAVED, Audio426868_PlaylistManager.readStatus(activity));
        assertEquals(TRACKS, rowTitles());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Anak");
        launch(null);
        contextMenu(6, 0);

        assertEquals("Track 1", infoText(R.id.title_text));
        assertEquals("Anak", infoText(R.id.artist_text));
        assertNull(infoText(R.id.album_text));
        assertEquals("Placeholder tone 1", infoText(R.id.description_text));
        assertNull(infoText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception {
        saveStreamList();
        launch(null);
        assertEquals(Arrays.asList("Radio"), rowTitles());
        contextMenu(6, 0);

        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Nasyid Badar", infoText(R.id.title_text));
        assertEquals(string(R.string.metadata_status_online) + nl + string(R.string.metadata_current_listeners, 12, 9)
                + nl + string(R.string.metadata_peak_listeners, 30) + nl + string(R.string.metadata_max_listeners, 100)
                + nl + string(R.string.metadata_bitrate, 128), infoText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoErrorsShowTheBasicInfoAndAFailedStationIsNotAskedAgain() throws Exception {
        statsStatus = 404;
        saveStreamList();
        launch(null);
        contextMenu(6, 0);
        assertEquals("Radio", infoText(R.id.title_text));
        assertNull(infoText(R.id.shoutcast_text));
        shadowOf(activity).getDialogById(2).dismiss();
        contextMenu(6, 0);
        assertEquals("Radio", infoText(R.id.title_text));
        assertEquals(1, statsRequests.get());

        controller.pause().stop().destroy();
        harness.settle();
        saveList("missing.wav", "asset");
        launch(null);
        contextMenu(6, 0);
        assertEquals("Live", infoText(R.id.description_text));
        // The progress dialog shown again with no pending track (as after a rotation) says so.
        activity.showDialog(3);
        harness.settle();
        assertEquals(string(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(false);
        launch(null);
        contextMenu(1, 0);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.write_settings_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        canWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(harness.app).grantPermissions(storage);
        activity.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        harness.settle();
        contextMenu(2, 1);
        contextMenu(3, 2);

        assertTrue(harness.settle(() -> RingtoneManager.getActualDefaultRingtoneUri(harness.app, 1) != null
                && RingtoneManager.getActualDefaultRingtoneUri(harness.app, 2) != null
                && RingtoneManager.getActualDefaultRingtoneUri(harness.app, 4) != null, 300));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        launch(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
        assertTrue(audio().isPlaying());
        assertEquals("Track 3", text(R.id.track_title));

        // It never interrupts a track that is playing.
        controller.pause().stop().destroy();
        launch(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 0));
        assertEquals("Track 3", audio().getCurrentTitle());
    }

    @Test
    public void cacheNewsSyncsThePlayingTrackIntoTheCache() {
        launch(null);
        click(R.id.play);
        LocalBroadcastManager.getInstance(harness.app).sendBroadcast(new Intent(P + "AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        assertTrue(harness.settle(() -> harness.cache.get().getItem("track1.wav").status
                == CacheItem.CacheState.PLAYING, 300));
    }

    @Test
    public void upGoesToTheHomeScreen() {
        launch(null);
        menu(android.R.id.home);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(harness.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheOpenTrackInfo() {
        launch(null);
        click(R.id.next);
        contextMenu(6, 1);
        assertEquals("Track 2", infoText(R.id.title_text));

        controller.recreate();
        activity = controller.get();
        harness.settle();
        // The framework shows a managed dialog again after a rotation; Robolectric keeps them itself.
        activity.showDialog(2);

        assertEquals("Track 1", text(R.id.track_title));
        assertTrue(showing(R.id.pause));
        assertEquals("Track 2", infoText(R.id.title_text));
        assertEquals(Arrays.asList("\u25B6 Track 1", "Track 2", "Track 3"), rowTitles());
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedNextTime() throws Exception {
        launch(null);
        tapRow(1);
        menu(R.id.stop);
        controller.pause().stop().destroy();
        harness.settle();
        Playlist.PlaylistLoader file = new Playlist.PlaylistLoader();
        file.open(harness.app, LIST_FILE);
        assertEquals(1, file.read(harness.app).getCurrentIndex());

        launch(null);
        // Loaded, not expanded anew: the list still has its current track.
        assertEquals(Arrays.asList("Track 1", "\u2022 Track 2", "Track 3"), rowTitles());
    }
}
