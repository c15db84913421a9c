/*
 * Shows a list of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService keeps
 * track of downloaded copies. The track list is built straight from resource arrays or, when those
 * resources make it expandable, loaded or expanded by Audio426866_PlaylistManager, which hands the
 * result back through its static current playlist plus a local broadcast. onCreate prepares the
 * views and starts the playlist, onStart binds both services and registers four local broadcast
 * receivers, and onStop saves, unbinds and unregisters them again. Shuffle and repeat choices are
 * kept in shared preferences and pushed to both the activity's playlist and the service's
 * playlist. A per-track context menu can set a track as ringtone, notification or alarm sound once
 * the needed permissions are granted, share it, show its metadata in a dialog, and manage its
 * download.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Activity to display the audio track list.
 */
public class Audio426866 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Routes the playlist manager's broadcasts. A loaded or expanded list replaces the activity's
     * playlist. A NOT_LOADED result starts an expansion from the resource arrays, whose outcome
     * comes back here as PLAYLIST_EXPANDED. PLAYLIST_SAVED needs no work. An ERROR status of
     * ERROR_EXPANDING stops the refresh progress indicator. The new list is not read from the
     * intent but from Audio426866_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // check for intended action
            String action = intent.getAction();
            // Loaded branch. A saved list arrived, so it is adopted with the user's current
            // shuffle and repeat modes and matched against what the service is playing. It is then
            // shown and written back through savePlaylist. If the static holder returns null,
            // nothing in this branch changes.
            if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Because && binds tighter than ||, this reads !(serviceMissing || (serviceHasList
                // && serviceListDiffers)). It is true when the service is bound and holds either
                // no list or the same list as the activity. It is computed before playlist is
                // replaced, so it compares against the old list. Example: a bound service with no
                // playlist gives true, and the new list is handed over below. A service holding a
                // different list gives false, so that playback is left alone.
                boolean addToService =
                    !( audioService == null  ||  ( audioService.getPlaylist() != null )  &&
                    !audioService.getPlaylist().isSameAs( playlist ) );
                // Both modes are resolved before playlist is reassigned. The saved preferences
                // normally decide them; the old playlist and the service are consulted only when
                // no preferences object is available.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio426866_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // When the service is playing the same list, this copies the service's current
                    // index and playback state into the new list, then gives the list to the
                    // service. When the service holds a different list, the method returns without
                    // handing anything over.
                    applyPlaylistToService( playlist );
                    refreshList();
                    updateShuffleIcon( resolveShuffleMode() );
                    updateRepeatIcon( resolveRepeatMode() );
                    // Writes the loaded list back through the manager. The resulting
                    // PLAYLIST_SAVED broadcast is ignored by this receiver.
                    savePlaylist();
                    if ( addToService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startTrackIndex = 0;
                    }
                    updatePlayerUi();

                    // blink the time display while paused
                    if ( ( audioService != null ) && isCurrentPlaylistPlaying() )
                    {
                        // A paused track on this list makes the current time flash through
                        // blinkController, as the audio receiver's Paused case does.
                        if ( audioService.getState() == AudioService.PlaybackState.Paused )
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // expand playlist
                expandPlaylist();
            }
            else if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Expanded branch. It works like the loaded branch, with two differences: it does
                // not save, because expandPlaylist already asks the manager to save after
                // expanding, and it does not refresh the player UI. hideRefreshAction runs even
                // when no list was delivered, so the progress indicator stops either way.
                boolean addToService =
                    !( audioService == null  ||  ( audioService.getPlaylist() != null )  &&
                    !audioService.getPlaylist().isSameAs( playlist ) );
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio426866_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService( playlist );
                    refreshList();
                    updateShuffleIcon( resolveShuffleMode() );
                    updateRepeatIcon( resolveRepeatMode() );
                    if ( addToService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startTrackIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
                // nothing to do
            }
            else if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // check error status
                String statusStr = intent.getStringExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.STATUS" );
                // The status extra holds an enum constant name, and PlaylistStatus.valueOf throws
                // IllegalArgumentException for any other text. A missing extra is ignored.
                if ( statusStr != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusStr );
                    switch ( status )
                    {
                        // Only a failed expansion has visible state to undo here: the refresh
                        // progress started by expandPlaylist.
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
     * Receives the SetRingtoneService outcome broadcasts registered in onStart. Neither a success
     * nor an error changes anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // check for intended action
            String action = intent.getAction();
            if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                // nothing to do
            }
            else if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.ERROR".equals( action ) )
            {
                // nothing to do
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed type label handed to the superclass's analytics.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Uses the same string resource as the toolbar title set in onCreate.
        return getString( R.string.Audio426866_activity_title );
    }

    /**
     * Receiver for broadcasts sent by the {@code AudioCacheService}
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Any LOADED, DOWNLOADED or DELETED cache broadcast (see the filter in onStart) starts a
         * fresh CacheSyncTask, cancelling a running one first. The task's loops check isCancelled,
         * and AsyncTask does not call onPostExecute for a cancelled task, so only the newest run
         * refreshes the list.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            if ( cacheTask != null )
            {
                cacheTask.cancel( true );
            }
            cacheTask = new CacheSyncTask();
            // The task reads the activity's playlist and both services through this reference, so
            // it must be set before execute.
            cacheTask.activity = Audio426866.this;
            cacheTask.execute();
        }
    }

    private static boolean firstLaunch = true;

    /**
     * Decides whether the parent activity is reachable for the current theme.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The application's shared preferences.
     */
    private static final String SHARED_PREFS_NAME = "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioActivity";

    /**
     * The sole instance of the {@code Toast} we use to inform the user.
     */
    private Toast toast = null;

    /**
     * Text view for the track's title.
     */
    private TextView titleView;

    /**
     * Text view holding the current time display.
     */
    private TextView currentTimeView;

    /**
     * Text view holding the total time display.
     */
    private TextView totalTimeView;

    /**
     * The seek bar showing the playback position in the track.
     */
    private SeekBar seekBar;

    /**
     * The button that begins audio playback of the track.
     */
    private ImageButton playButton;

    /**
     * The button that pauses audio playback of the track.
     */
    private ImageButton pauseButton;

    /**
     * Our list of tracks.
     */
    private Playlist playlist;

    /**
     * The recycler holding the list of tracks.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager for our recycler.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The status text to display in the title field.
     */
    private String statusText;

    /**
     * Value passed to {@code ResourceText} when building the default share text.
     */
    int appLabelId = -1;

    /**
     * Tint for the main music control icons and texts.
     */
    private int primaryTint = 0xDFFFFFFF;

    /**
     * Tint for the shuffle and repeat indicators when they are off.
     */
    private int secondaryTint = 0xDFFFFFFF;

    /**
     * The selected type of player for playing the playlist.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The bound audio service.
     */
    private AudioService audioService;

    /**
     * Binder object for our local connection to the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on the main thread once a bindService call connects. After storing the service it
        // syncs the UI, then reconciles the two playlists. An equal list on the service replaces
        // the activity's copy so both share one object. An empty or missing service list is
        // replaced by the activity's list. Any pending autoplay runs last, once the service has
        // the list.
        @Override
        public void onServiceConnected( ComponentName className, IBinder binder )
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            // blink the time display while paused
            if ( ( audioService != null ) && isCurrentPlaylistPlaying() )
            {
                if ( audioService.getState() == AudioService.PlaybackState.Paused )
                {
                    startBlinking();
                }
            }

            if ( ( playlist != null )  &&  ( audioService != null ) )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null  &&  servicePlaylist.size() != 0 )
                {
                    // An equal list already on the service wins: the activity and the adapter
                    // adopt the service's object, so index and state changes made by the service
                    // appear directly in the rows. A service holding a different non-empty list is
                    // left untouched.
                    if ( playlist.isSameAs( servicePlaylist ) )
                    {
                        playlist = servicePlaylist;
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart( false );
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                }
                else
                {
                    // The service has no usable list yet, so the activity's list is handed over
                    // with auto start switched off.
                    audioService.setPlaylist( playlist );
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart( false );
                }

                // AutoPlayTrack comes from the launching intent in onCreate, where -1 means none.
                // It is played once and cleared here so a later reconnect does not play it again.
                // refreshList clears it the same way when the list arrives after the service.
                if ( autoPlayTrack >= 0 )
                {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending )
                {
                    // A pending autoplay with no specific track starts the first one.
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }
            // The icons are updated even when no playlist exists yet, using the stored
            // preferences.
            updateShuffleIcon( resolveShuffleMode() );
            updateRepeatIcon( resolveRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Service for managing the download cache.
     */
    private AudioCacheService audioCacheService;

    /**
     * Indicates whether the app's {@code AudioCacheService} is bound to the activity's class.
     */
    private boolean cacheBound;

    /**
     * Binder object for our local connection to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder binder )
        {
            // Same binder pattern as the player connection: the service object is taken from the
            // binder's serviceRef.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // selectCache picks DEFAULT_CACHE first, then loadAndMerge merges this activity's own
            // cache data file into that selection.
            audioCacheService.selectCache( DEFAULT_CACHE );
            audioCacheService.loadAndMerge( "Audio426866_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            cacheBound = false;
            // cacheInfo belongs to the cache service connection and is dropped with it.
            cacheInfo = null;
        }
    };

    /**
     * A handler object that allows us to post {@code Runnable} objects to the main thread's message
     * loop.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The task that updates the track download cache contents.
     */
    private CacheSyncTask cacheTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheInfo cacheInfo;

    /**
     * Indicates whether currently connected to the audio service.
     */
    private boolean serviceBound = false;

    /**
     * Indicates whether binding to the audio service has been requested.
     */
    private boolean bindRequested = false;

    /**
     * Local broadcast receivers.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private static final String DEFAULT_CACHE = "audio_cache.dat";

    /**
     * Blinker that controls the "current time" display's blinking effect.
     */
    private Blinker blinkController = new Blinker( new Runnable()
    {
        // Blinker calls this on each tick. blinkState starts false, so the first tick hides the
        // time, the next shows it, and so on: hide, show, hide. stopBlinking stops the ticks and
        // sets the view visible again.
        @Override
        public void run()
        {
            if ( currentTimeView != null )
            {
                currentTimeView.setVisibility( blinkState ? View.VISIBLE : View.INVISIBLE );
                blinkState = !blinkState;
            }
        }
    } );

    /**
     * Indicates whether to make the "current time" text view visible or invisible when the blinker
     * changes state.
     */
    private boolean blinkState = false;

    /**
     * Indicates whether the "ringtone" context menu item is to be present.
     */
    private boolean ringtoneEnabled = true;

    /**
     * Indicates whether the "notification sound" context menu item is to be present.
     */
    private boolean notificationEnabled = true;

    /**
     * Indicates whether the "alarm sound" context menu item is to be present.
     */
    private boolean alarmEnabled = true;

    /**
     * Indicates whether the "share" context menu item is to be present.
     */
    private boolean shareEnabled = true;

    /**
     * Indicates whether the "share" action is to be present in the options menu.
     */
    private boolean showShareAction = true;

    /**
     * Applies one repeat mode everywhere it is kept: the service, the activity's playlist, the
     * indicator icon, and the REPEAT_MODE preference that resolveRepeatMode reads back later.
     * commit writes synchronously, so the value is stored before the method returns. A null or
     * empty toastText shows nothing; the options menu passes null and the repeat indicator passes
     * a message.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String toastText )
    {
        // let the service know
        if ( audioService != null )
        {
            audioService.setRepeatMode( mode );
        }

        // let the playlist know as well
        if ( playlist != null )
        {
            playlist.repeatMode = mode;
        }

        // update the indicators
        updateRepeatIcon( mode );

        // update shared preferences
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        // tell the user
        if ( toastText != null )
        {
            if ( toastText.length() > 0 )
            {
                showToast( toastText );
            }
        }
    }

    /**
     * Sets the shuffle mode on the activity's list and on the service's list, reshuffling on
     * SHUFFLE, then updates the icon and the PLAYLIST_MODE preference. Switching to SEQUENTIAL
     * only changes the mode field; nothing here reorders the list.
     */
    private void setPlaylistMode( Playlist.ShuffleMode mode, String toastText )
    {
        // update the playlist
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }
        if ( audioService != null )
        {
            // This local shadows the field; this.playlist below refers to the activity's list.
            Playlist playlist = audioService.getPlaylist();
            if ( playlist != null )
            {
                playlist.shuffleMode = mode;
                if ( mode == Playlist.ShuffleMode.SHUFFLE )
                {
                    if ( this.playlist != null )
                    {
                        // Skips a second shuffle when isSameInstance reports that the service
                        // holds the activity's own list, which was already shuffled a few lines
                        // above. Example: after onServiceConnected adopts the service's object,
                        // both references point to one list, and it is shuffled only once.
                        if ( !playlist.isSameInstance( this.playlist ) )
                        {
                            playlist.shuffle();
                        }
                    }
                    else
                    {
                        playlist.shuffle();
                    }
                }
            }
        }

        // update the indicators
        updateShuffleIcon( mode );

        // update shared preferences
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        // tell the user
        if ( toastText != null )
        {
            if ( toastText.length() > 0 )
            {
                showToast( toastText );
            }
        }
    }

    /**
     * ID of the dialog that shows track information.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * ID of the dialog that tells the user that track information is being retrieved.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Indicates whether the track info dialog is visible.
     */
    boolean showingTrackInfo;

    /**
     * Holding place for track information. Saved with the instance state so it persists across
     * orientation changes.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The view object used by the track info dialog. Kept as a data member for easy access.
     */
    private View trackInfoView;

    /**
     * Holds the item for which track information is being retrieved.
     */
    AudioItem pendingItem;

    /**
     * The metadata retrieval task. Used to cancel the task when its dialog is cancelled.
     */
    MetadataTask metadataTask;

    /**
     * Last track address whose metadata response was bad.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist is expandable.
     */
    private boolean playlistExpandable;

    /**
     * The menu item that displays the "refresh" action.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether to show the refresh action as a progress indicator once the menu is ready.
     */
    private boolean progressWhenReady;

    /**
     * Whether the refresh action is to be present in the options menu.
     */
    private boolean needRefresh;

    /**
     * Indicates whether the first track is to be played once the audio service is bound.
     */
    private boolean autoPlayPending;

    /**
     * The index of the track to autoplay when {@code AudioService} is bound.
     */
    private int autoPlayTrack = -1;

    /**
     * Flag indicating that the activity is about to retain an instance of itself to avoid context
     * loss during screen orientation change.
     */
    private boolean retainingInstance;

    /**
     * Background pass that reconciles each playlist item's cache record with the files and
     * playback state. A cached flag whose file is gone is cleared. A finished download whose file
     * exists gets its flag. Queued downloads start when online. Playing or streaming states are
     * moved to the item the service is actually on. It returns whether anything changed, and
     * onPostExecute refreshes the list on the main thread only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Set by AudioCacheServiceReceiver before execute; the task reads the activity's fields
         * through it.
         */
        Audio426866 activity;

        @Override
        protected Object doInBackground( Object... params )
        {
            // synchronize cache status with playlist
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if ( ( playlist != null ) && ( activity.audioCacheService != null ) )
            {
                // Storage and network are sampled once, so every item in this run is judged
                // against the same snapshot.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isConnected();

                if ( activity.audioService != null )
                {
                    // check if we're playing this playlist
                    boolean match = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    AudioItem playingItem;
                    // When the service holds another list, playingItem is AudioItem.empty(). match
                    // is then false, so the playing/streaming reset below applies to every row and
                    // no row is synced as current.
                    if ( match )
                    {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        playingItem = AudioItem.empty();
                    }

                    // iterate through the items checking state and adjusting as necessary
                    int max = activity.playlist.size();
                    // Cancellation is checked once per item, so a cancel from the receiver or from
                    // onStop ends the scan after the current item.
                    for ( int i = 0; i < max && !isCancelled(); i++ )
                    {
                        AudioItem itemDescriptor = activity.playlist.get( i );
                        if ( itemDescriptor != null )
                        {
                            String url = itemDescriptor.url;
                            boolean sameItem = itemDescriptor.sameAs( playingItem );

                            // if we're tracking its sync state...
                            if ( activity.audioCacheService.containsItem( url ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem( url );
                                // A cached flag is kept only while the storage is reported
                                // available, the file name is non-empty and the file exists.
                                // Otherwise the flag is cleared.
                                if ( cacheItem.cached )
                                {
                                    // make sure flag is still valid
                                    boolean cachedOK = ( storageAvailable && ( activity.audioCacheService != null ) &&
                                        ( cacheItem.fileName != null ) && ( cacheItem.fileName.length() > 0 ) &&
                                        new File( activity.audioCacheService.getCachedFilePath( cacheItem.fileName ) ).exists() );
                                    // The flag says cached but the check above fails, for example
                                    // because the file was deleted or storage is unavailable, so
                                    // the flag is cleared.
                                    if ( !cachedOK )
                                    {
                                        activity.audioCacheService.setItemFlag( url, false );
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // check if properly downloaded
                                    if ( cacheItem.status == CacheItem.CacheState.DOWNLOADED )
                                    {
                                        // if we've got a file, set flag, otherwise set to none
                                        boolean cachedOK = ( storageAvailable && ( activity.audioCacheService != null ) &&
                                            ( cacheItem.fileName != null ) && ( cacheItem.fileName.length() > 0 ) &&
                                            new File( activity.audioCacheService.getCachedFilePath( cacheItem.fileName ) ).exists() );
                                        // A DOWNLOADED record without the flag is marked cached
                                        // when its file is present; otherwise it drops to NONE.
                                        // Either outcome counts as a change. Example: storage
                                        // unavailable makes cachedOK false, so the status becomes
                                        // NONE.
                                        if ( cachedOK )
                                        {
                                            activity.audioCacheService.setItemFlag( url, true );
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );
                                        }
                                        changed = true;
                                    }
                                }

                                // check for download queued state
                                CacheItem.CacheState cacheItemState = cacheItem.status;
                                // Queued downloads start only when the network is available and the
                                // item is a remote file that is not a live stream.
                                if ( networkAvailable && ( cacheItemState == CacheItem.CacheState.QUEUED ) )
                                {
                                    // start the download if that's still viable
                                    if ( itemDescriptor.isRemote() )
                                    {
                                        // Live sources are not downloaded here. Only remote,
                                        // non-live items in the QUEUED state start a download.
                                        if ( !itemDescriptor.source.isLive() )
                                        {
                                            activity.audioCacheService.download( itemDescriptor.url );
                                        }
                                    }
                                }
                                else if ( ( cacheItemState == CacheItem.CacheState.PLAYING ) ||
                                    ( cacheItemState == CacheItem.CacheState.STREAMING ) )
                                {
                                    // A row marked PLAYING or STREAMING that is not the service's
                                    // current item on this same list is reset to STOPPED. This
                                    // clears an active state left over from an earlier track.
                                    if ( !match  ||  !sameItem )
                                    {
                                        // reset the cache status
                                        activity.audioCacheService.setItemStatus( url,
                                            CacheItem.CacheState.STOPPED );
                                        changed = true;
                                    }
                                }
                            }

                            // sync status only if same list and item
                            if ( match && sameItem )
                            {
                                // The current item's state is copied from the service: streaming
                                // playback becomes STREAMING, other playback becomes PLAYING, and
                                // a pause becomes PAUSED. Any other service state leaves the
                                // record as it is. While playing, each run therefore reports a
                                // change and refreshes the list.
                                if ( activity.audioService.isPlaying() )
                                {
                                    // check for streaming or playing and set cache status
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        activity.audioCacheService.setItemStatus( url,
                                            CacheItem.CacheState.STREAMING );
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus( url,
                                            CacheItem.CacheState.PLAYING );
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // check if paused and set cache status
                                    if ( activity.audioService.isPaused() )
                                    {
                                        activity.audioCacheService.setItemStatus( url,
                                            CacheItem.CacheState.PAUSED );
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // iterate through the items checking state and adjusting as necessary
                    int max = activity.playlist.size();
                    // With no player bound, only the cached flags are validated. Queued downloads
                    // and playback states wait for a run with the service connected.
                    for ( int i = 0; i < max && !isCancelled(); i++ )
                    {
                        AudioItem itemDescriptor = activity.playlist.get( i );
                        if ( itemDescriptor != null )
                        {
                            String url = itemDescriptor.url;

                            // if we're tracking its sync state...
                            if ( activity.audioCacheService.containsItem( url ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem( url );
                                if ( cacheItem.cached )
                                {
                                    // make sure flag is still valid
                                    boolean cachedOK = ( storageAvailable && ( activity.audioCacheService != null ) &&
                                        ( cacheItem.fileName != null ) && ( cacheItem.fileName.length() > 0 ) &&
                                        new File( activity.audioCacheService.getCachedFilePath( cacheItem.fileName ) ).exists() );
                                    if ( !cachedOK )
                                    {
                                        activity.audioCacheService.setItemFlag( url, false );
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // check if properly downloaded
                                    if ( cacheItem.status == CacheItem.CacheState.DOWNLOADED )
                                    {
                                        // if we've got a file, set flag, otherwise set to none
                                        boolean cachedOK = ( storageAvailable && ( activity.audioCacheService != null ) &&
                                            ( cacheItem.fileName != null ) && ( cacheItem.fileName.length() > 0 ) &&
                                            new File( activity.audioCacheService.getCachedFilePath( cacheItem.fileName ) ).exists() );
                                        if ( cachedOK )
                                        {
                                            activity.audioCacheService.setItemFlag( url, true );
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is autoboxed into the Object result, which onPostExecute casts back to
            // Boolean.
            return changed;
        }

        @Override
        protected void onPostExecute( Object param )
        {
            Boolean result = (Boolean) param;
            // A cancelled task, or one that changed nothing, leaves the rows alone. Otherwise
            // every row is rebound to show the new cache states.
            if ( !isCancelled() && result && ( activity.recyclerView != null ) )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Named preferences file for the shuffle and repeat settings. The list position below uses
     * getPreferences, the activity's own default file, so the two sets of keys live in different
     * files.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences( SHARED_PREFS_NAME, MODE_PRIVATE );
    }

    private void saveListPosition()
    {
        if ( layoutManager != null )
        {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, for example with an empty list. In that case 0 is stored, so
            // restoreListPosition scrolls to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == RecyclerView.NO_POSITION )
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", index );
                    if ( playlist != null )
                    {
                        // The playback state name and the current index are stored next to the
                        // scroll position, under playerState and currentTrack.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if ( prefs != null )
        {
            // With no stored index, the list scrolls to the top.
            int index = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( index );
            }
        }
    }

    /**
     * Because the default passed to getString is SEQUENTIAL, this returns null only when
     * getSharedPreferences does. A stored value that is not a ShuffleMode constant name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            String modeStr = prefs.getString( "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name() );
            shuffleMode = Playlist.ShuffleMode.valueOf( modeStr );
        }

        return shuffleMode;
    }

    /**
     * The fallback chain below runs only when getSavedShuffleMode returned null, that is when no
     * preferences object was available. With no stored value, the default SEQUENTIAL wins, not the
     * playlist's own mode.
     */
    private Playlist.ShuffleMode resolveShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if ( shuffleMode == null )
        {
            // try using the current playlist
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            String modeStr = prefs.getString( "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name() );
            repeatMode = Playlist.RepeatMode.valueOf( modeStr );
        }

        return repeatMode;
    }

    /**
     * Same order as resolveShuffleMode: the REPEAT_MODE preference (default OFF) first, then the
     * activity's playlist, then the service, and finally OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if ( repeatMode == null )
        {
            // try using the current playlist
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * OFF shows the plain repeat icon in the dimmed secondary tint. ONE_TRACK shows the repeat-one
     * icon and ALL_TRACKS the plain icon, both in the primary tint. Brightness therefore shows on
     * or off, and the icon shape shows single or all.
     */
    private void updateRepeatIcon( Playlist.RepeatMode mode )
    {
        ImageView imageView;
        imageView = (ImageView)findViewById( R.id.indicator_repeat );
        if ( imageView != null )
        {
            switch ( mode )
            {
                case OFF:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( secondaryTint, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    imageView.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    imageView.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( secondaryTint, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    private void updateShuffleIcon( Playlist.ShuffleMode mode )
    {
        ImageButton imageButton;
        imageButton = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( imageButton != null )
        {
            switch ( mode )
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    imageButton.setColorFilter( secondaryTint, PorterDuff.Mode.SRC_IN );
                    break;
                // SHUFFLE keeps whatever drawable the view already has and only switches it to the
                // primary tint.
                case SHUFFLE:
                    imageButton.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    imageButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    imageButton.setColorFilter( secondaryTint, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // This compares lists only: a paused or stopped service still counts when it holds the
        // same list as this screen. Many controls use it to decide whether to drive the service or
        // just move the local selection.
        return ( audioService != null )  &&  ( playlist != null )  &&
            ( playlist.isSameAs( audioService.getPlaylist() ) );
    }

    /**
     * Builds the share text for one item. The title comes first, followed in parentheses by
     * artist, album and year, comma-separated, then the URL when the item allows sharing it; the
     * whole is wrapped in the listening_to string. Example: title Song, artist Band, album Live,
     * no year and a non-shareable URL give Song (Band, Live). An item without a title uses its URL
     * instead, and a null item gives the heading with an empty name.
     */
    private String buildNowPlayingText( AudioItem itemDescriptor )
    {
        // add the title and performer/album/year information
        String displayText = "";
        if ( itemDescriptor != null )
        {
            String title = itemDescriptor.title;
            if ( title != null  &&  title.length() > 0 )
            {
                String performer = itemDescriptor.artist;
                String album = itemDescriptor.album;
                String year = itemDescriptor.year;
                boolean havePerformerInfo = ( performer != null ) && ( performer.length() > 0 );
                boolean haveAlbumInfo = ( album != null ) && ( album.length() > 0 );
                boolean haveYearInfo = ( year != null ) && ( year.length() > 0 );
                if ( havePerformerInfo  ||  haveAlbumInfo  ||  haveYearInfo )
                {
                    // The opening parenthesis is added here and closed after the details. Example:
                    // no artist and only an album give Song (Live).
                    StringBuilder builder = new StringBuilder( title + " (" );
                    if ( havePerformerInfo )
                    {
                        builder.append( performer );
                        if ( haveAlbumInfo )
                        {
                            builder.append( ", " );
                            builder.append( album );
                        }
                        if ( haveYearInfo )
                        {
                            builder.append( ", " );
                            builder.append( year );
                        }
                    }
                    else if ( haveAlbumInfo )
                    {
                        builder.append( album );
                        if ( haveYearInfo )
                        {
                            builder.append( ", " );
                            builder.append( year );
                        }
                    }
                    else if ( haveYearInfo )
                    {
                        builder.append( year );
                    }

                    // close the parentheses
                    title = builder.append( ")" ).toString();
                }

                // add the track address if it can be shared
                if ( itemDescriptor.isUrlShareable() )
                {
                    // A shareable URL is appended after a space, whether or not details were
                    // added.
                    String uri = itemDescriptor.url;
                    if ( title.length() > 0 )
                    {
                        title += " ";
                    }
                    title += uri;
                }

                displayText = title;
            }
            else
            {
                String uri = itemDescriptor.url;
                if ( uri != null  &&  uri.length() > 0 )
                {
                    displayText = itemDescriptor.url;
                }
            }
        }

        // add the heading
        return getString( R.string.listening_to, displayText );
    }

    /**
     * Final step of a stream metadata fetch, or of any failed fetch. It clears the task and the
     * pending item at once, then posts the dialog work to the main thread, whichever thread calls
     * in.
     */
    void showTrackInfoDialog( final AudioItem item, final TrackInfo2 trackInfo )
    {
        // clean up async resources
        metadataTask = null;
        pendingItem = null;

        // enter main thread and display the track info dialog
        if ( mainHandler != null )
        {
            mainHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // remove the getting info dialog in progress if any
                    removeDialog( GETTING_TRACK_INFO_DIALOG );

                    // title plus station text, and the station's status lines
                    String trackStatus = "";
                    // A null result, or the object returned by TrackInfo2.empty() (compared by
                    // reference), shows only the item title and no status lines.
                    if ( ( trackInfo != null ) && ( trackInfo != TrackInfo2.empty() ) )
                    {
                        String separator = System.getProperty( "line.separator" );
                        // A non-empty current song goes under the item title after a blank line,
                        // because two separators are inserted.
                        trackInfoTitle = ( trackInfo.getCurrentSong().length() > 0 ) ?
                            item.title + separator + separator + trackInfo.getCurrentSong() : item.title;
                        // Five lines joined by the platform line separator: online or offline (any
                        // non-zero streamStatus counts as online), current and unique listeners,
                        // peak listeners, the listener limit, and the bitrate.
                        trackStatus =
                            getString( trackInfo.streamStatus != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline ) + separator +
                            getString( R.string.metadata_current_listeners, trackInfo.currentListeners,
                            trackInfo.uniqueListeners ) + separator +
                            getString( R.string.metadata_peak_listeners, trackInfo.peakListeners ) + separator +
                            getString( R.string.metadata_max_listeners, trackInfo.maxListeners ) + separator +
                            getString( R.string.metadata_bitrate, trackInfo.bitrate );
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    // This path carries no tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides those rows.
                    trackInfoShoutcast = trackStatus;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // display available description
                    trackInfoDescription = item.description;

                    // A new dialog starts at the top; onPrepareDialog scrolls the description to
                    // this value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The managed dialog is created by onCreateDialog the first time and filled in
                    // by onPrepareDialog on every show.
                    Audio426866.this.showDialog( TRACK_INFO_DIALOG );
                    isNewHtml( item.url );
                }
            } );
        }
    }

    /**
     * Receives the stream metadata fetched for a track.
     */
    private class StreamMetadataListener implements Downloader.DownloadListener
    {
        private final AudioItem item;

        StreamMetadataListener( AudioItem item )
        {
            this.item = item;
        }

        @Override
        public void onTrackInfo( TrackInfo2 trackInfo )
        {
            showTrackInfoDialog( item, trackInfo );
        }

        /**
         * On a failed stream fetch the address is stored in lastBadHtml, so the next info request
         * for the same stream skips the download in onPrepareDialog and shows the basic info at
         * once. Only one address is kept: if two streams fail in turn, each is fetched again.
         */
        @Override
        public void onError( String url, int code )
        {
            // remember the address so it isn't fetched again
            lastBadHtml = item.url;
            showTrackInfoDialog( item, TrackInfo2.empty() );
        }
    }

    /**
     * Receives the tags read from an asset or remote file.
     */
    private class AssetMetadataListener implements TrackInfoListener
    {
        private final AudioItem item;

        AssetMetadataListener( AudioItem item )
        {
            this.item = item;
        }

        @Override
        public void onTrackInfo( TrackInfo info )
        {
            // The values are copied into final locals for the posted runnable. A null or empty
            // title falls back to the item's own title; other empty tags hide their rows in
            // onPrepareDialog.
            final String title = info.title, album = info.album, artist = info.artist, year = info.year;
            // The async state is released before posting, so cancelling the progress dialog in
            // between finds no task to cancel.
            metadataTask = null;
            pendingItem = null;
            if ( mainHandler != null )
            {
                mainHandler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog( GETTING_TRACK_INFO_DIALOG );
                        trackInfoTitle = ( title != null ) && ( title.length() > 0 ) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        Audio426866.this.showDialog( TRACK_INFO_DIALOG );
                    }
                } );
            }
        }
    }

    /**
     * Shows the basic track information when the track's asset could not be opened.
     */
    private class MetadataErrorRunnable implements Runnable
    {
        private final AudioItem item;

        MetadataErrorRunnable( AudioItem item )
        {
            this.item = item;
        }

        @Override
        public void run()
        {
            // Reuses the stream path with an empty result, which shows only the title and the
            // description.
            showTrackInfoDialog( item, TrackInfo2.empty() );
        }
    }

    /**
     * Tells the user that there is no item to show information for.
     */
    private class MissingItemRunnable implements Runnable
    {
        @Override
        public void run()
        {
            // Closes the progress dialog before showing the toast, so it does not keep spinning
            // with no fetch behind it.
            removeDialog( GETTING_TRACK_INFO_DIALOG );
            Toast.makeText( Audio426866.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Scroll position for track info dialog. Saved and restored so the user doesn't lose the
     * position across configuration changes.
     */
    int trackInfoScrollY;

    /**
     * Looks the view up on first use and keeps it. onStop does not clear this field, so later
     * calls reuse the same view. A missing view is ignored.
     */
    private void setCurrentTimeText( String text )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView)findViewById( R.id.time_current );
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText( text );
        }
    }

    private void setTotalTimeText( String text )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView)findViewById( R.id.time_total );
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText( text );
        }
    }

    /**
     * Brings a freshly loaded or rebuilt playlist in line with what the service is playing, then
     * hands it to the service. If the service holds the same list in a different object, the
     * current track is located in the new one: first by the service's own index, then by matching
     * the playing item, then by its URL. Example: the service is on index 3 of its copy and the
     * expanded list has that item at 5, so index 5 becomes current. A different list on the
     * service ends the method without a handover.
     */
    private void applyPlaylistToService( Playlist playlist )
    {
        // synchronize the current track and playing state between the given playlist and the
        // service's playlist
        if ( ( audioService != null ) && ( playlist != null ) )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.validate();

                // if lists aren't the same object...
                if ( !servicePlaylist.matches( this.playlist ) )
                {
                    // ...they must at least be the same list
                    if ( !servicePlaylist.isSameAs( playlist ) )
                    {
                        return;
                    }

                    int position = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it is set and its item is the one
                    // actually playing; otherwise the playing item is searched for.
                    if ( ( position == -1 )  ||
                        !AudioItem.areSame( servicePlaylist.get( position ),
                        audioService.getCurrentItem() ) )
                    {
                        // determine the position of the currently playing item in the given
                        // playlist
                        AudioItem itemDescriptor = audioService.getCurrentItem();
                        if ( itemDescriptor != null )
                        {
                            position = playlist.indexOf( itemDescriptor );

                            // if that didn't work, try to match on the address the item refers to
                            if ( position == -1 )
                            {
                                position = playlist.indexOfUrl( itemDescriptor.url );
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }
                    // A failed search gives -1, which leaves the new list's current index
                    // unchanged.
                    if ( playlist.isValidIndex( position ) )
                    {
                        playlist.setCurrentIndex( position );
                    }
                }
                // Reached both for the same object and for a matched copy, so the list's recorded
                // state follows the service.
                playlist.playbackState = audioService.getState();
            }

            // apply the (possibly new) playlist to the service
            audioService.setPlaylist( playlist );
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * Makes trackIndex current. If the adapter has an item there and the service is bound, it
     * hands the list to the service and starts it with that index in TRACK_INDEX; without a
     * service only the selection moves. If the binding was dropped, bindService with the same
     * intent reconnects, and onServiceConnected refreshes the UI later.
     */
    private void playTrack( int trackIndex )
    {
        // make the track current in our playlist
        if ( playlist != null )
        {
            playlist.setCurrentIndex( trackIndex );
        }

        // try to get its descriptor
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist; without an adapter nothing is
        // played.
        AudioItem item = ( adapter != null ) ? (AudioItem)adapter.getItem( trackIndex ) : null;

        // perform the play action
        if ( ( item != null )  &&  ( audioService != null ) )
        {
            audioService.setPlaylist( playlist );
            audioService.startTrackIndex = 0;
            audioService.setAutoStart( false );

            // The action and the target class come from the service object itself, so the intent
            // goes to the class that is bound.
            Intent intent = new Intent( audioService.getPlayAction(), null, this,
                audioService.getClass() );
            intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX", trackIndex );

            // invoke the service to play the selected item
            startService( intent );

            // reset list item title
            titleView = null;

            // bind to the service if not bound already
            if ( !serviceBound )
            {
                // bindRequested stops onStart from issuing a second bind while this one is
                // pending.
                bindRequested = true;
                bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * A single Toast is created on first use and reused, so a new message replaces the one on
     * screen instead of queueing behind it. Null or empty text shows nothing.
     */
    private void showToast( String message )
    {
        if ( message != null )
        {
            if ( message.length() > 0 )
            {
                if ( toast == null )
                {
                    toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
                }
                if ( toast != null )
                {
                    toast.setText( message );
                    toast.show();
                }
            }
        }
    }

    /**
     * Runnable object that updates our UI to reflect the track playback progress.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Runs every second while the service reports playing. It copies the position into the
        // seek bar and the current time, then reposts itself on the seek bar. Once playback stops
        // it does not repost, and a null seek bar, as after onStop, also ends the loop.
        @Override
        public void run()
        {
            // get the current playback position
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int trackTime = audioService.getPosition();
                    // -1 means the service has no position; the text then shows 0:00.
                    if ( trackTime != -1 )
                    {
                        seekBar.setProgress( trackTime );
                        setCurrentTimeText( TimeFormat.format( trackTime ) );
                    }
                    else
                    {
                        seekBar.setProgress( trackTime );
                        setCurrentTimeText("0:00");
                    }

                    // repost runnable if still playing
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };

    /**
     * The steps run in a set order. The music controls are inflated before any view lookups. The
     * recycler gets its layout manager before refreshList can set an adapter. Saved state is
     * restored before the playlist decision reads showingTrackInfo. The playlist is either
     * requested from the manager or built here. Finally, applyToolbarTheme(-1) derives the control
     * tints from the toolbar theme.
     */
    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Needed before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio426866_activity_title );

        // inflate the music controls
        ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            // With NO_ID the inflated view keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId( View.NO_ID );
            // A null inflation result hides the stub, so no empty space is left behind.
            View inflated = stub.inflate();
            if ( inflated == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        // play/pause button click handlers
        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        // other music control button click handlers
        ImageButton imageButton;
        imageButton = (ImageButton)findViewById( R.id.prev );
        if ( imageButton != null )
        {
            imageButton.setOnClickListener( this );
        }
        imageButton = (ImageButton)findViewById( R.id.next );
        if ( imageButton != null )
        {
            imageButton.setOnClickListener( this );
        }

        // collapsed status indicators
        imageButton = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( imageButton != null )
        {
            imageButton.setOnClickListener( this );
        }
        imageButton = (ImageButton)findViewById( R.id.indicator_repeat );
        if ( imageButton != null )
        {
            imageButton.setOnClickListener( this );
        }

        // set up the recycler
        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        // Tells the recycler that adapter changes do not alter its own size, so item changes can
        // skip a full relayout of the recycler.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // -1 marks the label id as not yet resolved.
        if ( appLabelId == -1 )
        {
            appLabelId = ResourceText.getAppLabelId( this );
        }

        // restore audio state if we have any
        boolean gettingTrackInfo;
        if ( savedInstanceState != null )
        {
            // restore track info
            gettingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            // showingTrackInfo comes back as saved. gettingTrackInfo also becomes true when a
            // fetch was pending, which a restored pendingItem signals.
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            // A non-null item means a metadata fetch was in progress when the state was saved.
            pendingItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingItem != null )
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
            {
                // The saved title is shown again, so it survives the rotation.
                setTrackTitle( statusText );
            }
            // These three flags drive the refresh action and the reloads. They are restored here
            // so the manager-busy path below can skip recomputing them.
            progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if ( intent != null )
        {
            // -1 means no autoplay. A track index here is played once both the list and the
            // service are ready, in refreshList or onServiceConnected.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }
        autoPlayPending = false;

        // initialize the playlist
        if ( !Audio426866_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            // Expandability is decided from the track types and files resource arrays. An
            // expandable list is loaded from the manager's saved file and arrives in
            // PlaylistManagerReceiver; a plain one is built here and shown at once.
            playlistExpandable = Playlist.isExpandable( this, TRACK_TYPES_RES_ID, RESOURCES_RES_ID );
            if ( playlistExpandable )
            {
                needRefresh = true;
                // A saved playlist up to one day old is
                // requested normally. While the track info dialog is shown or being fetched, the
                // age limit passed is 0.
                long maxAge = ( !showingTrackInfo && !gettingTrackInfo ) ? DateUtils.DAY_IN_MILLIS : 0L;
                startPlaylistLoad( maxAge );
            }
            else
            {
                // build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                builder.name = "Audio426866/playlist_2";
                // The builder gets the four resource arrays that describe the tracks: files,
                // titles, descriptions and types.
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources( this, RESOURCES_RES_ID, TITLES_RES_ID,
                    DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID );
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = resolveShuffleMode();
                tracksBuilder.repeatMode = resolveRepeatMode();
                // The class name serves as the playlist id, the same value expandPlaylist uses.
                tracksBuilder.playlistId = this.getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else
        {
            // The manager is already loading or expanding, and its broadcast will deliver the
            // list. Only a fresh start recomputes the flags; after a restore they came from the
            // bundle.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, TRACK_TYPES_RES_ID, RESOURCES_RES_ID );
                needRefresh = playlistExpandable;
            }

            // ensure management UI is showing while expanding
            if ( Audio426866_PlaylistManager.isExpanding( this ) )
            {
                showRefreshAction();
            }
        }

        // Makes the volume keys change the music stream volume while this screen is shown.
        this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // show the ad if we have one
        AdHelper.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

        // save the current rotation
        Display display;
        display = ( (WindowManager)getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null )
        {
            // displayRotation stays at -1 when no default display is returned.
            displayRotation = display.getRotation();
        }

        // set color scheme
        applyToolbarTheme( -1 );
    }

    int displayRotation = -1;

    /**
     * The resources ID of the array of playlist track files.
     */
    private static final int RESOURCES_RES_ID = R.array.Audio426866_track_files;

    /**
     * The resources ID of the array of playlist titles.
     */
    private static final int TITLES_RES_ID = R.array.Audio426866_track_titles;

    /**
     * The resources ID of the array of playlist descriptions.
     */
    private static final int DESCRIPTIONS_RES_ID = R.array.Audio426866_track_descriptions;

    /**
     * The resources ID of the array of playlist track types.
     */
    private static final int TRACK_TYPES_RES_ID = R.array.Audio426866_track_types;

    /**
     * Stops work that could call back into the destroyed activity: the metadata task, its pending
     * item and the blinker. It also drops the service reference. super.onDestroy runs last.
     */
    @Override
    public void onDestroy()
    {
        // interrupt metadata task if present
        if ( metadataTask != null )
        {
            metadataTask.cancel( true );
            metadataTask = null;
        }
        pendingItem = null;
        blinkController.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the key audio_event.
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    /**
     * Builds the toolbar menu. The share action is either forced into the toolbar with its icon or
     * removed, and the refresh item is kept only when needRefresh is set. refreshMenuItem is saved
     * so showRefreshAction and hideRefreshAction can expand and collapse it later, and progress
     * requested before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // build the options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // add the share action if requested
        if ( showShareAction )
        {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        if ( needRefresh )
        {
            // save the refresh action's menu item
            refreshMenuItem = menu.findItem( R.id.refresh );

            // display progress indicator if requested before the menu was ready
            if ( progressWhenReady )
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        // The superclass variant also takes the inflater and a flag.
        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // reload the banner ad if delayed
        AdHelper.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }

    /**
     * Each time the menu opens, this checks the submenu entries that match the resolved modes, so
     * changes made with the indicator buttons show up here too.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // check the appropriate shuffle mode menu item
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem( R.id.shuffle_mode );
        if ( item != null )
        {
            subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                item = subMenu.findItem( itemId );
                if ( item != null )
                {
                    item.setChecked( true );
                }
            }
        }

        // check the appropriate repeat mode menu item
        item = menu.findItem( R.id.repeat_mode );
        if ( item != null )
        {
            subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int itemId;
                // OFF and any unlisted mode both check the off entry.
                switch ( repeatMode )
                {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem( itemId );
                if ( item != null )
                {
                    item.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Handles the options menu. The repeat entries act only when a playlist exists, and stop needs
     * a bound service.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean retval = false;

        switch ( item.getItemId() )
        {
            case R.id.refresh:
                {
                    // save the list position for restoration after expand
                    saveListPosition();

                    // force an expanded list creation
                    expandPlaylist();

                    getEventKey();
                    getActivityTitleForAnalytics();

                    retval = true;
                }
                break;
            // This screen only reports that no current track can be shown.
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                retval = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    retval = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    retval = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    retval = true;
                }
                break;
            case R.id.stop:
                {
                    if ( audioService != null )
                    {
                        Intent intent = new Intent( audioService.getStopAction(),
                            null, this, audioService.getClass() );
                        startService( intent );
                    }

                    retval = true;
                }
                break;
            // The share text is chosen in this order: the service's current title and shareable
            // URL, otherwise the current item of the activity's playlist, otherwise the app label.
            // The message therefore ends up non-empty.
            case R.id.share:
                {
                    String message = "";
                    if ( ( audioService != null )  &&  audioService.hasCurrentTrack() )
                    {
                        // add the "currently playing" heading if there's a non-null track
                        String itemTitle = audioService.getCurrentTitle();
                        if ( itemTitle != null )
                        {
                            if ( itemTitle.length() > 0 )
                            {
                                // The no_track placeholder is not shared as a title.
                                if ( !itemTitle.equals( getString( R.string.no_track ) ) )
                                {
                                    message = getString( R.string.listening_to, itemTitle );
                                }
                            }
                        }

                        // add the track address if it can be shared
                        AudioItem itemDescriptor = audioService.getCurrentItem();
                        if ( itemDescriptor != null )
                        {
                            if ( itemDescriptor.isUrlShareable() )
                            {
                                if ( message.length() > 0 )
                                {
                                    message += " ";
                                }
                                message += itemDescriptor.url;
                            }
                        }
                    }
                    else if ( ( playlist != null )  &&  ( playlist.getCurrentIndex() != -1 ) )
                    {
                        // build the now playing text
                        message = buildNowPlayingText( playlist.getCurrentItem() );
                    }

                    // make sure we always get a "listening to (name)" message
                    if ( message.length() == 0 )
                    {
                        message = getString( R.string.listening_to, ResourceText.getLabel( this, appLabelId ) );
                    }

                    // invoke the share service
                    Intent intent = new Intent( Intent.ACTION_SEND );
                    intent.setType("text/plain");
                    intent.putExtra( Intent.EXTRA_TEXT, message );
                    startActivity( intent );

                    retval = true;
                }
                break;
        }

        return retval || super.onOptionsItemSelected( item );
    }

    /**
     * Group ids tell onContextItemSelected which action was picked, and the item id is the track
     * number itself. The groups are 1 ringtone (only on devices with telephony), 2 notification
     * sound, 3 alarm sound, 4 share and 6 track info. An invalid track number leaves the menu
     * empty.
     */
    @Override
    public void buildTrackContextMenu( ContextMenu contextMenu, int trackNumber )
    {
        // get a description of the track being acted upon
        if ( ( playlist != null )  &&  playlist.isValidIndex( trackNumber ) )
        {
            // set context menu heading
            AudioItem itemDescriptor = playlist.get( trackNumber );
            if ( itemDescriptor != null )
            {
                // A null item gets the generic header and no info entry, but the sound and share
                // entries are still added.
                contextMenu.setHeaderTitle( itemDescriptor.title );
                contextMenu.add( 6, trackNumber, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                contextMenu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // prepare specific context menu items
            if ( ringtoneEnabled )
            {
                // Without a phone radio no ringtone entry is offered; setAsSystemSound checks this
                // again.
                if ( hasCellularService() )
                {
                    contextMenu.add( 1, trackNumber, 0, R.string.audio_context_menu_ringtone );
                }
            }
            if ( notificationEnabled )
            {
                contextMenu.add( 2, trackNumber, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmEnabled )
            {
                contextMenu.add( 3, trackNumber, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareEnabled )
            {
                contextMenu.add( 4, trackNumber, 0, R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * Reads the track number from the item id and dispatches on the group id. The sound groups
     * first check the write-settings permission, then either proceed or ask for it. The other
     * groups share, show info, download, cancel, play, pause, stop, restart or delete the track.
     * Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        AudioItem itemDescriptor;
        // The item id is the track number set in buildTrackContextMenu. An id of -1 goes to the
        // superclass.
        int trackNo = item.getItemId();
        if ( trackNo != -1 )
        {
            switch ( item.getGroupId() )
            {
                case 1:
                    {
                        if ( ringtoneEnabled )
                        {
                            // From Android M on, writing system settings needs a separate grant.
                            // The request parks the choice in pendingPermissionCode and
                            // pendingTrackIndex until onActivityResult.
                            if ( canWriteSettings() )
                            {
                                setSoundWithPermission( 1, trackNo );
                            }
                            else
                            {
                                requestSettingsPermission( 1, trackNo );
                            }
                        }
                    }
                    break;
                case 2:
                    {
                        if ( notificationEnabled )
                        {
                            if ( canWriteSettings() )
                            {
                                setSoundWithPermission( 2, trackNo );
                            }
                            else
                            {
                                requestSettingsPermission( 2, trackNo );
                            }
                        }
                    }
                    break;
                case 3:
                    {
                        if ( alarmEnabled )
                        {
                            if ( canWriteSettings() )
                            {
                                setSoundWithPermission( 3, trackNo );
                            }
                            else
                            {
                                requestSettingsPermission( 3, trackNo );
                            }
                        }
                    }
                    break;
                case 4:
                    {
                        // share the track's "now playing" text
                        if ( shareEnabled )
                        {
                            // intent stays null when no item or playlist is available; then only
                            // the toast appears.
                            Intent intent = null;
                            if ( playlist != null )
                            {
                                itemDescriptor = playlist.get( trackNo );
                                if ( itemDescriptor != null )
                                {
                                    // build the now playing text
                                    String message = buildNowPlayingText( itemDescriptor );

                                    // make sure we always get a "listening to (name)" message
                                    if ( message.length() == 0 )
                                    {
                                        message = getString( R.string.listening_to,
                                            ResourceText.getLabel( this, appLabelId ) );
                                    }

                                    intent = new Intent( Intent.ACTION_SEND );
                                    intent.setType("text/plain");
                                    intent.putExtra( Intent.EXTRA_TEXT, message );
                                }
                                else
                                {
                                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).
                                        show();
                                }
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                            }

                            // invoke the activity
                            if ( intent != null )
                            {
                                startActivity( intent );
                            }
                        }
                    }
                    break;
                case 6:
                    {
                        // show track info
                        if ( ( playlist != null )  &&  ( ( itemDescriptor = playlist.get( trackNo ) ) != null ) )
                        {
                            // Showing the progress dialog starts the fetch: onPrepareDialog reads
                            // pendingItem and launches the matching metadata task.
                            pendingItem = itemDescriptor;
                            showDialog( GETTING_TRACK_INFO_DIALOG );
                        }
                    }
                    break;
                // Downloads a remote, non-live track and plays it once the file is ready. The play
                // request is wrapped in a PendingIntent for the cache service to fire later. It
                // names the track, the playlist id and the manager prefix, and it carries a second
                // PendingIntent that reloads the playlist from its saved file. Each PendingIntent
                // gets its own request code from RequestCodes.next(), so the platform keeps the
                // two apart.
                case 11:
                    {
                        // download the track and play it when the download is available
                        if ( playlist != null )
                        {
                            itemDescriptor = playlist.get( trackNo );
                            if ( ( itemDescriptor != null )  &&  itemDescriptor.isRemote()  &&
                                !itemDescriptor.source.isLive() )
                            {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = itemDescriptor.title;
                                Intent playIntent = new Intent( "com.bravenix.anak.muslim.lengkap.laguanakislami.audio.action.PLAY",
                                    null, this, AudioService.class );
                                playIntent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX", trackNo );
                                playIntent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0 );
                                if ( currentPlaylist != null )
                                {
                                    playIntent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_ID",
                                        currentPlaylist.id );
                                }
                                playIntent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio426866_PlaylistManager.getActionPrefix() );
                                if ( title != null  &&  !title.isEmpty() )
                                {
                                    playIntent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TITLE", title );
                                }
                                Intent loadIntent = Audio426866_PlaylistManager.createLoadIntent( this,
                                    "Audio426866_playlist.json" );
                                playIntent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
                                PendingIntent autoPlayIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
                                if ( autoPlayIntent != null )
                                {
                                    // With the cache service bound, the download is requested
                                    // directly. Otherwise a DOWNLOAD intent starts the service
                                    // with the same autoplay request.
                                    if ( audioCacheService != null )
                                    {
                                        audioCacheService.downloadItem( itemDescriptor.url,
                                            false, true, autoPlayIntent );
                                    }
                                    else
                                    {
                                        Intent intent = new Intent( "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class );
                                        intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI",
                                            itemDescriptor.url );
                                        intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY", true );
                                        intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent );
                                        startService( intent );
                                    }

                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                                }
                            }
                        }
                    }
                    break;
                // Plain download without autoplay. A bound cache service is called directly;
                // otherwise the service is started with the URL.
                case 12:
                    {
                        // request a download
                        if ( playlist != null )
                        {
                            itemDescriptor = playlist.get( trackNo );
                            if ( ( itemDescriptor != null )  &&  itemDescriptor.isRemote()  &&
                                !itemDescriptor.source.isLive() )
                            {
                                if ( audioCacheService == null )
                                {
                                    // queue the download for later
                                    Intent intent = new Intent( "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );
                                    intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI",
                                        itemDescriptor.url );
                                    intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY", false );
                                    startService( intent );
                                }
                                else
                                {
                                    audioCacheService.download( itemDescriptor.url );
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    {
                        // request that a download not proceed
                        if ( ( playlist != null )  &&  ( audioCacheService != null ) )
                        {
                            if ( ( itemDescriptor = playlist.get( trackNo ) ) != null )
                            {
                                audioCacheService.cancelDownload( itemDescriptor.url );
                            }
                        }
                    }
                    break;
                // Both groups play the chosen track.
                case 14:
                case 15:
                    playTrack( trackNo );
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, and stop in group 17, act only when this list is on the service and the
                // chosen row is its current track, so another row's menu cannot stop what is
                // playing.
                case 16:
                    if ( ( audioService == null )  ||  ( playlist == null ) )
                        break;
                    if ( !playlist.isSameAs( audioService.getPlaylist() )  ||  !playlist.isCurrentIndex( trackNo ) )
                        break;
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart( false );
                    Intent pauseIntent = new Intent( audioService.getPauseAction(),
                        null, this, audioService.getClass() );
                    startService( pauseIntent );
                    break;
                case 17:
                    if ( ( audioService == null )  ||  ( playlist == null ) )
                        break;
                    if ( !playlist.isSameAs( audioService.getPlaylist() )  ||  !playlist.isCurrentIndex( trackNo ) )
                        break;
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart( false );
                    Intent stopIntent = new Intent( audioService.getStopAction(),
                        null, this, audioService.getClass() );
                    startService( stopIntent );
                    break;
                // Restarts a track from the beginning. If it is the service's current track, the
                // service also seeks to 0. With a bound cache service, the saved progress is reset
                // to 0. The rows are refreshed only when something changed.
                case 18:
                    if ( ( audioService == null )  ||  ( playlist == null ) )
                        break;
                    boolean updateList = false;
                    if ( playlist.isSameAs( audioService.getPlaylist() )  &&  playlist.isCurrentIndex( trackNo ) )
                    {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart( false );
                        audioService.seekTo( 0 );
                        if ( audioCacheService != null )
                        {
                            audioCacheService.setItemProgress( playlist.getUrlAt( trackNo ), 0 );
                        }
                        updateList = true;
                    }
                    else
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.setItemProgress( playlist.getUrlAt( trackNo ), 0 );
                            updateList = true;
                        }
                    }
                    if ( updateList )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the downloaded file, either through the bound service or by starting the
                // service with a DELETE intent.
                case 19:
                    {
                        // request that the download be deleted
                        if ( playlist != null )
                        {
                            if ( ( itemDescriptor = playlist.get( trackNo ) ) != null )
                            {
                                if ( audioCacheService == null )
                                {
                                    // queue the delete for later
                                    Intent intent = new Intent( "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DELETE", null
                                        , getApplicationContext(), AudioCacheService.class );
                                    intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI",
                                        itemDescriptor.url );
                                    startService( intent );
                                }
                                else
                                {
                                    audioCacheService.deleteItem( itemDescriptor.url );
                                }
                            }
                        }
                    }
                    break;
                default:
                    // Returning the superclass result lets it handle menu items it added itself.
                    return super.onContextItemSelected( item );
            }
        }
        else
        {
            return super.onContextItemSelected( item );
        }

        return true;
    }

    /**
     * A row click plays that track. A negative index, such as RecyclerView's NO_POSITION, is
     * ignored.
     */
    @Override
    public void onTrackClicked( int trackIndex )
    {
        if ( trackIndex < 0 )
            return;

        // play the selected track
        playTrack( trackIndex );

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the managed dialogs each time they are shown. The info dialog copies the stored texts
     * into its rows and hides each row whose value is empty. The progress dialog starts the
     * metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        switch ( id )
        {
            case TRACK_INFO_DIALOG:
                if ( showingTrackInfo )
                {
                    if ( trackInfoView != null )
                    {
                        // initialize the title
                        TextView title = (TextView)trackInfoView.findViewById( R.id.title_text );
                        if ( title != null )
                        {
                            // An empty title is replaced by the no-title text instead of hiding
                            // the row.
                            title.setText( ( trackInfoTitle != null )  &&  ( trackInfoTitle.length() > 0 ) ?
                                trackInfoTitle : getString( R.string.track_has_no_title ) );
                        }

                        // initialize the artist row
                        View heading = trackInfoView.findViewById( R.id.artist_heading );
                        View line = trackInfoView.findViewById( R.id.artist_line );
                        TextView artist = (TextView)trackInfoView.findViewById( R.id.artist_text );
                        // Each row has a heading, a divider and a value, and all three are shown
                        // or hidden together. The album, year, station status and description rows
                        // below follow the same pattern.
                        if ( ( trackInfoArtist != null )  &&  ( trackInfoArtist.length() > 0 ) )
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.VISIBLE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.VISIBLE );
                            }
                            if ( artist != null )
                            {
                                artist.setText( trackInfoArtist );
                                artist.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.GONE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.GONE );
                            }
                            if ( artist != null )
                            {
                                artist.setVisibility( View.GONE );
                            }
                        }

                        // initialize the album row
                        heading = trackInfoView.findViewById( R.id.album_heading );
                        line = trackInfoView.findViewById( R.id.album_line );
                        TextView album = (TextView)trackInfoView.findViewById( R.id.album_text );
                        if ( ( trackInfoAlbum != null )  &&  ( trackInfoAlbum.length() > 0 ) )
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.VISIBLE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.VISIBLE );
                            }
                            if ( album != null )
                            {
                                album.setText( trackInfoAlbum );
                                album.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.GONE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.GONE );
                            }
                            if ( album != null )
                            {
                                album.setVisibility( View.GONE );
                            }
                        }

                        // initialize the year row
                        heading = trackInfoView.findViewById( R.id.year_heading );
                        line = trackInfoView.findViewById( R.id.year_line );
                        TextView year = (TextView)trackInfoView.findViewById( R.id.year_text );
                        if ( ( trackInfoYear != null )  &&  ( trackInfoYear.length() > 0 ) )
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.VISIBLE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.VISIBLE );
                            }
                            if ( year != null )
                            {
                                year.setText( trackInfoYear );
                                year.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.GONE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.GONE );
                            }
                            if ( year != null )
                            {
                                year.setVisibility( View.GONE );
                            }
                        }

                        // initialize the shoutcast row
                        heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                        line = trackInfoView.findViewById( R.id.shoutcast_line );
                        TextView shoutcast = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                        if ( ( trackInfoShoutcast != null )  &&  ( trackInfoShoutcast.length() > 0 ) )
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.VISIBLE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.VISIBLE );
                            }
                            if ( shoutcast != null )
                            {
                                shoutcast.setText( trackInfoShoutcast );
                                shoutcast.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.GONE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.GONE );
                            }
                            if ( shoutcast != null )
                            {
                                shoutcast.setVisibility( View.GONE );
                            }
                        }

                        // initialize the description row
                        heading = trackInfoView.findViewById( R.id.description_heading );
                        line = trackInfoView.findViewById( R.id.description_line );
                        TextView description = (TextView)trackInfoView.findViewById( R.id.description_text );
                        if ( ( trackInfoDescription != null )  &&  ( trackInfoDescription.length() > 0 ) )
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.VISIBLE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.VISIBLE );
                            }
                            if ( description != null )
                            {
                                description.setText( trackInfoDescription );
                                description.setVisibility( View.VISIBLE );
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                                if ( scrollView != null )
                                {
                                    // Posted so the scroll runs after the new text is laid out and
                                    // the content has its full height.
                                    scrollView.post( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo( 0, trackInfoScrollY );
                                        }
                                    } );
                                }
                            }
                        }
                        else
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.GONE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.GONE );
                            }
                            if ( description != null )
                            {
                                description.setVisibility( View.GONE );
                            }
                        }
                    }
                }
                break;
            // Picks the fetch by source. Live streams use Downloader unless the address failed
            // last time, assets are read through a file descriptor, and other files use
            // HtmlFetchTask. Each task's listener ends in the info dialog, and metadataTask is
            // kept so cancelling the progress dialog can cancel it.
            case GETTING_TRACK_INFO_DIALOG:
                if ( pendingItem != null )
                {
                    // determine what type of track info is needed
                    AudioItem item = pendingItem;
                    if ( item.source.isLive() )
                    {
                        // A known bad address skips the network and shows the basic info directly.
                        if ( isNewHtml( item.url ) )
                        {
                            pendingItem = item;
                            StreamMetadataListener listener = new StreamMetadataListener( item );
                            Downloader downloader = new Downloader( listener );
                            metadataTask = downloader;
                            downloader.execute( new String[] { item.url } );
                        }
                        else
                        {
                            // known bad address -- just display the basic info
                            showTrackInfoDialog( item, TrackInfo2.empty() );
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        AssetMetadataListener listener = new AssetMetadataListener( item );
                        if ( item.isAsset() )
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask( listener );
                            metadataTask = assetTask;
                            try
                            {
                                String itemUri = item.url;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // tracks and URL a.mp3 open tracks/a.mp3, while a null or empty
                                // folder opens a.mp3 as is.
                                String relativeUri = playlist.folder;
                                String uri = ( relativeUri != null )  &&  !"".equals( relativeUri ) ?
                                    relativeUri + "/" + itemUri : itemUri;
                                assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( uri ) } );
                            }
                            catch ( IOException exception )
                            {
                                // Opening the asset failed, so the async state is cleared and the
                                // basic info dialog is posted instead.
                                exception.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if ( mainHandler != null )
                                {
                                    mainHandler.post( new MetadataErrorRunnable( item ) );
                                }
                            }
                        }
                        else
                        {
                            // start the remote fetch task
                            HtmlFetchTask fetchTask = new HtmlFetchTask( listener );
                            metadataTask = fetchTask;
                            fetchTask.execute( new String[] { item.url } );
                        }
                    }
                }
                else
                {
                    // enter main thread and tell the user
                    if ( mainHandler != null )
                    {
                        // There is no pending item, so the progress dialog is closed and an error
                        // toast is posted.
                        mainHandler.post( new MissingItemRunnable() );
                    }
                }
                break;
        }
    }

    /**
     * Checks whether a track address differs from the last one whose metadata response was bad.
     *
     * @param url The address to check.
     * @return {@code true} if the address is non-null and not the last bad one.
     */
    private boolean isNewHtml( String url )
    {
        // Example: when lastBadHtml holds a stream address, that same address returns false and
        // any other returns true. A null url returns false.
        return ( url != null )  &&  !url.equals( lastBadHtml );
    }

    /**
     * Displays a dialog that asks the user to accept or decline a certain action.
     *
     * @param message The message text to display.
     * @param clickListener The {@code OnClickListener} to process user responses.
     * @param cancelListener The {@code OnCancelListener} to process user cancellations.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener )
    {
        // Both buttons share clickListener, which tells them apart by its which argument. A
        // back-press cancellation goes to cancelListener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage( message );
        builder.setPositiveButton( android.R.string.ok, clickListener );
        builder.setNegativeButton( android.R.string.cancel, clickListener );
        builder.setOnCancelListener( cancelListener );
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Creates each managed dialog once per id. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its rows and scroll view. Both OK and
     * cancel clear showingTrackInfo, so the saved state records the dialog as closed.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;
        ProgressDialog progress;
        AlertDialog.Builder builder;
        switch ( id )
        {
            case TRACK_INFO_DIALOG:
                {
                    trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                    builder = new AlertDialog.Builder( this );
                    builder.setTitle( R.string.track_info_dialog_title );
                    builder.setView( trackInfoView );
                    builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            showingTrackInfo = false;
                        }
                    } );
                    builder.setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            showingTrackInfo = false;
                        }
                    } );
                    dialog = builder.create();
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                {
                    progress = new ProgressDialog( this );
                    dialog = progress;
                    progress.setMessage( getString( R.string.getting_track_info ) );
                    progress.setIndeterminate( true );
                    // Cancelling the progress dialog cancels the running fetch and clears
                    // pendingItem.
                    progress.setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            if ( metadataTask != null )
                            {
                                metadataTask.cancel( true );
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog( GETTING_TRACK_INFO_DIALOG );
                            }
                        }
                    } );
                }
                break;
            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is checked for the material theme name.
        return parentChecker.isReachable( this, "material" );
    }

    /**
     * The color of the toolbar, applied to the music controls' background.
     */
    private int toolbarColor;

    /**
     * Called with a color picked for the toolbar. -1 means no swatch color; then the background is
     * left alone and only the glyph tint is applied.
     */
    @Override
    protected void onToolbarSwatchReady( int swatchColor, int swatchTitleColor )
    {
        // save the new toolbar color for later use and apply it
        if ( swatchColor != -1 )
        {
            toolbarColor = swatchColor;

            // get address of the music controls linear layout
            LinearLayout linearLayout;
            linearLayout = (LinearLayout)findViewById( R.id.music_controls );
            if ( linearLayout != null )
            {
                // apply the new color
                linearLayout.setBackgroundColor( toolbarColor );
            }
        }

        // apply custom toolbar theme for better visibility
        applyToolbarTheme( swatchTitleColor );
    }

    /**
     * Tints the music controls for the current toolbar theme.
     *
     * @param glyphColor The color to apply, or -1 to derive it from the toolbar theme.
     */
    private void applyToolbarTheme( int glyphColor )
    {
        // Example: with glyphColor -1 and a toolbar_theme attribute set, the primary tint becomes
        // that theme's primary text color and the secondary tint a dimmed version of it. When the
        // attribute is 0, the primary tint keeps its earlier value.
        int toolbarTheme;

        if ( glyphColor == -1 )
        {
            toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 )
            {
                primaryTint = ThemeUtils.primaryTextColor( ThemeUtils.themedContext( this, toolbarTheme ) );
            }
        }
        else
        {
            primaryTint = glyphColor;
        }
        // secondaryTint starts equal to the primary tint and is dimmed only when a toolbar theme
        // is found. Without one, the off indicators use the same color as the on ones.
        secondaryTint = primaryTint;
        toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 )
        {
            secondaryTint = ThemeUtils.dimmedColor( ThemeUtils.themedContext( this, toolbarTheme ), primaryTint );
        }

        // apply the tints to the music control icons and texts
        ImageView imageView;
        imageView = (ImageView)findViewById( R.id.play );
        if ( imageView != null )
        {
            imageView.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );
        }
        imageView = (ImageView)findViewById( R.id.pause );
        if ( imageView != null )
        {
            imageView.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );
        }
        TextView textView;
        textView = (TextView)findViewById( R.id.track_title );
        if ( textView != null )
        {
            textView.setTextColor( primaryTint );
        }
        textView = (TextView)findViewById( R.id.time_current );
        if ( textView != null )
        {
            textView.setTextColor( primaryTint );
        }
        imageView = (ImageView)findViewById( R.id.prev );
        if ( imageView != null )
        {
            imageView.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );
        }
        imageView = (ImageView)findViewById( R.id.next );
        if ( imageView != null )
        {
            imageView.setColorFilter( primaryTint, PorterDuff.Mode.SRC_IN );
        }
        imageView = (ImageView)findViewById( R.id.indicator_shuffle );
        if ( imageView != null )
        {
            // The indicators start in the dimmed tint. updateRepeatIcon and updateShuffleIcon
            // switch them to the primary tint when their mode is on.
            imageView.setColorFilter( secondaryTint, PorterDuff.Mode.SRC_IN );
        }
        imageView = (ImageView)findViewById( R.id.indicator_repeat );
        if ( imageView != null )
        {
            imageView.setColorFilter( secondaryTint, PorterDuff.Mode.SRC_IN );
        }
        textView = (TextView)findViewById( R.id.time_total );
        if ( textView != null )
        {
            textView.setTextColor( primaryTint );
        }
    }

    /**
     * The permission request code for the sound the user wants to set from the context menu.
     */
    private int pendingPermissionCode = -1;

    /**
     * The index of the track the user wants to set as a sound.
     */
    private int pendingTrackIndex = -1;

    /**
     * Returns the name of the specified sound type.
     *
     * @param type One of {@code RingtoneManager.TYPE_RINGTONE},
     * {@code RingtoneManager.TYPE_NOTIFICATION}, or {@code RingtoneManager.TYPE_ALARM}.
     * @return The sound type's name.
     */
    private String getSoundTypeName( int type )
    {
        // Maps a RingtoneManager type to its display name for the toasts; any other value throws
        // IllegalArgumentException.
        int resId;

        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + String.valueOf( type ) );
        }

        return getString( resId );
    }

    /**
     * Returns whether the app may write the system settings.
     *
     * @return {@code true} if the system settings permission is available.
     */
    private boolean canWriteSettings()
    {
        // Before Android M there is no runtime check for writing settings, so it counts as
        // allowed.
        boolean retval = true;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            retval = Settings.System.canWrite( this );
        }

        return retval;
    }

    /**
     * Asks the user to let the app write the system settings.
     *
     * @param permissionCode The request code of the sound to set (1 ringtone, 2 notification,
     * 3 alarm).
     * @param trackIndex The index of the track to set.
     */
    private void requestSettingsPermission( final int permissionCode, final int trackIndex )
    {
        // show confirmation dialog
        pendingPermissionCode = permissionCode;
        // The choice is parked in these fields because the answer arrives later, in
        // onActivityResult. Declining or cancelling the dialog resets both to -1.
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    switch ( which )
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Opens the system settings screen; its result returns to
                                // onActivityResult with request code 50.
                                requestWriteSettingsAccess();
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // we didn't get confirmation -- forget it
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    // forget it all together
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Opens the system screen where the user can let this app write the system settings.
     */
    @TargetApi( Build.VERSION_CODES.M )
    private void requestWriteSettingsAccess()
    {
        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
        // Points the settings screen at this app's own package.
        intent.setData( Uri.parse( "package:com.bravenix.anak.muslim.lengkap.laguanakislami" ) );
        startActivityForResult( intent, 50 );
    }

    /**
     * Sets the track as a system sound, asking for the storage permission first if needed.
     *
     * @param permissionCode The request code of the sound to set (1 ringtone, 2 notification,
     * 3 alarm).
     * @param trackIndex The index of the track to set.
     */
    private void setSoundWithPermission( int permissionCode, int trackIndex )
    {
        // Parks the choice first, because both the rationale dialog and the runtime request finish
        // later in callbacks that read these fields. The permission code doubles as the runtime
        // request code, so onRequestPermissionsResult can map 1, 2 and 3 back to the sound type.
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;

        // determine if we need to ask the user for permission to save the sound
        if ( ContextCompat.checkSelfPermission( this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            // When the platform says to explain the request, a confirmation dialog comes first,
            // and only its OK button calls requestPermissions.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                // show confirmation dialog
                showConfirmDialog(
                    getString( R.string.file_save_permission_request ),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            switch ( which )
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions( Audio426866.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionCode );
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // we didn't get confirmation -- forget it
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            // forget it all together
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
                return;
            }
            // Otherwise the permission is requested directly, and the result arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions( this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                permissionCode );
            return;
        }

        // permission already granted
        switch ( permissionCode )
        {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
            // nothing.
            case 1:
                setAsSystemSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
                break;
            case 2:
                setAsSystemSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case 3:
                setAsSystemSound( trackIndex, RingtoneManager.TYPE_ALARM );
                break;
            default:
                break;
        }
        // With the permission already granted the work is done, so the parked values are cleared.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets the specified track as a system sound (ringtone, notification, or alarm).
     *
     * @param trackIndex The index of the track to set.
     * @param soundType Any of {@code RingtoneManager.TYPE_RINGTONE},
     * {@code RingtoneManager.TYPE_NOTIFICATION}, or {@code RingtoneManager.TYPE_ALARM}.
     */
    private void setAsSystemSound( int trackIndex, int soundType )
    {
        // check external media availability
        boolean available = isExternalStorageMounted();

        // The checks run in order: mounted external storage, a playlist, a valid index, a non-live
        // source, and for ringtones a phone radio. Each failure shows its own toast.
        if ( available )
        {
            if ( playlist != null )
            {
                AudioItem itemDescriptor = playlist.isValidIndex( trackIndex ) ?
                    playlist.get( trackIndex ) : null;
                if ( itemDescriptor != null )
                {
                    if ( !itemDescriptor.source.isLive() )
                    {
                        if ( hasCellularService() || ( soundType != RingtoneManager.TYPE_RINGTONE ) )
                        {
                            // start the service that writes the sound with all required parameters
                            Intent intent = new Intent( this, SetRingtoneService.class );
                            // SetRingtoneService receives the item, the playlist folder that asset
                            // paths are relative to, and the sound type. Its result broadcasts
                            // reach SetRingtoneReceiver.
                            intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.AUDIO_ITEM", itemDescriptor );
                            intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_TYPE", soundType );
                            startService( intent );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).
                                show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream,
                            getSoundTypeName( soundType ) ), Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).
                        show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
                getSoundTypeName( soundType ) ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays. A playlist
     * built with only name, modes and id is set as the manager's current playlist before the
     * service is started. The manager is told to save after expanding, and the refresh action
     * shows progress until the EXPANDED broadcast, or an ERROR with ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio426866_PlaylistManager.class );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.name = "Audio426866/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.playlistId = this.getClass().getName();
        // Set before startService, so the manager's current playlist is in place when the intent
        // is handled.
        Audio426866_PlaylistManager.setCurrentPlaylist( builder.build() );
        intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILES_RES_ID",
            RESOURCES_RES_ID );
        intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TITLES_RES_ID",
            TITLES_RES_ID );
        intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            DESCRIPTIONS_RES_ID );
        intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            TRACK_TYPES_RES_ID );
        intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME",
            "Audio426866_playlist.json" );
        intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        // show management UI to indicate we're expanding
        showRefreshAction();
    }

    /**
     * Sets the activity's playlist as the manager's current list, then asks the manager to write
     * it to the playlist file. The list is set before the save intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866.PlaylistManager.action.SAVE",
            null, this, Audio426866_PlaylistManager.class );
        intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME",
            "Audio426866_playlist.json" );
        Audio426866_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum accepted age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad( long maxAge )
    {
        Intent intent = new Intent( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866.PlaylistManager.action.LOAD",
            null, this, Audio426866_PlaylistManager.class );
        intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME",
            "Audio426866_playlist.json" );
        intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( intent );
    }

    /**
     * Binds the playlist to the recycler and starts any pending autoplay.
     */
    private void refreshList()
    {
        // Creates the adapter on first use or points the existing one at the current list, then
        // restores the saved scroll position. With both a list and a bound service, a pending
        // autoplay starts here; if the service is not bound yet, onServiceConnected handles it
        // instead.
        if ( recyclerView == null )
        {
            return;
        }
        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist,
                R.layout.audio_list_row_audio426866 ) );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }
        restoreListPosition();
        if ( ( playlist != null )  &&  ( audioService != null ) )
        {
            if ( autoPlayTrack >= 0 )
            {
                boolean sameList = playlist.isSameAs( audioService.getPlaylist() );
                // Because && binds tighter than ||, autoplay runs when the service is stopped, or
                // when it is paused on a different list. Example: a service paused on this same
                // list does not have its track replaced, but the request is still cleared.
                if ( audioService.isStopped()  ||  audioService.isPaused() && !sameList )
                {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            }
            else
            {
                if ( !autoPlayPending )
                {
                    return;
                }
                boolean sameList = playlist.isSameAs( audioService.getPlaylist() );
                if ( audioService.isStopped()  ||  audioService.isPaused() && !sameList )
                {
                    playTrack( 0 );
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Handles the music control buttons. Play hands the list to the service and plays its current
     * index, or 0 without a list. Prev and next go to the service only when it holds this list;
     * otherwise they just move the selection and refresh the rows. The shuffle indicator toggles
     * the mode, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick( View view )
    {
        if ( view != null )
        {
            int id = view.getId();
            if ( id == R.id.play )
            {
                if ( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startTrackIndex = 0;

                    // invoke the service to play the current item
                    Intent intent = new Intent( audioService.getPlayAction(), null,
                        Audio426866.this, audioService.getClass() );
                    intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0 );
                    startService( intent );

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause )
            {
                if ( audioService != null )
                {
                    // invoke the service to pause the current playlist
                    Intent intent = new Intent( audioService.getPauseAction(), null, Audio426866.this,
                        audioService.getClass() );
                    startService( intent );
                }
            }
            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                {
                    // invoke the service to stop the current playlist
                    Intent intent = new Intent( audioService.getStopAction(), null, Audio426866.this,
                        audioService.getClass() );
                    startService( intent );
                }
            }
            else if ( id == R.id.prev )
            {
                if ( isCurrentPlaylistPlaying() )
                {
                    Intent intent = new Intent( audioService.getPrevAction(), null, Audio426866.this,
                        audioService.getClass() );
                    startService( intent );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( id == R.id.next )
            {
                if ( isCurrentPlaylistPlaying() )
                {
                    Intent intent = new Intent( audioService.getNextAction(), null, Audio426866.this,
                        audioService.getClass() );
                    startService( intent );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.advance( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( id == R.id.indicator_shuffle )
            {
                // get the current state and invert it
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if ( id == R.id.indicator_repeat )
            {
                // get the current state and rotate it
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                switch ( repeatMode )
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode( repeatMode, getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode( repeatMode, getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode( repeatMode, getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed and a choice
     * is parked, setSoundWithPermission continues, and it may still ask for the storage
     * permission. Otherwise the parked choice is dropped.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( requestCode == 50 )
        {
            if ( canWriteSettings() )
            {
                if ( pendingPermissionCode != -1  &&  pendingTrackIndex != -1 )
                {
                    setSoundWithPermission( pendingPermissionCode, pendingTrackIndex );
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission, and a granted first
     * result sets the sound. In every case the parked values are cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch ( requestCode )
        {
            case 1:
                if ( grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSystemSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case 2:
                if ( grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSystemSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case 3:
                if ( grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSystemSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the scroll position and the current track whenever the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // save the list position
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For expandable lists, the manager's status decides the reload when the screen comes back.
     * EXPANDED runs the expansion again, SAVED reloads the file with a one-day age limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // reload or re-expand an expandable playlist
        if ( playlistExpandable )
        {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio426866_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED )
            {
                startPlaylistLoad( DateUtils.DAY_IN_MILLIS );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that an instance is being retained across the configuration change; onPause
        // clears the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys that onCreate reads back: the info dialog texts and visibility, a pending
     * fetch item, the last bad stream address, the refresh flags and the status text. The dialog's
     * scroll position is read from its scroll view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );

        // save track info
        if ( pendingItem != null )
        {
            savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
        }
        savedInstanceState.putString( "LastBad7Html", lastBadHtml );
        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo )
        {
            if ( trackInfoView != null )
            {
                View view = trackInfoView.findViewById( R.id.scrollview );
                if ( view != null )
                {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
                }
            }
        }
        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

        // store various primitive flags
        savedInstanceState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
        savedInstanceState.putBoolean( "NeedRefreshAction", needRefresh );
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        // store the status text
        savedInstanceState.putString( "StatusText", statusText );
    }

    /**
     * Reads the player type, binds both services once, and registers the four local receivers that
     * onStop removes. Each receiver field is null after onStop, so a later onStart registers it
     * again.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType( this );

        // bind to the audio service
        if ( !serviceBound  &&  !bindRequested )
        {
            bindRequested = true;
            Intent intent = new Intent( "com.bravenix.anak.muslim.lengkap.laguanakislami.audio.action.START", null, this,
                AudioService.class );
            intent.putExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0 );
            // The cache service is bound under the same guard, so both binds happen together.
            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
            bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        // register the local broadcast receivers
        if ( audioReceiver == null )
        {
            // Playback events from AudioService, handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter( "com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.STATE_CHANGED" );
            filter.addAction( "com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
            {
                broadcastManager.registerReceiver( audioReceiver, filter );
            }
        }
        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
            {
                broadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }
        if ( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426866.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                broadcastManager.registerReceiver( playlistReceiver, filter );
            }
        }
        // Cache events; each one restarts CacheSyncTask.
        if ( cacheReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.LOADED" );
            filter.addAction( "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.DOWNLOADED" );
            filter.addAction( "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.DELETED" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver( cacheReceiver, filter );
        }
        // Brings the controls up to date in case the service was already connected.
        updatePlayerUi();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is still saving or expanding
     * it, cancels the cache sync, unbinds both services and unregisters the receivers. It also
     * drops the title view and the seek bar, which stops progressUpdater from reposting.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // save an expandable playlist unless the manager is busy with it
        if ( playlistExpandable  &&  !Audio426866_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }
        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }
        if ( serviceBound  ||  bindRequested )
        {
            // Unbinds even when only a bind request is outstanding, so a pending connection is
            // dropped too.
            unbindService( playerConnection );
            serviceBound = false;
            bindRequested = false;
        }
        if ( cacheBound )
        {
            unbindService( cacheConnection );
            cacheBound = false;
        }
        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }
        if ( cacheReceiver != null )
        {
            broadcastManager.unregisterReceiver( cacheReceiver );
            cacheReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED; a read-only mount does not count.
     */
    private static boolean isExternalStorageMounted()
    {
        // return whether the SD card is mounted
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals( state );
    }

    /**
     * A missing telephony manager counts as having service; only an explicit PHONE_TYPE_NONE means
     * no phone radio.
     */
    private boolean hasCellularService()
    {
        // return true if the telephony hardware type is anything but none
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        return ( telephonyManager == null )  ||
            ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    /**
     * statusText mirrors the title so it can be saved across rotation and compared with no_track
     * by the receivers.
     */
    private void setTrackTitle( String trackTitle )
    {
        statusText = trackTitle;
        if ( titleView == null )
        {
            titleView = (TextView)findViewById( R.id.track_title );
        }
        if ( titleView != null )
        {
            titleView.setText( trackTitle );
        }
    }

    /**
     * Until onCreateOptionsMenu has stored the refresh item, progressWhenReady records the
     * request, and onCreateOptionsMenu applies it once the menu is built.
     */
    private void showRefreshAction()
    {
        // show the refresh action's progress state, or remember to once the menu is ready
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a menu built afterwards shows no progress.
     */
    private void hideRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, times, title and buttons. When the service holds this list and has a
     * track, the values come from the service and progressUpdater is scheduled while playing.
     * Otherwise everything resets to 0:00, the no_track title and the play button, and the rows
     * are redrawn.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar)findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            if ( ( audioService != null ) && isCurrentPlaylistPlaying() )
            {
                seekBar.setEnabled( true );

                if ( audioService.hasCurrentTrack() )
                {
                    seekBar.setMax( audioService.getDuration() );
                    // The title is taken from the service only when the view has not been looked
                    // up yet, for example after playTrack clears it, or when the text is unset or
                    // still shows no_track. An error message set by the receiver therefore stays
                    // in place.
                    if ( ( titleView == null ) || ( statusText == null )
                        || statusText.equals( getString( R.string.no_track ) ) )
                    {
                        setTrackTitle( audioService.getCurrentTitle() );
                    }
                    int trackTime = audioService.getPosition();
                    if ( trackTime != -1 )
                    {
                        seekBar.setProgress( trackTime );
                        setCurrentTimeText( TimeFormat.format( trackTime ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if ( duration != -1 )
                    {
                        setTotalTimeText( TimeFormat.format( duration ) );
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // repost runnable if still playing
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // A new listener is attached on every refresh. Seeking applies only to user drags,
                // and only while the service holds this list.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                   @Override
                   public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                   {
                       // seek only on user changes
                       if ( fromUser )
                       {
                           if ( audioService != null )
                           {
                               if ( isCurrentPlaylistPlaying() )
                               {
                                   audioService.seekTo( progress );
                               }
                               setCurrentTimeText( TimeFormat.format( progress ) );
                           }
                       }
                   }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );

                // sync the play and pause buttons with our current state
                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
            {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTimeText( "0:00" );
                setTotalTimeText( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons( boolean playing )
    {
        // The pause button shows only while playing and while the service holds this list;
        // otherwise the play button shows.
        playing = playing && isCurrentPlaylistPlaying();
        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            if ( playing )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            if ( playing )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    private void startBlinking()
    {
        if ( blinkController != null )
        {
            blinkController.start();
        }
    }

    private void stopBlinking()
    {
        if ( ( blinkController != null )  &&  ( currentTimeView != null ) )
        {
            blinkController.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    private LocalBroadcastManager broadcastManager;

    /**
      * Listens for intents broadcast by the audio service and updates the music controls.
      */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the service's playback broadcasts. Events are ignored while the service holds a
         * different list, so another list's playback does not change these controls.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( !isCurrentPlaylistPlaying() )
            {
                return;
            }

            if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateStr = intent.getStringExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.STATE" );
                intent.getIntExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0 );
                // The state extra carries a PlaybackState constant name.
                switch ( AudioService.PlaybackState.valueOf( stateStr ) )
                {
                    // Preparing already shows the pause button and resets the position, before any
                    // time is known.
                    case Preparing:
                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getCurrentTitle() );
                        }
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if ( seekBar == null )
                        {
                            seekBar = (SeekBar)findViewById( R.id.seekbar );
                        }
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons( false );
                        stopBlinking();
                        // After a stop the title is cleared, unless it shows no_track.
                        if ( ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;
                    // Playing re-reads everything from the service through updatePlayerUi, which
                    // also restarts progressUpdater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        break;
                    // Paused leaves the position in place and makes the time flash.
                    case Paused:
                        updatePlayPauseButtons( false );
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after each state change so the playing row's appearance
                // follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // Only the seek position extra is used; it is 0 when absent.
                if ( seekBar != null )
                {
                    int trackTime = intent.getIntExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( trackTime );
                    setCurrentTimeText( TimeFormat.format( trackTime ) );
                }
            }
            else if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                // An empty text becomes no_track. While the service is stopped, any other text is
                // replaced by a blank title, unless the current title shows no_track.
                String trackTitle = intent.getStringExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.NOW_PLAYING_TEXT" );
                if ( ( trackTitle == null ) || ( trackTitle.length() == 0 ) )
                {
                    trackTitle = getString( R.string.no_track );
                }
                else
                {
                    if ( ( audioService != null ) && ( audioService.getState() == AudioService.PlaybackState.Stopped ) )
                    {
                        if ( ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.TRACK_CHANGED".equals( action ) )
            {
                // nothing to do
            }
            else if ( "com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.ERROR".equals( action ) )
            {
                // The error text replaces the title; a missing message changes nothing.
                String message = intent.getStringExtra( "com.bravenix.anak.muslim.lengkap.laguanakislami.extra.ERROR_MESSAGE" );
                if ( message != null )
                {
                    setTrackTitle( message );
                }
            }
        }
    }
}
