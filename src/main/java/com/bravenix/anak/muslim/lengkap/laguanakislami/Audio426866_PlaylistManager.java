/*
 * Runs playlist work on one background worker thread. Load intents read a stored playlist through
 * Playlist.PlaylistLoader and refuse it when it is older than a maximum age. Expand intents feed
 * four string-array resources into a Playlist.PlaylistBuilder seeded from the current playlist,
 * and save intents write a playlist to a named file. The static currentPlaylist is shared by all
 * three: a successful load (or setCurrentPlaylist) sets it, expansion reads it and replaces it
 * with the built result, and saving writes it out. Each step records a PlaylistStatus in a field
 * and in private preferences, and reports its outcome through local broadcasts.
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
 * Service that loads and persists audio playlists, runs them through the
 * {@link Playlist.PlaylistBuilder} and broadcasts the compiled playlist.
 *
 * For loading, intent requires arguments {@link #EXTRA_FILENAME} containing the filename, a
 * broadcast will be sent when playlists has been loaded or if the load has failed.
 *
 * For expanding playlists, intent requires arguments referencing a String[] array of tracks (filenames),
 * a String[] array of display titles, a String[] array of descriptions and a String[] array of track types.
 *
 * For saving playlists, intent requires arguments {@link #EXTRA_FILENAME} containing the filename, a
 * broadcast will be sent when the playlist has been saved or if saving has failed.
 *
 * Static boolean {@link #isExpanding(ContextWrapper)} could be useful to indicate if a
 * service that needs the current playlist should wait for it to be compiled before starting.
 */
public class Audio426866_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the last status; getActionPrefix also builds
     * its prefix from this name.
     */
    private static final String PREFERENCES_NAME = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866.PlaylistManager";

    // Key of the status setting in the preferences file
    private static final String PREF_KEY_STATUS = "STATUS";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866"
            + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a valid load ends without a playlist and without being cancelled, e.g. stale, not
     * found or an I/O error; it carries the status name so receivers can tell which.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866"
            + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866"
            + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866"
            + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for a bad filename, a cancellation or a failed expand or save; it always carries the
     * status name and, when known, the filename or playlist id.
     */
    private static final String BROADCAST_ERROR = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866"
            + ".PlaylistManager.broadcast.ERROR";

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; later intents and other components reach it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_LOAD = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866"
            + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866"
            + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866"
            + ".PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand on the main thread, so it can reach work already running instead
     * of waiting its turn in the queue.
     */
    private static final String ACTION_CANCEL = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866"
            + ".PlaylistManager.action.CANCEL";

    /**
     * The four resource-id extras name string-array resources and default to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami"
            + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami"
            + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami"
            + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami"
            + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami"
            + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.anak.muslim.lengkap.laguanakislami"
            + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.bravenix.anak.muslim.lengkap.laguanakislami"
            + ".PlaylistManager.extra.FILENAME";
    /**
     * Milliseconds; a value of 0 or less turns the staleness check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.anak.muslim.lengkap.laguanakislami"
            + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.bravenix.anak.muslim.lengkap.laguanakislami"
            + ".PlaylistManager.extra.STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Once set by a cancel intent it stays true for this service instance, so later load and
     * expand intents in the same instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value in preferences; broadcasts copy its name, and onDestroy uses it to leave a
     * saving loader alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio426866_PlaylistManager() {
        super("Audio426866_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel intent is still passed to super, so it is also queued and later reaches
        // onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader belongs to savePlaylist, so destroying the service
        // leaves that loader's state untouched.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        // A null intent returns before any status is written.
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is one day. createLoadIntent passes 0, which turns the age check off.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist leaves the status STALE, FRESH, NOT_FOUND or ERROR_LOADING, or still
            // LOADING if the loader ended cancelled or failed.
            playlist = loadPlaylist(filename, maxAge);

            // Checked after the load, so a cancel arriving during open or read discards the
            // result; an expander left from an earlier cancelled expand also counts here.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                // Only a successful load replaces the shared playlist; a failed load keeps the
                // previous one.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcast);
            } else {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcast);
            }
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Copied to a local so a concurrent setCurrentPlaylist cannot change the playlist
            // midway through this expansion.
            final Playlist unbuiltPlaylist = currentPlaylist;

            if (unbuiltPlaylist != null) {
                String playlistId = unbuiltPlaylist.id;
                // Each id must name a string-array resource; getStringArray throws
                // Resources.NotFoundException for an id with no such array, including the default
                // 0.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, since "".equals(null) is false, and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unbuiltPlaylist.id);

                } else if (unbuiltPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;

                    } else {
                        // A fresh builder per expansion gets the id and name here; the fields
                        // copied below carry the rest of the unbuilt playlist's metadata.
                        expander = new Playlist.PlaylistBuilder(
                                unbuiltPlaylist.id, unbuiltPlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResourceId);
                            final String[] titles = resources.getStringArray(titlesResourceId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResourceId);
                            final String[] types = resources.getStringArray(typesResourceId);

                            expander.title = unbuiltPlaylist.title;
                            expander.author = unbuiltPlaylist.author;
                            expander.description = unbuiltPlaylist.description;
                            expander.imageUrl = unbuiltPlaylist.imageUrl;

                            // Tracks come only from the resource arrays; the builder is never
                            // handed the tracks of the unbuilt playlist.
                            playlist = expander.addTracks(files, titles, descriptions, types)
                                    .build();

                        } else {
                            playlist = null;
                        }
                    }

                } else {
                    playlist = null;
                }

                // Builder cancellation is tested first, so a cancel during building is reported as
                // CANCELLED_EXPANDING whatever build returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, currentPlaylist and the broadcast all get the built playlist.
                    AudioService.playlistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    // Runs after the EXPANDED broadcast, so receivers see the expansion before the
                    // save; savePlaylist then moves the status to SAVING and on to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Writes whatever playlist is current, whether it came straight from a load or from an
            // expansion.
            final Playlist unbuiltPlaylist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(unbuiltPlaylist, filename);
            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Opens the file, compares its createTime with the clock and reads the playlist only when
     * fresh; the result is non-null only on the path that sets FRESH and is null on every other
     * path.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening the file does not add to
                // the data's age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.createTime;
                    // A negative age (createTime later than now) counts as stale. Example: maxAge
                    // 86,400,000 with data loaded 25 hours ago gives age 90,000,000, so STALE. A
                    // maxAge of 0 or less skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation and broadcasts.
                        AudioService.playlistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to stay
                // above the general one to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a missing or empty filename with ERROR_SAVING; otherwise writes
     * through a loader built from the playlist and sends either the saved or the error broadcast.
     */
    private void savePlaylist(Playlist unbuiltPlaylist, String filename) {
        if (unbuiltPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader field, so a later cancel intent or onDestroy sees this saving
        // loader.
        loader = new Playlist.PlaylistLoader(unbuiltPlaylist);
        if (loader != null) {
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
    }

    /**
     * Updates the field and the preferences together, so the broadcast extras and the static
     * readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Uses the field at the moment of sending, so callers set the status before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }


    /**
     * A maximum age of 0 disables the staleness check, so loads started through this intent accept
     * a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio426866_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio426866_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These read preferences rather than the service field, so they work without a service
     * instance and reflect the last status written by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The prefix is the preferences name followed by a dot.
     */
    public static String getActionPrefix() {
        return PREFERENCES_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * commit writes synchronously on the worker thread, so the new status is stored before the
     * next step reads it or broadcasts.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs == null) return;
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) return;
        prefsEditor.putString(key, status.name());
        prefsEditor.commit();
    }


}
