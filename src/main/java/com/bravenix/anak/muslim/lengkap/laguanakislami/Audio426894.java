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
import android.widget.AdapterView;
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
 * The activity is its own click listener for the player buttons, its own row click listener and
 * its own context menu builder for the PlaylistAdapter, so all three kinds of input arrive in
 * methods of this class.
 */
public class Audio426894 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean autoRefresh = true;
	/**
	 * Shared by every instance because it is static; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * Last text passed to setTitleText, kept even when the title view is missing. It is saved
	 * across recreation, and several handlers compare it with the no_track string to decide
	 * whether the title may be replaced or cleared.
	 */
	private String statusText;

    // Support for playlist expansion.
	private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection that finds both a playlist and
     * a service plays track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    // User interface.
	private PlaylistManagerReceiver playlistReceiver;

    /**
     * Looked up in onCreate and used without a null check by playTrack and several click handlers,
     * so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the options menu, or null when the menu is not built yet or has no
     * refresh item. showRefreshItem falls back to progressPending while it is null.
     */
    private MenuItem refreshItem;

    /**
     * All four receivers are registered here, so they only hear broadcasts sent through
     * LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * replays it once refreshItem is found, and the value survives recreation through the instance
     * state.
     */
    private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
	 * is expandable and saved across recreation.
	 */
	private boolean refreshNeeded;
    
    /**
     * Background color of the music controls, taken from onToolbarSwatchReady when that reports a
     * color other than -1.
     */
    private int toolbarColor;

    /**
     * True while the track info dialog (id 2) is meant to be visible. showTrackInfo sets it, the
     * OK button and cancel clear it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    
    /**
     * Vertical scroll offset of the track info scroll view. onSaveInstanceState captures it, and
     * onPrepareDialog reapplies it after layout when a description is shown.
     */
    int trackInfoScrollY;
	/**
	 * Inflated by onCreateDialog for dialog 2 and reused by onPrepareDialog and
	 * onSaveInstanceState; it stays null until that dialog has been created once.
	 */
	private View trackInfoView;
	
	/**
	 * The five strings from here down to trackInfoDescription are the contents of the track info
	 * dialog, written by showTrackInfo and saved across recreation. A null or empty value hides
	 * the matching heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Track whose info is being fetched. A non-null value after recreation tells onCreate that a
	 * load was running, and onPrepareDialog for dialog 3 reads it to start the fetch.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task, cancelled by onDestroy or when the progress dialog is cancelled,
	 * and cleared by showTrackInfo.
	 */
	MetadataTask trackInfoLoader;
	/**
	 * Url of a live stream whose page gave no metadata, so hasNewHtml stops it from being fetched
	 * again. It is volatile, so a value written from the download listener is visible to whichever
	 * thread reads it next, and it is saved across recreation.
	 */
	volatile String lastBadHtml;

    // Audio services.
	private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The playlist this screen shows. After onServiceConnected it can be the very instance the
     * service holds, so changes to its current index or modes then reach the service too.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; nearly every use checks
     * it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only when the connection arrives, while bindRequested turns true as
     * soon as bindService is called. onStart binds only when both are false, and onStop unbinds
     * when either is true, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * At most one sync runs at a time: each cache broadcast cancels the previous task before
     * starting a new one, and onStop cancels it too.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheInfo cacheInfo;
    /**
     * Bound cache service, or null before connecting; download, delete and cancel actions fall
     * back to starting the service with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set only by the cache connection callback and checked by onStop before unbinding the cache
     * service.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;

    // User interface.
    private SeekBar seekBar;

    /**
     * The view fields from here to pauseButton are looked up lazily by the methods that use them
     * and re-looked up whenever they are still null.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Constants for request and result codes.
    private static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    /**
     * Codes 1 to 3 serve as permission request codes and also pick the sound kind in
     * requestPermissionThenSetSound and onRequestPermissionsResult, so those switches must stay in
     * step. REQUEST_WRITE_SETTINGS comes back to onActivityResult from the system settings screen.
     */
    private static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Toolbar colors are set according to the theme
    // and will vary for the light and dark themes.
	private int primaryColor = -536870913;
	/**
	 * accentColor is recomputed from primaryColor by applyToolbarTheme and tints the shuffle and
	 * repeat icons when those modes are off.
	 */
	private int accentColor = -536870913;
    /**
     * -1 means the label id has not been looked up yet; onCreate fills it once, and the share
     * actions use the label as fallback text.
     */
    int appLabelId = -1;

    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Track index taken from the "AutoPlayTrack" extra, or -1 for none. refreshPlaylistView or
     * onServiceConnected consumes it once, whichever first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Holds a set-as-sound request while a permission dialog or the settings screen is open. Both
     * fields are -1 when nothing is pending, and every exit path of that flow resets them.
     */
    private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * One Toast is kept and reused, so a new message replaces the text of the one already showing.
	 */
	private Toast toast = null;

	// Menu preferences.
    private boolean shareAsAction = true;
    /**
     * Each flag gates both adding its entry in buildTrackContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Visibility the blinker applies on its next tick; the blinker flips it after each use.
     */
    private boolean timeBlinkVisible = false;

    // For accessing the system UI thread.
    private final Handler handler = new Handler();
    private int displayRotation = -1;

	/**
	 * True only for a non-null url that differs from lastBadHtml; for example, while lastBadHtml
	 * is null every non-null url counts as new.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

    /**
     * Builds the share text for a track. Title "A", album "B", year "2001" and no genre give "A
     * (B, 2001)", and a shareable url is appended after a space. A track without a title gives
     * just its url, and the result is always wrapped in the listening_to format string.
     */
    private String describeTrack( AudioItem track ) {
		// Stays empty for a null track or a track with neither title nor url, and the format
		// string is still applied to it.
		String text = "";

		if (track != null) {
			String summary = track.title;
			if (summary != null && summary.length() > 0) {
				String trackAlbum = track.album;
				boolean useAlbum = trackAlbum != null && trackAlbum.length() > 0;
				String trackYear = track.year;
				boolean useYear = trackYear != null && trackYear.length() > 0;
				String trackGenre = track.genre;
				boolean useGenre = trackGenre != null && trackGenre.length() > 0;

				// The parenthesis opens only when at least one of album, year or genre is
				// non-empty, and the same test at the end closes it, so the pair always matches.
				if (useAlbum || useYear || useGenre)
					summary += " (";

				if (useAlbum) {
					summary += trackAlbum;
					if (useYear)
						summary += ", " + trackYear;

					if (useGenre)
						summary += ", " + trackGenre;
				} else if (useYear) {
					summary += trackYear;
					if (useGenre)
						summary += ", " + trackGenre;
				} else if (useGenre)
					summary += trackGenre;

				if (useAlbum || useYear || useGenre)
					summary += ")";

				// The url is added only when the track says it may be shared.
				if (track.isUrlShareable()) {
					if (summary.length() > 0)
						summary += " ";

					summary += track.url;
				}

				text += summary;
			} else {
				String url = track.url;
				if (url != null && url.length() > 0)
					text += track.url;
			}
		}

		// Provide current track in message.

		return getString(R.string.listening_to, text);
	}

    /**
     * False when either side is missing. The comparison uses isSameAs rather than instance
     * identity, and it gates the seek bar, the play and pause buttons and every broadcast in
     * AudioServiceReceiver.
     */
    private boolean isPlayingThisPlaylist()
    {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}
    
	//// Permissions and settings

	private void requestPermissionThenSetSound( int requestCode, int trackIndex )
	{
		// The request is stored first because the rationale dialog and the system permission
		// prompt answer later, and their callbacks read these fields rather than the arguments.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		// Without the storage permission the user is asked, with an explanation first when the
		// system suggests one; with it, the sound is set at once and the pending request is
		// cleared.
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Yes button clicked.

										ActivityCompat.requestPermissions( Audio426894.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel or any other button drops the pending request, so
										// a later permission result finds nothing to act on.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;

										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
			}
		}
		else
		{
			// An unknown code sets nothing, but the pending fields are still cleared below.
			switch (requestCode) {
				case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Before API 23 changing system settings needs no runtime grant, so the check passes without
	 * asking.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}
	
	private void requestWriteSettingsThenSetSound( int requestCode, int trackIndex )
	{
		// The request is kept in the pending fields while the system settings screen is open;
		// onActivityResult picks it up again with REQUEST_WRITE_SETTINGS.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
                        switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
                            {
								//Yes button clicked

								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open directly on this
                                // app's write-settings switch.
                                intent.setData(Uri.parse("package:com.bravenix.anak.muslim.lengkap.laguanakislami"));

								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

								break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

    /**
     * Both buttons share one listener that tells them apart by the which argument, and the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );

        builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);

        AlertDialog ad = builder.create();
        ad.show();
    }

    //// Broadcast receiver

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		/**
		 * Handles the playlist manager's broadcasts. LOADED and EXPANDED swap in the new playlist
		 * and hand it to the service, NOT_LOADED starts an expansion, an ERROR with
		 * ERROR_EXPANDING ends the refresh progress, and SAVED needs no action.
		 */
		@Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
			boolean addToService;
			
			if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // Hand the loaded playlist to the audio service if it has none
                // or is already playing this playlist.
		    	
    			addToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) );
                // addToService above and these modes must be read before playlist is
                // reassigned. addToService compares the service against the old playlist,
                // and the loaded playlist takes the modes the user has now, not the ones it was
                // saved with.
                Playlist.RepeatMode repeat = getRepeatMode();
    			Playlist.ShuffleMode shuffle = getPlaylistOrder();

		    	Playlist loadedPlaylist = Audio426894_PlaylistManager.getCurrentPlaylist();
		    	// When the manager has no current playlist, the screen and the service are left as
		    	// they were.
		    	if ( loadedPlaylist != null )
		    	{
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
		    		playlist.shuffleMode = shuffle;

                    // The service's current track and playback state are copied into the new
                    // playlist before the list is redrawn, so the playing row stays marked.
                    syncServicePlaylist(playlist);
		    		
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistOrder());
                    updateRepeatIcon(getRepeatMode());

                    // Only the LOADED branch writes the merged playlist back to the file; the
                    // EXPAND request already asked the manager to save after expanding.
                    savePlaylist();

		    		// addToService was computed against the old playlist, so a service playing
		    		// some other playlist keeps it.
		    		if ( addToService )
		    		{
		    			audioService.setPlaylist(playlist);
	    				audioService.startTrackIndex = 0;
			    	}

                    refreshPlaybackUi();

                    // A paused service on this playlist makes the current time blink again after
                    // the swap.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
		        }
            }
            else if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
    	    	// When no playlist could be loaded, it is rebuilt from the track resources;
    	    	// expandPlaylist also shows the refresh progress.
    	    	expandPlaylist();
            }
            else if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
    			// Same order as in the LOADED branch: the service comparison and the modes are
    			// taken before playlist is replaced.
    			addToService = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) );
                Playlist.RepeatMode repeat = getRepeatMode();
    			Playlist.ShuffleMode shuffle = getPlaylistOrder();

		    	Playlist loadedPlaylist = Audio426894_PlaylistManager.getCurrentPlaylist();
		    	if ( loadedPlaylist != null )
		    	{
                    playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
		    		playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistOrder());
                    updateRepeatIcon(getRepeatMode());

		    		if ( addToService )
		    		{
		    			audioService.setPlaylist(playlist);
	    				audioService.startTrackIndex = 0;
			    	}
		        }
		    	
	    		// The progress ends even when the manager returned no playlist.
	    		hideRefreshItem();
            }
            else if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {
            }
            else if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.broadcast.ERROR".equals(action) )
            {
        		// The status arrives as an enum name and is turned back with valueOf; only
        		// ERROR_EXPANDING changes the screen.
        		String stateAsText = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.STATUS");
        		
        		if ( stateAsText != null )
        		{
        			PlaylistStatus status = PlaylistStatus.valueOf(stateAsText);
        			switch (status)
        			{
        			case ERROR_EXPANDING:
        				hideRefreshItem();
        				break;
        			default:
        				break;
        			}
        		}
            }
        }
    }

    /**
     * Registered in onStart for the cache service's LOADED, DOWNLOADED and DELETED broadcasts. Any
     * of them restarts CacheSyncTask and cancels one still running, so only the latest
     * reconciliation reports back.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The cache changed: the cache records of the tracks are checked again.
            if ( cacheSyncTask != null )
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // activity must be set before execute because doInBackground reads every field through
            // it.
            cacheSyncTask.activity = Audio426894.this;
            cacheSyncTask.execute();
        }
    }
  
    //// Item click handling
    
    @Override
	public void onTrackClicked( int index )
	{
    	// Negative indexes, which the adapter may pass for a missing position, are ignored.
    	if ( index < 0 )
    		return;
		
		playTrack(index);

        {
            // Analytics event information.

            buildEventName();
            getActivityTitleForAnalytics();
        }
	}
	
	/**
	 * The group id of each entry names the action and the item id carries the track index, which
	 * onContextItemSelected decodes. The track info entry appears only when the row has an item,
	 * and the ringtone entry only on a device that can take calls.
	 */
	@Override
	public void buildTrackContextMenu( ContextMenu menu, int index )
	{
		AudioItem item;

        // An invalid index or a missing playlist leaves the menu empty.
        if ( playlist == null || !playlist.isValidIndex(index) )
            return;
        item = playlist.get(index);
        if ( item != null )
		{
			menu.setHeaderTitle(item.title);

            menu.add(TRACK_INFO_MENU_ID, index, Menu.NONE, R.string.audio_context_menu_track_info );
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if ( ringtoneMenuEnabled && isPhoneDevice() )
			menu.add( RINGTONE_MENU_ID, index, Menu.NONE, R.string.audio_context_menu_ringtone );
		
		if ( notificationMenuEnabled )
			menu.add( NOTIFICATION_MENU_ID, index, Menu.NONE, R.string.audio_context_menu_notification_sound );
		
		if ( alarmMenuEnabled )
			menu.add( ALARM_MENU_ID, index, Menu.NONE, R.string.audio_context_menu_alarm_sound );

		if ( shareMenuEnabled )
			menu.add( SHARE_MENU_ID, index, Menu.NONE, R.string.audio_context_menu_share );
	}

    /**
     * These values are switched on as group ids in onContextItemSelected, so each must stay
     * distinct.
     */
    final static int TRACK_INFO_MENU_ID = 6;
    final static int RINGTONE_MENU_ID = 1;
    final static int NOTIFICATION_MENU_ID = 2;
    final static int ALARM_MENU_ID = 3;
    final static int SHARE_MENU_ID = 4;
    private final static int DOWNLOAD_AND_PLAY_MENU_ID = 11;
    private final static int DOWNLOAD_MENU_ID = 12;
    private final static int CANCEL_DOWNLOAD_MENU_ID = 13;
    private final static int PLAY_TRACK_MENU_ID = 14;
    private final static int GOTO_TRACK_MENU_ID = 15;
    private final static int PAUSE_PLAYBACK_MENU_ID = 16;
    private final static int STOP_PLAYBACK_MENU_ID = 17;
    private final static int RESET_POSITION_MENU_ID = 18;
    private final static int DELETE_CACHE_MENU_ID = 19;

    @Override
	public void onCreate(Bundle savedInstanceState)
    {
		// The toolbar title is set early; restored state, the playlist and the service binding
		// follow, and the binding itself happens in onStart.
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle( R.string.Audio426894_activity_title );
		
		// Initialize common display items.

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music controls layout. NO_ID keeps the id the inflated view
        // has in its own layout instead of giving it the stub's id, and a failed inflate hides the
        // stub.
        if ( stub != null )
		{
			stub.setLayoutResource( R.layout.music_controls );
			stub.setInflatedId(View.NO_ID);
			View musicControls = stub.inflate();
			if ( musicControls == null )
				stub.setVisibility( View.GONE );
		}
        // Each player button gets this activity as listener, so every tap lands in onClick; a
        // button missing from the layout is skipped.
        if ( playButton == null )
            playButton = (ImageButton)findViewById( R.id.play );
		if ( playButton != null )
		{
			playButton.setOnClickListener(this);
		}

        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevSongButton;
        prevSongButton = (ImageButton)findViewById( R.id.prev );
		if ( prevSongButton != null )
			prevSongButton.setOnClickListener(this);
		
		ImageButton nextSongButton;
        nextSongButton = (ImageButton)findViewById( R.id.next );
		if ( nextSongButton != null )
			nextSongButton.setOnClickListener(this);

        ImageButton shuffleButton;
        shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton;
        repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
        if ( repeatButton != null )
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager( this );

        recyclerView.setLayoutManager(layoutManager);

        // Looked up once, because the field is not reset when the activity is recreated.
        if (appLabelId == -1)
        {
            appLabelId = ResourceText.getAppLabelId( this );
        }

        boolean gettingTrackInfo = false;
		
        // After recreation the track info, title and refresh flags come back from the bundle under
        // the same keys onSaveInstanceState writes.
        if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			// A saved item means a metadata load was running, and gettingTrackInfo then makes the
			// playlist load below ask for a max age of 0.
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( this.trackInfoItem != null )
			{
				gettingTrackInfo = true;
			}
			
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
				setTitleText(statusText);

            progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		if ( intent != null )
		{
			// The auto-play index may come in through the launching intent; -1 means none.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1 );
			intent.getBooleanExtra("fromNotification", false );
		}

        autoPlayPending = false;

		// Only when the manager is idle does this activity decide how to get its playlist;
		// otherwise the running load or expansion will answer through PlaylistManagerReceiver.
		if ( !Audio426894_PlaylistManager.isLoadingOrExpanding(this) )
        {
            // The playlist is expandable when the type and file arrays say so; such a playlist is
            // loaded from and saved to the manager's file.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio426894_track_types, R.array.Audio426894_track_files);
        	if ( playlistExpandable )
        	{
				refreshNeeded = true;

                // Duration is one day unless track info is being shown or loaded.

				long playlistAge = DateUtils.DAY_IN_MILLIS;
				// One day, the same value onRestart passes. A max age of 0 is asked for while track
				// info is showing or loading.
				if ( showingTrackInfo || gettingTrackInfo )
                    playlistAge = 0;

                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
                // receiver for these is registered in onStart.
                startPlaylistLoad( playlistAge );
        	}
        	else
        	{
                // A non-expandable playlist is built right here from the four resource arrays,
                // with the saved modes, and shown without going through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio426894/playlist_6";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio426894_track_files,
                        R.array.Audio426894_track_titles, R.array.Audio426894_track_descriptions,
                        R.array.Audio426894_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistOrder();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
			}
        }
		else
		{
			// After recreation the flags came from the bundle; only a fresh start computes them
			// while the manager is busy.
			if (savedInstanceState == null)
            	refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio426894_track_types, R.array.Audio426894_track_files);

            // If playlist expansion is already running, show the activity indicator.
        	
        	if ( Audio426894_PlaylistManager.isExpanding(this) )
				showRefreshItem();
		}

        // The volume keys adjust media volume while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null )
		{
			displayRotation = display.getRotation();
		}

        // -1 asks applyToolbarTheme to take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1 );
	}

    private void startPlaylistLoad( long maxAgeInMilliseconds )
    {
        // Asks the manager to load the saved playlist file when it is no older than the given age;
        // for example, DAY_IN_MILLIS allows 86,400,000 ms.
        Intent intent = new Intent( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.action.LOAD", null, this, Audio426894_PlaylistManager.class );

        intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME", "Audio426894_playlist.json" );
        intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds );
        startService( intent );
    }

    private SharedPreferences getAudioPreferences() {
		// Repeat and shuffle modes live in this named file,
		// while the scroll position uses getPreferences.
		return getSharedPreferences("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioActivity", MODE_PRIVATE);
	}

    private Playlist.RepeatMode getRepeatMode() {
		// The saved preference wins; readSavedRepeatMode returns null only when no preferences
		// object exists, and otherwise defaults to OFF, so the playlist and service fallbacks are
		// reached only then.
		Playlist.RepeatMode repeat = readSavedRepeatMode();

		if ( repeat == null )
        {
		    if ( playlist != null )
            {
                repeat = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                repeat = audioService.getRepeatMode();
            }
            else
            {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
		
		return repeat;
	}

    private Playlist.ShuffleMode getPlaylistOrder() {
		// Same order as getRepeatMode: the saved preference wins with SEQUENTIAL as its default,
		// and the playlist, the service and the built-in default are used only when no preferences
		// exist.
		Playlist.ShuffleMode shuffle = readSavedPlaylistOrder();

		if ( shuffle == null )
        {
		    if ( playlist != null )
            {
                shuffle = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffle = audioService.getShuffleMode();
            }
            else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
		
		return shuffle;
	}

    /**
     * Both keys live in the named audio preferences file, which setRepeatMode and setPlaylistOrder
     * write.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		if ( prefs == null )
			return null;
		
		// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
		return Playlist.RepeatMode.valueOf(prefs.getString( PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name() ) );
	}

    private Playlist.ShuffleMode readSavedPlaylistOrder() {
		SharedPreferences prefs = getAudioPreferences();
		if ( prefs == null )
			return null;
		
		// valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
		return Playlist.ShuffleMode.valueOf(prefs.getString( PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name() ) );
	}

    //// Playlist view handling

    private void refreshPlaylistView()
    {
        // The adapter is created on the first call and only handed the new playlist afterwards,
        // then the saved scroll position is restored. A pending auto-play runs only once both a
        // playlist and a service exist.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio426894) );
		} else {
			PlaylistAdapter playlist_adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( playlist_adapter != null )
			{
				playlist_adapter.setPlaylist(playlist );
			}
		}

		restoreScrollPosition();

        if ( playlist != null && audioService != null )
        {
            // Auto-play a specific track if one was requested.

            if ( autoPlayTrack >= 0 )
            {
                boolean playingMe = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist. Either way the request is used up, so a service already playing this
				// playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !playingMe))
					playTrack(autoPlayTrack);

            	autoPlayTrack = -1;
            	autoPlayPending = false;
			}

            // Otherwise auto-play from the first track if pending.

            else if ( autoPlayPending )
            {
                boolean playingMe = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingMe))
					playTrack(0);

				autoPlayPending = false;
			}
        }
    }

    private void playTrack( int index )
    {
        // The current index changes even when nothing can be played yet, so the list shows the
        // chosen row.
        if ( playlist != null )
            playlist.setCurrentIndex( index );

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Playback needs both an adapter item at the index and a service; without them only the
        // index above changes.
        if ( (adapter != null ? (AudioItem) adapter.getItem( index ) : null) != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.startTrackIndex = 0;
            audioService.setAutoStart( false );

            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX", index );
            startService( intent );

            // Dropping the cached title view makes refreshPlaybackUi write the new track's title.
            trackTitleView = null;

            if ( !serviceBound )
            {
                bindRequested = true;
                // When not yet bound, the same play intent is used to bind; the screen refreshes
                // in onServiceConnected instead of here.
                bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void saveScrollPosition()
    {
        // The activity's own preferences hold the first fully visible row plus the playlist's
        // state and current index; commit writes synchronously, which matters when called from
        // onPause.
        if ( layoutManager == null )
            return;

        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		// When no row is fully visible, position 0 is stored.
		if ( pos == AdapterView.INVALID_POSITION )
			pos = 0;
		
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if ( prefs == null )
			return;
		
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null)
        	return;
        
        final String LIST_INDEX_KEY = "listIndex";
        final String PLAYERSTATE_KEY = "playerState";
		final String CURRENTTRACK_KEY = "currentTrack";

		edit.putInt( LIST_INDEX_KEY, pos );

		if ( playlist != null )
		{
			edit.putString( PLAYERSTATE_KEY, playlist.playbackState.name() );
			edit.putInt( CURRENTTRACK_KEY, playlist.getCurrentIndex() );
		}

        edit.commit();
	}

    private void restoreScrollPosition()
	{
        int pos;
		// Only the row position is read back here; the stored player state and current track are
		// not read in this class.
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if ( prefs == null )
			return;
		
        final String LIST_INDEX_KEY = "listIndex";

		pos = prefs.getInt( LIST_INDEX_KEY, 0 );

        if ( layoutManager == null )
            return;

        // scrollToPosition clamps nothing itself, so a stale position beyond the list simply shows
        // the end.
        layoutManager.scrollToPosition( pos );
	}

    // Hands the given playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        // Hands a freshly loaded or expanded playlist to the service without losing the track it
        // is on. Nothing happens without a bound service or a playlist. Otherwise the service
        // always ends up holding newPlaylist with startTrackIndex 0.
        if ( audioService == null || newPlaylist == null )
            return;

        // A service without a playlist just receives the new one with no track recovery.
        Playlist servicePlaylist = audioService.getPlaylist();
        if ( servicePlaylist != null )
        {
            Playlist.validate();
            // When the service still matches the shown playlist, only the playback state is
            // copied. When it holds some other playlist that is not the same as the new one, the
            // method returns and the service keeps what it has.
            if ( !servicePlaylist.matches( playlist ) )
            {
                if ( !servicePlaylist.isSameAs( newPlaylist ) )
                    return;

                // The service's own index is trusted only while it still points at the item the
                // service is playing; otherwise the item is searched in the new playlist, first as
                // an item and then by url.
                int index = servicePlaylist.getCurrentIndex();
                if ( index == -1 || !AudioItem.areSame( servicePlaylist.get( index ), audioService.getCurrentItem() ) )
                {
                    AudioItem current = audioService.getCurrentItem();
                    if ( current != null )
                    {
                        index = newPlaylist.indexOf( current );
                        if ( index == -1 )
                            index = newPlaylist.indexOfUrl( current.url );
                    }
                    else
                    {
                        index = -1;
                    }
                }

                // -1 or any index outside the new playlist leaves the playlist's own current
                // index.
                if ( newPlaylist.isValidIndex( index ) )
                    newPlaylist.setCurrentIndex( index );
            }

            // Copying the state keeps the list's playing or paused marks right after the swap.
            newPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist( newPlaylist );
        audioService.startTrackIndex = 0;
    }

    private boolean cacheFileExists( String fileName )
    {
        // False without a bound cache service or for a null or empty name; otherwise the cache
        // service supplies the path and the file system decides.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File( audioCacheService.getCachedFilePath( fileName ) ).exists();
    }

    //// Audio service connection

    private ServiceConnection audioServiceConnection = new ServiceConnection() 
	{
		// Takes the service from the binder and then reconciles playlists: a non-empty service
		// playlist that is the same as this one is adopted instance and all, while an empty one
		// receives this screen's playlist. Pending auto-play runs afterwards.
		@Override
	    public void onServiceConnected(ComponentName className, IBinder binder) 
	    {
	        audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist check, so the screen matches the service even when no
            // playlist exists yet.
            refreshPlaybackUi();

            if ( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
                startTimeBlink();

			if ( playlist != null && audioService != null )
            {
                Playlist lastPlaylist;

                lastPlaylist = audioService.getPlaylist();

				// A service holding a different non-empty playlist keeps it; the screen then shows
				// this playlist as not playing.
				if ( lastPlaylist != null && lastPlaylist.size() != 0 )
		    	{
                    if ( playlist.isSameAs(lastPlaylist) )
                    {
                        // Sharing the service's instance means the current index and state seen by
                        // the list are the ones the service updates.
                        playlist = lastPlaylist;

                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist( lastPlaylist );
                        }
                    }
		    	}
                else
                {
		        	audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);
		        }

                if ( autoPlayTrack >= 0 )
                {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending )
                {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }

            // The icons are refreshed because getRepeatMode and getPlaylistOrder can now fall back
            // to the service.
            updateShuffleIcon( getPlaylistOrder() );
            updateRepeatIcon( getRepeatMode() );
        }

		@Override
	    public void onServiceDisconnected(ComponentName className) 
	    {
            // Only the bound flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
	    }
	};
	
    //// Cache service connection
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// The shared cache file is selected before this playlist's records are merged into it, and
		// that order must be kept.
		@Override
		public void onServiceConnected( ComponentName className, IBinder binder )
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio426894_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// cacheInfo is dropped along with the connection.
			cacheBound = false;
			// cacheInfo is cleared here together with the flag.
			cacheInfo = null;
		}
	};

    //// User interface

    @Override
    public void onClick(View v)
    {
        if ( v != null)
        {
            switch (v.getId()) {
                // Play hands this playlist to the service and asks it to start at the playlist's
                // current index, or at 0 without a playlist.
                case R.id.play:
                {
                    if (audioService == null) {
                        break;
                    }

                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, Audio426894.this, audioService.getClass());

					intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
					intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);
					startService(intent);

                    {
                        // Analytics event information.

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }
                // Pause and stop only send intents; the screen changes when the service broadcasts
                // its new state.
                case R.id.pause:
                {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio426894.this, audioService.getClass());
						startService(intent);
					}

					break;
                }
                case R.id.stop:
                {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, Audio426894.this, audioService.getClass());
						startService(intent);
					}

					break;
                }
                case R.id.prev:
                {
                    // When the service is not on this playlist, prev and next only move the
                    // playlist's cursor and redraw the list; when it is, audioService is known to
                    // be non-null and the service changes the track.
                    if (!isPlayingThisPlaylist()) {
                        if (playlist != null) {
                            playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }

					Intent intent = new Intent(audioService.getPrevAction(), null, Audio426894.this, audioService.getClass());
					startService(intent);

					break;
                }
                case R.id.next:
                {
                    if (!isPlayingThisPlaylist()) {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }

					Intent intent = new Intent(audioService.getNextAction(), null, Audio426894.this, audioService.getClass());
					startService(intent);

					break;
                }
                case R.id.indicator_shuffle:
                {
                    // Each tap toggles between sequential and shuffle and shows a toast naming the
                    // new mode.
                    if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                    break;
                }
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode mode = getRepeatMode();

                    // Each tap moves to the next repeat mode: OFF, then ONE_TRACK, then
                    // ALL_TRACKS, then back to OFF.
                    switch (mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }

                    break;
                }
            }
        }
    }

    @Override
	public boolean onContextItemSelected(MenuItem menuItem)
    {
		final int id = menuItem.getItemId();
		if (id == -1)
			return super.onContextItemSelected(menuItem);

		AudioItem item;

		// The group id picks the action and the item id carries the track index, as set by
		// buildTrackContextMenu. Items with id -1 were not added there and go to the superclass.
		switch (menuItem.getGroupId())
		{
			case TRACK_INFO_MENU_ID:
            {
				if ( playlist != null )
				{
					// The track is remembered and progress dialog 3 is shown; onPrepareDialog for
					// that dialog starts the metadata fetch.
					item = playlist.get(id);
					if (item != null)
					{
						trackInfoItem = item;
						showDialog(3);
					}
				}
				break;
            }
			case RINGTONE_MENU_ID:
            {
                if ( !ringtoneMenuEnabled )
					break;

                // The write-settings grant is sought first and storage permission second. On API
                // 23 and later without the grant, the settings screen opens and onActivityResult
                // continues the chain.
                if( canWriteSettings() )
                	requestPermissionThenSetSound(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, id);
                else
					requestWriteSettingsThenSetSound( PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, id );

				break;
            }

			case NOTIFICATION_MENU_ID:
            {
                if ( !notificationMenuEnabled )
					break;

                if( canWriteSettings() )
                	requestPermissionThenSetSound(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, id);
                else
					requestWriteSettingsThenSetSound( PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, id );

				break;
            }

			case ALARM_MENU_ID:
            {
                if ( !alarmMenuEnabled )
					break;

                if( canWriteSettings() )
                	requestPermissionThenSetSound(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND, id);
                else
					requestWriteSettingsThenSetSound( PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND, id );

				break;
            }

			case SHARE_MENU_ID:
            {
                if ( !shareMenuEnabled )
					break;

                Intent intent = null;
				
				if ( this.playlist != null )
				{
					item = playlist.get(id);
					if ( item != null )
					{
                        // describeTrack always applies the listening_to format, so the empty check
                        // below only matters if that format can produce empty text.
                        String shareText = describeTrack( item );

						// An empty description falls back to naming the app.
						if ( shareText.length() == 0 )
                            shareText = getString(R.string.listening_to, ResourceText.getLabel( this, appLabelId ));

						// Construct intent and start activity to share track information.
		               
	    		       intent = new Intent( android.content.Intent.ACTION_SEND );
	    		       intent.setType("text/plain");
	    		       intent.putExtra( Intent.EXTRA_TEXT, shareText );
					}
		            else
					{
                    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		       			return true;
					}
				}
				else
				{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	       			return true;
				}

				// intent is non-null whenever this point is reached, since the other paths have
				// already returned.
				if (intent != null)
					startActivity(intent);

				break;
            }
			case DOWNLOAD_AND_PLAY_MENU_ID:
            {
                if ( playlist == null )
                    break;

                item = playlist.get(id);
                // Only remote, non-live tracks can be downloaded.
                if ( item == null || !item.isRemote() || item.source.isLive() )
                    break;

                // Every PendingIntent gets a fresh request code from RequestCodes. PendingIntents
                // that differ only in extras count as the same one, and with flags 0 an earlier
                // one would be reused with its old extras.
                int callbackId = RequestCodes.next();

                String title = item.title;

                // The play request is wrapped in a PendingIntent that the cache service fires once
                // the download ends, and a second PendingIntent for loading the playlist file
                // travels with it as an extra.
                Intent intent = new Intent( "com.bravenix.anak.muslim.lengkap.laguanakislami.audio.action.PLAY", null, this, AudioService.class );
                intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX", id );
                intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0 );
                if (playlist != null)
                    intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_ID", playlist.id );
                intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_MANAGER_PREFIX", Audio426894_PlaylistManager.getPrefix() );
                if ( title != null && !title.isEmpty() )
                    intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TITLE", title );
                Intent loadIntent = Audio426894_PlaylistManager.createLoadIntent(this, "Audio426894_playlist.json");
                intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0 ) );
                PendingIntent pendingIntent = PendingIntent.getService( this, callbackId, intent, 0 );

                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // A bound cache service is called directly; otherwise it is started with an intent
                // carrying the same url, autoplay flag and play callback.
                if (audioCacheService != null) {
                    audioCacheService.downloadItem(item.url, false, true, pendingIntent);
                } else {
                    Intent cacheIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI", item.url);
                    cacheIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(cacheIntent);
                }

                {
                    // Analytics event information.

                    buildEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            }
			case DOWNLOAD_MENU_ID:
            {
                if ( playlist != null )
                {
                    item = playlist.get(id);
					if ( item == null || !item.isRemote() || item.source.isLive() )
						break;
	    			
					// A bound cache service downloads directly; otherwise an intent with autoplay
					// off starts it.
					if ( audioCacheService != null )
					{
						audioCacheService.download(item.url);
					}
					else
					{
                        Intent intent = new Intent( "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					
						intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI", item.url );
						intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY", false );
					
						startService(intent);
					}
                }
				
				break;
            }
			case CANCEL_DOWNLOAD_MENU_ID:
            {
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if ( playlist != null && audioCacheService != null )
                {
                    item = playlist.get(id);
                    if ( item != null )
                        audioCacheService.cancelDownload(item.url);
                }

                break;
            }
			// Both entries play the chosen track the same way.
			case PLAY_TRACK_MENU_ID:
			case GOTO_TRACK_MENU_ID:
            {
                playTrack(id);

                {
                    // Analytics event information.

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
				
				break;
            }
			case PAUSE_PLAYBACK_MENU_ID:
            {
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track.
                if ( audioService == null || playlist == null || (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(id)))
					break;

                audioService.startTrackIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPauseAction(),
		                                  null, Audio426894.this,
				                          audioService.getClass());
                startService(intent);
				
				break;
            }
			case STOP_PLAYBACK_MENU_ID:
            {
                if ( audioService == null || playlist == null || (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(id)))
					break;

                audioService.startTrackIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getStopAction(),
		                                  null, Audio426894.this,
				                          audioService.getClass());
                startService(intent);
				
				break;
            }
			case RESET_POSITION_MENU_ID:
            {
                if ( audioService == null || playlist == null )
                    break;

                boolean changed = false;

                // On the track now playing, the service seeks to the start and the stored progress
                // is reset as well. On any other track only the cache's stored progress is reset,
                // which needs the cache service.
                if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id) )
                {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if ( audioCacheService != null )
                        audioCacheService.setItemProgress(playlist.getUrlAt(id), 0);
                    changed = true;
                }
                else if ( audioCacheService != null )
                {
                    audioCacheService.setItemProgress(playlist.getUrlAt(id), 0);
                    changed = true;
                }

                // The list is redrawn only when something changed, so rows showing progress
                // update.
                if ( changed )
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }

                break;
            }
			case DELETE_CACHE_MENU_ID:
            {
                if ( playlist != null )
				{
                    item = playlist.get(id);
                    if ( item != null )
                    {
                        // A bound cache service deletes directly; otherwise a DELETE intent with
                        // the track url starts it.
                        if ( audioCacheService != null )
                        {
                            audioCacheService.deleteItem(item.url);
                        }
                        else
                        {
                            Intent intent = new Intent( "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI", item.url );
                            startService(intent);
                        }
                    }
				}
				
				break;
            }
			// Group ids not handled here go to the superclass.
			default:
            {
                return super.onContextItemSelected(menuItem);
            }
		}
		
		return true;
	}

    @Override
	public void onBackPressed()
    {
		super.onBackPressed();
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch ( requestCode )
		{
			case REQUEST_WRITE_SETTINGS:
            {
				// Returning from the settings screen continues a pending set-as-sound with the
				// storage step when the grant was given, and drops it otherwise.
				if( canWriteSettings() )
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						requestPermissionThenSetSound(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				
				break;
            }
		}
		
		// The superclass sees every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
    	switch (requestCode) {
        	case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
            {
                // An interrupted request comes back with an empty results array and sets nothing.
                // The track index comes from pendingTrackIndex, because the system returns only
                // the code.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
        		{
        			setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
        		}

            	break;
            }
        	
        	case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
        		{
            		setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
        		}
            	
            	break;
            }
        	
        	case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
        		{
            		setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
        		}
            	
            	break;
            }

        	default:
        	{
        		super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        	}
        }
        
    	// The pending request is cleared after every result, handled or not.
    	pendingRequestCode = -1;
		pendingTrackIndex = -1;
    }

    //// Menu item handling

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate( R.menu.audio_list_options_menu, menu );

        // Share is pinned to the toolbar with an icon, or removed when shareAsAction is false.
        if ( shareAsAction ) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if (item != null) {
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
        } else
			menu.removeItem( R.id.share );

        // The refresh item stays only for playlists that can be refreshed, and a progress request
        // made before the menu existed is shown now.
        if ( refreshNeeded )
        {
			refreshItem = menu.findItem(R.id.refresh);
			if( progressPending )
			{
				showRefreshItem();
			}
        }
        else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false );
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Select the menu subtree corresponding to the current shuffle mode.
	    
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if ( modeItem != null )
		{
			SubMenu subMenu = modeItem.getSubMenu();
			if ( subMenu != null )
			{
                Playlist.ShuffleMode order = getPlaylistOrder();

				int id = (order == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				
				MenuItem mode = subMenu.findItem(id);
				if ( mode != null )
				{
					mode.setChecked(true);
				}
			}
		}

        // Select the menu subtree corresponding to the current repeat mode.
	    
		modeItem = menu.findItem(R.id.repeat_mode);
		if ( modeItem != null )
		{
			SubMenu subMenu = modeItem.getSubMenu();
			if ( subMenu != null )
			{
                Playlist.RepeatMode repeat = getRepeatMode();

				// OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
				// off entry.
				int id = R.id.repeat_mode_off;
				
				switch (repeat)
				{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				
				MenuItem mode = subMenu.findItem(id);
				if ( mode != null )
				{
					mode.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

    //// Handle options menu item selection

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

        boolean processed = true;

		switch (id)
		{

		// No current track is reported here; the entry only shows a toast.
		case R.id.goto_current_track:
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();

            break;

        case R.id.repeat_mode_off:
            // Without a playlist the entry is not processed here and goes to the superclass.
            processed = playlist != null;

			if ( playlist != null )
				setRepeatMode( Playlist.RepeatMode.OFF, null );

            break;

        case R.id.repeat_mode_single:
			processed = playlist != null;

			if ( playlist != null )
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
			
			break;

        case R.id.repeat_mode_all:
			processed = playlist != null;

			if ( playlist != null )
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
			
			break;

        case R.id.shuffle_mode_off:
            // The shuffle entries change the mode silently and still report not processed, so the
            // superclass also sees them.
            processed = false;

            setPlaylistOrder( Playlist.ShuffleMode.SEQUENTIAL, null );

            break;

        case R.id.shuffle_mode_on:
            processed = false;

            setPlaylistOrder( Playlist.ShuffleMode.SHUFFLE, null );

            break;

        case R.id.refresh:
            {
            	// The scroll position is saved before expanding, so restoreScrollPosition finds it
            	// when the expanded list is shown.
            	saveScrollPosition();
            	
            	expandPlaylist();
            	
                {
                    // Analytics event information.
                    
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            	
                break;
            }
		case R.id.stop:
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent(audioService.getStopAction(),
		                                  null, this,
				                          audioService.getClass());
                    startService(intent);
                }
				
				break;
            }

		case R.id.share:
            {
            	// Get text describing the current track, if possible;
            	// otherwise use the selected track of the playlist.

            	String shareText = "";
				
				// The service's title is used unless it is empty or the no_track text, and a
				// shareable url follows after a space; for example, title "X" with url "u" gives
				// the listening_to text for "X", then " u".
				if ( audioService != null && audioService.hasCurrentTrack() )
            	{
					String desc = audioService.getCurrentTitle();
					
					if ( desc != null && desc.length() > 0 && !desc.equals( getString(R.string.no_track) ) )
						shareText = getString(R.string.listening_to, desc );
					
            		AudioItem currentItem = audioService.getCurrentItem();
            		if ( currentItem != null && currentItem.isUrlShareable() )
         	        {
						if ( shareText.length() > 0 )
							shareText = shareText + " ";
						shareText = shareText + currentItem.url;
         	        }
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
                    shareText = describeTrack(playlist.getCurrentItem());
				}
				
				// With nothing to describe, the share names the app instead.
				if ( shareText.length() == 0 )
					shareText = getString(R.string.listening_to, ResourceText.getLabel( this, appLabelId ));
                
        		// Construct intent and start activity to share track information.

	            Intent intent = new Intent( android.content.Intent.ACTION_SEND );
	            intent.setType("text/plain");
	            intent.putExtra( Intent.EXTRA_TEXT, shareText );
	            startActivity(intent);

                break;
            }

		default:
            processed = false;
            
			break;
		}
		
		if ( processed )
			return true;

		return super.onOptionsItemSelected(item);
	}

    private static String buildEventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
	public void onStart()
    {
		super.onStart();

        // The player type is read again each time the activity comes to the front.
        playerType = PodcastPreferences.getPlayerType(this);
		
        // Bind to audio service, if necessary.
        
        if (!serviceBound && !bindRequested)
        {
			// The cache service is bound under the same guard as the audio service, so both
			// bindings begin in the same onStart.
			bindRequested = true;
            Intent intent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.audio.action.START",
	                      null, this,
	            		  AudioService.class);

			intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field, so repeated starts never register twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
        	IntentFilter intentFilter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_SET");
        	
        	intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.ERROR");
        	
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
        	ringtoneReceiver = new SetRingtoneReceiver();
        	
            if ( ringtoneReceiver != null )
                localBroadcastManager.registerReceiver( ringtoneReceiver, intentFilter );
        }

		if ( playlistReceiver == null )
		{
        	IntentFilter filter = new IntentFilter( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	
			playlistReceiver = new PlaylistManagerReceiver();
			
            if ( playlistReceiver != null )
            	localBroadcastManager.registerReceiver( playlistReceiver, filter );
		}

		if ( cacheReceiver == null )
		{
        	IntentFilter filter = new IntentFilter( "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.LOADED" );
			filter.addAction( "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.DOWNLOADED" );
			filter.addAction( "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.DELETED" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver( cacheReceiver, filter );
		}

        // Refreshing now shows the disabled controls until the service connects.
        refreshPlaybackUi();
	}

    /**
     * Nothing happens without a seek bar in the layout. While this playlist plays, the bar, times,
     * title and buttons follow the service; otherwise everything resets to a stopped look and the
     * list redraws.
     */
    private void refreshPlaybackUi()
    {
        // Populate time slider.

        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
			if (audioService != null && isPlayingThisPlaylist())
			{
				// Enable seek bar and set play state based on current progress.

				this.seekBar.setEnabled(true);

				if ( audioService.hasCurrentTrack() )
				{
					// The bar's maximum is the track duration, so progress and position share the
					// service's time units.
					seekBar.setMax( audioService.getDuration() );

					// The title is replaced only when no view is cached, nothing is shown yet, or
					// the no_track text is showing, so a newer broadcast title is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getCurrentTitle());

                    int track_time = audioService.getPosition();
					// -1 means the position is unknown and shows as 0:00.
					if (track_time != -1)
					{
						seekBar.setProgress( track_time );
						setCurrentTimeText( TimeFormat.format( track_time ) );
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// A -1 duration also shows 0:00. While the service plays, onProgress is posted
					// one second later and reposts itself each second.
					int time_total = audioService.getDuration();
					if ( time_total != -1 )
						setTotalTimeText( TimeFormat.format( time_total ) );
					else
						setTotalTimeText( "0:00" );

					// Continue updating progress bar until end of track.

					if ( audioService.isPlaying() )
						seekBar.postDelayed(onProgress, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Enable user input for slider.

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                	@Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // fromUser skips the setProgress calls made by onProgress and the
                        // broadcasts, so only a drag seeks, and only while this playlist plays.
                        if (fromUser && audioService != null) {
							// Set seek position only if playback is active.
							
							if ( isPlayingThisPlaylist() )
								audioService.seekTo( progress );
							
							// Keep current time locked to slider position.
							
							setCurrentTimeText( TimeFormat.format( progress ) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
			
				updatePlayPauseButtons( audioService.isPlaying() );
			}
			else
			{
				// Disable seek bar when this playlist is not playing.

				this.seekBar.setEnabled( false );
				// The list redraws so that no row is marked as playing.
				this.seekBar.setProgress(0);

                updatePlayPauseButtons( false );
                setCurrentTimeText("0:00");
                setTotalTimeText( "0:00" );
                setTitleText( getString( R.string.no_track ) );
                stopTimeBlink();

                RecyclerView.Adapter recycler_adapter = recyclerView.getAdapter();
                if ( recycler_adapter != null )
                    recycler_adapter.notifyDataSetChanged();
            }
		}
    }

    private Runnable onProgress = new Runnable()
    {
		@Override
		public void run()
		{
			// Polling ends once onStop has nulled the seek bar or the service stops playing,
			// because the runnable reposts only while both hold.
			if ( audioService != null )
			{
				if ( seekBar == null )
					return;
				
				int track_time = audioService.getPosition();
				if (track_time != -1)
				{
					seekBar.setProgress( track_time );

					setCurrentTimeText(TimeFormat.format(track_time));
				}
				else
				{
					seekBar.setProgress( track_time );
					setCurrentTimeText("0:00");
				}

                if ( audioService.isPlaying() )
					seekBar.postDelayed(onProgress, 1000);
			}
		}
	};

	private void updatePlayPauseButtons( boolean running )
	{
		// The pause button shows only when the service runs and is playing this playlist.
		if ( running && isPlayingThisPlaylist() )
		{
			running = true;
		}
		else
		{
			running = false;
		}
		
		if ( playButton == null )
            playButton = (ImageButton)findViewById( R.id.play );
		// Exactly one of play and pause is visible whenever both buttons exist.
		if ( playButton != null )
		{
			if ( !running )
			{
				playButton.setVisibility(View.VISIBLE);
			}
			else
			{
				playButton.setVisibility(View.GONE);
			}
		}

        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			if ( !running )
			{
				pauseButton.setVisibility(View.GONE);
			}
			else
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

    private void resetProgress()
    {
        // The seek bar is looked up again when onStop has cleared it.
        if ( seekBar == null )
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ( seekBar != null )
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Registered in onStart for the service's state, position, now-playing, track and error
     * broadcasts; every broadcast is ignored unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
		@Override
        public void onReceive(Context context, Intent intent) 
        {
		    String action = intent.getAction();
			
			if ( !isPlayingThisPlaylist() )
				return;

            if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.STATE_CHANGED".equals(action)) {
                String valueName = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.STATE");

                intent.getIntExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);

                // Switch playback state to match service state.

                switch (AudioService.PlaybackState.valueOf(valueName)) {
                    // Preparing already shows the pause button and a zero position, so the screen
                    // reacts before sound starts.
                    case Preparing: {
                        if (audioService != null)
                            setTitleText( audioService.getCurrentTitle() );

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Stopped: {
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // On stop the title is blanked only when it shows real text, so the
                        // no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");

                        break;
                    }

                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        startTimeBlink();

                        break;
                    }

                    default:
                        break;
                }

                // The list redraws after every state change so the row marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar based on broadcast value.

                if (seekBar != null) {
                    // The seek position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update title text based on broadcast value.

                String nowPlayingText = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty one is blanked when the service is
                // stopped and the title already shows real text.
                if (nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTitleText(nowPlayingText);
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.ERROR".equals(action)) {
                // Update title text based on broadcast value.

                String message = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
		}
	}

    //// Title text handling
    
    private void setTitleText( final String text )
    {
		// statusText is recorded even when the view cannot be found, so it is still saved across
		// recreation.
		statusText = text;
		
    	if ( trackTitleView == null )
            trackTitleView = (TextView)findViewById( R.id.track_title );
    	if ( trackTitleView != null )
    		trackTitleView.setText(text);
	 }

    /**
     * The Blinker calls this runnable while started; each call applies timeBlinkVisible and then
     * flips it.
     */
    private Blinker timeBlinker = new Blinker(new Runnable()
    {
		@Override
		public void run()
		{
            // Toggle the current time text while paused.
			
			if ( timeCurrentView != null )
			{
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

    private void startTimeBlink()
    {
        // Started while this playlist is paused, from the receivers and from onServiceConnected.
        if ( timeBlinker != null )
            timeBlinker.start();
    }
    
    private void stopTimeBlink()
    {
        if ( timeBlinker == null )
        	return;
        
        // Nothing is stopped until timeCurrentView has been looked up; until then the blink
        // runnable has no view to toggle either.
        if ( timeCurrentView == null )
			return;
        
		timeBlinker.stop();
		// The view is made visible again because a tick may have left it hidden.
		timeCurrentView.setVisibility( View.VISIBLE );
	}
    
    //// Time slider text handling

    private void setCurrentTimeText( final String text )
    {
		// Both time setters look up their view only while the field is null.
		if ( timeCurrentView == null )
            timeCurrentView = (TextView)findViewById( R.id.time_current );
		if ( timeCurrentView != null )
			timeCurrentView.setText( text );
	}
    
    private void setTotalTimeText( final String text )
    {
		if ( timeTotalView == null )
            timeTotalView = (TextView)findViewById( R.id.time_total );
    	if ( timeTotalView != null )
    		timeTotalView.setText(text);
	}

    //// Save stage

    @Override
	public void onStop()
	{
		// Undoes onStart step by step: the playlist is saved, the sync is cancelled, both services
		// are unbound and the four receivers are unregistered.
		super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding.
        if ( playlistExpandable && !Audio426894_PlaylistManager.isSavingOrExpanding(this) )
            savePlaylist();

		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding also covers a bind still waiting for its connection, which is why
		// bindRequested counts here.
		if ( serviceBound || bindRequested )
		{
			unbindService(audioServiceConnection);

			serviceBound = false;
			bindRequested = false;
		}

		if ( cacheBound )
		{
			unbindService(cacheServiceConnection);

			cacheBound = false;
		}

		if( audioServiceReceiver != null )
        {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

		if ( ringtoneReceiver != null )
		{
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );

            ringtoneReceiver = null;
		}

		if ( playlistReceiver != null )
		{
            localBroadcastManager.unregisterReceiver( playlistReceiver );

            playlistReceiver = null;
		}

		if ( cacheReceiver != null )
		{
            localBroadcastManager.unregisterReceiver( cacheReceiver );

            cacheReceiver = null;
		}

		// The cached views are dropped so they are looked up again, and a null seekBar stops
		// onProgress.
		trackTitleView = null;

		this.seekBar = null;
		
		// The progress state is reset, since refreshItem may belong to a menu that is rebuilt.
		hideRefreshItem();
	}

    @Override
	public void onResume()
	{
		super.onResume();
	}

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so leaving for any reason keeps the place.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onDestroy()
    {
        // The metadata task is cancelled and the blinker stopped, so neither touches this activity
        // after it is destroyed.
        if ( trackInfoLoader != null )
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        timeBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The keys written here are the ones onCreate reads back.
		if ( trackInfoItem != null )
			outState.putParcelable( "GettingTrackInfo", trackInfoItem );

		outState.putString( "LastBad7Html", lastBadHtml );

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo );

		// The scroll offset is read from the dialog only while it shows; otherwise the key is not
		// written and onCreate reads 0.
		if ( showingTrackInfo )
		{
			if ( trackInfoView != null )
			{
				View scrollView = trackInfoView.findViewById( R.id.scrollview );
				if ( scrollView != null )
				{
					this.trackInfoScrollY = scrollView.getScrollY();
					outState.putInt( "TrackInfoScrollY", this.trackInfoScrollY );
				}
			}
		}
		
		outState.putString( "TrackInfoTitle", this.trackInfoTitle );
		outState.putString( "TrackInfoAlbum", this.trackInfoAlbum );
		outState.putString( "TrackInfoArtist", this.trackInfoArtist );
		outState.putString( "TrackInfoYear", this.trackInfoYear );
		outState.putString( "TrackInfoShoutcast", this.trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", this.trackInfoDescription );

        // Refresh progress, the refresh flag and the expandable flag survive recreation so the
        // menu can be rebuilt the same way.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean( "NeedRefreshAction", refreshNeeded );

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState( Bundle inState )
	{
		super.onRestoreInstanceState(inState);
	}

    //// Toolbar theme handling

    @Override
    protected void onToolbarSwatchReady( int primaryColor, int titleColor )
    {
		// A primaryColor of -1 leaves the controls' background as it is, while the title color is
		// applied in every case.
		if ( primaryColor != -1 )
		{
			this.toolbarColor = primaryColor;

			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if ( linearLayout != null )
				linearLayout.setBackgroundColor( this.toolbarColor );
		}

        applyToolbarTheme(titleColor );
    }

    private void showRefreshItem()
    {
		// With a menu item, its action view is expanded at once; without one, the request waits in
		// progressPending until onCreateOptionsMenu runs.
		if ( refreshItem != null )
        {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
			progressPending = false;
        }
		else
        {
        	progressPending = true;
        }
    }
    
    private void hideRefreshItem()
    {
    	// The flag is cleared even without a menu item, so a waiting request is cancelled too.
    	if ( refreshItem != null )
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );

		progressPending = false;
    }

    private void applyToolbarTheme( int color )
    {
        // -1 takes the primary text color of the toolbar theme; when the theme attribute is
        // missing, primaryColor keeps its previous value.
        if ( color == -1 )
        {
            int resourceId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if (resourceId != 0)
            {
                color = ThemeUtils.primaryTextColor( ThemeUtils.themedContext( this, resourceId ) );
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        // The accent is a dimmed form of the primary color when the toolbar theme exists, and
        // equals it otherwise.
        accentColor = primaryColor;

        int resourceId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( resourceId != 0 )
            accentColor = ThemeUtils.dimmedColor( ThemeUtils.themedContext( this, resourceId ), primaryColor );

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if ( imageView != null )
			imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if ( imageView != null )
			imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if ( textView != null )
			textView.setTextColor( primaryColor );

        textView = (TextView)findViewById(R.id.time_current);
        if ( textView != null )
			textView.setTextColor( primaryColor );
		
		imageView = (ImageView)findViewById(R.id.prev);
        if ( imageView != null )
			imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView)findViewById(R.id.next);
        if ( imageView != null )
			imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start with the dimmed accent, so they look inactive until their
		// update methods tint an active mode.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if ( imageView != null )
			imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if ( imageView != null )
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if ( textView != null )
			textView.setTextColor( primaryColor );
    }

    private void updateShuffleIcon( Playlist.ShuffleMode mode )
    {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( imageView != null )
        {
        	// Shuffle on is tinted with the primary color and shuffle off with the dimmed accent.
        	switch ( mode )
			{
    		case SEQUENTIAL:
            {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
            }
            case SHUFFLE:
            {
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
            }
            default:
            {
    			imageView.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN);
    			break;
            }
			}
        }
    }

    private void updateRepeatIcon( Playlist.RepeatMode mode )
    {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if ( imageView != null )
        {
        	// ONE_TRACK switches to the repeat-one icon, and both ONE_TRACK and ALL_TRACKS end
        	// tinted with the primary color, while OFF uses the dimmed accent.
        	switch ( mode )
			{
            case OFF:  
            {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN);
				break;
            }
            case ONE_TRACK:
            {
				imageView.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);
				break;
            }
            case ALL_TRACKS:
            {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);
				break;
            }
            default:
            {
    			imageView.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
    			break;
            }
			}
        }
    }

	// Set shuffle mode in button UI and preferences.  Show a Toast if doing this responsively.
	
	private void setPlaylistOrder( Playlist.ShuffleMode order, String message )
	{
		// Changing the order of the shown playlist also reshuffles it when shuffle is chosen.
		if ( playlist != null )
		{
			playlist.shuffleMode = order;
			
			if ( order == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}
		
		Playlist audioServicePlaylist = null;
		
		if ( audioService != null )
			audioServicePlaylist = audioService.getPlaylist();

        if ( audioServicePlaylist != null )
        {
        	audioServicePlaylist.shuffleMode = order;

            if ( order == Playlist.ShuffleMode.SHUFFLE )
			{
				if ( playlist != null )
				{
					// The service's playlist is reshuffled only when it is a different instance,
					// so a shared instance is not shuffled twice.
					if ( !audioServicePlaylist.isSameInstance( playlist ) )
						audioServicePlaylist.shuffle();
				}
				else
					audioServicePlaylist.shuffle();
			}
        }
		
		updateShuffleIcon( order );
		
		// The mode is persisted, and getPlaylistOrder reads it before anything else. A null message,
		// as from the options menu, changes the mode silently.
		SharedPreferences prefs = getAudioPreferences();
		if ( prefs != null )
		{
			// Store the new shuffle mode in SharedPreferences.

			SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null )
			{

				edit.putString( PREF_PLAYLIST_MODE, order.name() );

				edit.commit();
			}
		}
		
		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}
	
	// Set repeat mode in button UI and preferences.  Show a Toast if doing this responsively.
	
	private void setRepeatMode( Playlist.RepeatMode repeat, String message )
	{
		// The mode is pushed to the service, the playlist, the icon and the preferences in turn,
		// so a later getRepeatMode reads the same value.
		if ( audioService != null )
			audioService.setRepeatMode( repeat );
		
		if ( playlist != null )
			playlist.repeatMode = repeat;
		
		updateRepeatIcon( repeat );

		SharedPreferences prefs = getAudioPreferences();
		if ( prefs != null )
		{
			// Store the new repeat mode in SharedPreferences.

			SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null )
			{

				edit.putString( PREF_REPEAT_MODE, repeat.name() );

				edit.commit();
			}
		}
		
		// A null message, as from the options menu, changes the mode without a toast.
		if ( message != null && message.length() > 0 )
			showToast( message );
	}
	
	// Show a Toast immediately, replacing any previous toast.
	
	private void showToast( String message )
	{
		// Null or empty messages show nothing.
		if ( message == null || message.length() == 0 )
			return;
		
		if ( toast == null )
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		if ( toast != null )
		{
			toast.setText(message);
			toast.show();
		}
	}

    //// Content view handling

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }  

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio426894_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared checker for the "material" parent.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is reloaded into the same layout onCreate used.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Overridden with an empty body, so the superclass's handling does not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

	//// Set as sound handling

	private void setAsSound( int index, int ringtoneType )
	{
		// The checks run in order, each with its own toast: storage mounted, a playlist, an item
		// at the index, not a live stream, and for ringtones a device that can take calls. The
		// work then goes to SetRingtoneService.
		if ( !isExternalStorageMounted() )
		{
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType) ), Toast.LENGTH_LONG).show();

            return;
		}
		
		if ( this.playlist == null )
		{
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}
		
		AudioItem item = null;

        if ( playlist.isValidIndex(index) )
            item = playlist.get(index);
        if ( item == null )
		{
			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			return;
		}

		if ( item.source.isLive() )
        {
            Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType) ), Toast.LENGTH_LONG).show();
			return;
        }

		// Ringtones need a phone; notification and alarm sounds do not.
		if ( !isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
		{
			Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
			return;
		}

        // The service gets the item, the playlist folder and the ringtone type, and reports back
        // through broadcasts that SetRingtoneReceiver listens for.
        Intent intent = new Intent(this, SetRingtoneService.class);

		intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
	}

	/** Get a human-readable description of the specified ringtone type.
	 * 
	 * @param ringtoneType	A value from {@link android.media.RingtoneManager} that corresponds to the sound type.
	 * @return				The string describing the specified ringtone type.
	 */
	private String getSoundTypeName( int ringtoneType )
	{
		// Any value other than these three throws IllegalArgumentException; setAsSound only passes
		// these three.
		switch ( ringtoneType )
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
			
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
	}

    //// Playlist refresh handling

    private void expandPlaylist()
    {
        // An empty playlist carrying the name, modes and id is handed to the manager first. The
        // EXPAND request then names the four resource arrays and asks for the result to be saved,
        // and the manager answers with PLAYLIST_EXPANDED.
        Intent intent = new Intent( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio426894_PlaylistManager.class );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio426894/playlist_6";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio426894_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILES_RES_ID", R.array.Audio426894_track_files );
        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio426894_track_titles );
        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio426894_track_descriptions );
        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio426894_track_types );

		intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME", "Audio426894_playlist.json" );
        intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService(intent);

        // The refresh progress shows until the EXPANDED or ERROR broadcast hides it.
        showRefreshItem();
    }

    @Override
	public Object onRetainCustomNonConfigurationInstance()
	{
        // retainingInstance marks a configuration change in progress; onPause clears it.
        retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

    private void savePlaylist()
    {
        Intent intent = new Intent( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426894.PlaylistManager.action.SAVE", null, this, Audio426894_PlaylistManager.class );
        intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME", "Audio426894_playlist.json" );

        // The manager saves whatever playlist it holds, so the current one is handed over before
        // the SAVE request; its SAVED answer needs no action.
        Audio426894_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    //// Automatic playlist expansion

    @Override
	protected void onRestart()
	{
		// Returning to an expandable playlist re-expands it when the manager's status is EXPANDED,
		// or reloads the saved file with a one-day max age when it is SAVED; any other status
		// leaves it alone.
		super.onRestart();

        if ( playlistExpandable )
        {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio426894_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }

            if ( status == PlaylistStatus.SAVED )
                startPlaylistLoad( DateUtils.DAY_IN_MILLIS );
        }
	}

    //// Dialog display handling

    @Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows the track info and dialog 3 the loading progress. Managed dialogs are
		// created once per id, so removeDialog(3) is what lets a new progress dialog appear later.
		Dialog dialog;
		
		switch ( id )
		{
		case 2:  // track info dialog
            {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder( Audio426894.this )
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing with OK clears the flag, so recreation does not bring the
                            // dialog back.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
                    } );

                dialog = builder.create();

				break;
            }
			case 3:  // Get track info dialog
            {
            	ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds a new one.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);

                            trackInfoLoader = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                break;
            }
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
    
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
    	// This runs on every showDialog call: for id 2 it fills the views from the stored strings,
    	// and for id 3 it starts the metadata fetch.
    	super.onPrepareDialog( id, dialog );

        if ( id == 2 )
		{
			if ( showingTrackInfo && trackInfoView != null )
			{
				TextView titleText;
				String value;
				
				titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if ( titleText != null )
				{
					value = this.trackInfoTitle;
					if ( value != null && value.length() > 0 )
						titleText.setText( value );
					else
						titleText.setText( getString(R.string.track_has_no_title) );
				}

                // Heading, divider line and text are shown or hidden together, so a missing value
                // leaves no empty section.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				value = this.trackInfoArtist;
				if ( value != null && value.length() > 0 )
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.VISIBLE );
					if ( artistLine != null )
						artistLine.setVisibility( View.VISIBLE );
					if ( artistText != null )
					{
						artistText.setText(value);
						artistText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.GONE );
					if ( artistLine != null )
						artistLine.setVisibility( View.GONE );
					if ( artistText != null )
						artistText.setVisibility(View.GONE);
				}

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				value = this.trackInfoAlbum;
				if ( value != null && value.length() > 0 )
				{
					if ( albumHeading != null )
						albumHeading.setVisibility( View.VISIBLE );
					if ( albumLine != null )
						albumLine.setVisibility( View.VISIBLE );
					if ( albumText != null )
					{
						albumText.setText(value);
						albumText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( albumHeading != null )
						albumHeading.setVisibility( View.GONE );
					if ( albumLine != null )
						albumLine.setVisibility( View.GONE );
					if ( albumText != null )
						albumText.setVisibility(View.GONE);
				}

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				value = this.trackInfoYear;
				if ( value != null && value.length() > 0 )
				{
					if ( yearHeading != null )
						yearHeading.setVisibility( View.VISIBLE );
					if ( yearLine != null )
						yearLine.setVisibility( View.VISIBLE );
					if ( yearText != null )
					{
						yearText.setText(value);
						yearText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( yearHeading != null )
						yearHeading.setVisibility( View.GONE );
					if ( yearLine != null )
						yearLine.setVisibility( View.GONE );
					if ( yearText != null )
						yearText.setVisibility(View.GONE);
				}

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				value = this.trackInfoShoutcast;
				if ( value != null && value.length() > 0 )
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.VISIBLE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.VISIBLE );
					if ( shoutcastText != null )
					{
						shoutcastText.setText(value);
						shoutcastText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.GONE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.GONE );
					if ( shoutcastText != null )
						shoutcastText.setVisibility(View.GONE);
				}

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				value = this.trackInfoDescription;
				if ( value != null && value.length() > 0 )
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.VISIBLE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.VISIBLE );
					if ( descriptionText != null )
					{
						descriptionText.setText(value);
						descriptionText.setVisibility( View.VISIBLE );

						// The scroll is posted so it runs after layout, when the scroll view knows
						// its content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null )
						{
							scrollView.post( new Runnable() { 
								@Override
								public void run() {
									scrollView.scrollTo( 0, trackInfoScrollY );
								}});
						}
					}
				}
				else
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.GONE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.GONE );
					if ( descriptionText != null )
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if ( id == 3 )
		{
			final AudioItem item = this.trackInfoItem;
			if ( item != null )
			{
				boolean liveStream = item.source.isLive();

				// A live stream's page is fetched unless it already gave no metadata; a known bad
				// url goes straight to showing empty info.
				if ( liveStream )
				{
					if ( hasNewHtml( item.url ) )
					{
						this.trackInfoItem = item;

						Downloader.DownloadListener listener = new Downloader.DownloadListener()
                        {
							@Override
							public void onTrackInfo( TrackInfo2 info )
							{
								// Remember a page without metadata so it is not fetched again.
								if ( info == null || info == TrackInfo2.empty() )
								{
									lastBadHtml = item.url;
								}
								showTrackInfo( item, info );
							}

							@Override
							public void onError( String url, int code )
							{
								// A failed fetch shows the dialog with empty info. The empty
								// result that follows in onTrackInfo records the url in lastBadHtml.
								showTrackInfo( item, TrackInfo2.empty() );
							}
						};

						Downloader loader = new Downloader(listener);

						this.trackInfoLoader = loader;

						loader.execute( new String[] { item.url } );
					}
					else
					{
						showTrackInfo( item, TrackInfo2.empty() );
					}
				}
				else
				{
					this.trackInfoItem = item;

					// A bundled asset is read from the playlist's folder; for example, folder
					// "audio" and url "a.mp3" open "audio/a.mp3".
					if ( item.isAsset() )
					{
						AssetMetadataTask loader = new AssetMetadataTask(new Audio426894FileCallback(this, item));
						
						this.trackInfoLoader = loader;

						try
						{
							String fullName = item.url;
							String folderName = playlist.folder;
							if ( folderName != null && !"".equals( folderName ) )
							{
								fullName = folderName + "/" + fullName;
							}
							
							AssetFileDescriptor assetFile = getAssets().openFd(fullName);
							loader.execute(new AssetFileDescriptor[] { assetFile });
						}
						catch (IOException e)
                        {
							// When the asset cannot be opened, the load state is cleared and empty
							// info is shown on a later pass of the message loop.
							e.printStackTrace();

							this.trackInfoLoader = null;
							this.trackInfoItem = null;

							if ( handler == null )
								return;

							handler.post( new Runnable() { 
								@Override
								public void run()
								{
									showTrackInfo( item, TrackInfo2.empty() );
								}});
                        }
					}
					else
					{
						// Any other non-live track has its metadata fetched from its url.
						HtmlFetchTask loader = new HtmlFetchTask(new Audio426894FileCallback(this, item));

						this.trackInfoLoader = loader;

						loader.execute( new String[] { item.url } );
					}
				}
			}
			else
			{
	            // No item is pending, for example after a cancel, so the progress dialog is
	            // removed on the next loop pass and a toast says so.
	            if ( handler == null )
	            	return;
	            
	            // With no item pending, for example after a cancel, the posted runnable takes
	            // over.
	            handler.post( new Audio426894NoItemRunnable(this) );
			}
		}
    }

    /** Clears the finished metadata load (the first step of showTrackInfo). */
    void clearTrackInfoLoader()
    {
        this.trackInfoLoader = null;
    }

    /** A new track info dialog starts at the top. */
    void resetTrackInfoScroll()
    {
        this.trackInfoScrollY = 0;
    }

    /** No item is waiting for its track info any more. */
    void clearTrackInfoItem()
    {
        this.trackInfoItem = null;
    }

    void showTrackInfo( final AudioItem item, final TrackInfo2 info )
    {
		// The load state is cleared at once; the dialog work is posted, so it always runs on the
		// handler's thread whatever thread calls this.
		this.trackInfoLoader = null;
		this.trackInfoItem = null;
		
		if ( handler == null )
			return;
		
		handler.post( new Runnable() { 
			@Override
			public void run()
			{
				// The progress dialog is removed before the info dialog opens.
				removeDialog(3);
				
				String shoutCast = "";
				if ( info != null && info != TrackInfo2.empty() )
				{
					String separator = System.getProperty("line.separator");

					// A current song is added below the title after a blank line; for example,
					// title "X" and song "Y" give X, a blank line, then Y.
					if ( info.getCurrentSong().length() > 0 )
						trackInfoTitle = item.title + separator + separator + info.getCurrentSong();
					else
						trackInfoTitle = item.title;

					// A non-zero stream status reads as online; the listener counts and bitrate
					// follow on their own lines.
					shoutCast = getString( info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline );

					shoutCast += separator + getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners );
					shoutCast += separator + getString( R.string.metadata_peak_listeners, info.peakListeners );
					shoutCast += separator + getString( R.string.metadata_max_listeners, info.maxListeners );
					shoutCast += separator + getString( R.string.metadata_bitrate, info.bitrate );
				}
				else
				{
					trackInfoTitle = item.title;
				}
				
				trackInfoShoutcast = shoutCast;
				// This path fills only the title, the stream stats and the description; artist,
				// album and year are cleared.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";

				trackInfoDescription = item.description;

				// The new dialog starts at the top.
				trackInfoScrollY = 0;
                showingTrackInfo = true;
                
                showDialog(2);
				
				hasNewHtml( item.url );
			}});
    }

    //// Ringtone broadcast receiver

    public class SetRingtoneReceiver extends BroadcastReceiver 
    {
		@Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();

            if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
            }
            else if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.ERROR".equals(action) )
            {
            }
        }
	}

    //// External storage
    
    private static boolean isExternalStorageMounted()
	{
        // Only MEDIA_MOUNTED counts, so read-only storage is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPhoneDevice()
    {
		// Without a TelephonyManager the device is treated as a phone, and the ringtone entry
		// stays.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		if ( telephonyManager == null )
			return true;
		
        // Devices without a phone type cannot receive calls.

		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    //// Cache state synchronization

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The owning activity, set before execute; every field the task reads goes through it.
         */
        Audio426894 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Walks the playlist and brings each cache record into line with the files on disk and
            // with playback. It returns whether anything changed, so onPostExecute knows to
            // redraw, and it checks isCancelled before each track.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ( currentPlaylist != null && activity.audioCacheService != null )
            {
                // Storage and network are sampled once, so every track in one pass is judged by
                // the same values.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isConnected();
                if ( activity.audioService != null )
                {
                    boolean playingThis = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    // isCurrent is only read together with playingThis below, so its value matters
                    // only while the service plays this playlist.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for ( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem track = activity.playlist.get( i );
                        if ( track == null )
                            continue;

                        String uri = track.url;
                        boolean isCurrent = track.sameAs( current );
                        if ( activity.audioCacheService.containsItem( uri ) )
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                            // A record marked as cached loses its flag when storage is missing or
                            // its file is gone.
                            if ( cacheItem.cached )
                            {
                                if ( !(storageAvailable && activity.cacheFileExists( cacheItem.fileName )) )
                                {
                                    activity.audioCacheService.setItemFlag( uri, false );
                                    changed = true;
                                }
                            }
                            else if ( cacheItem.status == CacheItem.CacheState.DOWNLOADED )
                            {
                                if ( storageAvailable && activity.cacheFileExists( cacheItem.fileName ) )
                                    activity.audioCacheService.setItemFlag( uri, true );
                                else
                                    activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.status;
                            // Queued remote, non-live tracks resume downloading once a network is
                            // available, and tracks left as playing or streaming that are not the
                            // current one become STOPPED.
                            if ( networkAvailable && state == CacheItem.CacheState.QUEUED )
                            {
                                if ( track.isRemote() && !track.source.isLive() )
                                    activity.audioCacheService.download( track.url );
                            }
                            else if ( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent) )
                            {
                                activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED );
                                changed = true;
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused, and no change in any other state.
                        if ( playingThis && isCurrent )
                        {
                            CacheItem.CacheState newState;
                            if ( activity.audioService.isPlaying() )
                            {
                                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if ( !activity.audioService.isPaused() )
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus( uri, newState );
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without an audio service only the cached flags and downloaded records are
                    // reconciled, with the same rules as above.
                    int count = activity.playlist.size();
                    for ( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem track = activity.playlist.get( i );
                        if ( track == null )
                            continue;

                        String uri = track.url;
                        if ( !activity.audioCacheService.containsItem( uri ) )
                            continue;

                        CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                        if ( cacheItem.cached )
                        {
                            if ( storageAvailable && activity.cacheFileExists( cacheItem.fileName ) )
                                continue;
                            activity.audioCacheService.setItemFlag( uri, false );
                        }
                        else
                        {
                            if ( cacheItem.status != CacheItem.CacheState.DOWNLOADED )
                                continue;
                            if ( storageAvailable && activity.cacheFileExists( cacheItem.fileName ) )
                                activity.audioCacheService.setItemFlag( uri, true );
                            else
                                activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The list redraws only when the task finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if ( !isCancelled() && changed && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
