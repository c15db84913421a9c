/*
 * Runs the audio list screen: a RecyclerView of playlist tracks above play, pause, previous, next,
 * shuffle and repeat controls and a seek bar, all of which mirror a bound AudioService. onStart
 * binds the audio and cache services and registers local broadcast receivers; onStop saves the
 * playlist, unbinds and unregisters them, so the receivers are registered only between those two
 * calls. The playlist is either built directly from resource arrays or, when expandable, loaded or
 * expanded by the playlist manager service, which hands the result back through its static current
 * playlist plus a broadcast. Shuffle and repeat modes persist in shared preferences. Context-menu
 * actions cover track info, sound settings, cache downloads and sharing, and CacheSyncTask
 * reconciles cache records with the playlist in the background after each cache broadcast.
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
 * Hosts the player screen and receives row clicks and context-menu requests from PlaylistAdapter,
 * which refreshPlaylistView creates with this activity as both listeners. State is split between
 * the bound AudioService, the local playlist field and shared preferences. Most playback handlers
 * first ask isCurrentPlaylistPlaying whether the service holds this same playlist before they
 * touch playback.
 */
public class Audio426868 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Turns audio service broadcasts into UI updates. onStart registers it for STATE_CHANGED,
	 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR, and onStop unregisters
	 * it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Every action is dropped while the service holds some other playlist, so another
			// list's state, position or error text never reaches this screen's controls.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			
			if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.STATE");
				intent.getIntExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);
				
				// Enum.valueOf needs the exact constant name, so a missing or unknown state extra
				// throws here instead of reaching the default branch.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Preparing resets the screen for a new track: the title comes from the
					// service, the pause button is shown, and position and time drop to zero while
					// the time blinks.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getCurrentTitle());
						}

						updatePlayPauseButtons(true);
						startTimeBlink(); // Start blinking the time
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						String current = "0:00";
						setCurrentTimeText(current);
						
						break;

					// Playing re-reads duration, position and title through updatePlayerControls,
					// which also posts the one-second progress updater.
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						startTimeBlink();
						
						break;

					// Paused shows the play button and halts the blinker.
					case Paused:
						updatePlayPauseButtons(false);
						blinker.stop(); // Stop blinking the time
						
						break;
						
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here before it is reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						current = "0:00";
						setCurrentTimeText(current);
						updatePlayPauseButtons(false);
						startTimeBlink();
						// If the status is anything but "no track", set it to be blank.
						if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
							String blankStatus = "";
							setTrackTitleText(blankStatus);
						}
						
						break;
					default:
						break;
				}
				
				// The list is rebound after every state change, so the rows are redrawn against
				// the new service state.
				@SuppressWarnings("unused")
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();					
				}
				
				return;
			} else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek extra shares units with the seek bar maximum, which
				// updatePlayerControls sets from the service duration; a missing extra reads as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String current = TimeFormat.format(position);
					setCurrentTimeText(current);
				}

				return;
			} else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackStatus = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.NOW_PLAYING_TEXT");
				// An empty or absent text becomes the "no track" string. When the service is
				// stopped, any other text is blanked unless the title already shows "no track",
				// matching the Stopped case above.
				if ((trackStatus == null) || (trackStatus.length() == 0)) {
					trackStatus = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					// If the status is anything but "no track", set it to be blank.
					if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
						trackStatus = "";
					}
				}
				setTrackTitleText(trackStatus);

				return;
			} else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.ERROR".equals(action)) {
				// Errors replace the title line; an error without a message leaves the title as it
				// was.
				String message = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}
	
	/**
	 * Restarts cache reconciliation on each cache broadcast (LOADED, DOWNLOADED, DELETED). A
	 * running CacheSyncTask is cancelled first, and its loop checks isCancelled before each item,
	 * so an older pass stops at its next item instead of running beside the new one.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			// The task reads all its state through this reference, so it must be set before
			// execute starts doInBackground.
			cacheTask.activity = Audio426868.this;
			cacheTask.execute();
		}
	}
		
	/**
	 * Handles playlist manager results. Both a loaded and an expanded list are read from the
	 * manager's static current playlist rather than from the intent extras.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		public PlaylistManagerReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Measured before playlist is replaced, so it compares the service list with the
				// old local list; it is also true when the service has no playlist yet.
				boolean audioServicePlaylistMatches = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				
				// Modes are read before the swap and written onto the new list, so the stored
				// choice stays in effect rather than whatever modes the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio426868_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// The service gets the new list before the view and icons change;
					// updateServicePlaylist keeps the service on the item it was playing.
					updateServicePlaylist(playlist);
					refreshPlaylistView(); // Includes notifyDataSetChanged
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The freshly loaded list is saved back through the manager, so the file
					// reflects the modes just copied onto it.
					savePlaylistFile();
					
					// When the service was on the old local list or had none, it is pointed at the
					// new instance with its start index reset to 0.
					if (audioServicePlaylistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
					
					updatePlayerControls();
					
					// A service paused on this list keeps the time display steady instead of
					// blinking.
					if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						blinker.stop(); // Pause blinking the time
					}
				}
			} else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager could not load a saved file, so the list is rebuilt from resources
				// by expansion.
				expandPlaylist();
			} else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for a loaded list, except that expandPlaylist already asks the
				// manager to save after expanding, so no save is started here.
				boolean audioServicePlaylistMatches = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist expandedPlaylist = Audio426868_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);
					refreshPlaylistView(); // Includes notifyDataSetChanged
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (audioServicePlaylistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
				}
				// The refresh spinner stops even when no expanded list came back, so the action
				// view does not stay expanded.
				stopRefreshSpin();
			} else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426868.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the spinner; other statuses are ignored, and a status
				// name that is not a PlaylistStatus constant makes valueOf throw.
				String statusValue = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;

						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Registered for the ringtone service's result broadcasts; neither result changes this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		public SetRingtoneReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}
	
	/**
	 * Used as the name of every playlist built here, both from resources and for expansion.
	 */
	private static final String AUDIO_FOLDER = "Audio426868/playlist_3";
	
	/**
	 * Key for the first fully visible row, stored in this activity's own preferences by
	 * saveListScroll and read by restoreListScroll.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	
	/**
	 * Preference file shared by the shuffle and repeat getters and setters.
	 */
	private static final String SETTINGS_PREFS_NAME = "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioActivity";
	
	/**
	 * Dialog ids for showDialog: the getting-info dialog starts the metadata fetch in
	 * onPrepareDialog, and the info dialog shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * File the playlist manager loads from and saves to; CACHE_FILENAME selects the shared cache,
	 * and CACHE_MERGE_FILENAME is merged into it when the cache service connects.
	 */
	static final private String PLAYLIST_FILENAME = "Audio426868_playlist.json";
	static final private String CACHE_FILENAME = "audio_cache.dat";
	static final private String CACHE_MERGE_FILENAME = "Audio426868_cache.dat";
	
	/**
	 * Context menu group ids. The three sound groups double as permission request codes, which
	 * lets onRequestPermissionsResult tell which sound type was asked for.
	 */
	static final private int CONTEXT_MENU_GROUP_RINGTONE = 1;
	static final private int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	static final private int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	static final private int CONTEXT_MENU_GROUP_SHARE = 4;
	static final private int CONTEXT_MENU_GROUP_INFO = 6;
	static final private int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
	static final private int CONTEXT_MENU_GROUP_STREAM = 12;
	static final private int CONTEXT_MENU_GROUP_CANCEL = 13;
	static final private int CONTEXT_MENU_GROUP_PLAY = 14;
	static final private int CONTEXT_MENU_GROUP_PLAY_QUEUED = 15;
	static final private int CONTEXT_MENU_GROUP_PAUSE = 16;
	static final private int CONTEXT_MENU_GROUP_STOP = 17;
	static final private int CONTEXT_MENU_GROUP_START_FROM_BEGINNING = 18;
	static final private int CONTEXT_MENU_GROUP_DELETE = 19;
	
	// Toolbar and list background color
	private int toolbarColor;
	
	/**
	 * Set when the cache service connects; CacheSyncTask also reads it from its worker thread.
	 */
	private AudioCacheService cacheService;
	private boolean audioServiceBound;
	
	/**
	 * Mirror of the title text, kept even when the view is missing and saved across recreation;
	 * compared with the "no track" string to decide whether incoming text may replace it.
	 */
	private String statusText;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	/**
	 * Switches for the context-menu sound and share entries; the ringtone entry also needs a phone
	 * radio.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the options-menu share item is shown in the toolbar; otherwise it is removed.
	 */
	private boolean shareAsAction = true;
	/**
	 * Null until the options menu is built, and whenever no refresh is needed; the spinner start
	 * and stop methods check it.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Each receiver field is non-null only while registered, between onStart and onStop, which is
	 * how onStart avoids registering twice.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	protected RecyclerView recyclerView;
	
	// Handler for posting dialog updates
	private final Handler handler = new Handler();
	/**
	 * Visibility to apply on the next blink tick; flipped after each tick, so the current time
	 * alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;// Reverse the value
			}
		}
	});
	
	/**
	 * Reschedules itself every 1000 ms on the seek bar while the service reports playing; once
	 * playing stops, the chain ends until updatePlayerControls posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) { // Do nothing if nothing is playing
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				// -1 is the service's no-position value; the bar receives it as is while the text
				// shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					String current = TimeFormat.format(position);
					setCurrentTimeText(current);
				} else {
					seekBar.setProgress(position);
					String current = "0:00";
					setCurrentTimeText(current);
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Filled in on connection and cleared in onDestroy; onStop unbinds but leaves the reference in
	 * place.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection() {
        
		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is reached through the binder's serviceRef rather than the binder
			// itself, and the code below checks audioService before use.
			ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            
            updatePlayerControls();
			
            // Update play/pause buttons when audio service has been bound and audio service has been playing but is now paused
			if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				blinker.stop(); // Pause blinking the time
			}
			
            // Syncs lists: a service with no or an empty playlist gets this one without autostart;
            // a service already on the same tracks is adopted, so the field, the adapter and the
            // service share one instance and later index or mode changes are seen by all three.
            if ((playlist != null) && (audioService != null)) {
            	Playlist audioPlaylist = audioService.getPlaylist();
            	
				if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startTrackIndex = 0;
					audioService.setAutoStart(false);
				} else {
					boolean sameList = playlist.isSameAs(audioPlaylist);
					if (sameList) {
						playlist = audioPlaylist;
						audioService.startTrackIndex = 0;
						audioService.setAutoStart(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				
				// A track requested by the launching intent wins over a pending refresh; both are
				// one-shot and cleared once used.
				if (autoPlayTrack >= 0) {
        			playTrack(autoPlayTrack);
        			autoPlayTrack = -1;
        			pendingRefresh = false; // No need to refresh if play was called
        		} else if (pendingRefresh) {
        			playTrack(0);
        			pendingRefresh = false;
        		}
            }
            
			// Update the shuffle and repeat buttons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        
		@Override
        public void onServiceDisconnected(ComponentName className) {
        	audioServiceBound = false;
        }
    };
    
    private boolean cacheServiceBound;
    /**
     * Selecting the shared cache first makes loadAndMerge merge this activity's cache file into
     * it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            
            cacheService.selectCache(CACHE_FILENAME);
            
            cacheService.loadAndMerge(CACHE_MERGE_FILENAME);
        }
        
		@Override
        public void onServiceDisconnected(ComponentName className) {
        	// Only the flag is reset here; the cacheService reference itself stays set.
        	cacheServiceBound = false;
        	// The cache details tied to the cache service are dropped together with the connection.
        	cacheInfo = null;
        }
    };
    
    /**
     * True when the track resources need expanding by the playlist manager; it decides between
     * loading or expanding and building the list directly, and whether onStop saves.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set once in onCreate from the default display; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Dimmed tint for the shuffle and repeat icons in their off state; applyThemeColors replaces
     * it.
     */
    private int accentColor = 0xDFFFFFFF;
    
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind again before
     * the connection callback arrives.
     */
    private boolean bindRequested = false;
    /**
     * When true, refreshPlaylistView or the service connection plays track 0 if the service is
     * stopped or paused on another list; onCreate clears it.
     */
    private boolean pendingRefresh;
    
    /**
     * True while the track-info dialog is open; saved with the instance state and used to save the
     * dialog's scroll.
     */
    boolean infoShowing;
    private View infoDialogView;
    
    /**
     * The running metadata fetch, or null; cancelled by the progress dialog's cancel listener and
     * in onDestroy.
     */
    MetadataTask metadataTask;
	/**
	 * Compared with a live track's URL by isNewErrorHtml before a stream fetch; a match skips the
	 * fetch and shows the basic info. Kept across recreation.
	 */
	volatile String lastErrorHtml;
	
	/**
	 * Scroll offset of the info dialog, saved in onSaveInstanceState and applied when the
	 * description section is shown.
	 */
	int infoScrollY;
	
	/**
	 * Texts for the info dialog's sections; a null or empty one hides its whole section in
	 * onPrepareDialog.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	
	/**
	 * The item whose info is being fetched. It is parcelled into the saved state, and its presence
	 * tells onCreate that a fetch was in progress.
	 */
	AudioItem trackInfoItem;
    
    /**
     * Track index from the launching intent, -1 for none; played once the service is connected and
     * the list is shown.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheInfo cacheInfo;
	
	/**
	 * Current cache reconciliation pass; cancelled when a new one starts and in onStop.
	 */
	private CacheSyncTask cacheTask;
    
    /**
     * Set when the spinner was requested before refreshItem existed; onCreateOptionsMenu starts
     * the spinner when it finds it set.
     */
    private boolean refreshStartPending;
    /**
     * Keeps the refresh item in the options menu; set from playlistExpandable.
     */
    private boolean refreshNeeded;
    private boolean retainingInstance;

	// Play/pause buttons
	private ImageButton playButton;
	/**
	 * Cached because updatePlayPauseButtons toggles both buttons on every state change.
	 */
	private ImageButton pauseButton;
    
	private SeekBar seekBar;
	
	/**
	 * One toast reused for every message, so a new message replaces the text of the last one.
	 */
	private Toast toast = null;
	
	/**
	 * Tint for the player controls; keeps this default until applyThemeColors sets it from the
	 * theme or the toolbar swatch.
	 */
	private int primaryColor = 0xDFFFFFFF;
	
	/**
	 * Resource id of the app label, looked up once in onCreate; its label is the share text when
	 * nothing better is found.
	 */
	int appLabelId = -1;
	
	/**
	 * Sound group and track waiting for a permission or settings result; both are -1 when nothing
	 * is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Read again from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
    /**
     * Called when the activity is first created.
     */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio426868_activity_title);
        
        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedContent = stub.inflate();
            if (inflatedContent == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Buttons found here are kept in their fields; the other controls only need their click
        // listener.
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

    	ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    	if (prevButton != null) {
    		prevButton.setOnClickListener(this);
    	}
    	
    	ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    	if (nextButton != null) {
    		nextButton.setOnClickListener(this);
    	}
    	
    	ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (shuffleButton != null) {
    		shuffleButton.setOnClickListener(this);
    	}
    	
    	ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    	if (repeatButton != null) {
    		repeatButton.setOnClickListener(this);
    	}
    	
    	// Fixed size tells the RecyclerView that adapter changes cannot change its own size, so it
    	// skips re-measuring itself.
    	recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appLabelId == -1) {
			appLabelId = ResourceText.getAppLabelId(this);
		}
		
		boolean gettingTrackInfo;
		
		// Restores the fields written by onSaveInstanceState; the keys must stay identical in both
		// methods.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			infoShowing = gettingTrackInfo;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			// A parcelled item means a fetch was under way; it counts as getting track info and so
			// sets the playlist age cutoff below to 0.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			
			refreshStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {
			gettingTrackInfo = false;
		}
		
		// AutoPlayTrack picks a track to play once the service and the list are ready.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			
			intent.getBooleanExtra("fromNotification", false);
		}
		
		pendingRefresh = false;
		// When the manager is idle, this activity decides whether to load a saved list or build
		// one; when it is busy, its broadcast will deliver the list, and only the refresh state is
		// set up here.
		if (!Audio426868_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio426868_track_types, R.array.Audio426868_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				
				// Only accept a playlist up to one day old unless track info is being shown
				long ageCutoffMillisecs = ((!infoShowing) && (!gettingTrackInfo)) ? DateUtils.DAY_IN_MILLIS : 0L;
				
				// The cutoff is one day, and 0 while track info is shown or being fetched.
				loadPlaylist(ageCutoffMillisecs);
			} else {
				// A plain resource list is built right away and shown at once, with the stored
				// shuffle and repeat modes and the class name as its id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = Audio426868.AUDIO_FOLDER;
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
						R.array.Audio426868_track_files,
						R.array.Audio426868_track_titles,
						R.array.Audio426868_track_descriptions,
						R.array.Audio426868_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistView(); // Includes notifyDataSetChanged
			}
		} else {
			// After recreation these flags already came from the saved state; only a fresh start
			// computes them here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio426868_track_types, R.array.Audio426868_track_files);
				refreshNeeded = playlistExpandable;
			}
			
			// An expansion in progress shows the spinner now; PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status stops it.
			if (Audio426868_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}
		
		// Set the volume control on the side of the device to control the media stream instead of the ring tone.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same call.
		AdHelper.loadContentAd(this, layout);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors use the toolbar theme's text color; onToolbarSwatchReady later
		// calls it with a corrected color.
		applyThemeColors(-1);
	}
	
	@Override
	protected void onToolbarSwatchReady(int originalColor, int correctedColor) {
		// -1 means no swatch color, so the controls background keeps its color and only the
		// control tint follows the corrected value.
		if (originalColor != -1) {
			toolbarColor = originalColor;
			LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlLayout != null) {
				musicControlLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(correctedColor);
	}
		
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
		
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Stops work tied to this activity before the base class tears down: the fetch is cancelled,
	 * the blinker stopped and the service reference dropped.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		blinker.stop();
		audioService = null;
		
		super.onDestroy();
    }
	
	/**
	 * Request codes are the sound group ids passed by applySoundWithPermission; a grant starts the
	 * sound service for the track saved in pendingTrackIndex.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_GROUP_RINGTONE: {
				// If request is cancelled, the result array is empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
			case CONTEXT_MENU_GROUP_ALARM_SOUND: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
			default: {
				// Pass any other request codes to super
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		
		// Reset the pending values
		pendingPermissionType = -1;
		// The pending request is cleared after any result, granted or not, including codes handed
		// to the superclass.
		pendingTrackIndex = -1;
	}
	
	/**
	 * Binds both services once per start and registers the four receivers. The audio binding uses
	 * the START action with player type 0; the cache binding uses a plain intent.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Read the user preferences, such as player type
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!audioServiceBound) {
			if (!bindRequested) {
				bindRequested = true;
				
				Intent intent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.audio.action.START", null, this, AudioService.class);
    			intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters and nulls it, so each start-stop cycle registers each receiver once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.STATE_CHANGED");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.POSITION_CHANGED");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.TRACK_CHANGED");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426868.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426868.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426868.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.LOADED");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		
		// Controls are refreshed now from whatever state is known, and again when the service
		// connection arrives.
		updatePlayerControls();
	}
	
	/**
	 * Teardown follows onStart in reverse: save the list, cancel the cache pass, unbind,
	 * unregister, and drop cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// As soon as this activity stops, persist the playlist
		if (playlistExpandable) {
			// But only if another instance of this activity isn't saving it
			if (!Audio426868_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds also when only bindRequested is set, because bindService was already called even
		// if onServiceConnected has not run yet.
		if (audioServiceBound || bindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping these views makes the setters look them up again after a restart.
		titleView = null;
		seekBar = null;
		
		// The receiver that would stop the spinner is gone now, so it is collapsed here.
		stopRefreshSpin();
	}
	
	/**
	 * Catches up on manager work that finished while stopped: an EXPANDED status re-runs expansion
	 * and a SAVED status reloads the file with a one-day cutoff; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			
			PlaylistStatus status = Audio426868_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	/**
	 * Scroll position and playback state are written to preferences each time the activity leaves
	 * the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();		
		
		saveListScroll();
		
		retainingInstance = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Marks a restart across a configuration change; onPause sets the flag back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance () {
	    retainingInstance = true;
	    
	    return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the keys that onCreate reads back; the info dialog's scroll is saved only while the
	 * dialog is open and its view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		savedInstanceState.putString("LastBad7Html", lastErrorHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", infoShowing);
		if (infoShowing) {
			if (infoDialogView != null) {
				View scroll = infoDialogView.findViewById(R.id.scrollview);
		    	if (scroll != null) {
		    		infoScrollY = scroll.getScrollY();
		            savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
		    	}
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Rebuilds the controls from the service. With this playlist active and a current track, the
	 * bar's maximum is the duration and its progress the position; with this playlist active but
	 * no track, the bar stays enabled at 0; otherwise everything resets and the title shows "no
	 * track".
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if ((audioService != null) && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					// Example: a duration of 200 and a position of 50 put the thumb a quarter of
					// the way along, in whatever units the service reports.
					seekBar.setMax(audioService.getDuration());
					
					// If the status text is empty or it is "no track"	
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						String status = audioService.getCurrentTitle();
						setTrackTitleText(status);
					}
					int position = audioService.getPosition();
					String current;
					if (position != -1) {
						seekBar.setProgress(position);
						current = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						current = "0:00";
					}
					setCurrentTimeText(current);
					
					// A duration of -1 means unknown and shows 0:00 as the total.
					int total = audioService.getDuration();
					String totalText = "0:00";
					if (total != -1) {
						totalText = TimeFormat.format(total);
					}
					setTotalTimeText(totalText);
					
					// Starts the progress chain; progressUpdater keeps it going while the service
					// plays.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// A new listener is set on every call. User drags always update the time text, but
				// they seek only when this playlist is the one the service holds.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							
							String current = TimeFormat.format(progress);
							setCurrentTimeText(current);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// No service or another list active: seeking is disabled and both times show 0:00
				// while the clock blinks.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				String current = "0:00";
				String total = "0:00";
				setCurrentTimeText(current);
				setTotalTimeText(total);
				
				String status = getString(R.string.no_track);
				setTrackTitleText(status);
				
				startTimeBlink(); // Start the time blinking when there's no track
				
				@SuppressWarnings("unused")
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();					
				}
			}
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * The playing flag counts only when this playlist is the service's, so another list's playback
	 * shows the play button here. With both views found, one is visible and the other gone.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isCurrentPlaylistPlaying();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
				
		if (playButton != null) {
			if (!playing) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The manager reads the list from its static current playlist, so that must be set before
	 * startService hands it the SAVE action.
	 */
	private void savePlaylistFile() {
		// Save the playlist file
		Intent intent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426868.PlaylistManager.action.SAVE", null, this, Audio426868_PlaylistManager.class);
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio426868_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The view is looked up on first use and cached.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Stores the text even when the view is missing, so statusText stays the source for later
	 * checks and saved state; titleView is looked up again after onStop or playTrack clears it.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
	/**
	 * Does nothing until currentTimeView has been looked up by a time setter; the view is made
	 * visible as blinking starts.
	 */
	private void startTimeBlink() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.start(); // Start the blinking of the time
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Null or empty messages are ignored; the single toast is created on first use.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show(); 
			}
		}
	}
	
	/**
	 * Before the menu exists, the request is kept in refreshStartPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshSpin() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshStartPending = false;
		} else {
			refreshStartPending = true;
		}
	}
	
	private void stopRefreshSpin() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshStartPending = false; // Just in case this method was called before the menu was created
	}
	
	/**
	 * Picks the control tint: the corrected color when given, else the toolbar theme's primary
	 * text color, keeping the old value when the theme has no toolbar attribute. The accent is a
	 * dimmed form of it and tints the off-state shuffle and repeat icons.
	 */
	private void applyThemeColors(int correctedPrimaryColor) {
		if (correctedPrimaryColor == -1) {
			int toolbarThemeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRef != 0) {
				int fallbackColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarThemeRef));
				primaryColor = fallbackColor;
			}
		} else {
			primaryColor = correctedPrimaryColor;
		}
		
		// Use existing color if no theme was found below
		accentColor = primaryColor;
		
		int toolbarThemeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRef != 0) {
			accentColor = ThemeUtils.dimmedColor(ThemeUtils.themedContext(this, toolbarThemeRef), primaryColor);
		}
		
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		
		// prev, next, shuffle and repeat indicators
	    
		ImageView prevBtn = (ImageView) findViewById(R.id.prev);
		if (prevBtn != null) {
			prevBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextBtn = (ImageView) findViewById(R.id.next);
		if (nextBtn != null) {
			nextBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}
	
	/**
	 * Compares lists, not play state: true while the service holds this playlist even if it is
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * The stored preference comes first. Since a missing key yields OFF, the playlist and service
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		
		if (mode == null) {
			// Repeat mode is obtained from the playlist, then from the audio service
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		
		if (mode == null) {
			// Shuffle mode is obtained from the playlist, then from the audio service
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode savedMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		
		if (prefs != null) {
			// A stored name that is not a RepeatMode constant makes valueOf throw.
			savedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		return savedMode;
	}
	
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode savedMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		
		if (prefs != null) {
			savedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		return savedMode;
	}
	
	/**
	 * Private preferences holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences(SETTINGS_PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Starts a rebuild of the list from resource arrays. An empty list with the current modes and
	 * the class name as id is placed in the manager first; the service expands it using the
	 * resource ids, saves it to PLAYLIST_FILENAME and answers with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426868.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio426868_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = Audio426868.AUDIO_FOLDER;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		
		Audio426868_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILES_RES_ID", R.array.Audio426868_track_files);
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio426868_track_titles);
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio426868_track_descriptions);
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio426868_track_types);
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		startRefreshSpin();
	}
	
	/**
	 * Track-info steps of loadTrackInfo, run by the helper listeners: the fetch is over.
	 */
	void clearMetadataTask() {
		metadataTask = null;
	}
	
	/**
	 * The track-info dialog opens at its top.
	 */
	void resetTrackInfoScroll() {
		infoScrollY = 0;
	}
	
	/**
	 * No item waits for track info any more.
	 */
	void clearTrackInfoItem() {
		trackInfoItem = null;
	}
	
	/**
	 * Result handler for a metadata fetch. The dialog work is posted to the main-thread handler;
	 * it fills the info fields, closes the progress dialog and opens the info dialog.
	 */
	void loadTrackInfo(final AudioItem item, final TrackInfo2 info) {
		metadataTask = null;
		
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(Audio426868.DIALOG_GETTING_TRACK_INFO);

					// The empty value is matched by reference, so only null or the shared empty
					// instance leads to the basic branch.
					if ((info == null) || (info == TrackInfo2.empty())) {
						// There is no stream info; display just the basic track info
						infoTitle = item.title;
						infoShoutcast = "";
					} else { // There is stream info; display all of its fields

						String lineSeparator = System.getProperty("line.separator");
						
						infoTitle = item.title;
						// Example: title T with current song S gives T, a blank line, then S.
						if (info.getCurrentSong().length() > 0) {
							infoTitle += lineSeparator + lineSeparator + info.getCurrentSong();
						}
						
						int status = R.string.metadata_status_online;
						// streamStatus is 0 for an offline stream. Any other value shows as online.
						if (info.streamStatus == 0) {
							status = R.string.metadata_status_offline;
						}
						
						// Five lines: online or offline status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate, each from a format string.
						infoShoutcast = getString(status) + lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}

					// These results carry no artist, album or year, so those sections are hidden.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					
					// A new result opens at the top even if an older scroll offset was saved.
					infoScrollY = 0;
					infoShowing = true;
					showDialog(Audio426868.DIALOG_TRACK_INFO);
					
					isNewErrorHtml(item.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle drawable in the dim accent, SHUFFLE keeps the current drawable
	 * in the primary tint, and any other value falls back to the off look.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a mode to both lists and stores it. Shuffling happens each time SHUFFLE is set, so
	 * choosing it again reshuffles; the service list is shuffled on its own only when it is a
	 * different object from the local list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist audioPlaylist;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		} else {
			audioPlaylist = null;
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			// Don't shuffle the service's playlist twice when it is the same list
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !audioPlaylist.isSameInstance(playlist))) {
				audioPlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(mode);
		
		// commit writes the preference synchronously before the toast is shown.
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain repeat drawable in the accent tint, ONE_TRACK the repeat-one drawable in
	 * the primary tint, and ALL_TRACKS the plain drawable in the primary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Repeat goes to the service through its setter and to the local list by field; both happen
	 * even when the service is on another list.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Puts a freshly loaded or expanded playlist into the audio service without losing the track
	 * it is on. Callers assign the field playlist before calling, so the matches test
	 * compares against the new list. A service list that is a different object is replaced only if
	 * it holds the same tracks, and the new list's current index is first moved to the item the
	 * service is on. When the service has no playlist yet, the new one is handed over directly.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioPlaylist = audioService.getPlaylist();
			
			if (audioPlaylist != null) {
				Playlist.validate();
				if (!audioPlaylist.matches(playlist)) {
					// Only update the audio service's playlist if it holds the same tracks
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					
					// Find the index in the new list of the item that was playing/paused
					int index = audioPlaylist.getCurrentIndex();
					// The service list's own index is trusted only if it points at the item the
					// service reports as current; otherwise that item is searched for in the new
					// list.
					if ((index == -1) || (!AudioItem.areSame(audioPlaylist.get(index), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							
							// A -1 from the item lookup retries by URL as a second way to match.
							if (newIndexMissing(index)) {
								// Try using the URI instead
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					
					// A -1 or out-of-range index leaves the new list's current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// Update the playlist player state
				newPlaylist.playbackState = audioService.getState();
			}
			
			// Also reached when the service had no playlist. startTrackIndex is reset to 0 on every
			// hand-over, as everywhere else setPlaylist is called.
			audioService.setPlaylist(newPlaylist);
			audioService.startTrackIndex = 0;
		}
	}

	/**
	 * -1 is the not-found value of the index lookups.
	 */
	private static boolean newIndexMissing(int index) {
		return index == -1;
	}

	/**
	 * Starts a track through the service's play action. Nothing happens unless the adapter has an
	 * item at the index and the service is connected; the local index is set first so the list and
	 * the intent agree.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startTrackIndex = 0;
			audioService.setAutoStart(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Forces the next title update to look the view up again.
			titleView = null;
			
			// If the connection was lost, the play intent is also used to bind; onServiceConnected
			// then refreshes the controls.
			if (!audioServiceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			updatePlayerControls();
		}
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current list. Then restores the
	 * scroll and handles a one-shot autoplay or pending refresh only when the service is stopped,
	 * or paused on a different list; a playing service, or one paused on this list, is left alone.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio426868));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListScroll();
		
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no autoplay and no pending refresh, nothing more is done.
				if (!pendingRefresh) {
					return;
				}
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			pendingRefresh = false;
		}
	}

	/**
	 * True only when the cache service is connected, a name is given and the cached path exists on
	 * disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(cacheService.getCachedFilePath(fileName))).exists();
	}

	/**
	 * getPreferences is private to this activity, so the saved row is not shared with other
	 * screens.
	 */
	private void restoreListScroll() {
		// Restore scroll state of list
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt(LIST_INDEX_KEY, 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Uses the first fully visible row; the playlist's playback state and current index are stored
	 * along with it.
	 */
	private void saveListScroll() {
		if (layoutManager != null) {

			// NO_POSITION means no row is fully visible, so the top row is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs == null) {
				return;
			}

			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putInt(LIST_INDEX_KEY, listIndex);
				
				if (playlist != null) {
					prefsEdit.putString("playerState", playlist.playbackState.name());
					prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEdit.commit();	
			}
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only media is treated as unavailable.
	 */
	private static boolean isStorageMounted() {
		boolean mounted = false;
		
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Can read and write the media
			mounted = true;
        }
        
		return mounted;
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names for messages; any other type
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name = null;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}
	
	/**
	 * Assumes a radio when no telephony service is returned; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasPhoneRadio() {
		
		boolean hasRadio = true;
		
		TelephonyManager telephonyManager =
		            ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));

		if (telephonyManager != null) {
		    if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
		        hasRadio = false;
		    }
		}
		
		return hasRadio;
	}
	
	/**
	 * Checks in order: mounted storage, a playlist, a valid item, a non-live source, and a phone
	 * radio for ringtones; the first failing check shows a toast. Otherwise SetRingtoneService
	 * gets the item, the list's folder and the sound type.
	 */
	private void startSetRingtoneService(int trackIndex, int soundType) {
		
		if (isStorageMounted()) {
			Playlist folderItems = playlist;
			
			if (folderItems != null) {
				AudioItem item = null;
				if (folderItems.isValidIndex(trackIndex)) {
					item = folderItems.get(trackIndex);
				}
				if (item != null) {
					
					if (item.source.isLive()) {
						// Cannot set live stream sound
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if ((!hasPhoneRadio()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
						// Cannot set ringtone on device without phone radio e.g. WiFi-only device
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent downloadIntent = new Intent(this, SetRingtoneService.class);
						downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.AUDIO_ITEM", item);
						downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.AUDIO_FOLDER", folderItems.folder);
						downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(downloadIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
    
    /**
     * Builds the share line. With a title, any artist, album and year are joined in parentheses
     * and a shareable URL is appended; without a title the URL alone is used. Example: title T,
     * album A, year Y and URL U give "T (A, Y) U", placed inside the listening_to string. A null
     * item leaves the inserted part empty.
     */
    private String buildNowPlayingText(AudioItem item) {
    	String prefix = "";
		
		if (item != null) {
			String title = "";
			String artist = "";
			String album = "";
			String year = "";
			boolean artistExists = false;
			boolean albumExists = false;
			boolean yearExists = false;
			title = item.title;
			
			if ((title != null) && (title.length() > 0)) {
				artist = item.artist;
				album = item.album;
				year = item.year;

				artistExists = (artist != null) && (artist.length() > 0);
				albumExists = (album != null) && (album.length() > 0);
				yearExists = (year != null) && (year.length() > 0);
				
				prefix = title;

				if (artistExists || albumExists || yearExists) {
					prefix += " (";

					if (artistExists) {
						prefix += artist;
						
						if (albumExists) {
							prefix += ", " + album;
						}
						if (yearExists) {
							prefix += ", " + year;
						}	
					} else if (albumExists) {
						prefix += album;
						
						if (yearExists) {
							prefix += ", " + year;
						}
					} else if (yearExists) {
						prefix += year;
					}

					prefix += ")";
				}
				
				if (item.isUrlShareable()) {
					// If there is already text from above, add a space before appending the online URL
					if (prefix.length() > 0) {
						prefix += " ";
					}
					prefix += item.url;
				}
			} else {
				String filename = item.url;
				if ((filename != null) && (filename.length() > 0)) {
					prefix = item.url;
				}
			}
		}
		
		return getString(R.string.listening_to, prefix);
    }

	/**
	 * Each entry's item id is the track index, which onContextItemSelected reads back; with no
	 * playlist or an invalid index nothing is added.
	 */
	@Override
	public void buildTrackContextMenu(ContextMenu menu, int menuItemIndex) {
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(menuItemIndex)) {
			return;
		}
		
		AudioItem item = playlist.get(menuItemIndex);
		
		if (item == null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		} else {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_GROUP_INFO, menuItemIndex, 0, R.string.audio_context_menu_track_info);
		}
		
		if ((ringtoneEnabled) && (hasPhoneRadio())) {
			menu.add(CONTEXT_MENU_GROUP_RINGTONE, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareEnabled) {
			menu.add(CONTEXT_MENU_GROUP_SHARE, menuItemIndex, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * True for a non-null URL that differs from the stored error value; a null URL never counts as
	 * new.
	 */
	private boolean isNewErrorHtml(String trackUri) {
		return (trackUri != null) && (!trackUri.equals(lastErrorHtml));
	}
	
	/**
	 * The cutoff reaches the manager as MAX_AGE_MILLISECS; onCreate passes one day or 0, and
	 * onRestart one day.
	 */
	private void loadPlaylist(long ageCutoffMilliseconds) {
		Intent intent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426868.PlaylistManager.action.LOAD", null, this, Audio426868_PlaylistManager.class);
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.MAX_AGE_MILLISECS", ageCutoffMilliseconds);
		startService(intent);
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * the dialog by back goes to the cancel listener.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
	        .setMessage(message)
	        .setPositiveButton(android.R.string.ok, onClickListener)
	        .setNegativeButton(android.R.string.cancel, onClickListener)
	        .setOnCancelListener(onCancelListener)
	        .create()
	        .show();
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onTrackClicked(int clickedPosition) {
		if (clickedPosition < 0) {
			return;
		}
		
		playTrack(clickedPosition);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Routes control button clicks by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		int id = view.getId();
		// Play hands the local list to the service and starts it at the list's current index, or 0
		// without a list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startTrackIndex = 0;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Previous and next go through the service only for the active list; otherwise only
			// the local index moves and the rows are redrawn.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				// This playlist is not active, so just move back and refresh
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();					
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				// This playlist is not active, so just advance and refresh
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();					
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * The item id carries the track index set by buildTrackContextMenu and the group id the
	 * action. Handled groups return true; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int contextMenuIndex = -1;
		
		contextMenuIndex = item.getItemId();
		
		if (contextMenuIndex != -1) {
			switch (item.getGroupId()) {
				// Only stores the item and shows the progress dialog; onPrepareDialog starts the
				// fetch.
				case CONTEXT_MENU_GROUP_INFO: {
					if (playlist != null) {
						AudioItem trackItem = playlist.get(contextMenuIndex);
						
						if (trackItem != null) {
							trackInfoItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;
				}
				// Sound entries first need system write-settings access; without it a rationale
				// leads to the settings screen and onActivityResult resumes. Storage permission is
				// then handled by applySoundWithPermission.
				case CONTEXT_MENU_GROUP_RINGTONE: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							applySoundWithPermission(CONTEXT_MENU_GROUP_RINGTONE, contextMenuIndex);
						} else {
							showWriteSettingsRationale(CONTEXT_MENU_GROUP_RINGTONE, contextMenuIndex);
						}
					}

					break;
				}
				// Queues a download that plays the item when done: the play intent is wrapped in a
				// PendingIntent the cache service fires after the download, and a second
				// PendingIntent carries the playlist load request.
				case CONTEXT_MENU_GROUP_DOWNLOAD: {

					if (playlist != null) {
						AudioItem audioItem = playlist.get(contextMenuIndex);
						
						// Only download items that are cacheable and not live streams
						if ((audioItem != null) && audioItem.isRemote() && !(audioItem.source.isLive())) {
							// A fresh request code keeps this PendingIntent distinct from earlier
							// ones aimed at the same service.
							int notificationId = RequestCodes.next();
							
							Playlist currentList = playlist;
							
							String populatedTitle = audioItem.title;
							
							Intent serviceIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.audio.action.PLAY", null, this, AudioService.class);
				        	serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX", contextMenuIndex);
				        	serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);
				        	if (currentList != null) {
				        		serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_ID", currentList.id);
				        	}
				        	serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_MANAGER_PREFIX", Audio426868_PlaylistManager.getActionPrefix());
			        	
							if ((populatedTitle != null) && !populatedTitle.isEmpty()) {
								serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TITLE", populatedTitle);
							}
							
							// Add the load intent as an extra so the service starter can load the playlist
							Intent loadIntent = Audio426868_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							// Each PendingIntent gets its own request code from RequestCodes. An
							// earlier intent with the same action and component is therefore not
							// returned in its place, still holding its old extras.
							serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							
							// Create the service pending intent
							PendingIntent pendingServiceIntent = PendingIntent.getService(this, notificationId, serviceIntent, 0);

							if (pendingServiceIntent != null) {
								// With the cache service connected it is called directly;
								// otherwise the same request goes out as a DOWNLOAD intent.
								if (cacheService != null) {
									cacheService.downloadItem(audioItem.url, false, true, pendingServiceIntent);
								} else {
									Intent downloadIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY", true);
									// The pending service intent is launched upon successful download
									downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY_INTENT", pendingServiceIntent);
									startService(downloadIntent);
								}
								
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}
				// Downloads the item without playing it when finished.
				case CONTEXT_MENU_GROUP_STREAM: {
					if (playlist != null) {
						AudioItem audioItem = playlist.get(contextMenuIndex);
						
						// Only download items that are cacheable and not live streams
						if ((audioItem != null) && audioItem.isRemote() && !(audioItem.source.isLive())) {
							// Queue the download, but don't play when finished
							Intent downloadIntent;
							if (cacheService != null) {
								cacheService.download(audioItem.url);
							} else {
								downloadIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					
					break;
				}
				case CONTEXT_MENU_GROUP_CANCEL: {
					// Cancelling needs the connected service; there is no intent fallback.
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.get(contextMenuIndex);
						
						if (audioItem != null) {
							// Cancel the download
							cacheService.cancelDownload(audioItem.url);
						}
					}
					
					break;
				}
				// Delete goes direct when the service is connected, otherwise as a DELETE intent.
				case CONTEXT_MENU_GROUP_DELETE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.get(contextMenuIndex);
						
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.url);
							} else {
								Intent deleteIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI", audioItem.url);
								startService(deleteIntent);
							}
						}
					}
					
					break;
				}
				// Both play groups start the track the same way.
				case CONTEXT_MENU_GROUP_PLAY:
				case CONTEXT_MENU_GROUP_PLAY_QUEUED: {
					contextMenuIndex = item.getItemId();
					
					playTrack(contextMenuIndex);
					
					getEventName();
					getActivityTitleForAnalytics();
					
					break;
				}
				// Pause and stop act only when this list is active and the chosen row is its
				// current track.
				case CONTEXT_MENU_GROUP_PAUSE: {
					if (audioService != null) {
						if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(contextMenuIndex)) {
								audioService.startTrackIndex = 0;
								audioService.setAutoStart(false);
								
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					
					break;
				}
				case CONTEXT_MENU_GROUP_STOP: {
					if (audioService != null) {
						if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(contextMenuIndex)) {
								audioService.startTrackIndex = 0;
								audioService.setAutoStart(false);
								
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					
					break;
				}
				// Restarts a track from zero: the active current track also seeks to 0, and any
				// track's cached progress is set to 0 when the cache service is connected. Rows
				// are redrawn only if something was reset.
				case CONTEXT_MENU_GROUP_START_FROM_BEGINNING: {
					if ((audioService != null) && (playlist != null)) {
						boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuIndex);
						
						boolean progressReset = false;
						
						if (currentTrack) {
							audioService.startTrackIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUrlAt(contextMenuIndex), 0);
							}
							progressReset = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUrlAt(contextMenuIndex), 0);
							progressReset = true;
						}
						
						if (progressReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					
					break;
				}
				case CONTEXT_MENU_GROUP_ALARM_SOUND: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							applySoundWithPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, contextMenuIndex);
						} else {
							showWriteSettingsRationale(CONTEXT_MENU_GROUP_ALARM_SOUND, contextMenuIndex);
						}
					}

					break;
				}
				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							applySoundWithPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, contextMenuIndex);
						} else {
							showWriteSettingsRationale(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, contextMenuIndex);
						}
					}

					break;
				}
				// Shares the row's now-playing text as plain text, falling back to the app label.
				case CONTEXT_MENU_GROUP_SHARE: {
					if (shareEnabled) {
						Intent shareIntent = null;
						
						if (playlist != null) {
							AudioItem audioItem = playlist.get(contextMenuIndex);
							if (audioItem != null) {
								String shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, ResourceText.getLabel(this, appLabelId));
								}
								
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}

					break;
				}
				
				default: {
					// Pass to the super class
					return super.onContextItemSelected(item);
				}
			}
			
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Builds the options menu: share is promoted to the toolbar or removed, and the refresh item
	 * is kept only when refreshNeeded, replaying a spinner requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// "Promote" the share menu item to the action bar if necessary
		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshStartPending) {
				startRefreshSpin();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Below API level M there is no runtime check, so access is assumed.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		
		return canWriteSettings;
	}
	
	/**
	 * Handles the options items; those not marked handled go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
				
			// The scroll is saved first so the rebuilt list reopens at the same row.
			case R.id.refresh:
				saveListScroll();
				
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;
				
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				
				break;
			}
				
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				
				break;
			}
				
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					
					handled = true;
				}
				
				break;
			}
				
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
	
					handled = true;
				}
					
				break;
			}
				
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
	
					handled = true;
				}
					
				break;
			}
			
			// With a current track in the service, the text is its title (unless it is "no track")
			// plus any shareable URL; otherwise it is built from the local list's current item.
			// Empty text becomes the listening_to string with the app label.
			case R.id.share: {
				String shareText = "";
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String status = audioService.getCurrentTitle();
					
					if ((status != null) && (status.length() > 0) && (!status.equals(getString(R.string.no_track)))) {
						shareText = getString(R.string.listening_to, status);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null) {
						if (audioItem.isUrlShareable()) {
							// If there is already text from above, add a space before appending the online URL
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += audioItem.url;
						}
					}
				} else {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							shareText = buildNowPlayingText(playlist.getCurrentItem());
						}
					}
				}
				
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ResourceText.getLabel(this, appLabelId));
				}
				
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				
				break;
			}
			
			default:
				break;
		}
		
		if (!handled) {
			// Pass to the super class since this activity doesn't handle it
			handled = super.onOptionsItemSelected(item);			
		}
		
		return handled;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio426868_activity_title);
	}

	/**
	 * Remembers the request, then explains. The positive button opens the system write-settings
	 * screen for this package with request code 50 and keeps the pending values for
	 * onActivityResult; negative or cancel clear them.
	 */
	private void showWriteSettingsRationale(final int groupId, int index) {
		pendingPermissionType = groupId;
		pendingTrackIndex = index;

		showPermissionRationale(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.bravenix.anak.muslim.lengkap.laguanakislami"));
							startActivityForResult(intent, 50);
							return;
						}

						case DialogInterface.BUTTON_NEGATIVE:
							break;

						default:
							break;
					}

					// Reset the pending values
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Reset the pending values
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Stores the pending request, then: with storage permission missing and a rationale due, a
	 * dialog comes before the request; missing without a rationale, the request goes out with the
	 * group id as code; already granted, the sound service starts now and the pending values are
	 * cleared.
	 */
	private void applySoundWithPermission(int groupId, int trackIndex) {
		pendingPermissionType = groupId;
		pendingTrackIndex = trackIndex;
		
		// Writing the sound file to external storage requires permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted - check if we should show an explanation
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
	            		@Override
	            		public void onClick(DialogInterface dialog, int which) {
		    				switch (which) {
		    					case DialogInterface.BUTTON_POSITIVE: {
		    						// pendingPermissionType holds the group id here, so the result
		    						// returns under the same code as a direct request.
		    						ActivityCompat.requestPermissions(Audio426868.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
		    						
		    						return;
		    					}
		    					case DialogInterface.BUTTON_NEGATIVE: {
		    						break;
		    					}
		    					default: {
		    						break;
		    					}
		    				}
		    				
		    				// Reset the pending values
		    				pendingPermissionType = -1;
		            		pendingTrackIndex = -1;
	            		}
	            	},
	            	new DialogInterface.OnCancelListener() {
	            		@Override
	            		public void onCancel(DialogInterface dialog) {
	            			// Reset the pending values
	            			pendingPermissionType = -1;
		            		pendingTrackIndex = -1;
	            		}
	            	}
				);
			} else {
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
			}
		} else {
			// Permission is already granted
			
			switch (groupId) {
				case CONTEXT_MENU_GROUP_RINGTONE: {
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					
					break;
				}
				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					
					break;
				}
				case CONTEXT_MENU_GROUP_ALARM_SOUND: {
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					
					break;
				}
				default: {
					break;
				}
			}
			
			// Reset the pending values
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Code 50 is the write-settings round trip: if access was granted and a request is pending,
	 * the storage step runs next; otherwise the pending values are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// Permission granted
					if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
						applySoundWithPermission(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					// Reset the pending values
        			pendingPermissionType = -1;
            		pendingTrackIndex = -1;
				}
				
				break;
			default:
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Each dialog is created here on its first showing; later showDialog calls reuse it and refill
	 * it in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
			    
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner cancels the fetch and removes the dialog so the
						// next request creates a new one; with no fetch running nothing is
						// cleared.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				
				dialog = progress;
				
				break;
			}
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll.
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
				
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(infoDialogView);
				
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing by OK or by cancel ends infoShowing, so the dialog is no longer
						// saved as open.
						infoShowing = false;
					}
				});
				
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						infoShowing = false;
					}
				});

				dialog = builder.create();
				
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		
		return dialog;
	}
	
	/**
	 * Runs before each showing. The info dialog is filled from the info fields; the progress
	 * dialog starts the fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			if (infoShowing) {
				if (infoDialogView != null) {
					// Update the title
					TextView statusView = (TextView) infoDialogView.findViewById(R.id.title_text);
					if (statusView != null) {
						String currentTitle = infoTitle;
						if ((currentTitle == null) || (currentTitle.length() == 0)) {
							currentTitle = getString(R.string.track_has_no_title);
						}
						
						statusView.setText(currentTitle);
					}
					
			    	// Update the artist
					View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
					View artistLineView = infoDialogView.findViewById(R.id.artist_line);
			    	TextView artistView = (TextView) infoDialogView.findViewById(R.id.artist_text);
			    	// Each section's heading, divider line and text show only for a non-empty
			    	// value and are hidden otherwise; the same pattern repeats for every section
			    	// below.
			    	if ((infoArtist != null) && (infoArtist.length() > 0)) {
			    		if (artistHeading != null) {
			    			artistHeading.setVisibility(View.VISIBLE);
			    		}
			    		if (artistLineView != null) {
			    			artistLineView.setVisibility(View.VISIBLE);
			    		}
			    		if (artistView != null) {
			    			artistView.setText(infoArtist);
			    			artistView.setVisibility(View.VISIBLE);
			    		}
			    	} else {
			    		if (artistHeading != null) {
			    			artistHeading.setVisibility(View.GONE);
				    	}
			    		if (artistLineView != null) {
			    			artistLineView.setVisibility(View.GONE);
				    	}
				    	if (artistView != null) {
				    		artistView.setVisibility(View.GONE);
				    	}
			    	}

			    	// Update the album
			    	View albumHeading = infoDialogView.findViewById(R.id.album_heading);
					View albumLineView = infoDialogView.findViewById(R.id.album_line);
			    	TextView albumView = (TextView) infoDialogView.findViewById(R.id.album_text);
			    	if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
			    		if (albumHeading != null) {
				    		albumHeading.setVisibility(View.VISIBLE);
				    	}
			    		if (albumLineView != null) {
			    			albumLineView.setVisibility(View.VISIBLE);
				    	}
			    		if (albumView != null) {
			    			albumView.setText(infoAlbum);
			    			albumView.setVisibility(View.VISIBLE);
				    	}
			    	} else {
			    		if (albumHeading != null) {
			    			albumHeading.setVisibility(View.GONE);
				    	}
			    		if (albumLineView != null) {
			    			albumLineView.setVisibility(View.GONE);
				    	}
				    	if (albumView != null) {
				    		albumView.setVisibility(View.GONE);
				    	}
			    	}
			    	
			    	// Update the year
			    	View yearHeading = infoDialogView.findViewById(R.id.year_heading);
					View yearLineView = infoDialogView.findViewById(R.id.year_line);
			    	TextView yearView = (TextView) infoDialogView.findViewById(R.id.year_text);
			    	if ((infoYear != null) && (infoYear.length() > 0)) {
			    		if (yearHeading != null) {
			    			yearHeading.setVisibility(View.VISIBLE);
			    		}
			    		if (yearLineView != null) {
			    			yearLineView.setVisibility(View.VISIBLE);
			    		}
			    		if (yearView != null) {
			    			yearView.setText(infoYear);
			    			yearView.setVisibility(View.VISIBLE);
				    	}
			    	} else {
			    		if (yearHeading != null) {
			    			yearHeading.setVisibility(View.GONE);
			    		}
			    		if (yearLineView != null) {
			    			yearLineView.setVisibility(View.GONE);
			    		}
				    	if (yearView != null) {
				    		yearView.setVisibility(View.GONE);
				    	}
			    	}
			    	
			    	// Update the stream info
			    	View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = infoDialogView.findViewById(R.id.shoutcast_line);
			    	TextView shoutcastView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
			    	if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
			    		if (shoutcastHeading != null) {
			    			shoutcastHeading.setVisibility(View.VISIBLE);
			    		}
			    		if (shoutcastLineView != null) {
			    			shoutcastLineView.setVisibility(View.VISIBLE);
			    		}
			    		if (shoutcastView != null) {
			    			shoutcastView.setText(infoShoutcast);
			    			shoutcastView.setVisibility(View.VISIBLE);
				    	}
			    	} else {
			    		if (shoutcastHeading != null) {
			    			shoutcastHeading.setVisibility(View.GONE);
			    		}
			    		if (shoutcastLineView != null) {
			    			shoutcastLineView.setVisibility(View.GONE);
			    		}
				    	if (shoutcastView != null) {
				    		shoutcastView.setVisibility(View.GONE);
				    	}
			    	}
			    	
			    	// Update the description
			    	View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
					View descriptionLineView = infoDialogView.findViewById(R.id.description_line);
			    	TextView descriptionView = (TextView) infoDialogView.findViewById(R.id.description_text);
			    	if ((infoDescription != null) && (infoDescription.length() > 0)) {
			    		if (descriptionHeading != null) {
			    			descriptionHeading.setVisibility(View.VISIBLE);
			    		}
			    		if (descriptionLineView != null) {
			    			descriptionLineView.setVisibility(View.VISIBLE);
			    		}
			    		if (descriptionView != null) {
			    			descriptionView.setText(infoDescription);
			    			descriptionView.setVisibility(View.VISIBLE);
			    			
			    			// Restore the scroll position of the dialog
					    	final ScrollView scroll = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
					    	if (scroll != null) {
					    		scroll.post(new Runnable() {
					    			@Override
					    		    public void run() {
					    		        scroll.scrollTo(0, infoScrollY);
					    		    }
					    		});
					    	}
				    	}
			    	} else {
			    		if (descriptionHeading != null) {
			    			descriptionHeading.setVisibility(View.GONE);
			    		}
			    		if (descriptionLineView != null) {
			    			descriptionLineView.setVisibility(View.GONE);
			    		}
				    	if (descriptionView != null) {
				    		descriptionView.setVisibility(View.GONE);
				    	}
			    	}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem trackItem = trackInfoItem;
			if (trackItem != null) {

				// Live streams are fetched by Downloader with a stream callback, unless the URL
				// matches the stored error value, which shows the basic info at once.
				if (trackItem.source.isLive()) {
					// Check against the last bad "7" response before fetching stream metadata
					if (isNewErrorHtml(trackItem.url)) {
						trackInfoItem = trackItem;

						Downloader downloader = new Downloader(new Audio426868StreamCallback(this, trackItem));
						metadataTask = downloader;
						downloader.execute(new String[]{trackItem.url});
					} else {
						loadTrackInfo(trackItem, TrackInfo2.empty());
					}
				} else {
					trackInfoItem = trackItem;
					
					// Assets are opened as folder plus URL, or the bare URL when the playlist
					// folder is empty; the descriptor goes to AssetMetadataTask.
					if (trackItem.isAsset()) {
						// Get the metadata from an asset file
						AssetMetadataTask assetTask = new AssetMetadataTask(new Audio426868FileCallback(this, trackItem));
						metadataTask = assetTask;
						
						try {
							String audioFile = trackItem.url;
							String audioFolder = playlist.folder;
							String audioFileAndFolder = audioFile;
							if (audioFolder != null && !("".equals(audioFolder))) {
								audioFileAndFolder = audioFolder + "/" + audioFile;
							}
							 
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFileAndFolder)});
						} catch (IOException e) {
							// An asset that cannot be opened clears the pending fetch and closes
							// the progress dialog; the track-info dialog shows the basic info instead.
							e.printStackTrace();
							metadataTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio426868AssetFailedRunnable(this, trackItem));
							}
						}
					} else {
						// Other items are fetched by HtmlFetchTask with the same file callback.
						HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio426868FileCallback(this, trackItem));
						metadataTask = htmlTask;
						htmlTask.execute(new String[]{trackItem.url});
					}
				}
			} else {
				// With no pending item, the empty case is handed to a runnable on the handler.
				if (handler != null) {
					handler.post(new Audio426868NoItemRunnable(this));
				}
			}
		}
	}
	
	/**
	 * Checks the shuffle and repeat submenu items that match the current modes.
	 * @param menu the menu to prepare for display
	 * @return true if the menu should be displayed
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle menu
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				// The checked item follows the effective mode, so changes made with the buttons
				// show here too.
				Playlist.ShuffleMode actualShuffleMode = getShuffleMode();
				if (actualShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				} else {
					shuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				}
				
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		// Repeat menu
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				MenuItem repeatItem = null;
				Playlist.RepeatMode actualRepeatMode = getRepeatMode();
				// ONE_TRACK and ALL_TRACKS pick their own items; any other mode checks the off
				// item.
				switch (actualRepeatMode) {
					case ONE_TRACK:
						repeatItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
						break;
					
					case ALL_TRACKS:
						repeatItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
						break;
					
					default:
						repeatItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
				}
				
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Background pass that brings each playlist item's cache record in line with storage, network
	 * and playback. Returns whether any record changed, so onPostExecute redraws the list only
	 * then.
	 */
	final class CacheSyncTask extends AsyncTask {

        Audio426868 activity;

        @Override
        protected Object doInBackground(Object[] arrayOfParams) {
            boolean storageAvailable = false;
            
            boolean flagsUpdated = false;
            
            // Activity fields are read directly from the worker thread; with no playlist or cache
            // service nothing is done and false is returned.
            Playlist currentPlaylist = activity.playlist;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
	            // storageAvailable decides whether kept or downloaded files stay flagged.
	            // allowAnyDownload decides whether queued downloads start.
	            storageAvailable = NetworkState.isStorageAvailable();
	            boolean allowAnyDownload = NetworkState.isConnected();
	            
	            // Play or queue
	            if (activity.audioService != null) {
		            // When the service holds another list, current is the empty item, so no row
		            // counts as the current track.
		            boolean currentPlaylistMatchesFlag = activity.playlist.isSameAs(activity.audioService.getPlaylist());
		            AudioItem current = (currentPlaylistMatchesFlag) ? activity.audioService.getCurrentItem() : AudioItem.empty();
				
	            	// Sync the cache state of the playlist items
	        		int indexCount = activity.playlist.size();
	        		AudioItem item = null;
	        		String uri = null;
	        		boolean currentTrackFlag = false;
	        		AudioCacheService cacheService = activity.cacheService;

                    for (int i = 0; i < indexCount; i++) {
                    	if (isCancelled()) {
                    		break;
                    	}
                    	
                    	item = activity.playlist.get(i);
                    	if (item != null) {
		                    uri = item.url;
		                    currentTrackFlag = item.sameAs(current);
		        				
		        			if (cacheService.containsItem(uri)) {
		        				CacheItem helperItem = cacheService.getItem(uri);
		        				
		        				// The cached flag is cleared when the file cannot be used. An unflagged
		        				// DOWNLOADED item is re-flagged if its file is usable, and
		        				// otherwise reset to NONE.
		        				if (helperItem.cached) {
		        					 // Clear the flag if the cached file can't be used
		        					if (!(storageAvailable && activity.isCachedFileAvailable(helperItem.fileName))) {
		        						// Example: a flagged item while storage is unavailable is
		        						// unflagged and counted as a change.
		        						cacheService.setItemFlag(uri, false);
		        						flagsUpdated = true;
		        					}
		        				} else if (helperItem.status == CacheItem.CacheState.DOWNLOADED) {
		        					// Example: an unflagged DOWNLOADED item whose file exists is
		        					// flagged again; if the file is gone it drops to NONE. Either
		        					// way it counts as a change.
		        					if (storageAvailable && activity.isCachedFileAvailable(helperItem.fileName)) {
		        						// Re-flag the file
		        						cacheService.setItemFlag(uri, true);
		        					} else {
		        						cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
		        					}
		        					flagsUpdated = true;
		        				}
			        			
			        			CacheItem.CacheState itemState = helperItem.status;
			        			// Queued remote, non-live items start downloading only while the
			        			// network is connected.
			        			if (allowAnyDownload && (itemState == CacheItem.CacheState.QUEUED)) {
			        				if (item.isRemote() && !(item.source.isLive())) {
				        				// Start the download
				        				cacheService.download(item.url);
			        				}
			        			} else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) {
			        				if (!currentPlaylistMatchesFlag || !currentTrackFlag) {
			        					// Items that are not the current track can't be playing
			        					cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
			        					flagsUpdated = true;
				        			}
			        			}
		        			}

		        			// Only the current track of the active list goes on to receive a
		        			// playback state.
		        			if (!currentPlaylistMatchesFlag || !currentTrackFlag) {
		        				continue;
		        			}
		        			
		        			CacheItem.CacheState state;
		        			// Playing maps to STREAMING or PLAYING, paused to PAUSED; any other
		        			// service state leaves the record alone.
		        			if (activity.audioService.isPlaying()) {
		        				if (activity.audioService.isStreaming()) {
		        					state = CacheItem.CacheState.STREAMING;
		        				} else {
		        					state = CacheItem.CacheState.PLAYING;
		        				}
		        			} else {
		        				if (!activity.audioService.isPaused()) {
		        					continue;
		        				}
		        				state = CacheItem.CacheState.PAUSED;
		        			}
		        			activity.cacheService.setItemStatus(uri, state);
		        			flagsUpdated = true;
	                    }
                    }
	            } else {
	            	// Download only: reprocess the downloaded items
	        		int indexCount = activity.playlist.size();
	        		AudioItem item = null;
	        		String uri = null;
	        		AudioCacheService cacheService = activity.cacheService;

                    for (int i = 0; i < indexCount; i++) {
                    	if (isCancelled()) {
                    		break;
                    	}
                    	
                    	item = activity.playlist.get(i);
                    	if (item == null) {
                    		continue;
                    	}
                    	
                    	uri = item.url;
		        		
		        		if (!cacheService.containsItem(uri)) {
		        			continue;
		        		}
			
			            CacheItem helperItem = cacheService.getItem(uri);
		
			            // Flagged with a usable file: nothing changes; flagged without one: the
			            // flag is cleared.
			            if (helperItem.cached) {
		        			if (storageAvailable && activity.isCachedFileAvailable(helperItem.fileName)) {
		        				continue;
			        		}
		        			cacheService.setItemFlag(uri, false);
		        		} else {
		        			// Unflagged items other than DOWNLOADED are skipped.
		        			if (helperItem.status != CacheItem.CacheState.DOWNLOADED) {
		        				continue;
		        			}
		        			
		        			if (storageAvailable && activity.isCachedFileAvailable(helperItem.fileName)) {
	    						// Re-flag the file
	    						cacheService.setItemFlag(uri, true);
	    					} else {
	    						cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
	    					}
		        		}
		        		flagsUpdated = true;
                    }
	            }
            }
            
            return flagsUpdated;
        }

        @Override
        protected void onCancelled() {
        }
        
        @Override
        protected void onPostExecute(Object flagsUpdatedValue) {
        	// The boxed boolean from doInBackground is read here; a cancelled task skips the
        	// redraw.
        	Boolean flagsUpdated = (Boolean) flagsUpdatedValue;
        	
        	if (!isCancelled()) {
        		if (flagsUpdated && (activity.recyclerView != null)) {
        			// If the data has changed and the view exists, refresh the UI
        			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        			
        			if (adapter != null) {
        				adapter.notifyDataSetChanged();
        			}
        		}
        	}
        }
    }
}
