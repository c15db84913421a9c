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
 * service that loads (and, optionally, expands and then saves) a playlist
 * 
 */
public class Audio426903_PlaylistManager extends IntentService {

	/** prefix used to create actions and broadcasts */
	private static final String prefix = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426903.PlaylistManager.";
	/** prefix used to create extras */
	private static final String extraPrefix = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.";
	/** name of the SharedPreferences holding the status */
	private static final String preferencesName = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426903.PlaylistManager";

	/** maximum age that accepts a saved file of any age */
	private static final long noMaxAge = 0;
	/** global playlist that is expanded and can be saved */
	private static Playlist currentPlaylist = null;

	/** current status of this service */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** in case the current loader can be cancelled */
	private volatile Playlist.PlaylistLoader fileHandler;
	/** in case the current builder can be cancelled */
	private volatile Playlist.PlaylistBuilder expander;
	/** whether the current action was cancelled */
	private volatile boolean cancelled;
	/** broadcast manager */
	private LocalBroadcastManager broadcastManager;

	/** action ID to load a playlist */
	private static final String action_load = prefix + "action.LOAD";
	/** action ID to expand a playlist */
	private static final String action_expand = prefix + "action.EXPAND";
	/** action ID to save a playlist */
	private static final String action_save = prefix + "action.SAVE";
	/** action ID to cancel a pending action */
	private static final String action_cancel = prefix + "action.CANCEL";

	/** broadcast sent when a playlist has been loaded */
	protected static final String broadcast_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
	/** broadcast sent when a playlist has not been loaded */
	protected static final String broadcast_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
	/** broadcast sent when a playlist has been expanded */
	protected static final String broadcast_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
	/** broadcast sent when a playlist has been saved */
	protected static final String broadcast_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
	/** broadcast sent when an error occurs */
	protected static final String broadcast_ERROR = prefix + "broadcast.ERROR";

	/** extra specifying the status */
	protected static final String extra_STATUS = extraPrefix + "extra.STATUS";
	/** extra specifying the file name to be sent to the service */
	protected static final String extra_FILENAME = extraPrefix + "extra.FILENAME";
	/** extra specifying the (maximum) age to be sent to the service */
	protected static final String extra_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	/** extra specifying the res ID of the file names array */
	protected static final String extra_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	/** extra specifying the res ID of the titles array */
	protected static final String extra_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	/** extra specifying the res ID of the descriptions array */
	protected static final String extra_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	/** extra specifying the res ID of the track types array */
	protected static final String extra_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	/**
	 * extra specifying whether the expanded playlist should be saved after
	 * expanding
	 */
	protected static final String extra_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	/** extra specifying the current playlist ID */
	protected static final String extra_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";

	/**
	 * default constructor
	 */
	public Audio426903_PlaylistManager() {
		super("Audio426903_PlaylistManager");
	}

	/**
	 * @return prefix used to create actions and broadcasts
	 */
	public static String getPrefix() {
		return prefix;
	}

	/**
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * sets the current playlist (but does not update the GUI)
	 * 
	 * @param playlist
	 *            to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @param context
	 * @param fileName
	 *            to load
	 * @return intent to load a given name
	 */
	static Intent loadIntent(Context context, String fileName) {
		// Explicit intent, so only this service receives it.
		Intent intent = new Intent(action_load, null, context, Audio426903_PlaylistManager.class);
		intent.putExtra(extra_FILENAME, fileName);
		// A maximum age of 0 makes loadPlaylist accept the file whatever its age.
		intent.putExtra(extra_MAX_AGE_MILLISECS, noMaxAge);
		return intent;
	}

