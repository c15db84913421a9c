/*
 * Each subclass names its screen class, its list name and its manager's status reader. startHost
 * gives every test a fresh ScreenHarness; launch and rotate wait until the list is delivered and
 * shown; stopHost tears down the screen, the local station and the DataSource settings a test
 * leaves behind. The fields h, app, controller and screen are shared by every helper, and rotate
 * replaces screen, so helpers read the field each time. Each user action ends with h.settle(), and
 * waits on other threads go through await, which fails after WAIT ms. listen must be called before
 * the step that causes the broadcast.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import static org.junit.Assert.assertEquals;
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
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
import java.net.InetSocketAddress;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The part the seven screen tests share: runs one screen over a {@link ScreenHarness} as the app
 * starts it and drives it as a user would (rows, buttons, menus, context menu, dialogs), with what
 * its jobs need of the host (a saved playlist, a local station, the sound permissions). What comes
 * from another thread (playlist managers, HTTP, sound setting) is waited for by condition.
 */
abstract class ScreenDriver<A extends AppCompatActivity> {
    /**
     * Ends with a dot, so names are built by appending, e.g. P + "AudioActivity".
     */
    static final String P = "com.bravenix.anak.muslim.lengkap.laguanakislami.";
    /** Context-menu actions (the item's group; its id is the row). */
    static final int SET_RINGTONE = 1, SET_NOTIFICATION = 2, SET_ALARM = 3, SHARE = 4, INFO = 6;
    /** Managed dialogs of every screen. */
    static final int TRACK_INFO_DIALOG = 2, PROGRESS_DIALOG = 3;
    /** Longest wait for another thread, in ms: the first HTTP fetch of a loaded CI machine can take seconds. */
    static final long WAIT = 30000;

    /**
     * The screen class, whose simple name also names its manager's broadcasts and its list file,
     * e.g. "Audio426860_playlist.json".
     */
    private final Class<A> type;
    /**
     * The name given to lists written by saveList; their id is the screen's full class name.
     */
    private final String listName;
    /**
     * Reads the screen manager's latest PlaylistStatus; listed() accepts only FRESH or SAVED.
     */
    private final Function<ContextWrapper, PlaylistStatus> status;
    ScreenHarness h;
    Application app;
    ActivityController<A> controller;
    A screen;
    /** Requests the station's statistics page has had. */
    final AtomicInteger hits = new AtomicInteger();
    /**
     * Set only by station() and stopped by stopHost.
     */
    private HttpServer server;

    /** The screen, its playlist's name ("Audio4268NN/playlist_K") and its manager's status reader. */
    ScreenDriver(Class<A> type, String listName, Function<ContextWrapper, PlaylistStatus> status) {
        this.type = type;
        this.listName = listName;
        this.status = status;
    }

    @Before
    public void startHost() {
        h = new ScreenHarness();
        app = h.app;
    }

    @After
    public void stopHost() {
        // Tears down only a launched screen, and not twice: assertBlinkingEndsWithTheScreen
        // destroys the screen itself.
        if (controller != null && !screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop(0);
        }
        // Removes the file-descriptor transform that tagAssets installs, so it does not carry into
        // the next test.
        DataSource.reset();
    }

    void launch() {
        launch(null);
    }

    /** Starts the screen and waits until its manager has delivered the list (loaded or expanded). */
    void launch(Intent intent) {
        // Listening starts before the activity is built, so a broadcast sent during setup is not
        // missed.
        List<String> delivered = listen("PLAYLIST_LOADED", "PLAYLIST_EXPANDED");
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
        awaitList(delivered);
    }

    private void awaitList(List<String> delivered) {
        // A delivery broadcast alone is not enough; the rows, the stopped spinner and the status
        // must all agree before the test goes on.
        await(() -> !delivered.isEmpty() && listed());
        h.settle();
    }

    /** The list shows rows, no spinner spins, and the manager has read or saved the list. */
    boolean listed() {
        RecyclerView.Adapter<?> rows = list().getAdapter();
        PlaylistStatus now = status.apply(screen);
        // A status other than FRESH or SAVED, e.g. NOT_FOUND, gives false even while rows are
        // shown.
        return rows != null && rows.getItemCount() > 0 && !spinning()
                && (now == PlaylistStatus.FRESH || now == PlaylistStatus.SAVED);
    }

