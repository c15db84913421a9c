/*
 * Runs playlist work on an IntentService worker thread, where each incoming intent selects one of
 * four actions: load, expand, save or cancel. Loading reads a stored playlist through
 * Playlist.PlaylistLoader and keeps it in the static currentPlaylist. Expanding rebuilds that
 * playlist from string-array resources through Playlist.PlaylistBuilder and can save it
 * afterwards, while saving writes currentPlaylist to a file. Every status change is persisted in
 * private SharedPreferences, so the static query helpers can check progress from any context, and
 * results go out as local broadcasts. Cancel is handled in onStartCommand on the main thread, so a
 * load must succeed, or setCurrentPlaylist be called, before expand or save has a playlist to use.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio426860_PlaylistManager extends IntentService
{
    // Local Broadcast Actions
    private static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Each action string is built from getActionPrefix, and receivers must register for these
     * exact strings.
     */
    private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = getActionPrefix() + "broadcast.ERROR";
    // Intent Actions
    private static final String LOAD     = getActionPrefix() + "action.LOAD";
    private static final String EXPAND   = getActionPrefix() + "action.EXPAND";
    private static final String SAVE     = getActionPrefix() + "action.SAVE";
    private static final String CANCEL   = getActionPrefix() + "action.CANCEL";
    // Broadcast and Intent Extras
    private static final String FILES_RES_ID             = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILES_RES_ID";
    /**
     * These are extra keys shared by request intents and response broadcasts; the four resource-id
     * extras name the string arrays that EXPAND reads.
     */
    private static final String TITLES_RES_ID            = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID      = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID       = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String FILENAME                 = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID              = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS                   = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.STATUS";
    private static final String MAX_AGE_MILLISECS        = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING     = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Shared preferences keys
    private static final String SHARED_PREF_NAME        = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426860.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name, which readStatus parses back with valueOf.
     */
    private static final String SHARED_PREF_STATUS      = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent assigns them on the worker thread. Each operation replaces the object,
     * so a cancel reaches only the one currently referenced.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Mirrors the value last passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist. Successful LOAD and EXPAND set it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    // Local Broadcast Manager
    private LocalBroadcastManager broadcastManager;

    // A cancel command was received.
    private volatile boolean cancelled;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio426860_PlaylistManager() {
        super("Audio426860_PlaylistManager");
    }

    /**
     * MAX_AGE_MILLISECS is set to 0, which turns off the staleness check because loadPlaylist only
     * tests positive limits. Without this extra, onHandleIntent would use a one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Audio426860_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Loads the playlist stored in the given file.
    // A positive maxAgeMillisecs rejects a playlist older than that as stale.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Returns null with no new status when the loader ends cancelled or failed, which leaves
        // the caller's LOADING in place.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                long startSerializing = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // Nothing to read when the loader was cancelled or failed.
                    return playlist;
                }
                // Age is measured from the file's createTime to the start of this load. For
                // example, createTime 1000 and start 5000 give 4000; with a limit of 3000 that is
                // STALE and null is returned. A negative age, meaning a creation time in the
                // future, is also treated as stale.
                long playlistAge = startSerializing - loader.createTime;
                if (maxAgeMillisecs > 0) {
                    if (playlistAge < 0 || playlistAge > maxAgeMillisecs) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the new playlist before onHandleIntent sends its
                // broadcast.
                AudioService.playlistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one. A missing file maps to NOT_FOUND, and any other open or
                // read failure maps to ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
     * name, as setStatus writes, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(SHARED_PREF_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * It is static so that the static field initializers above can call it while the class loads.
     */
    public static String getActionPrefix() {
        return "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426860.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that a later EXPAND or SAVE will act on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio426860_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty filename, or no playlist, fails at once with ERROR_SAVING; a null
        // filename is then left out of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before writing so that onDestroy leaves the loader uncancelled while a
        // save runs.
        setStatus(PlaylistStatus.SAVING);
        // A fresh loader wraps the playlist and replaces the field, so a cancel arriving now
        // targets this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are updated together. Because commit writes synchronously, the
     * static query helpers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(SHARED_PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent response = new Intent();
        response.setAction(PLAYLIST_SAVED);
        // An IntentFilter matches only if it lists every category of the intent, so receivers must
        // include CATEGORY_DEFAULT.
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Stores the enum name rather than the ordinal, so readStatus can rebuild it with valueOf.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart by the STATUS extra, such as CANCELLED_LOADING, ERROR_SAVING
     * or NOT_FOUND; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast an error
        Intent response = new Intent();
        response.setAction(ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(STATUS, status.name());
        if (filename != null) {
            response.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            response.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(response);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value rather than a service field, so they work without a
     * service instance and reflect the last setStatus call of any run.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Runs on the main thread while the worker may still be inside onHandleIntent. A loader
        // busy with a save is deliberately left alone, going by the current status.
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {

            // Mark the loader as cancelled so that the running load stops early.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {

            // Mark the builder as cancelled so that the running expansion stops early.
            builder.cancel();

        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action))
            {
                // Set first, so isLoadingOrExpanding reports true for the whole load, including
                // the validation below.
                setStatus(PlaylistStatus.LOADING);

                // Read Extras
                String filename = intent.getStringExtra(FILENAME);
                // If the extra is absent, the default allows one day of age; createLoadIntent
                // passes 0 instead, which disables the check.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Three cancel sources are checked: the cancelled flag from a CANCEL intent, the
                // loader's own state and the builder's state. Any of them yields CANCELLED_LOADING
                // and an error broadcast, even if a playlist was read.
                if (!cancelled && ((loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled()))) {
                    // Playlist exists and was able to be deserialized.
                    if (playlist != null) {
                        // Playlist loaded.
                        if (playlist != null) {
                            // Broadcast the successful load.
                            Intent response = new Intent();
                            response.setAction(PLAYLIST_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is assigned before sending, so a receiver
                            // calling getCurrentPlaylist already gets the new one.
                            currentPlaylist = playlist;
                            response.putExtra(FILENAME, filename);
                            response.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(response);
                        }
                    }
                    else {
                        // The playlist couldn't be loaded or was too old to be used.
                        Intent response = new Intent();
                        response.setAction(PLAYLIST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                        // loader reported failure.
                        response.putExtra(STATUS, status.name());
                        response.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(response);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding;
                // A local copy keeps one playlist for the whole expansion even if
                // setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylist = Audio426860_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four extras must be supplied.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int linkTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    // The cancelled flag is only ever set, so after a CANCEL every later EXPAND
                    // handled by this instance ends here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The builder takes id and name from the current playlist and copies
                            // its title, author, description and image URL before the resource
                            // tracks are added.
                            builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (builder != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionResId);
                                String[] trackTypes = r.getStringArray(linkTypesResId);
                                builder.title = currentPlaylist.title;
                                builder.author = currentPlaylist.author;
                                builder.description = currentPlaylist.description;
                                builder.imageUrl = currentPlaylist.imageUrl;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build because a cancel from onStartCommand or onDestroy can
                    // cut the build short mid-way.
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.playlistExpanded(playlist);
                            if (playlist != null) {

                                // Broadcast the update.
                                Intent response = new Intent();
                                response.setAction(PLAYLIST_EXPANDED);
                                response.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one before the
                                // broadcast goes out.
                                this.currentPlaylist = playlist;
                                response.putExtra(PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(response);
                            }
                            // The save runs after the broadcast and moves the status on to SAVING
                            // and then SAVED or ERROR_SAVING, so EXPANDED does not remain the
                            // final status.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE.equals(action))
            {
                // If no playlist has been loaded or set, savePlaylist turns this into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL.equals(action))
            {
                // CANCEL is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            // Handle CANCEL as soon as it arrives so that the service can stop itself.
            String action = intent.getAction();
            // The check happens here, before queueing, because onHandleIntent would only see
            // CANCEL after every earlier intent had finished.
            if (CANCEL.equals(action)) {
                // Set cancelled which will prevent still enqueued intents from running a subsequent long running operation.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf leads to onDestroy, which marks any active loader or builder cancelled
                // a second time.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on so IntentService queues it for
        // onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
