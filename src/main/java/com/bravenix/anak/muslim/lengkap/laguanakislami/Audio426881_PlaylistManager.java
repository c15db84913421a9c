/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * load reads a playlist file, keeps it only if it is younger than the given maximum age, and
 * stores it in the static loadedPlaylist. An expand builds a new playlist from four string-array
 * resources, using the loaded playlist's id, name and metadata, then replaces loadedPlaylist and
 * can save it. Each step records its status in a field and in SharedPreferences so the static
 * helpers can read it, and each result goes out as a local broadcast carrying a filename, a
 * playlist id or a status. Cancel intents are caught in onStartCommand on the main thread, where
 * they set flags that the worker checks once a load or expand returns.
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

/**
 * An {@link IntentService} subclass for handling requests to load, expand and save playlists in a
 * background thread.
 */
public class Audio426881_PlaylistManager extends IntentService {
    /**
     * Status is kept in SharedPreferences under this file and key, so the static
     * isLoadingOrExpanding/isExpanding/isSavingOrExpanding helpers can read it without a service
     * instance.
     */
    private static final String PREF_NAME = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426881.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Broadcast action names are built from getActionPrefix(), so a receiver must filter on the
     * same prefix plus suffix; being a static method, it can be called here regardless of field
     * order.
     */
    private static final String BCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Mirrors the last setStatus call; volatile because the worker thread writes it while
     * onDestroy, on the main thread, reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the running load or save, so onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent; once true it stays true for this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each intent and the service instance, and expand and save
     * can use the result of an earlier load.
     */
    private static Playlist loadedPlaylist;

    public Audio426881_PlaylistManager() {
        super(Audio426881_PlaylistManager.class.getSimpleName());
    }

    private static final String EXTRA_FILENAME = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME";

    /**
     * A maximum age of 0 makes loadPlaylist treat any cached file as fresh, because every value
     * below 1 skips the age check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent it = new Intent(ACTION_LOAD, null, context, Audio426881_PlaylistManager.class);
        it.putExtra(EXTRA_FILENAME, filename);
        it.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return it;
    }

    /**
     * Loads a playlist from the file system.
     *
     * @param maxAgeMillis The number of milliseconds that the cache is considered to
     *                     be fresh. If < 1, then the cache is always considered fresh.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null when the file is stale, missing, unreadable, or when the loader reports it
        // was cancelled or failed; the caller broadcasts NOT_LOADED in those cases.
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open(), so the age is measured from the start of the
                // request, not from when the header finished reading.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long age = now - loader.createTime;
                    // Example: with the default 86400000 ms and a createTime two hours old, age is
                    // 7200000, so the file is read. A createTime in the future gives a negative
                    // age and counts as stale. A maxAgeMillis of 0 reads the file whatever its
                    // age.
                    if (maxAgeMillis < 1 || (age >= 0 && age <= maxAgeMillis)) {
                        pl = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(pl);
                    } else {
                        // pl stays null, so the NOT_LOADED broadcast carries STALE as its status.
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return pl;
    }

    /**
     * Returns the playlist status, if known.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // A missing key yields UNKNOWN, for example before any request has run in a fresh install.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
            String s = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // constant.
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * Returns true if the service is expanding the playlist.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns true if the service is loading or expanding the playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save is running, and also during an expand, since an expand may end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Public so other components can build matching action and broadcast names.
     */
    public static String getActionPrefix() {
        return "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426881.PlaylistManager.";
    }

    /**
     * Sets the PlaylistManager's loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Lets other code supply the playlist that a later ACTION_EXPAND or ACTION_SAVE works on,
        // without a load.
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING without
        // touching the file system.
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader so a cancel or onDestroy reaches this save rather than an
            // earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returns so the success path skips the shared error report below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both on invalid arguments and when save() throws; filename may be null here.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the PlaylistManager state and stores it in SharedPreferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance; the preferences copy serves the static helpers called
        // from other components.
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // broadcastManager is set in onCreate, which the service lifecycle runs before any intent
        // is delivered.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the playlist status in SharedPreferences and commits it.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before the broadcast
                // that usually follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so every caller sets the error status first.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_STATUS = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * When true, a successful expand is followed by a save to the intent's filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone. A load still running or pending is marked cancelled, and a
        // running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here in arrival order on one worker thread, so load,
        // expand and save never overlap.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so isLoadingOrExpanding turns true as soon as the
                // request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // load from cache, if present
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist(filename, maxAgeMillis);
                // Also checks the expander left by an earlier expand, so a cancelled expand makes
                // this load report CANCELLED_LOADING too.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // broadcast result
                if (pl != null) {
                    Intent intent1 = new Intent();
                    intent1.setAction(BCAST_PLAYLIST_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so a receiver calling getLoadedPlaylist sees the
                    // new playlist.
                    loadedPlaylist = pl;
                    intent1.putExtra(EXTRA_FILENAME, filename);
                    intent1.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(intent1);
                } else {
                    Intent intent1 = new Intent();
                    intent1.setAction(BCAST_PLAYLIST_NOT_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status says why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                    // when the loader reported failure without throwing.
                    intent1.putExtra(EXTRA_STATUS, this.status.name());
                    intent1.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent1);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				/*
                 * Expands the resource arrays of files, titles, descriptions and track types
				 * into a Playlist and broadcasts the result.
				 */
                Playlist currentPlaylist = getLoadedPlaylist();
                String loadedPlaylistId = null;
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    loadedPlaylistId = currentPlaylist.id;
                    // Absent resource extras default to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for id 0.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the save still runs and savePlaylist
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The builder takes the loaded playlist's id and name, so the expanded
                            // playlist keeps the same id for receivers.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                // read from resources
                                String[] files = r.getStringArray(filesResID);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // copy settings to expander
                                expander.title = currentPlaylist.title;
                                expander.author = currentPlaylist.author;
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                // expand
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel is noticed only after the expansion returns, and the result is then
                    // discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is told about the new playlist before loadedPlaylist is
                        // replaced and the broadcast goes out.
                        AudioService.playlistExpanded(expandedPlaylist);
                        // broadcast result
                        if (expandedPlaylist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                        // The save runs on this same thread and overwrites the status with SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    // Without a loaded playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				/*
                 * Saves the currently loaded playlist to the given file.
				 */
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds; null there leads to ERROR_SAVING.
                final Playlist playlist = getLoadedPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
				/*
				 * Cancelling is handled in onStartCommand.
				 */
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // an operation that is busy on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to destroy the service, which runs onDestroy and its cancel
            // checks.
            stopSelf();
        }
        // Every intent, cancel included, is still queued by super; a cancel then does nothing in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