    /**
     * Recreates the screen as a rotation does, which loads the list again. Android then shows an
     * open managed dialog again (created and prepared anew); Robolectric leaves that to the test.
     */
    void rotate() {
        // The dialog is taken from the old activity before recreate replaces it.
        Dialog info = infoDialog();
        List<String> delivered = listen("PLAYLIST_LOADED", "PLAYLIST_EXPANDED");
        controller.recreate();
        screen = controller.get();
        if (info != null && info.isShowing()) {
            screen.showDialog(TRACK_INFO_DIALOG);
        }
        awaitList(delivered);
    }

    void await(BooleanSupplier condition) {
        // Fails the test if the condition is still false after WAIT ms.
        assertTrue(h.settle(condition, WAIT));
    }

    AudioService audio() {
        return h.audio.get();
    }

    /** The title of the playing track, else the state of the player. */
    String playing() {
        // Shows the current track's title while playing, otherwise the name of audio().getState().
        return audio().isPlaying() ? audio().getCurrentItem().title : audio().getState().name();
    }

    RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /** The row at that position, laid out. */
    View row(int position) {
        RecyclerView list = list();
        // Exact 480 by 800 bounds give the RecyclerView a size to lay rows into; without a layout,
        // findViewHolderForAdapterPosition finds no holder for the position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        // Each title is read from that row's R.id.row_title, and row() lays the list out again on
        // every call.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(text(row(i), R.id.row_title));
        }
        return titles;
    }

    void tapRow(int position) {
        row(position).performClick();
        h.settle();
    }

    View view(int id) {
        return screen.findViewById(id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The title the player shows. */
    String title() {
        return text(R.id.track_title);
    }

    void click(int id) {
        view(id).performClick();
        h.settle();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        h.settle();
    }

    void contextItem(int action, int position) {
        // For example, contextItem(SHARE, 3) delivers an item with group 4 and id 3 straight to
        // onContextItemSelected, with no menu shown.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(action);
        screen.onContextItemSelected(item);
        h.settle();
    }

    void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        h.settle();
    }

    /** Drags the seek bar to that position. */
    SeekBar seek(int millis) {
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // Calls the screen's own listener with fromUser true, so the change counts as a user's
        // drag; no touch event is involved.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
        h.settle();
        return bar;
    }

    /** Lets every track last that long (the harness's are one second). */
    static void tracksOf(int millis) {
        // Every source then reports millis as its duration, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** The player's setting kept for every screen. */
    String pref(String key) {
        // The preferences file P + "AudioActivity" is shared by all seven screens, and an absent
        // key reads as null.
        return app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    /** The text of the ACTION_SEND the screen started last. */
    String sharedText() {
        // Takes the next started activity off Robolectric's queue, so a second call sees a later
        // start.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Whether the refresh item shows its action view, the ProgressBar of R.layout.refresh_progress. */
    boolean spinning() {
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        View spinner = refresh == null ? null : refresh.getActionView();
        // All three must hold: the refresh item has a ProgressBar as its action view, that view is
        // expanded, and it is shown.
        return spinner instanceof ProgressBar && refresh.isActionViewExpanded() && spinner.isShown();
    }

    Dialog infoDialog() {
        return shadowOf(screen).getDialogById(TRACK_INFO_DIALOG);
    }

    /**
     * Asks for a row's info and returns its dialog once the lookup is over. Android prepares a
     * managed dialog on every show; Robolectric only when it creates it, so the last one is
     * removed first, or a second look would show the old text.
     */
    Dialog trackInfo(int position) {
        screen.removeDialog(TRACK_INFO_DIALOG);
        contextItem(INFO, position);
        // The lookup is over when the info dialog is showing and the progress dialog is no longer
        // registered.
        await(() -> infoDialog() != null && infoDialog().isShowing()
                && shadowOf(screen).getDialogById(PROGRESS_DIALOG) == null);
        return infoDialog();
    }

    void closeTrackInfo() {
        press(infoDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Collects the manager broadcasts of these names ("PLAYLIST_LOADED", ...) as they come. */
    List<String> listen(String... broadcasts) {
        // For Audio426860 this is "...laguanakislami.Audio426860.PlaylistManager.broadcast.", so
        // the substring below leaves just "PLAYLIST_LOADED".
        String prefix = P + type.getSimpleName() + ".PlaylistManager.broadcast.";
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : broadcasts) {
            filter.addAction(prefix + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(prefix.length()));
            }
        }, filter);
        // The list fills on the main looper as broadcasts arrive, so callers poll it through
        // await.
        return heard;
    }

    /** Sends the news AudioCacheService broadcasts ("DOWNLOADED", ...). */
    void cacheNews(String news) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(P + "AudioCache.broadcast." + news).addCategory(Intent.CATEGORY_DEFAULT));
    }

    File listFile() {
        return app.getFileStreamPath(type.getSimpleName() + "_playlist.json");
    }

    /** Writes the screen's list file as its manager saves it: (type, url, title, description) per track. */
    void saveList(String... tracks) throws IOException {
        // Arguments come in groups of four, and integer division drops a shorter tail; twelve
        // arguments give n = 3, and tracks[5] lands in columns[1][1], the second track's url.
        int n = tracks.length / 4;
        String[][] columns = new String[4][n];
        for (int i = 0; i < 4 * n; i++) {
            columns[i % 4][i / 4] = tracks[i];
        }
        // The columns are type, url, title, description, while addTracks takes url, title,
        // description, type.
        saveList(new Playlist.PlaylistBuilder(type.getName(), listName)
                .addTracks(columns[1], columns[2], columns[3], columns[0]).build());
    }

    /** Saves a list of asset track 1, a live stream "Radio" at url and an asset that is not packed. */
    void saveListWithStream(String url) throws IOException {
        // Three tracks, each given as type, url, title, description.
        saveList("asset", "track1.wav", "Track 1", "Placeholder tone 1", "stream", url, "Radio", "Live",
                "asset", "missing.wav", "Missing", "");
    }

    void saveList(Playlist list) throws IOException {
        // Saved under the same file name the screen's manager loads.
        new Playlist.PlaylistLoader(list).save(app, listFile().getName());
    }

    /** Stops the screen and waits until its manager has saved the list, as stopping has it do. */
    void stopAndAwaitSave() {
        List<String> saved = listen("PLAYLIST_SAVED");
        // Pause and stop without destroy; the listener is registered first so the PLAYLIST_SAVED
        // broadcast is caught.
        controller.pause().stop();
        await(() -> !saved.isEmpty());
    }

    Playlist savedList() throws IOException {
        // Reads the file back with a fresh loader, so the test sees what was written rather than
        // what the screen holds.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, listFile().getName());
        return loader.read(app);
    }

    /** A local station whose statistics page (7.html) answers with this status and page; gives its stream URL. */
    String station(int status, String page) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, and each request is counted in hits before it is answered.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // An empty page is sent with length -1, meaning no body.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The stream URL points at the same host and port as the statistics page.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Every packed asset reads as one source, whose artist tag this is. */
    static void tagAssets(String artist) {
        // Every asset file descriptor maps to the one key "asset", so the artist tag below applies
        // to all of them until stopHost resets DataSource.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
    }

    /** A media store and mounted storage, neither write-settings nor storage allowed yet; gives the store. */
    SetRingtoneServiceTest.MediaProvider soundsNotAllowed() {
        // The provider answers for MediaStore.AUTHORITY, so the screens' media store calls reach
        // it.
        SetRingtoneServiceTest.MediaProvider media =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return media;
    }

    /** Settings.System.canWrite reads this app op (Robolectric 4.18 has no setter for it). */
    void canWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The write-settings step: the screen's rationale (OK), then the system screen, which allows it. */
    void allowWriteSettings() {
        Dialog ask = ShadowDialog.getLatestDialog();
        // The rationale must be the latest dialog shown, and it must carry the write-settings
        // request text.
        assertEquals(screen.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
        press(ask, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The setting is allowed before the result comes back, so the screen finds it allowed when
        // it handles that result.
        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        h.settle();
    }

    /** The storage step: the screen asks for it with the pending action as the code, and is granted it. */
    void grantStorage(int action) {
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        // Exactly this one permission must be asked for, and the request code must equal the
        // pending action, e.g. 1 for SET_RINGTONE.
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
        assertEquals(action, storage.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded before the callback, so a permission check the screen makes there
        // succeeds.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        h.settle();
    }

    /** Waits until each of these RingtoneManager types has a default sound. */
    void awaitSounds(int... types) {
        for (int type : types) {
            // Polls each type in turn, each with its own WAIT limit.
            await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }
    }

    /** The time label blinks now, and no longer once the screen is left and destroyed. */
    void assertBlinkingEndsWithTheScreen() {
        View time = view(R.id.time_current);
        int visibility = time.getVisibility();
        // After 500 ms of main-looper time the label's visibility must differ from before; after
        // destroy, the same span must leave it unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(visibility, time.getVisibility());
        controller.pause().stop().destroy();
        visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(visibility, time.getVisibility());
    }

    /** Up is shown and goes to the home screen, finishing this one. */
    void assertUpGoesHome() {
        // DISPLAY_HOME_AS_UP must be among the action bar's display-option bits.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
