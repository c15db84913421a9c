/*
 * Runs playlist loading, expansion and saving as queued background work: callers start it with
 * LOAD, EXPAND, SAVE or CANCEL intents, onHandleIntent handles them one at a time on the worker
 * thread, and results go out as local broadcasts. A static cached playlist passes the data between
 * steps: LOAD fills it, EXPAND rebuilds it from string-array resources and replaces it, and SAVE
 * writes it to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static helpers can report progress to other components. CANCEL is
 * acted on in onStartCommand on the main thread, which sets flags that the worker checks around
 * each load or expansion.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio426871_PlaylistManager extends IntentService
{
	/**
	 * Intent actions the service accepts; each begins with the prefix returned by getActionPrefix.
	 */
	public static final String ACTION_LOAD = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.action.CANCEL";
	/**
	 * Actions of the local broadcasts sent through broadcastManager; NOT_LOADED and ERROR carry
	 * the status name under EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys used both in incoming intents and in outgoing broadcasts; unlike the action
	 * strings, they do not begin with getActionPrefix.
	 */
	protected static final String EXTRA_FILENAME = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_PLAYLIST_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_TITLES_RES_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_FILES_RES_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_STATUS = "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.STATUS";
	/**
	 * SharedPreferences file and key where setStatus stores the status name and where readStatus
	 * reads it back.
	 */
	private static final String PREFS_NAME = "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so the playlist survives between intents and getCurrentPlaylist can reach it; LOAD
	 * and EXPAND replace it, and SAVE only reads it.
	 */
	private static Playlist cachedPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile, as are loader and expander below.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Each load or save replaces this loader, so onStartCommand and onDestroy can mark the current
	 * one cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio426871_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audio426871_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age, unlike the one-day
	 * default that onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(Audio426871_PlaylistManager.ACTION_LOAD, null, context, Audio426871_PlaylistManager.class);
		i.putExtra(Audio426871_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Audio426871_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns the playlist only when the file opens and is fresh enough. Otherwise it returns null
	 * with status STALE, NOT_FOUND or ERROR_LOADING, or leaves the status unchanged if the loader
	 * ends cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			PlaylistStatus newStatus;

			try
			{
				long now = System.currentTimeMillis();

				this.loader.open(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed())
				{
					// Example: with maxAgeMillis of one day (86,400,000) and a file created two
					// days earlier, age is 172,800,000, so the playlist is not read and status
					// becomes STALE. A negative age, from a create time later than now, is also
					// STALE unless maxAgeMillis is 0 or less.
					long age = now - this.loader.createTime;
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis))
					{
						playlist = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before IOException because it is a subclass, so
				// a missing file is told apart from a read error.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(Audio426871_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(Audio426871_PlaylistManager.PREF_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(Audio426871_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Common prefix, trailing dot included, of every ACTION_ and BROADCAST_ constant.
	 */
	public static String getActionPrefix()
	{
		return "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.";
	}

	/**
	 * Replaces the cached playlist that the next EXPAND or SAVE uses.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio426871_PlaylistManager.cachedPlaylist = playlist;
	}

	/**
	 * Writes through a new loader that wraps the playlist. Success sets SAVED and broadcasts the
	 * filename. A null playlist, a null or empty filename, or an IOException all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
				return;
			try
			{
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returns here so the error lines below run only on failure.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field that broadcasts report and stores the same value, so the static status
	 * checks see it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(i);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the name held in the status field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio426871_PlaylistManager.cachedPlaylist;
	}

	/**
	 * Reads the stored status, so it answers from any component even when the service is not
	 * running; the answer is the last status written.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio426871_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio426871_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio426871_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is running during a save is left alone, so a save in progress is not
		// marked cancelled on destroy.
		if (this.status != PlaylistStatus.SAVING)
			if (this.loader != null)
				if (this.loader.isRunning() || this.loader.isPending())
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if(expander != null)
			if (this.expander.isRunning() || this.expander.isPending())
				this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (Audio426871_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// Set before any check, so isLoadingOrExpanding is already true while the filename is
				// validated.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0 for no
				// limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
				// Checked after loading because CANCEL arrives through onStartCommand while the
				// load runs; any cancellation takes precedence over a loaded playlist.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null)
				{
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING if the loader failed without throwing.
					i.putExtra(EXTRA_STATUS, this.status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(i);
				}
				else
				{
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Cached before sending, so receivers that call getCurrentPlaylist get the new
					// playlist.
					Audio426871_PlaylistManager.cachedPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(i);
				}
			}
			else if (Audio426871_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio426871_PlaylistManager.cachedPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;
				if (playlist != null)
				{
					playlistId = playlist.id;
					// Each id must name a string-array resource; Resources.getStringArray throws
					// NotFoundException for an id that does not exist, such as the default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set, savePlaylist runs
					// and reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							// The builder keeps the cached id and name and copies the other
							// metadata, then adds tracks from the four arrays.
							this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (this.expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descrs = res.getStringArray(descrResId);
								final String[] tracktypes = res.getStringArray(tracktypesResId);
								expander.description = playlist.description;
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								newPlaylist = expander
									.addTracks(files, titles, descrs, tracktypes)
									.build();
							}
						}
					}
					// A cancellation from onStartCommand during the build takes precedence over a
					// built playlist.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(newPlaylist);
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The cache is replaced before broadcasting, and the broadcast goes out
						// before any save, so SAVED or ERROR_SAVING always follows EXPANDED.
						Audio426871_PlaylistManager.cachedPlaylist = newPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						this.broadcastManager.sendBroadcast(i);
						if (save)
							this.savePlaylist(newPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// Reached only when there is no cached playlist, so the error carries no id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (Audio426871_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again; a null cache ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(Audio426871_PlaylistManager.cachedPlaylist, filename);
			}
			else if (Audio426871_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread for every start, before the intent is queued, so CANCEL can
		// reach work already under way in onHandleIntent. The intent is still passed to super and
		// later reaches the empty CANCEL branch there.
		if (intent != null)
		{
			String action = intent.getAction();
			if (Audio426871_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				// stopSelf ends the service; onDestroy then repeats the cancel checks.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