	/**
	 * @param context
	 * @return status of the loading or saving process
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Status is kept in SharedPreferences so that other components can query it through the
		// static helpers without binding to the service.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(preferencesName,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// The stored string must be a PlaylistStatus name; valueOf throws on any other
				// value.
				result = PlaylistStatus
						.valueOf(preferences.getString("STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * @param context
	 * @return whether loading or expanding are in progress
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 * @return whether saving or expanding are in progress
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 * @return whether expanding is in progress
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * broadcasts a particular event with the given action
	 * 
	 * @param action
	 * @param fileName
	 * @param playlistID
	 * @param extraStatus
	 *            whether to send the status
	 */
	private void broadcast(String action, String fileName,
			String playlistID, boolean extraStatus) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extraStatus) {
			// Sends the status as its enum name; receivers turn it back with
			// PlaylistStatus.valueOf.
			intent.putExtra(extra_STATUS, status.name());
		}
		if (fileName != null) {
			intent.putExtra(extra_FILENAME, fileName);
		}
		if (playlistID != null) {
			intent.putExtra(extra_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * broadcasts an error together with the current status
	 * 
	 * @param fileName
	 * @param playlistID
	 */
	private void broadcastError(String fileName,
			String playlistID) {
		broadcast(broadcast_ERROR, fileName, playlistID, true);
	}

	/**
	 * broadcasts that a playlist has been saved
	 * 
	 * @param fileName
	 */
	private void broadcastPlaylistSaved(String fileName) {
		broadcast(broadcast_SAVED, fileName, null, false);
	}

	/**
	 * stores a status under the given key
	 * 
	 * @param key
	 * @param value
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(preferencesName,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows reads it through readStatus.
				editor.commit();
			}
		}
	}

	/**
	 * sets and saves the new status
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	/**
	 * Loads the playlist from the given file unless it is older than maxAge
	 * (a maxAge of 0 or less accepts any age).
	 */
	private Playlist loadPlaylist(
			String fileName, long maxAge) {
		Playlist result = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				// Taken before opening, so time spent in open does not add to the age.
				long currentTime = System.currentTimeMillis();
				fileHandler.open(this, fileName);

				// If the loader was cancelled or failed, no status is set here and null is
				// returned.
				if (!fileHandler.isCancelled() && !fileHandler.isFailed()) {
					long age = currentTime - fileHandler.createTime;
					// Accepts any age when maxAge is 0 or less, which is what loadIntent sends. A
					// timestamp in the future gives a negative age and counts as stale. Example:
					// now 10000, timestamp 4000, age 6000; with maxAge 5000 the result is STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = fileHandler.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Saves the playlist to the given file.
	 */
	private void savePlaylist(
			Playlist playlist,
			String fileName) {
		boolean saved = false;
		if (playlist != null && fileName != null && !("".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler != null) {
				try {
					fileHandler.save(this, fileName);
					// SAVED is stored before the broadcast, so receivers that call readStatus see
					// it.
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on a null playlist, a null or empty name, or an IOException; each ends in
		// ERROR_SAVING and an error broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled, so the save is left to run on.
		if (status != PlaylistStatus.SAVING) {
			if (fileHandler != null) {
				if (fileHandler.isRunning() || fileHandler.isPending()) {
					fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action_load.equals(action)) {
				// Written first so isLoadingOrExpanding reports true for the whole action,
				// including the empty-name error path.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra(extra_FILENAME);
				// One day, used only when the extra is absent.
				final long maxAge = intent.getLongExtra(
						extra_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist result = loadPlaylist(fileName,
							maxAge);
					// Any one of the three cancel signals turns the outcome into
					// CANCELLED_LOADING, even when a playlist was read.
					if (cancelled
							|| ((fileHandler != null) && fileHandler.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (result != null) {
							// Replaces the shared playlist only on a successful load that was not
							// cancelled.
							currentPlaylist = result;
							broadcast(broadcast_LOADED, fileName,
									result.id, false);
						} else {
							// no playlist was loaded, report the status
							broadcast(broadcast_NOT_LOADED, fileName,
									null, true);
						}
					}
				}
			} else if (action_expand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				if (current != null) {
					// Captured before expanding so error broadcasts can still name the playlist.
					String currentID = current.id;
					final int filesResID = intent.getIntExtra(
							extra_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(
							extra_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(
							extra_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(
							extra_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent
							.getStringExtra(extra_FILENAME);
					// Only an empty name blocks saving. A null name with the flag set still calls
					// savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(fileName)
							&& intent.getBooleanExtra(
									extra_SAVE_AFTER_EXPANDING, false);
					Playlist result = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(
									current.id, current.name);
							if (expander != null) {
								final String[] tracks = resources
										.getStringArray(filesResID);
								final String[] titles = resources
										.getStringArray(titlesResID);
								final String[] descriptions = resources
										.getStringArray(descriptionsResID);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResID);
								Playlist.PlaylistBuilder builder = expander;
								builder.title = current.title;
								builder.author = current.author;
								builder.description = current.description;
								builder.imageUrl = current.imageUrl;
								result = builder
										.addTracks(tracks, titles,
												descriptions, trackTypes)
										.build();
							}
						}
					}
					// The builder may have been cancelled from onStartCommand while build ran;
					// that wins over a non-null result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentID);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.playlistExpanded(result);
							if (result != null) {
								currentPlaylist = result;
								broadcast(broadcast_EXPANDED, null,
										result.id, false);
							}
							if (saveAfterExpand) {
								savePlaylist(result, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (action_save.equals(action)) {
				// savePlaylist sets SAVING again itself; this earlier write also covers the time
				// before that call.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(extra_FILENAME));
			} else if (action_cancel.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action_cancel.equals(action)) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
