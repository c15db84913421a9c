/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * The playlist is either built from resource arrays in onCreate or loaded and expanded by the
 * Audio426903_PlaylistManager service, which answers through local broadcasts that
 * PlaylistManagerReceiver turns back into the shared playlist field. onStart binds both services
 * and registers four local receivers, and onStop undoes all of it, so every service or receiver
 * reference may be null between those two calls. Setting a track as a ringtone, notification or
 * alarm sound first passes through the write-settings and storage permission steps, carried by
 * pendingRequestCode and pendingTrackIndex, and only then starts SetRingtoneService.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens to the control buttons through View.OnClickListener, and to row taps and row context
 * menus through the two PlaylistAdapter listener interfaces, so the adapter calls straight back
 * into this activity.
 */
public class Audio426903 
       extends AndromoActivity 
	   implements View.OnClickListener,
	              PlaylistAdapter.ItemClickListener,
	              PlaylistAdapter.ContextMenuListener {

	private static boolean sFirstRun = true;
	/**
	 * Shared by every instance and used only by isParentReachable(), which asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	/**
	 * Last text passed to setTrackTitle(). It is saved under "StatusText", and several paths
	 * compare it with the no_track string to decide whether the shown title may be replaced.
	 */
	private String statusText;
	/**
	 * Swatch color from onToolbarSwatchReady(), painted as the background of the music controls
	 * bar.
	 */
	private int toolbarColor;

	/**
	 * bindService completes asynchronously, so use these for check and avoid
	 * multiple requests.
	 */
	private boolean serviceBound = false, serviceBindRequested = false;

	/**
	 * Set only once the cache service has actually connected. onStop() unbinds
	 * cacheServiceConnection only while this is true.
	 */
	private boolean cacheBound;
	/**
	 * At most one sync task is kept. Each cache broadcast cancels the previous task before
	 * starting a new one, and onStop() cancels it too.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Tracks this activity shows. It can be replaced by the service's own instance when isSameAs()
	 * holds, or by the manager's freshly loaded list, so code must not keep a reference across
	 * those events.
	 */
	private Playlist playlist;
	/**
	 * Taken from the binder's weak-style serviceRef on connect and cleared in onDestroy(). Nearly
	 * every handler checks it for null, because broadcasts and clicks can arrive before the
	 * connection.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private CacheInfo cacheInfo;
	private LocalBroadcastManager localBroadcastManager;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;

	/**
	 * -1 means the app label resource has not been looked up. It feeds the fallback "listening to"
	 * share text when no track name can be built.
	 */
	int appLabelId = -1;
	/**
	 * -1 means nothing is pending. pendingRequestCode holds the menu group 1–3 and
	 * pendingTrackIndex holds a track index.
	 */
	private int pendingRequestCode = -1, pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in onStart().
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Toast for updating the user. Declare a member so it can be replaced if needed rather than
	 * waiting for it to expire.
	 */
	private Toast toast = null;

	/**
	 * Resource colors changed by theme. When the theme changes onToolbarSwatchReady() will
	 * provide suitable values, which are applied in applyThemeColors().
	 */
	private int
			primaryColor = -536870913,
			accentColor = -536870913;

	/**
	 * Feature switches that gate both the context menu entries built in buildTrackContextMenu()
	 * and the matching cases in onContextItemSelected(). shareInMenu also decides whether the
	 * share action stays in the options menu.
	 */
	private boolean
			ringtoneEnabled = true,
			notificationEnabled = true,
			alarmEnabled = true,
			shareEnabled = true,
			shareInMenu = true;

	/**
	 * All three are saved and restored with the instance state. startProgressWhenReady records
	 * that refresh progress was requested before the refresh menu item existed, and
	 * onCreateOptionsMenu() shows it once the item is found.
	 */
	private boolean
			playlistExpandable,
			needRefreshAction, startProgressWhenReady;

	/**
	 * Null when the menu has not been created yet or the refresh action was removed.
	 * showRefreshAction() and hideRefreshAction() fall back to the startProgressWhenReady flag in
	 * that case.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState() and
	 * reapplied by a posted scrollTo() in onPrepareDialog().
	 */
	int trackInfoScrollY;
	/**
	 * Text for the sections of the track info dialog. showTrackInfo() sets them, onPrepareDialog()
	 * hides any section whose text is null or empty, and they survive recreation through the saved
	 * state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
			trackInfoYear, trackInfoDescription, trackInfoShoutcast;

	/**
	 * True while dialog 2 is up. Its OK button and cancel clear it, and onPrepareDialog() fills
	 * nothing while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. It is parcelled into the saved state, so a recreated
	 * activity sees it and restarts the fetch when dialog 3 is prepared again.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running metadata fetch, cancelled by cancelling the progress dialog and in onDestroy().
	 */
	MetadataTask infoTask;

	/**
	 * URL compared by hasNewHtml(). A live item whose URL equals it skips the network fetch and
	 * gets an empty TrackInfo2 instead.
	 */
	volatile String lastBadHtml;

	/**
	 * When true, the first point where both the playlist and the service are ready
	 * (onServiceConnected() or refreshPlaylistView()) starts track 0 and clears it.
	 */
	private boolean needsRefresh;

	private boolean retainingInstance;

	/**
	 * Root of the inflated track info layout, kept so onPrepareDialog() can fill it and
	 * onSaveInstanceState() can read its scroll position.
	 */
	private View trackInfoView;
	private int displayRotation = -1;
	/**
	 * Track to start automatically, read from the launching intent's "AutoPlayTrack" extra.
	 * Whichever of onServiceConnected() and refreshPlaylistView() runs with both playlist and
	 * service present uses it once and resets it to -1.
	 */
	private int autoPlayIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceRef.get() can yield null, which is why the code below keeps checking
			// audioService before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refreshes the seek bar and title first, so the controls reflect the service even if
			// no playlist has been built yet.
			updateSeekAndInfo();
			// A service paused on this activity's playlist resumes the blinking time display that
			// marks the paused state.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// Reconciles the two playlists. A non-empty service list that isSameAs() ours is
			// adopted, so the service's current index and state show in the list. An empty or
			// missing service list receives ours. A different non-empty service list is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// startTrackIndex 0 and setAutoStart(false) make handing a playlist to the
						// service passive: it holds the list but does not begin playing.
						audioService.startTrackIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has nothing to play, so it takes this activity's playlist
					// without starting it.
					audioService.setPlaylist(playlist);
					audioService.startTrackIndex = 0;
					audioService.setAutoStart(false);
				}
				// An explicit autoplay index wins over needsRefresh. Both are cleared so
				// refreshPlaylistView() will not start playback a second time.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					needsRefresh = false;
				} else if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}
			// Repaints the shuffle and repeat buttons, since the modes may now come from the
			// service's playlist.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the download cache service. Its callbacks set cacheBound and the
	 * audioCacheService field that CacheSyncTask and the download menu entries rely on.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected before this activity's own cache file is loaded,
			// so the load targets the selected cache.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio426903_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheInfo is dropped along with the binding.
			cacheBound = false;
			cacheInfo = null;
		}
	};
	
	/**
	 * "Audio" lowercased plus "_event" always yields "audio_event".
	 */
	private static String analyticsEventName() {
		String activityType = "Audio";
		return activityType.toLowerCase() + "_event";
	}
	
	/**
	 * Builds the share text for one item. Example: title "Song", no album, artist "A", year "2001"
	 * gives "Song (A, 2001)", with the item URL appended after a space when isUrlShareable() is
	 * true. With no title the URL alone is used and the shareable check is not applied. A null
	 * item gives an empty name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackName = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album, artist = item.artist, year = item.year;
				boolean
						hasAlbum = album != null && album.length() > 0,
						hasArtist = artist != null && artist.length() > 0,
						hasYear = year != null && year.length() > 0;
				// Album, artist and year appear inside one pair of parentheses in that order,
				// joined by ", ", and only the parts that are non-empty are included.
				if (hasAlbum || hasArtist || hasYear) {
					trackName = title + " (";
					if (hasAlbum) {
						trackName += album;
						if (hasArtist) {
							trackName += ", " + artist;
						}
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasArtist) {
						trackName += artist;
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasYear) {
						trackName += year;
					}
					trackName += ")";
				}
				else {
					trackName = title;
				}
				// The URL follows the title text, separated by one space when that text is
				// non-empty.
				if (item.isUrlShareable()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.url;
				}
			} else {
				// Just show the URI
				String uri = item.url;
				// An empty or null URL leaves the name empty.
				if (uri != null && uri.length() > 0) {
					trackName = item.url;
				}
			}
		}
		// The built name, possibly empty, is inserted into the listening_to format string.
		return getString(R.string.listening_to, trackName);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio426903_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Private preference file that holds REPEAT_MODE and PLAYLIST_MODE; setRepeatMode() and
	 * setShuffleMode() write the same keys.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Fallback chain: saved preference, then the activity's playlist, then the service, then OFF.
	 * loadRepeatPref() substitutes OFF when the key is absent, so the later steps are reached only
	 * when getPrefs() returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		// Check the saved preference first, then the playlist, then the service.
		Playlist.RepeatMode repeatMode = loadRepeatPref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = loadShufflePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Reads the stored enum name and converts it back with valueOf(). A missing key yields OFF.
	 */
	private Playlist.RepeatMode loadRepeatPref() {

		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf() throws IllegalArgumentException if string not valid.
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// The stored string must be an exact RepeatMode constant name, as written by
			// setRepeatMode().
			repeatMode = Playlist.RepeatMode.valueOf(s);
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode loadShufflePref() {

		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf() throws IllegalArgumentException if string not valid.
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(s);
		}
		return mode;
	}
	
	/**
	 * Request code 50 is the one requestWriteSettingsPermission() passes to
	 * startActivityForResult() for the system write-settings screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 50) {
			// ACTION_MANAGE_WRITE_SETTINGS was called. Check if permission was granted. If it was,
			// and if there's a pending request, deal with the request. If permission was not
			// granted clear any pending request.
			if (canWriteSettings()) {
				// pendingRequestCode holds the menu group 1–3 and pendingTrackIndex holds the
				// track index. The request resumes only if both are still set after returning from
				// system settings.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// Permission was denied, so clear any pending request.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// Every result, including code 50, is still forwarded to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}
	
	/**
	 * Below Marshmallow writing system settings needs no runtime grant, so the answer is simply
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		// Writing system settings needs explicit permission from Marshmallow on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}
	
	/**
	 * Dispatches the control bar buttons by view id. A null view does nothing.
	 */
	@Override
	public void onClick(View v) {
		
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the playlist to the service and sends the play action with the
					// playlist's current index, or 0 when there is no playlist, and player type 0.
					audioService.setPlaylist(playlist);
					audioService.startTrackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX", index);
					intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist it moves to the previous track itself.
				// Otherwise only the playlist's cursor moves and the list is redrawn; nothing
				// starts playing.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Same split as previous: the service advances when it plays this list, otherwise
				// the cursor advances with AdvanceReason.MANUAL.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, each with its own toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving each step through
				// setRepeatMode().
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * A negative position, such as RecyclerView.NO_POSITION, is ignored; any other position is
	 * played.
	 */
	@Override
	public final void onTrackClicked(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Handles the row context menu. Every entry carries the track position as its item id and its
	 * action as its group id, so one switch on the group serves all rows.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		
		/*
		 *	Audio context menu groups:
		 *  1 Set Ringtone
		 *  2 Set Notification Sound
		 *  3 Set Alarm Sound
		 *  4 Share
		 *  6 Track Info
		 *  11 Download and play
		 *  12 Download
		 *  13 Cancel download
		 *  14, 15 Play
		 *  16 Pause
		 *  17 Stop
		 *  18 Reset
		 *  19 Remove from cache
		 */
		int position = menuItem.getItemId();
		// The item id carries the track position, since buildTrackContextMenu() adds every entry
		// with the position as its id. An id of -1 is not one of these entries.
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		// Group 6 is handled before the switch and always reports the item as consumed.
		int groupId = menuItem.getGroupId();
		if (groupId == 6) {
			// Track Info
			Playlist songList = playlist;
			if (songList != null) {
				AudioItem songItem = songList.get(position);
				if (songItem != null) {
					pendingInfoItem = songItem;
					// Dialog 3 is the progress dialog. Showing it triggers onPrepareDialog(3),
					// which starts the metadata fetch for pendingInfoItem.
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
		
		case 1:
			// When settings can already be written, the storage permission step comes next.
			// Otherwise the write-settings screen is requested first, and onActivityResult()
			// continues to the storage step after the user returns.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;

		// Sends the item's now-playing text to any app that accepts plain text. A missing playlist
		// or item shows a toast and sends nothing.
		case 4:
			// Share
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem item = playlist.get(position);
					if (item != null) {
						String trackName = buildNowPlayingText(item);
						// An empty name falls back to the app label inside the listening_to text.
						if (trackName.length() == 0) {
							trackName = getString(R.string.listening_to,
								ResourceText.getLabel(this, appLabelId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackName);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		
		// Builds a play intent for AudioService carrying the track index, playlist id, manager
		// prefix, title and a reload PendingIntent for the saved playlist JSON, and wraps it in a
		// PendingIntent handed to the cache service along with the download request.
		case 11: {
			// Download, then play
			if (playlist != null) {
				AudioItem item = playlist.get(position);
				// Only remote items that are not live streams can be downloaded; other items are
				// skipped without a message.
				if (item != null && item.isRemote() && !item.source.isLive()) {
					// Each PendingIntent takes a fresh request code from RequestCodes.next().
					// PendingIntents that differ only in extras are treated as the same one, so
					// distinct codes keep the reload and autoplay intents apart.
					int reqCode = RequestCodes.next();
					Playlist songList = playlist;
					String titleText = item.title;
					Intent playIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);
					if (songList != null) {
						playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_ID", songList.id);
					}
					playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_MANAGER_PREFIX",
							Audio426903_PlaylistManager.getPrefix());
					if (titleText != null && !titleText.isEmpty()) {
						playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TITLE", titleText);
					}
					Intent loadIntent = Audio426903_PlaylistManager.loadIntent(this, "Audio426903_playlist.json");
					playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoplay = PendingIntent.getService(this, reqCode, playIntent, 0);
					if (autoplay != null) {
						// When the cache service is bound the request goes through it directly;
						// otherwise the same request is sent as a DOWNLOAD intent with the
						// autoplay extras.
						if (audioCacheService != null) {
							audioCacheService.downloadItem(item.url, false, true, autoplay);
						} else {
							Intent downloadIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI", item.url);
							downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY_INTENT", autoplay);
							startService(downloadIntent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		
		case 12: {
			// Download
			if (playlist != null) {
				AudioItem item = playlist.get(position);
				if (item != null && item.isRemote() && !item.source.isLive()) {
					// An unbound cache service gets a DOWNLOAD intent with AUTOPLAY false; a bound
					// one gets a direct download call.
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI", item.url);
						downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.download(item.url);
					}
				}
			}
			break;
		}
		
		// Cancelling needs a bound cache service; without one the entry does nothing.
		case 13: {
			// Stop download
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.get(position);
				if (item != null) {
					audioCacheService.cancelDownload(item.url);
				}
			}
			break;
		}
		
		case 14:
		case 15:
			// Play
			playTrack(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
			
		// Pause acts only when the service is playing this playlist and the chosen row is the
		// current track; otherwise the entry is consumed without effect.
		case 16:
			// Pause
			if (audioService != null
					&& playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {

				audioService.startTrackIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
			break;
			
		case 17:
			// Stop
			if (audioService != null
					&& playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {

				audioService.startTrackIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			break;
		
		// Reset leaves the current track stopped at position 0 and its saved cache progress at 0.
		// For any other row only the saved progress is cleared, which needs the cache service.
		case 18: {
			// Reset
			boolean resetComplete = false;
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					// Final state is stopped at position 0
					audioService.startTrackIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUrlAt(position), 0);
					}
					resetComplete = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUrlAt(position), 0);
					resetComplete = true;
				}
				// The list is redrawn only when something was actually reset.
				if (resetComplete) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		
		case 19: {
			// Remove from cache
			if (playlist != null) {
				AudioItem item = playlist.get(position);
				if (item != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI", item.url);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteItem(item.url);
					}
				}
			}
			break;
		}

		// Unknown groups go to the superclass and return its answer; all handled groups return
		// true.
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}
	
	/**
	 * Order matters: the controls stub is inflated and the buttons wired, the recycler set up,
	 * saved state restored, the playlist source chosen, and theme colors applied last so every
	 * view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio426903_activity_title);

        // The stub is replaced by the music_controls layout. With NO_ID the inflated view keeps
        // the id from its own layout instead of one set here.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields because updatePlayPauseButtons() toggles
		// their visibility repeatedly.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton, nextButton, shuffleButton, repeatButton;
		prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		/*
		 * Use this setting to improve performance if you know that changes
		 * in content do not change the layout size of the RecyclerView.
		 */
		recyclerView.setHasFixedSize(true);

		// A vertical linear layout; saveListPosition() and restoreListPosition() read and move its
		// scroll position.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // appLabelId is resolved once. -1 marks it as not resolved yet.
        if (appLabelId == -1) {
            appLabelId = ResourceText.getAppLabelId(this);
        }

		// True when the info dialog was showing or a fetch was still pending before recreation.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// Key names must match those written in onSaveInstanceState(), including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is shown at once so the title survives rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Obtain previous states of the action bar
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no autoplay was requested.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		needsRefresh = false;

		// While the playlist manager is idle, an expandable playlist is loaded through it with a
		// 24-hour maximum age. The age is 0 instead when track info is showing or pending.
		if (!Audio426903_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio426903_track_types,
							R.array.Audio426903_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the playlist through the playlist manager service
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Build the playlist from local resources
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				// A playlist built from resources carries the saved shuffle and repeat modes, so
				// the list opens in the user's last choice.
				builder.name = "Audio426903/playlist_7";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio426903_track_files,
                        R.array.Audio426903_track_titles,
                        R.array.Audio426903_track_descriptions,
                        R.array.Audio426903_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// After recreation the restored flags are kept; a fresh start recomputes them from the
			// resource arrays.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio426903_track_types,
								R.array.Audio426903_track_files);
			}
			// An expansion already running shows its refresh progress again.
			if (Audio426903_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the current screen rotation; it stays -1 when no display is returned.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Call this last in onCreate(), the UI elements must be in place first.
		applyThemeColors(-1);
	}
	
	/**
	 * Managed dialogs: id 3 is the track info progress dialog and id 2 the track info itself. Both
	 * are filled or started in onPrepareDialog().
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 3:
			// A pending Track Info request is in progress
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch, forgets the pending item and
			// discards the dialog, but only while a fetch task exists.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
			
		case 2:
			// Track Info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int button) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
			
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing from the menu is allowed the share item is pinned to the action bar with
		// its icon; otherwise it is removed.
		if (shareInMenu) {
	        MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh action exists only for expandable playlists. Progress requested before this
		// point is shown now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			// No need to refresh. Remove refresh action and clear field.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata fetch, stops the time blinking and drops the service reference before
	 * the superclass tears down.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Handles options menu items. processed decides whether the item is also offered to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.share: {
				// Share prefers the service's current title, skipping the no_track placeholder,
				// plus the shareable URL of the service's current item. Without a current service
				// track it uses the playlist's current item, and as a last resort the app label.
				String trackName = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getCurrentTitle();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						trackName = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isUrlShareable()) {
						if (trackName.length() > 0) {
							trackName += " ";
						}
						trackName += current.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackName = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (trackName.length() == 0) {
					trackName = getString(R.string.listening_to,
							ResourceText.getLabel(this, appLabelId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(intent);
				processed = true;
				break;
			}
			// The shuffle entries change the mode silently, with no toast text.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
            case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				processed = true;
				break;
		}
		return processed || super.onOptionsItemSelected(item);
	}
	
	/**
	 * The list scroll position is stored on every pause so restoreListPosition() can return to it.
	 */
	@Override
	public void onPause() {

		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}
	
	/**
	 * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the fetch that will later
	 * call showTrackInfo().
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			View layout = trackInfoView;
			if (showingTrackInfo && layout != null) {
				View heading;
				View vLine;
				TextView tv;
				tv = (TextView)layout.findViewById(R.id.title_text);
				if (tv != null) {
					String title = getString(R.string.track_has_no_title);
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					}
					tv.setText(title);
				}
				heading = layout.findViewById(R.id.artist_heading);
				vLine = layout.findViewById(R.id.artist_line);
				tv = (TextView)layout.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, station, description) follows one
				// pattern: its heading, divider line and text become visible together when the
				// text is non-empty and are all hidden otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = layout.findViewById(R.id.album_heading);
				vLine = layout.findViewById(R.id.album_line);
				tv = (TextView)layout.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = layout.findViewById(R.id.year_heading);
				vLine = layout.findViewById(R.id.year_line);
				tv = (TextView)layout.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = layout.findViewById(R.id.shoutcast_heading);
				vLine = layout.findViewById(R.id.shoutcast_line);
				tv = (TextView)layout.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = layout.findViewById(R.id.description_heading);
				vLine = layout.findViewById(R.id.description_line);
				tv = (TextView)layout.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has been laid out; an
						// immediate scrollTo() on an unmeasured view would have no effect.
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView finalScrollView = scrollView;
							// Restore the saved scroll position once the layout is done
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									finalScrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			if (pendingInfoItem != null) {
                final AudioItem item = pendingInfoItem;
                // Live streams are queried over the network for station data; other items are read
                // as assets or fetched as pages.
                if (item.source.isLive()) {
                    // A live station: skip fetching if this address already failed
                    if (hasNewHtml(item.url)) {
                        pendingInfoItem = item;
                        // The stream callback receives the station result and hands it to
                        // showTrackInfo().
                        Downloader station = new Downloader(new Audio426903StreamCallback(this, item));
                        infoTask = station;
                        station.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingInfoItem = item;
                    // Assets are opened relative to the playlist folder. Example: folder "music"
                    // and url "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(new Audio426903FileCallback(this, item));
                        infoTask = assetMetadataTask;
                        try {
                            String path;
                            String dir = playlist.folder;
                            if (dir == null || "".equals(dir)) {
                                path = item.url;
                            }
                            else {
                                path = dir + "/" + item.url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetMetadataTask.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened the pending state is cleared and the
                            // info dialog still appears, built from the item alone, since a null
                            // result gives the title without station text.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new Audio426903FileCallback(this, item));
                        infoTask = htmlFetchTask;
                        htmlFetchTask.execute(item.url);
                    }
                }
			}
			else {
				// Nothing to fetch: close the progress dialog and say so
				if (handler != null) {
					// No item to fetch: a posted runnable closes the progress dialog and reports
					// it.
					handler.post(new Audio426903NoItemRunnable(this));
				}
			}
			break;
		}
	}
	
	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes before the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				// Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// requestCode is the menu group passed to requestPermissions(). pendingTrackIndex
		// carries the track index given to setAsSound().
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared whatever the outcome, so a later result cannot reuse a
		// stale track index.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * On return to an expandable list, the manager's saved status decides the next step: EXPANDED
	 * starts a new expansion, SAVED reloads the file with a one-day maximum age, and any other
	 * status changes nothing.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus status = Audio426903_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause() clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes every key onCreate() reads back. The pending item is stored only when non-null, and
	 * the scroll offset only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		View scrollView;
		if (showingTrackInfo && trackInfoView != null) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds both services once per start and registers each receiver only if it is not already
	 * registered, so repeated onStart() calls do not double up.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Re-read on every start, so a preference changed elsewhere applies when the user comes
		// back.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested blocks a second bind while the first is still waiting for
		// onServiceConnected().
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			// The cache service is bound alongside the audio service; its connection callback sets
			// cacheBound.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The audio receiver follows the service's state, position, track, now-playing text and
		// error broadcasts.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.STATE_CHANGED");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.POSITION_CHANGED");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.TRACK_CHANGED");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426903.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426903.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426903.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Any loaded, downloaded or deleted cache event starts a new CacheSyncTask.
		if (cacheReceiver == null) {
			IntentFilter f = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.LOADED");
			f.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.DOWNLOADED");
			f.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.DELETED");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, f);
		}
		// Until the service connects this leaves the controls in their idle state;
		// onServiceConnected() calls it again.
		updateSeekAndInfo();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the sync, unbinds, unregisters every receiver and hides refresh progress.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio426903_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The audio connection is also unbound when a bind was only requested, because
		// bindService() registered it at request time.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cached views are dropped so setTrackTitle() and updateSeekAndInfo() look them up again
		// after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A swatch color of -1 leaves the controls bar background unchanged. themeColor goes to
	 * applyThemeColors(), where -1 means resolve the color from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.ERROR".equals(action);
			}
		}
		
	}
	
	/**
	 * Updates the control bar from AudioService broadcasts. Every broadcast is ignored unless the
	 * service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The UI elements need an active service and the current playlist
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.STATE");
				intent.getIntExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);
				// valueOf() expects the exact PlaybackState name sent by the service; a null or
				// unknown name throws.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// Preparing shows the new title, switches to the pause button, stops blinking and
				// resets the position to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// The seek bar is looked up again here because onStop() may have cleared it.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop the title is cleared unless it already shows the no_track
					// placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing refreshes everything, which also restarts the once-per-second progress
				// ticks.
				case Playing:
					updateSeekAndInfo();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused keeps the position but blinks the time display.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the list, so row indicators follow the service's
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is in the same unit as the seek bar maximum, which comes from
				// getDuration().
				if (seekBar != null) {

					int position = intent.getIntExtra(
							"com.bravenix.anak.muslim.lengkap.laguanakislami.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra(
						"com.bravenix.anak.muslim.lengkap.laguanakislami.extra.NOW_PLAYING_TEXT");
				// A non-empty text arriving while the service is stopped and the title is not the
				// placeholder is replaced by an empty string. An empty or missing text becomes the
				// no_track placeholder.
				if (text != null && text.length() != 0) {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra(
						"com.bravenix.anak.muslim.lengkap.laguanakislami.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Reacts to any cache broadcast by restarting the sync, so only the most recent task reaches
	 * onPostExecute() without being cancelled.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio426903.this;
			cacheSyncTask.execute();
		}
	}
	
	/**
	 * Applies playlist manager results. LOADED and EXPANDED both replace the playlist and hand it
	 * to the service; NOT_LOADED falls back to expanding from resources; an expansion error only
	 * hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426903.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist field is replaced, since it compares the service's
				// list with the old one: true when the service has no list or holds this one.
				final boolean fixPlaylist = audioService != null &&
												(audioService.getPlaylist() == null ||
												audioService.getPlaylist().isSameAs(playlist));
				
				// Prior to loading the new playlist, grab ShuffleMode and RepeatMode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				// The manager hands over its result through a static current playlist; null means
				// there is nothing to apply.
				Playlist list = Audio426903_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					
					playlist = list;
					
					// Keep whatever shuffle and repeat state the user has chosen meanwhile
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateModeIndicators();
					// The loaded list is saved back so the modes just applied are persisted with
					// it.
					savePlaylist();
					// When the service was on no list or on the old copy of this one, it is
					// switched to the new instance without starting playback.
					if (fixPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
					updateSeekAndInfo();
					
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// A playlist that could not be loaded from its file is rebuilt by expansion.
				expandPlaylist();
				
			}
			else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426903.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				final boolean fixPlaylist = audioService != null &&
												(audioService.getPlaylist() == null ||
												audioService.getPlaylist().isSameAs(playlist));
				
				// Prior to loading the new playlist, grab ShuffleMode and RepeatMode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				Playlist list = Audio426903_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					
					playlist = list;
					
					// Keep whatever shuffle and repeat state the user has chosen meanwhile
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();
					if (fixPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
				}
				// Progress is hidden whether or not a playlist was delivered.
				hideRefreshAction();
			}
			else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426903.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// Nothing to do, the activity already holds the latest playlist
			}
			else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426903.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The status extra must be an exact PlaylistStatus name; valueOf() throws on
				// anything else.
				String text = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.STATUS");
				if (text != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any type other than ringtone,
	 * notification or alarm throws.
	 */
	private String getSoundTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}
	
	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary color; every other mode
	 * shows the shuffle icon tinted with the accent color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		ImageButton imageButton = (ImageButton)findViewById(
				R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * OFF uses the plain repeat icon with the accent tint, ONE_TRACK the repeat-one icon with the
	 * primary tint, and ALL_TRACKS the plain icon with the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		ImageView imageView = (ImageView)findViewById(
				R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this,
    						R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Both indicators read the modes through the same fallback chain as the rest of the activity.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Exactly one of play and pause is visible. Pause appears only when the caller says playing
	 * and the service is playing this activity's playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		isPlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * False for a null URL and for the URL recorded in lastBadHtml; true for any other.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && (!url.equals(lastBadHtml));
	}

	/**
	 * Needs a bound cache service and a non-empty file name; the service turns the name into a
	 * path that is then checked on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}
	
	/**
	 * Returns true if the service is playing the playlist of this activity.
	 * 
	 * @return	true if the correct playlist is playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		
		boolean result = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Hands a newly loaded playlist to the service, carrying over the current
	 * track and playback state when it replaces the playlist the service holds.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's list matches the activity's and is the same playlist, its current track
		// is carried into the new list. The service's playback state is copied whenever the
		// service holds any list, and the new list is always handed over without autostart.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.validate();
				// A service list that neither matches the activity's playlist nor isSameAs() the
				// new one belongs elsewhere, so it is left untouched.
				if (!current.matches(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// Example: the service list is at index 3 but the service's current item
					// differs from entry 3, so the item is searched in the new list first as an
					// item, then by URL; -1 means not found.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.get(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							index = -1;
						}
					}
					// An index not valid for the new list leaves its current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startTrackIndex = 0;
		}
	}

	/**
	 * Attaches or updates the adapter, restores the scroll position, then starts the autoplay or
	 * refresh track when the service is ready.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and afterwards only has its playlist swapped, keeping the
		// layout manager's position.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio426903));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				// Because && binds before ||, autoplay happens when the service is stopped, or
				// paused on a different playlist. Example: paused on this same list, the paused
				// track is kept and nothing starts.
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				if (!needsRefresh) {
					return;
				}
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(0);
				}
			}
			needsRefresh = false;
		}
	}

	/**
	 * Moves the playlist cursor, hands the playlist to the service and sends the play action for
	 * that index. The item is read through the adapter, so an index the adapter cannot resolve
	 * starts nothing.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startTrackIndex = 0;
			audioService.setAutoStart(false);
			Intent intent =
				new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
			intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX", index);
            startService(intent);
			// Clearing the cached title view makes updateSeekAndInfo() rewrite the title with the
			// new track.
			trackTitleView = null;
			// If the service is not connected yet the play intent is also used to bind, and
			// onServiceConnected() refreshes the controls later.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekAndInfo();
			}
		}
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service. Active playback of this list
	 * enables seeking; anything else resets the bar to an idle state.
	 */
	private void updateSeekAndInfo() {
		
		// Always looked up again, since onStop() clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {

			if (audioService != null && isCurrentPlaylistPlaying()) {

				seekBar.setEnabled(true);

				if (audioService.hasCurrentTrack()) {
					
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the shown text only when the title view is not
					// cached yet or the status is empty or the placeholder, so error and
					// now-playing text from broadcasts is not overwritten.
					if (trackTitleView == null
							||
							(statusText == null ||
								statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					String time;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					// A duration of -1 shows "0:00" as the total.
					final int total = audioService.getDuration();
					time = total != -1 ? TimeFormat.format(total) : "0:00";
					setTotalTimeText(time);
					// Starts the one-second progress ticks; progressUpdater keeps rescheduling
					// itself only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A fresh listener is set on each call; only user drags seek, and only while the
				// service plays this list, though the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						// Only react to the user seeking
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
                            setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Media is not active, or not from the current playlist.
				seekBar.setEnabled(false);
				// Idle state: disabled bar at 0, play button, zero times, no_track title and no
				// blinking.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent starts, because
	 * the service saves whatever that slot holds.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426903.PlaylistManager.action.SAVE",
				null, this, Audio426903_PlaylistManager.class);
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME",
				"Audio426903_playlist.json");
		Audio426903_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Asks the manager to load the saved JSON if it is no older than the given age in
	 * milliseconds; onCreate() passes 0 when track info is pending and one day otherwise.
	 */
	private void startPlaylistLoad(long freshnessCriterion) {
		Intent intent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426903.PlaylistManager.action.LOAD",
				null, this, Audio426903_PlaylistManager.class);
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME",
				"Audio426903_playlist.json");
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessCriterion);
		startService(intent);
	}

	/**
	 * Sets a track as a system sound through SetRingtoneService. Each failed check shows its own
	 * toast: no external storage, no playlist, invalid index, live stream, or a ringtone on a
	 * device without telephony.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.get(index);
				}
				if (item != null)
				{
					// A live stream has no file to install, so it is refused for every sound type.
					boolean isStation = item.source.isLive();
					if (isStation) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else {
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are allowed on any device.
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Expands the refresh item to show progress when it exists; otherwise the request is
	 * remembered for onCreateOptionsMenu().
	 */
	private void showRefreshAction() {
		
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The remembered request is cleared even when there is no item to collapse.
	 */
	private void hideRefreshAction() {
		
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Scrolls to the first fully visible row stored by saveListPosition(), or to the top when
	 * nothing was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			int position = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, plus the playlist's playback state name and current
	 * index, in the activity's default preferences.
	 */
	private void saveListPosition() {

		if (layoutManager != null) {
			int firstCompletePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, which happens with an empty or unmeasured list, is stored as 0.
			if (firstCompletePosition == RecyclerView.NO_POSITION) {
				// No completely visible item, store index 0.
				firstCompletePosition = 0;
			}
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor ed = pref.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstCompletePosition);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit() writes synchronously, so the position is on disk before the
					// activity goes further.
					ed.commit();
				}
			}
		}
	}
	
	/**
	 * Seeds the manager with an empty playlist carrying the current modes and id, then asks it to
	 * expand the resource arrays and save the result to the JSON file, showing refresh progress
	 * meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426903.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio426903_PlaylistManager.class);
		// The builder gets the same name, id and expand mode as the resource-built list in
		// onCreate(), so the expanded result lines up with it.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio426903/playlist_7";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		// Must happen before startService(), because the manager expands into its current
		// playlist.
		Audio426903_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio426903_track_files);
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio426903_track_titles);
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio426903_track_descriptions);
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio426903_track_types);
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME",
				"Audio426903_playlist.json");
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved and
	 * compared.
	 */
	private void setTrackTitle(String text) {

		this.statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageMounted() {
	    // True only for MEDIA_MOUNTED; a read-only mount fails the check.
	    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Builds the row context menu. Each entry's item id is the row position and its group id
	 * selects the action handled in onContextItemSelected().
	 */
	@Override
	public final void buildTrackContextMenu(ContextMenu menu, int position) {

		if (playlist != null) {
			// An invalid position adds no entries and no header.
			if (playlist.isValidIndex(position)) {

				AudioItem item = playlist.get(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
                    // Track info is offered only for a row with an item; otherwise a generic
                    // header is shown.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also needs telephony, matching the check in setAsSound().
				if (ringtoneEnabled && hasTelephony())
				{
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled)
				{
					menu.add(2, position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					menu.add(3, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled)
				{
					menu.add(4, position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Called by fetch callbacks with the result. The work is posted to the handler so dialogs are
	 * touched on the thread that created the activity.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastInfo;
					// The result is compared by reference with TrackInfo2.empty(). A null or empty
					// result yields the title alone and no station text.
					if (result != null && result != TrackInfo2.empty()) {
						// Example: item title "T" and current song "S" give "T", two line breaks,
						// then "S"; an empty current song leaves just "T".
						String nl = System.getProperty("line.separator");
						if (result.getCurrentSong().length() > 0) {
							trackInfoTitle = item.title + nl + nl + result.getCurrentSong();
						}
						else {
							trackInfoTitle = item.title;
						}
						// Station text lists online or offline status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, one per line.
						shoutcastInfo = getString(result.streamStatus != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) +
								nl +
								getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners) +
								nl +
								getString(R.string.metadata_peak_listeners,
										result.peakListeners) +
								nl +
								getString(R.string.metadata_max_listeners,
										result.maxListeners) +
								nl +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Artist, album and year are emptied, so only title, station and description
					// can appear.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Sets the mode on the activity's playlist, shuffling it when turned on, then mirrors the mode
	 * to the service's playlist, saves it and shows the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when it is a different instance; the same
				// instance was already shuffled above and is not shuffled twice.
				boolean freshen = playlist == null;
				if (!freshen) {
					freshen = !servicePlaylist.isSameInstance(playlist);
				}

				if (freshen) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Saved under PLAYLIST_MODE so the mode wins over the playlist's own value from then on.
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		// Menu callers pass null, so only the button toggles show a toast.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Pushes the mode to the service and the activity's playlist, repaints the indicator and saves
	 * it under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
		// The first argument is the menu group (1 ringtone, 2 notification, 3 alarm) and lands in
		// pendingRequestCode. The track index lands in pendingTrackIndex.
		pendingRequestCode = ringtoneType;
		// The pair stays set while the user is in system settings, and onActivityResult() resumes
		// from it.
		pendingTrackIndex = trackIndex;
		// Cancel, any other button and dismissing the dialog all drop the pending request; only OK
		// opens the write-settings screen.
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// If user denies ACTION_MANAGE_WRITE_SETTINGS, the only way it can be
						// re-enabled is using Settings, Apps, ThisApp, Permissions.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.bravenix.anak.muslim.lengkap.laguanakislami"));
						// Code 50 is what onActivityResult() checks for when the user returns.
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, buttonListener, cancelListener);
	}

	/**
	 * Records the pending request, then either asks for storage access or, when already granted,
	 * sets the sound at once and clears the request.
	 */
	private void requestStoragePermission(int code, int trackIndex) {
		pendingRequestCode = code;
		pendingTrackIndex = trackIndex;
		// Check whether the permission is already granted or not.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal the user first sees an explanation; OK there requests the
			// permission with the stored group as request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// onRequestPermissionsResult() will be called when the
								// permission is either granted or denied.
								ActivityCompat.requestPermissions(Audio426903.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, buttonListener, cancelListener);
			} else {
				// The group number doubles as the permission request code, which
				// onRequestPermissionsResult() maps back to a sound type.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						code);
			}
		} else {
			// The permission is already available.
			switch (code) {
				// Group 1 maps to ringtone, 2 to notification and 3 to alarm; any other code sets
				// nothing.
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
								   DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);

		builder.setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(
				android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * One Toast is reused, so new text replaces the visible message at once instead of waiting in
	 * a queue.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Created lazily with empty text; the real text is set just before each show.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Resolves the primary and accent colors and tints the controls: play, pause, previous, next
	 * and both time texts and the title use the primary color, shuffle and repeat the accent.
	 */
	private void applyThemeColors(int colorPrimary) {

		// -1 means no color was supplied. Without a toolbar theme the primary color keeps its
		// previous value.
		if (colorPrimary == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				colorPrimary = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, theme));
				primaryColor = colorPrimary;
			}
		}
		else {
			primaryColor = colorPrimary;
		}

		// The accent color is resolved from the toolbar theme when one is set.
		int colorAccent = primaryColor;
		// With a toolbar theme the accent is a dimmed form of the primary color; without one it
		// equals the primary.
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			colorAccent = ThemeUtils.dimmedColor(
					ThemeUtils.themedContext(this, theme), primaryColor);
		}
		accentColor = colorAccent;

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
				totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Looks up the total time view on first use and caches it.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Same lazy lookup for the elapsed time view, which the blinker also toggles.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Leaves the time visible after stopping, since the blinker may have stopped on an invisible
	 * phase. Nothing happens before the time view has been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Phase of the blinking time display, flipped on every blinker tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that created it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick shows or hides the elapsed time, producing the paused-state blink.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Moves the seek bar and elapsed time once a second and reschedules itself only while the
	 * service is playing, so pausing ends the ticks.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				SeekBar seekBar = Audio426903.this.seekBar;
				if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00".
                    if (position != -1) {
						seekBar.setProgress(position);
						String positionStr = TimeFormat.format(position);
						setCurrentTimeText(positionStr);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
				}
			}
		}
	};

	/**
	 * Brings the cache states of the playlist items in line with the cached files
	 * and with what the service is currently playing.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist and services are read; it must be set before execute().
		 * doInBackground() reconciles each cached item with the files on disk and the service's
		 * playback, and returns whether anything changed.
		 */
		Audio426903 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			// Nothing is done without both a playlist and a bound cache service; the result is
			// then false.
			if (list != null && activity.audioCacheService != null) {
				boolean storageReady = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Outside the service's playlist the current item is AudioItem.empty().
					AudioItem current = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.get(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrentItem = item.sameAs(current);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached flag is cleared when storage is unavailable or the file
								// is gone.
								if (cacheItem.cached) {
									if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED item without the cached flag gets the flag when
									// its file exists, and otherwise falls back to NONE.
									if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.status;
								// A queued item starts downloading once the network is connected,
								// but only for remote non-live items.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.source.isLive()) {
										activity.audioCacheService.download(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentList || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item of the playing list gets STREAMING, PLAYING or
							// PAUSED from the service; any other service state leaves it as is.
							if (isCurrentList && isCurrentItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; playback states are left
					// untouched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.get(i);
						if (item != null) {
							String uri = item.url;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Autoboxed to Boolean and cast back in onPostExecute().
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or one that changed nothing leaves the list as it is; otherwise the
			// whole list is redrawn.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
