/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a stored playlist through a
 * PlaylistLoader and checks its age, EXPAND rebuilds the current playlist from string-array
 * resources with a PlaylistBuilder, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus in a private SharedPreferences file, so static helpers can read
 * progress from any ContextWrapper. Results go out as local broadcasts with the file name and
 * playlist id. The loaded or expanded playlist sits in a static field that callers read and set.
 * CANCEL is handled in onStartCommand on the main thread, which flags and cancels the live loader
 * or builder.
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
 * An {@link IntentService} subclass for handling the loading, saving and expanding of playlists.
 */
public class Audio426894_PlaylistManager extends IntentService {

	/**
	 * Obtained in onCreate; every result and error broadcast goes through it, so receivers must
	 * register with LocalBroadcastManager in the same process.
	 */
	private LocalBroadcastManager	broadcastManager;
	/**
	 * Written by CANCEL on the main thread and read on the worker thread in onHandleIntent, which
	 * is why it is volatile; nothing here sets it back to false.
	 */
	private volatile boolean						cancelled;
	/**
	 * Shared by all instances of the service: EXPAND and SAVE read it, and it is replaced only
	 * after a successful load or expand.
	 */
	private static Playlist				currentPlaylist;
	/**
	 * Builder of the latest EXPAND, kept in a field so onDestroy and CANCEL can cancel it from the
	 * main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistBuilder	expander;
	/**
	 * In-memory copy of the last value given to setStatus; the STATUS extra of error and
	 * not-loaded broadcasts comes from here.
	 */
	private volatile PlaylistStatus	status	= PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the most recent load or save; each operation replaces it, and cancel paths set its
	 * state directly.
	 */
	private volatile Playlist.PlaylistLoader				playlistFile;

	public Audio426894_PlaylistManager() {
		super("Audio426894_PlaylistManager");
	}

