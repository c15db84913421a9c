/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts rather than return values. onHandleIntent
 * chooses the work by the intent action. A load reads a playlist file through a PlaylistLoader. An
 * expand rebuilds the current playlist with tracks from string-array resources through a
 * PlaylistBuilder. A save writes a playlist through a loader. Loaded and expanded playlists go
 * into a static field that the save action, getCurrentPlaylist and setCurrentPlaylist share. Each
 * setStatus call also writes the status to private shared preferences, so the static readStatus
 * helpers can answer from any context. A cancel is acted on in onStartCommand on the main thread,
 * which marks the running loader or builder cancelled before the worker checks them.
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

public class Audio426868_PlaylistManager extends IntentService {
  // Status of playlist loading/saving/expanding.
  // It is set by this service, and it can be queried with the static method readStatus().

  private static Playlist currentPlaylist;

  // Loader used to load and save playlists, and builder used to expand them.
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Both job fields are volatile because the worker thread assigns them while onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile Playlist.PlaylistBuilder expander;

  // Local broadcaster used to announce the results.
  private LocalBroadcastManager broadcaster;

  // The status of the playlist
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Once true it stays true for this service instance, so every later load or expand it handles
   * reports cancellation.
   */
  private volatile boolean cancelled;

  public Audio426868_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio426868_PlaylistManager");
  }

  /**
   * Prefix of every ACTION_ and BROADCAST_ string below; those static fields call it while the
   * class initializes.
   */
  public static String getActionPrefix() {
    return "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426868.PlaylistManager.";
  }

  /**
   * The status name tells the receiver which stage failed. The filename and id extras are attached
   * only when non-null, so receivers must treat both as optional.
   */
  private void broadcastError(String filename, String id) {
    // Send error broadcast if necessary.
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Audio426868_PlaylistManager.INTENT_EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(Audio426868_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
    }
    if (id != null) {
      intent.putExtra(Audio426868_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID, id);
    }
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String name) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Audio426868_PlaylistManager.INTENT_EXTRA_FILENAME, name);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Null until a load, an expand or setCurrentPlaylist has stored a playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the loader ends cancelled
   * or failed after open. In that last case no status is set here, so the status the caller set
   * stays in place.
   */
  private Playlist loadPlaylist(String filename, long MAX_AGE_MILLISECS) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();

        loader.open(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          boolean needToLoad = true;
          // Example: with the one-day default of 86,400,000 ms and a file created two days ago,
          // fileAge is 172,800,000, which exceeds the limit, so the status becomes STALE and null
          // is returned. A negative age, from a createTime in the future, also counts as stale.
          long fileAge = now - loader.createTime;
          // A non-positive maximum age skips the age check.
          if (MAX_AGE_MILLISECS > 0 && (fileAge < 0 || fileAge > MAX_AGE_MILLISECS)) {
            // The playlist is too old. Don't load it.
            setStatus(PlaylistStatus.STALE);
            needToLoad = false;
          }

          if (needToLoad) {
            // FRESH is set only after read returns; an IOException from read skips it and ends in
            // ERROR_LOADING.
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);

            // The AudioService uses the loaded playlist.
            AudioService.playlistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException fnfe) {
        // This catch has to come before the IOException one, because FileNotFoundException is a
        // subclass of IOException.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * The four _RES_ID extras carry int ids of string-array resources, read with getIntExtra during
   * expansion.
   */
  static final String INTENT_EXTRA_PLAYLIST_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.PLAYLIST_ID";  // String
  static final String INTENT_EXTRA_FILENAME = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME";  // String
  static final String INTENT_EXTRA_FILES_RES_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILES_RES_ID";  // String Array Resource ID
  static final String INTENT_EXTRA_TITLES_RES_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TITLES_RES_ID";  // String Array Resource ID
  static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.DESCRIPTIONS_RES_ID";  // String Array Resource ID
  static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TRACK_TYPES_RES_ID";  // String Array Resource ID
  // Use this extra to test playlist age before loading.
  static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.MAX_AGE_MILLISECS";  // long
  static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.SAVE_AFTER_EXPANDING";  // boolean

  /**
   * onHandleIntent and onStartCommand compare these with equals, so a caller's action must match
   * the string exactly.
   */
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  /**
   * Receivers registered through LocalBroadcastManager must filter on these exact action strings.
   */
  private static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
  private static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static String INTENT_EXTRA_STATUS = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.STATUS";  // String
  /**
   * The status is stored under this key, in a preferences file of this name, as the enum
   * constant's name.
   */
  private static String PREFS_KEY_STATUS = "STATUS";                // String
  private static String SHARED_PREFERENCES_NAME = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426868.PlaylistManager";

  /**
   * Without this extra, onHandleIntent would fall back to a one-day limit.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio426868_PlaylistManager.class);
    intent.putExtra(INTENT_EXTRA_FILENAME, filename);
    // Load the playlist without regard to age.
    intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * These helpers read only the persisted status. They reflect the last setStatus call even after
   * the service has stopped, because nothing clears the value.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns UNKNOWN if nothing is stored yet; otherwise valueOf turns the stored name back into
   * the enum, matching writeStatus storing name().
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * A playlist stored here becomes the one that the expand and save actions use.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
   * status goes from SAVING to SAVED or ERROR_SAVING, each with its broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      // SAVING is set before the write, so onDestroy will not cancel the loader in the middle of
      // the save.
      setStatus(PlaylistStatus.SAVING);

      // Pass the playlist to be saved in the constructor.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Records the current status and writes it to the shared preferences, so that readStatus() can query it
   * without binding to the service.
   */
  private void setStatus(PlaylistStatus status) {
    // The field is kept as well as the preference because broadcastError, onDestroy and the
    // not-loaded broadcast read it directly.
    this.status = status;
    writeStatus(PREFS_KEY_STATUS, this.status);
  }

  /**
   * Writes the given value as the shared preference value for the given key.
   */
  private void writeStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus call right after setStatus already sees the
        // new value.
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // The broadcast helpers depend on this, and onHandleIntent only runs after onCreate.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel loading if needed, but not in the middle of saving the playlist.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        // Only an unfinished loader is marked; a finished one keeps its real outcome.
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }

    // Cancel expansion if needed.
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Runs on the IntentService worker thread, one intent at a time, in the order they were queued.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
        // Defaults to one day.
        long MAX_AGE_MILLISECS = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // A missing or empty filename is reported as ERROR_LOADING without creating a loader.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          // Load the requested playlist.
          Playlist playlist = loadPlaylist(filename, MAX_AGE_MILLISECS);

          // Cancellation takes precedence over a result: a playlist read before the cancel arrived
          // is discarded and reported as CANCELLED_LOADING. The expander check can also see a
          // builder left over from an earlier expand in this instance.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              // Make the loaded playlist current and broadcast it.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is replaced only on success, so a failed load leaves the
              // previous one current.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          } else {
            // Failed to load a playlist. Broadcast a message saying so.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
            // when the loader reported failure without throwing.
            broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        boolean saveAfterExpanding = false;

        // Expand the currently loaded playlist.
        Playlist playlist = null;
        // This local hides the static field of the same name.
        Playlist currentPlaylist = getCurrentPlaylist();

        if (currentPlaylist != null) {
          String id = currentPlaylist.id;

          // Expand the current playlist given list of properties
          int resFileId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
          // Each id defaults to 0 when its extra is absent, and getStringArray throws
          // Resources.NotFoundException for 0, so all four extras must be supplied.
          int resTitleId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
          int resDescriptionId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
          int resTrackTypeId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
          String newFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
          // Saving needs the flag and a filename other than the empty string. A null filename
          // still passes this test, and savePlaylist then rejects it as ERROR_SAVING after the
          // expand has been reported.
          saveAfterExpanding = (!"".equals(newFilename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false));

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
          } else if (currentPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // The builder goes into the field before the resource reads and addTracks, so a
              // cancel arriving meanwhile can reach it.
              expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

              if (expander != null) {
                String[] files = res.getStringArray(resFileId);
                String[] titles = res.getStringArray(resTitleId);
                String[] descriptions = res.getStringArray(resDescriptionId);
                String[] trackTypes = res.getStringArray(resTrackTypeId);
                // Copy the metadata associated with the current playlist to the expander.
                expander.description = currentPlaylist.description;
                expander.title = currentPlaylist.title;
                expander.author = currentPlaylist.author;
                expander.imageUrl = currentPlaylist.imageUrl;

                // A cancel during addTracks or build is caught by the isCancelled check after this
                // block, not here.
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
            // Returning here skips the EXPANDED status, the AudioService notice and any requested
            // save.
            return;
          }

          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Let the AudioService know that the playlist was expanded.
            AudioService.playlistExpanded(playlist);

            if (playlist != null) {
              // Make the expanded playlist current and broadcast it.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The class name is needed because the local currentPlaylist hides the static field
              // in this method.
              Audio426868_PlaylistManager.currentPlaylist = playlist;
              broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }

            // Save the expanded playlist if requested.
            if (saveAfterExpanding) {
              // The save runs after the expanded broadcast, so receivers see EXPANDED before the
              // status moves on to SAVING.
              savePlaylist(playlist, newFilename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else {
          // No playlist has been loaded or set yet, so there is nothing to expand and no id to
          // report.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets this status again or replaces it with ERROR_SAVING. It saves whatever
        // playlist is current when this intent reaches the worker.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  /**
   * Runs on the main thread as each start request arrives, before the intent is queued, so a
   * cancel can reach a job that is still running on the worker.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          // loadPlaylist and onHandleIntent detect this state through isCancelled.
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping leads to onDestroy, where IntentService quits its worker loop, so intents still
        // waiting in the queue are not handled.
        stopSelf();
      }
    }
    // The cancel intent is still passed to IntentService for queueing; onHandleIntent ignores it
    // if it is ever reached.
    return super.onStartCommand(intent, flags, startId);
  }
}