	/**
	 * Builds an intent that makes this service load a playlist from the given file.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String dataFileName) {
		// The MAX_AGE extra of 0 makes loadPlaylist skip the age check, so a file of any age is
		// accepted.
		Intent intent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.action.LOAD", null, context, Audio426894_PlaylistManager.class);
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME", dataFileName);
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist or null. It stores FRESH, STALE, NOT_FOUND or ERROR_LOADING. If
	 * the loader ends cancelled or failed after open, it stores nothing, so the status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String dataFileName, long maxAgeMillis) {
		PlaylistStatus status;
		Playlist pl = null;
		playlistFile = new Playlist.PlaylistLoader();	//- Creates a new PlaylistLoader to manage file operations
		if ( playlistFile != null ) {
			try {
				// The time is taken before open, so the age is measured from when the request
				// began and not from after the read.
				long now = System.currentTimeMillis();
				//-	Load playlist into memory.
				playlistFile.open(this, dataFileName);
				if ( !playlistFile.isCancelled() && !playlistFile.isFailed() ) {
					//-	Was file loaded okay, or too old to use?
					long ageMillis = now - playlistFile.createTime;
					// Example: with a one-day limit of 86,400,000 ms and a file created two days
					// earlier, the age is 172,800,000, so the file is STALE and null is returned.
					// A negative age from a future createTime also counts as stale when a limit is
					// set.
					if ( maxAgeMillis <= 0 || ( ageMillis >= 0 && ageMillis <= maxAgeMillis ) ) {
						//- All OK, parse loaded file into playlist.
						pl = playlistFile.read(this);
						//- Loaded file looks to be good data.
						status = PlaylistStatus.FRESH;
						// AudioService is told about the playlist before the FRESH status is
						// stored a few lines below.
						AudioService.playlistLoaded(pl);
					}
					else {
						status = PlaylistStatus.STALE;
					}
					setStatus(status);
					return pl;
				}
				// A cancelled or failed open returns null here without a status; onHandleIntent
				// then checks for cancellation itself.
				return pl;
			}
			catch (FileNotFoundException ex) {
				// A missing file is not logged; the caller reports it through PLAYLIST_NOT_LOADED
				// with this status.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ex) {
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return pl;
	}
	
	/**
	 * Reads the persisted status and falls back to UNKNOWN when the key is absent. valueOf throws
	 * IllegalArgumentException if the stored text is not an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager", Context.MODE_PRIVATE);
		if ( prefs != null ) {
			if ( prefs.contains("STATUS") ) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Shared leading part of the action and broadcast names used in this class.
	 */
	public static String getPrefix() {
		return "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * A null playlist, or a null or empty name, leads straight to ERROR_SAVING and an error
	 * broadcast without touching any file. A successful write yields SAVED and PLAYLIST_SAVED, and
	 * an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String dataFileName) {
		if ( playlist != null && dataFileName != null && !"".equals(dataFileName) ) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if ( playlistFile == null ) {
				return;
			}
			try {
				//- Write playlist data to file.
				playlistFile.save(this, dataFileName);
				//-	Success.
				setStatus(PlaylistStatus.SAVED);
				//- Broadcast playlist saved.
				sendSavedBroadcast(dataFileName);
				// Returning here keeps a successful save from reaching the error status below.
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(dataFileName, null);
	}

	/**
	 * Updates the field and SharedPreferences together, so broadcasts from this instance and
	 * getStatus callers elsewhere see the same value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus("STATUS", value);
	}

	/**
	 * Broadcast saved
	 */
	private void sendSavedBroadcast(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager", Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is on disk before the next step of
				// the operation runs.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast error
	 */
	private void sendErrorBroadcast(String fileName, String playlistId) {
		// Carries the current status so receivers can tell which kind of failure happened; the
		// file name and playlist id are added only when they are non-null.
		Intent result = new Intent();
		result.setAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.STATUS", status.name());
		if ( fileName != null ) {
			result.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME", fileName);
		}
		if ( playlistId != null ) {
			result.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(result);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Uses the persisted status rather than the instance field, so it works from any context
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, because IntentService calls onCreate before it
		// delivers work.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//- Cancel any open operations
		if ( status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()) ) {
			// An active save is left running, so a file being written is not interrupted when the
			// service is destroyed.
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ( expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		//- Destroy this service
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is stored before the file name is checked, so even a rejected request passes
        // through this status.
        setStatus(PlaylistStatus.LOADING);
				final String dataFileName = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAgeMillis = intent.getLongExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ( dataFileName != null && !"".equals(dataFileName) ) {
					final Playlist pl = loadPlaylist(dataFileName, maxAgeMillis);
					// Cancellation is checked after the load and takes precedence, so a cancelled
					// request never publishes a playlist.
					if ( cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(dataFileName, null);	
					}
					else if ( pl != null ) {
						if ( pl != null ) {
							//- Broadcast loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist get the new playlist.
							currentPlaylist = pl;
							broadcastIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME", dataFileName);
							broadcastIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Reached when the load returned null without being cancelled; the STATUS
						// extra holds what loadPlaylist stored, such as STALE or NOT_FOUND, or
						// LOADING after a failed open.
						Intent pmIntent = new Intent();
						pmIntent.setAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
						pmIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.STATUS", status.name());
						pmIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME", dataFileName);
						broadcastManager.sendBroadcast(pmIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(dataFileName, null);	
				}
			}
			else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.action.EXPAND".equals(action)) {
        // Expanding needs a playlist already held in the static field; without one the else branch
        // reports ERROR_EXPANDING with no id.
        setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if ( currentPlaylist != null ) {
					final String playlistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String dataFileName = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a name that is not empty. A null name passes this
					// test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(dataFileName) && intent.getBooleanExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist pl = null;
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylist.id);	
					}
					else if ( currentPlaylist != null ) {
						Resources resources = getResources();
						if ( resources != null ) {
							// The new playlist keeps the id and name of the current one, and its
							// header fields are copied over below.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								final String files[] = resources.getStringArray(filesResId);
								final String titles[] = resources.getStringArray(titlesResId);
								final String descriptions[] = resources.getStringArray(descriptionsResId);
								final String media[] = resources.getStringArray(trackTypesResId);
								expander.title = currentPlaylist.title;
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								// The track list is built from four resource arrays that are
								// passed to addTracks together.
								pl = expander.addTracks(files, titles, descriptions, media).build();
							}
						}
					}
				
					// A builder cancelled during the build ends the request here, so nothing is
					// published or saved.
					if ( this.expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);	
						return;
					}
					else if ( pl != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. The static field is
						// replaced with pl just below.
						AudioService.playlistExpanded(pl);
						
						if ( pl != null ) {
							//- Broadcast expanded
							Intent plmIntent = new Intent();
							plmIntent.setAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							plmIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, as with LOAD, so receivers can read the
							// expanded playlist at once.
							Audio426894_PlaylistManager.currentPlaylist = pl;
							plmIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							broadcastManager.sendBroadcast(plmIntent);
						}

						if ( saveAfterExpanding ) {
							// The save replaces EXPANDED with SAVING, then with SAVED or
							// ERROR_SAVING, so the final persisted status reflects the save.
							savePlaylist(pl, dataFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);	
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);	
				}
			}
			else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // savePlaylist stores SAVING again and turns a null current playlist into ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.action.CANCEL".equals(action)) {
        //-	Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it reaches work already
			// running on the worker thread.
			if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.action.CANCEL".equals(action) ) {
				//- Set cancelled flag
				cancelled = true;
				if ( playlistFile != null ) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if ( this.expander != null ) {
					expander.cancel();
				}
				// Asks the service to stop once the cancel flags are set.
				stopSelf();
			}
		}
		// The superclass still queues the intent, including CANCEL, which onHandleIntent accepts
		// without doing anything.
		return super.onStartCommand(intent, flags, startId);
	}

}
