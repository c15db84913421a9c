/*
 * Shows one audio playlist as a list with a control bar, and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of remote tracks. The
 * playlist comes from one of two places. If it is not expandable, it is built at once from
 * string-array resources. Otherwise it is loaded or expanded by Audio426871_PlaylistManager, and
 * the result comes back as local broadcasts handled by PlaylistManagerReceiver.
 * AudioServiceReceiver reacts to playback state only when the service is playing this same
 * playlist, and cache broadcasts start a CacheSyncTask that brings cache flags in line with the
 * files on disk. onStart binds both services and registers the receivers, and onStop saves the
 * playlist and undoes both steps. Per-track context menus lead to track-info dialogs, to a
 * permission flow for setting a track as a ringtone, notification or alarm sound, to sharing, and
 * to cache actions.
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
 * Serves as the click listener for the control-bar buttons and as both listeners PlaylistAdapter
 * needs. updateAdapter passes this activity to the adapter constructor in all three roles.
 */
public class Audio426871 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * Request codes for the storage-permission flow. setAsSoundWithPermission and
     * onRequestPermissionsResult each map them to a RingtoneManager sound type. The value 50 is
     * only the request code for the system write-settings screen, and its result is read in
     * onActivityResult.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * The list shown on screen. It stays null until it is built from resources or delivered by the
     * playlist manager. onServiceConnected can swap it for the service's own instance when both
     * describe the same playlist, so that the current index and playback state are shared.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in every
     * onPause.
     */
    private boolean retainingConfig;
    private AudioService audioService;
    private ServiceConnection audioConnection;
    /**
     * serviceBound becomes true only once onServiceConnected runs. bindRequested becomes true as
     * soon as bindService is called, so onStart does not bind a second time and onStop still
     * unbinds when the connection has not arrived yet.
     */
    private boolean serviceBound;
    private boolean bindRequested;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Each flag gates two things: whether buildTrackContextMenu adds the matching item, and
     * whether onContextItemSelected acts on it.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;

    /**
     * While playback is paused, the blinker flashes the current-time label. blinkVisible holds the
     * visibility the next tick will apply.
     */
    private Blinker blinker;
    private boolean blinkVisible;
    /**
     * Updates the seek bar about once a second. It schedules itself again only while the service
     * reports it is playing.
     */
    private Runnable progressUpdater;
    private final Handler handler = new Handler();
    private Toast toast;
    private PlayerType playerType;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheInfo cacheInfo;

    private CacheSyncTask cacheSyncTask;

    /**
     * Track-info dialog state. It is written to the saved instance state and read back in
     * onCreate, so an open dialog, a pending fetch and the text already fetched all survive
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    AudioItem trackInfoItem;
    MetadataTask infoTask;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * The URL isNewHtml compares against. A live stream whose URL equals it gets an empty info
     * dialog instead of a new download.
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;

    /**
     * playFirstOnLoad and autoPlayTrack ask for playback to start once both the playlist and the
     * service are ready. autoPlayTrack is -1 when nothing was requested, and it wins over
     * playFirstOnLoad.
     */
    private boolean playFirstOnLoad;
    private boolean playlistExpandable;
    private int autoPlayTrack;

    /**
     * Both hold -1 when no set-as-sound request is pending. The permission methods set them, and
     * they are reset after the request runs, is refused or is cancelled.
     */
    private int permissionRequest;
    private int pendingTrackIndex;

    private int displayRotation;
    private boolean showShareAction;
    /**
     * Set when the refresh animation is asked for before the refresh menu item exists.
     * onCreateOptionsMenu then starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private String statusText;

    /**
     * Default colors, replaced by applyToolbarColors. inactiveColor is used for the shuffle and
     * repeat indicators when their mode is off.
     */
    private int iconColor;
    private int inactiveColor;
    private int toolbarColor;

    int appLabelId;

    private static boolean initialized;
    private static AndromoActivity.ParentChecker parentChecker;

    static
    {
        initialized = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Sets the defaults and creates the two service connections, the blinker and the progress
     * updater. Because the callbacks read fields only when they run, they can be created before
     * onCreate has found any views.
     */
    public Audio426871()
    {
        appLabelId = -1;
        permissionRequest = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        iconColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        bindRequested = false;

        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        showShareAction = true;

        blinkVisible = false;
        displayRotation = -1;
        autoPlayTrack = -1;

        audioConnection = new ServiceConnection()
        {
            // Runs each time the audio service binding completes. It caches the service, refreshes
            // the controls, and then lines up the service's playlist with this one before any
            // pending auto-play runs.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service)
            {
                ServiceBinder binder = (ServiceBinder)service;
                Audio426871.this.audioService = (AudioService)binder.serviceRef.get();
                Audio426871.this.serviceBound = true;

                updatePlayerUi();

                // If the service is paused on this playlist, the time label resumes flashing, as
                // it does after a Paused broadcast.
                if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }

                if (playlist != null && audioService != null)
                {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    // A service with no tracks is given this playlist without auto-start. When the
                    // service already holds the same playlist, the activity adopts the service's
                    // instance instead, and the adapter shows it. If the service holds a different
                    // playlist, it is left alone.
                    if (audioPlaylist == null || audioPlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    else if (playlist.isSameAs(audioPlaylist))
                    {
                        playlist = audioPlaylist;
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }

                    // A pending auto-play track wins over playFirstOnLoad. Both are cleared so
                    // that a later reconnect does not start playback again.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstOnLoad = false;
                    }
                    else if (playFirstOnLoad)
                    {
                        playTrack(0);
                        playFirstOnLoad = false;
                    }
                }

                // The indicators are refreshed because the saved modes may differ from what the
                // layout showed before the service was known.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            // Only the bound flag is cleared. The audioService reference is kept until onDestroy.
            @Override
            public final void onServiceDisconnected(ComponentName className)
            {
                Audio426871.this.serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service)
            {
                // Caches the cache service and then calls selectCache before loadAndMerge, in that
                // order, passing the shared cache file name and then this activity's own cache
                // file name.
                ServiceBinder binder = (ServiceBinder)service;
                Audio426871.this.cacheService = (AudioCacheService)binder.serviceRef.get();
                Audio426871.this.cacheBound = true;

                final String cacheFilename = "audio_cache.dat";

                cacheService.selectCache(cacheFilename);
                cacheService.loadAndMerge("Audio426871_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className)
            {
                // The cacheService reference itself is kept. CacheSyncTask and the context actions
                // keep using it until it is replaced on the next connection.
                cacheBound = false;
                cacheInfo = null;
            }
        };

        // Each tick flips the label. blinkVisible starts false, so the first tick hides the time,
        // the second shows it, and so on. stopBlinking makes the label visible again afterwards.
        blinker = new Blinker(new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Does nothing once the service or the seek bar is gone. onStop nulls the seek bar, which
        // ends the chain.
        progressUpdater = new Runnable()
        {
            @Override
            public final void run()
            {
                if (audioService == null)
                    return;

                final SeekBar seekBar = Audio426871.this.seekBar;

                if (seekBar == null)
                    return;

                int position = audioService.getPosition();

                // -1 from getPosition means there is no position. The label then falls back to
                // "0:00" instead of formatting -1.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // The next update is scheduled only while playing, so pausing or stopping ends the
                // loop. updatePlayerUi starts it again when playback resumes.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        };
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio426871_activity_title);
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

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared static ParentChecker whether a parent activity listed in
     * getParentClassNamesArray can be reached, passing "material" as its second argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A named preferences file that holds the REPEAT_MODE and PLAYLIST_MODE settings.
     * saveListState and restoreListPosition use getPreferences instead, which is a separate
     * per-activity file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
            "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Writes one string and commits it synchronously, so the value is on disk when the method
     * returns. It returns the editor it used, or null if no preferences object was available.
     */
    SharedPreferences.Editor saveSetting(String name, String value)
    {
        SharedPreferences.Editor result = null;
        final SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            result = prefs.edit();

            if (result != null)
            {
                result.putString(name, value);
                result.commit();
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (NO_POSITION). It
     * also stores the playback state name and the current index when a playlist exists. It runs on
     * every onPause and before a refresh.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the row stored by saveListState, or to the top when none was stored.
     */
    private void restoreListPosition()
    {
        int listIndex = 0;
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * The default OFF is used when the key is absent, so the result is null only if no preferences
     * object exists. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Same pattern as loadSavedRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE
     * key.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * The saved preference always comes first. The playlist, the service and OFF are only
     * consulted when loadSavedRepeatMode returns null, which only happens when preferences are
     * unavailable.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * The same order as getRepeatMode: the saved preference, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * True only when the service is bound and its playlist isSameAs this one. Most UI updates
     * check this so that playback started from another playlist does not drive this screen's
     * controls.
     */
    private boolean isPlayingPlaylist()
    {
        boolean result = false;

        if (audioService != null)
        {
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                result = true;
        }

        return result;
    }

    /**
     * The seek bar is looked up again on every call because onStop clears it. Without it nothing
     * is updated at all.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService != null && isPlayingPlaylist())
        {
            seekBar.setEnabled(true);

            // With a current track, the bar's maximum becomes the track duration and both time
            // labels are filled in. A -1 position or duration is shown as "0:00".
            if (audioService.hasCurrentTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is only replaced from the service when no title view is cached,
                // nothing has been shown yet, or the no-track text is showing. playTrack clears
                // trackTitleView to force this path.
                if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getCurrentTitle());

                int progress = audioService.getPosition();

                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                progress = audioService.getDuration();

                if (progress != -1)
                    setTotalTime(TimeFormat.format(progress));
                else
                    setTotalTime("0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Seeks only for user drags, and only while the service still plays this playlist. The
            // time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean byUser)
                {
                    if (byUser && audioService != null)
                    {
                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormat.format(progress));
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

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The label is made visible again because the blinker may have stopped on an invisible tick.
     * Nothing happens before the time view has been found.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is looked up the first time it is needed. The text is dropped quietly if the layout
     * has no such view.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText is recorded even when no view exists. Other methods compare it with the no-track
     * text, and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Assumes telephony when no TelephonyManager is returned. It reports false only for
     * PHONE_TYPE_NONE, which is how a device with no phone radio is recognized.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);

        if (manager != null)
        {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }

        return result;
    }

    /**
     * Before API 23 (M) there is no per-app write-settings permission, so the check always passes.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * soundType must be a type getSoundTypeName accepts. The checks run in order: external
     * storage mounted, a playlist present, a valid item, not a live stream, and for ringtones, a
     * device with telephony.
     */
    private void startSetRingtoneService(int trackIndex, int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                    playlist.get(trackIndex) : null;

                if (item != null)
                {
                    if (item.source.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    else
                    {
                        // The service receives the item, the playlist folder and the sound type.
                        // SetRingtoneReceiver is registered for the RINGTONE_SET and ERROR actions
                        // that share this extra prefix.
                        Intent intent = new Intent(Audio426871.this, SetRingtoneService.class);
                        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String result;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return result;
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when the service is playing and the playlist is this one. Otherwise
        // play shows. Exactly one of the two buttons is visible whenever both exist.
        boolean isPlayingPlaylist = (isPlaying && isPlayingPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setVisibility(isPlayingPlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlayingPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * -1 means the color is taken from the toolbar theme's primary text color. If the theme
     * attribute is missing, iconColor keeps its previous value. inactiveColor is then a dimmed
     * form of that color when the theme is present, and the same color otherwise.
     */
    private void applyToolbarColors(int iconColor)
    {
        if (iconColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0)
            {
                this.iconColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarThemeId));
            }
        }
        else
            this.iconColor = iconColor;

        inactiveColor = this.iconColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0)
        {
            inactiveColor = ThemeUtils.dimmedColor(ThemeUtils.themedContext(this, toolbarThemeId),
                this.iconColor);
        }

        // The active color goes to play, pause, previous, next, the title and both time labels.
        // The shuffle and repeat indicators start dimmed and are recolored by their own update
        // methods.
        ImageView icon = (ImageView)findViewById(R.id.play);

        if (icon != null)
            icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.pause);

        if (icon != null)
            icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(this.iconColor);

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(this.iconColor);

        icon = (ImageView)findViewById(R.id.prev);

        if (icon != null)
            icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.next);

        if (icon != null)
            icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.indicator_shuffle);

        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.indicator_repeat);

        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(this.iconColor);
    }

    /**
     * SEQUENTIAL shows the shuffle icon dimmed. SHUFFLE keeps the current drawable and gives it
     * the active color. Any other mode falls back to the dimmed icon and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = iconColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the active color,
     * and ALL_TRACKS the plain repeat icon. The filter set after the switch decides the final tint
     * in both active cases.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * that the path reported by the cache service exists on disk.
     */
    private boolean isCacheFileExists(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0 &&
            new File(cacheService.getCachedFilePath(filename)).exists();
    }

    /**
     * True for any non-null URL that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URL counts as new.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Gives the manager a template playlist (name, expand mode, current modes, id) through its
     * static slot. It then asks the manager to fill it from the four resource arrays and to save
     * the result to the JSON file. The answer comes back as PLAYLIST_EXPANDED or ERROR, and both
     * stop the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio426871_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio426871/playlist_4";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio426871_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio426871_track_files);
        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio426871_track_titles);
        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio426871_track_descriptions);
        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio426871_track_types);
        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME",
            "Audio426871_playlist.json");
        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners. Later calls
     * only swap the playlist, so scroll state and view holders are kept.
     */
    private void updateAdapter()
    {
        if (this.recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio426871));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // Auto-play only starts when the service is stopped, or paused on a different
            // playlist, so it never interrupts this playlist. For example, with the service paused
            // on this same playlist, nothing plays, but autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingPlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                playFirstOnLoad = false;
            }
            else if (playFirstOnLoad)
            {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingPlaylist))
                    playTrack(0);

                playFirstOnLoad = false;
            }
        }
    }

    // Keeps the service's playlist state in step with a freshly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            // When the service has no playlist, the new one is simply handed over below, keeping
            // its own index and state.
            if (servicePlaylist != null)
            {
                Playlist.validate();

                // If the service's list does not match the current one, the new list is only
                // synced when it is the same playlist as the service's. If it is a different
                // playlist, the method returns early and leaves the service's playlist in place.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // The service's index is trusted only if it points at the item the service is
                    // actually on. Otherwise the current item is looked up in the new list, first
                    // as an item and then by URL, with -1 when nothing matches.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.get(index),
                        audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);

                            if (index == -1)
                                index = newPlaylist.indexOfUrl(current.url);
                        }
                        else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list takes the service's playback state, so the play/pause and blink
                // logic reads the right state after the swap.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        // After the superclass step, a content ad is placed in contentAdLayout, the same container
        // onCreate fills.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio426871_activity_title);

        // The control bar has to be inflated before its buttons are looked up below. NO_ID as the
        // inflated id keeps the layout root's own id, which onToolbarSwatchReady later looks up as
        // R.id.music_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain R.id.recycler. Without it the next line throws, and many methods
        // here use recyclerView without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = ResourceText.getAppLabelId(this);

        // Reads back exactly the keys onSaveInstanceState writes. A restored status text is shown
        // at once so the title survives rotation.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // A caller can ask for a track index to start playing. It is used once the playlist
            // and service are both ready, in updateAdapter or onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // When the manager is idle, an expandable playlist is loaded from its saved JSON file, and
        // any other playlist is built from resources at once. While the manager is busy, the
        // result will arrive through PlaylistManagerReceiver, so only the refresh state is
        // restored here.
        if (!Audio426871_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio426871_track_types,
                R.array.Audio426871_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // maxAge is in milliseconds. 0 is passed when track info is showing or pending,
                // and one day otherwise.
                loadPlaylist((showingTrackInfo || trackInfoItem != null) ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Audio426871/playlist_4";

                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this,
                    R.array.Audio426871_track_files,
                    R.array.Audio426871_track_titles,
                    R.array.Audio426871_track_descriptions,
                    R.array.Audio426871_track_types);

                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.playlistId = getClass().getName();
                playlist = tracksBuilder.build();
                updateAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start the expandable flag is worked out here. After recreation it was
                // already read from the saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio426871_track_types,
                    R.array.Audio426871_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio426871_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Allow media volume adjustment.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 takes the icon colors from the toolbar theme. onToolbarSwatchReady may repaint them
        // later with a title color.
        applyToolbarColors(-1);
    }

    /**
     * The playlist index is set first and the item is read from the adapter, so adapter positions
     * must match playlist indices. Nothing is sent unless both the item and the service are
     * available.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoStart(false);

            // The play action carries the index in TRACK_INDEX. trackTitleView is cleared so that
            // the next updatePlayerUi call takes the new title from the service.
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());

            intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            // If the service is not bound yet, the same intent is used to bind, and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlayerUi();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Dialog 2 shows fetched track info and dialog 3 shows progress while fetching. Closing
        // dialog 2 with OK or cancel clears showingTrackInfo, so it is not reopened after
        // recreation.
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                    null);
                dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;

            case 3: // getting track info
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog)dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item.
                // removeDialog throws the dialog away, so the next showDialog(3) builds it again.
                // None of this happens if no task is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Each section (artist, album, year, stream status, description) has a heading, a
                // rule and a text view. A null or empty value hides all three, and a missing title
                // shows the placeholder text.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView textView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);

                        if (textView != null)
                            textView.setText((trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title));

                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View rule = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);

                            if (rule != null)
                                rule.setVisibility(View.VISIBLE);

                            if (textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);

                            if (rule != null)
                                rule.setVisibility(View.GONE);

                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        rule = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);

                            if (rule != null)
                                rule.setVisibility(View.VISIBLE);

                            if (textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);

                            if (rule != null)
                                rule.setVisibility(View.GONE);

                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        rule = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);

                            if (rule != null)
                                rule.setVisibility(View.VISIBLE);

                            if (textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);

                            if (rule != null)
                                rule.setVisibility(View.GONE);

                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        rule = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);

                            if (rule != null)
                                rule.setVisibility(View.VISIBLE);

                            if (textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);

                            if (rule != null)
                                rule.setVisibility(View.GONE);

                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        rule = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);

                            if (rule != null)
                                rule.setVisibility(View.VISIBLE);

                            if (textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                    R.id.scrollview);

                                if (scrollView != null)
                                {
                                    // The restore is posted so that it runs after the dialog has
                                    // laid out its content. Before layout the scroll position
                                    // could not be applied.
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);

                            if (rule != null)
                                rule.setVisibility(View.GONE);

                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Preparing dialog 3 starts the fetch that matches the item's source. Each path
                // ends in showTrackInfo, either through a callback object or directly, and
                // showTrackInfo replaces this dialog with dialog 2.
                final AudioItem item = this.trackInfoItem;

                if (item != null)
                {
                    // Live streams download their status page unless the URL equals lastBadHtml,
                    // in which case empty info is shown at once.
                    if (item.source.isLive())
                    {
                        if (isNewHtml(item.url))
                        {
                            trackInfoItem = item;

                            infoTask = new Downloader(new Audio426871StreamCallback(this, item));
                            infoTask.execute(new String[] { item.url });
                        }
                        else
                            showTrackInfo(item, TrackInfo2.empty());
                    }
                    else
                    {
                        trackInfoItem = item;

                        if (item.isAsset())
                        {
                            infoTask = new AssetMetadataTask(new Audio426871FileCallback(this, item));

                            AssetFileDescriptor afd = null;
                            String uri = item.url;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "audio" and URL "a.mp3" open "audio/a.mp3". An empty or null folder
                            // uses the URL alone.
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder))
                                uri = folder + '/' + uri;

                            try
                            {
                                afd = getAssets().openFd(uri);
                                infoTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the task state is cleared and
                                // empty info is shown through the handler, so the progress dialog
                                // still closes.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            infoTask = new HtmlFetchTask(new Audio426871FileCallback(this, item));
                            infoTask.execute(new String[] { item.url });
                        }
                    }
                }
                else
                {
                    // With no item to look up, a runnable built around this activity is posted to
                    // the handler instead.
                    if (handler != null)
                    {
                        handler.post(new Audio426871NoItemRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * The request code and track are stored first because the grant may come back later in
     * onRequestPermissionsResult. If permission is already granted, the action runs at once and
     * the pending values are cleared.
     */
    private void setAsSoundWithPermission(int request, int trackIndex)
    {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        permissionRequest = request;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, permission) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, an explanation dialog is shown first. OK then
            // requests the permission, and cancel or dismiss drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int id)
                        {
                            switch (id)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                    ActivityCompat.requestPermissions(Audio426871.this,
                                        new String[]{ permission },
                                        permissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }

                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            permissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] { permission }, request);
        }
        else
        {
            // Each request code maps to its RingtoneManager sound type (ringtone, notification or
            // alarm). Any other request code does nothing.
            switch (request)
            {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows an explanation and, on OK, opens the system write-settings screen for this package.
     * Its result comes back to onActivityResult under code 50 with permissionRequest and
     * pendingTrackIndex still set.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex)
    {
        String msg = getString(R.string.write_settings_permission_request);
        permissionRequest = request;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(msg, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int id)
            {
                switch (id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bravenix.anak.muslim.lengkap.laguanakislami"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Only the first grant result is checked, since one permission is requested at a time. The
     * pending values are cleared for every request code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by the button id it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        Context context = this;

        new AlertDialog.Builder(context).
            setMessage(message).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).
            create().
            show();
    }

    @Override
    public void onActivityResult(int request, int result, Intent data)
    {
        switch (request)
        {
            // On return from the settings screen the permission is checked again. If it is now
            // allowed and a request is still pending, the storage-permission step runs with the
            // saved values. If it is still not allowed, the pending request is dropped.
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (permissionRequest != -1 && pendingTrackIndex != -1)
                    {
                        setAsSoundWithPermission(permissionRequest, pendingTrackIndex);
                        break;
                    }
                }
                else
                {
                    permissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(request, result, data);
    }

    /**
     * Asks the manager to load the saved JSON playlist. maxAge is passed to the manager in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.action.LOAD",
            null, this, Audio426871_PlaylistManager.class);

        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME",
            "Audio426871_playlist.json");
        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.action.SAVE",
            null, this, Audio426871_PlaylistManager.class);

        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME",
            "Audio426871_playlist.json");
        // The playlist is put in the manager's static slot before the SAVE intent starts, because
        // the intent itself carries only the file name.
        Audio426871_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor)
    {
        // A primary color of -1 means none was found, and the control bar keeps its background.
        // The icon colors are always reapplied, with -1 again meaning the theme color.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(titleColor);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands this playlist to the service and plays its current index, or 0 with no
            // playlist. Nothing happens until the service is bound.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                    intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local playlist's current index moves and the list is redrawn,
                // without starting playback.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle flips between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS, then back to OFF. Each change is saved and confirmed with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackClicked(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id is the track index and its group id is the action: 6 is info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The ringtone item also needs telephony. No menu is built for
     * an invalid index, and the info item is only added when the item exists.
     */
    @Override
    public void buildTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        final AudioItem item;

        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            item = playlist.get(trackIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0,
                    R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, trackIndex, 0,
                    R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, trackIndex, 0,
                    R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, trackIndex, 0,
                    R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, trackIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Item id -1 carries no track, so such items go to the superclass. Group 6 opens the track
     * info flow through dialog 3, and the other groups are the actions listed in
     * buildTrackContextMenu and below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.get(trackIndex);

                if (audioItem != null)
                {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId)
        {
            // When write-settings access is already allowed, the request goes straight to the
            // storage-permission step. Otherwise the settings screen is requested first, and
            // onActivityResult continues the flow.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        setAsSoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        setAsSoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        setAsSoundWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, trackIndex);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, trackIndex);
                }
                break;

            case 4:
                if (shareMenuEnabled)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.get(trackIndex);

                        if (audioItem != null)
                        {
                            // buildNowPlayingText always returns at least the listening_to text,
                            // so the app-label fallback below applies only if that text comes out
                            // empty.
                            String shareText = buildNowPlayingText(audioItem);

                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to,
                                    ResourceText.getLabel(this, appLabelId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            // Download-then-play for remote, non-live tracks. A PLAY intent with the index,
            // playlist id, manager prefix, title and a pending LOAD intent is wrapped as a
            // PendingIntent and passed with the download. The two PendingIntents get separate
            // request codes from RequestCodes.next, so they are kept apart.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.get(trackIndex);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive())
                    {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.audio.action.PLAY",
                            null, this, AudioService.class);

                        playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX",
                            trackIndex);
                        playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_ID",
                                currentPlaylist.id);

                        playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio426871_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TITLE", title);

                        Intent loadIntent = Audio426871_PlaylistManager.createLoadIntent(this,
                            "Audio426871_playlist.json");
                        playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingPlay != null)
                        {
                            // The bound cache service is called directly. Without a binding, a
                            // DOWNLOAD intent with AUTOPLAY set carries the same pending play
                            // intent.
                            if (cacheService != null)
                                cacheService.downloadItem(audioItem.url, false, true, pendingPlay);
                            else
                            {
                                Intent downloadIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI",
                                    audioItem.url);
                                downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY_INTENT",
                                    pendingPlay);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Download only, with AUTOPLAY false, for remote non-live tracks. It goes through the
            // bound service when there is one, and through a DOWNLOAD intent otherwise.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.get(trackIndex);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive())
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI",
                                audioItem.url);
                            intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                            cacheService.download(audioItem.url);
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.get(trackIndex);

                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.url);
                }
                break;

            // Both groups simply play the chosen track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays this playlist and the chosen track is
            // its current one. Auto-start is turned off before the action is sent.
            case 16:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets playback progress. On the current track of this playlist the service also
            // seeks to 0. Otherwise only the cache's stored progress is cleared, which needs a
            // bound cache service. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUrlAt(trackIndex), 0);

                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUrlAt(trackIndex), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.get(trackIndex);

                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI",
                                audioItem.url);
                            startService(intent);
                        }
                        else
                            cacheService.deleteItem(audioItem.url);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read from preferences again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together under this one guard. bindRequested is set before
        // binding so that a second onStart before the connection arrives does not bind twice.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.audio.action.START",
                null, this, AudioService.class);

            intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters the
        // receivers and nulls the fields, so each start registers them exactly once.
        if (audioServiceReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter(
                "com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter(
                "com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter(
                "com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        if (cacheReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter(
                "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.LOADED");

            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Shows the current state at once. Before the service connects, this is the disabled
        // no-track state, and onServiceConnected refreshes it again.
        updatePlayerUi();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Scroll position and playback state are saved on every pause so that restoreListPosition
        // finds them after recreation.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists, the manager's last status decides what happens on return.
        // EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other status
        // does nothing.
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio426871_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is showing. Otherwise the earlier
        // trackInfoScrollY value is not saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable)
        {
            if (!Audio426871_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is also needed when the bind was only requested, since bindService has already
        // registered the connection.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and its field nulled so that onStart registers a new one.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart. Clearing seekBar
        // also ends the progress updater chain.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a pending info fetch so its callback finds no task and no item afterwards.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Task state is cleared at once. The dialog work is posted to the handler, which was created
     * with the activity and so runs on the main thread, where showDialog and removeDialog must
     * run.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next fetch builds
                    // a new one with a new cancel listener.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 info)
    {
        // Real info adds the current song after a blank line. For example, title "Song A" and
        // current song "B" give "Song A", an empty line, then "B". The status reads online when
        // streamStatus is non-zero, followed by the listener and bitrate lines.
        if (info != null && info != TrackInfo2.empty())
        {
            String lineEnd = System.getProperty("line.separator");

            trackInfoTitle = (info.getCurrentSong().length() > 0) ?
                item.title + lineEnd + lineEnd + info.getCurrentSong() :
                    item.title;

            String status = getString((info.streamStatus != 0) ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline);

            trackInfoShoutcast =
                status + lineEnd +
                    getString(R.string.metadata_current_listeners,
                        info.currentListeners, info.uniqueListeners) + lineEnd +
                    getString(R.string.metadata_peak_listeners,
                        info.peakListeners) + lineEnd +
                    getString(R.string.metadata_max_listeners,
                        info.maxListeners) + lineEnd +
                    getString(R.string.metadata_bitrate,
                        info.bitrate);
        }
        else
        {
            // TrackInfo2.empty() is recognized by identity, and both it and null show only the
            // item title with no stream section.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared, so those sections are hidden in dialog 2. The
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The local playlist takes the mode and is shuffled when shuffle is turned on. The service's
     * playlist is updated too, but shuffled only when it is a separate instance, so a shared
     * instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        Playlist playlist = null;

        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        if (audioService != null)
            playlist = audioService.getPlaylist();

        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (this.playlist == null || !playlist.isSameInstance(this.playlist))
                    playlist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        saveSetting("PLAYLIST_MODE", mode.name());

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The service, the playlist, the indicator and the saved preference are updated in turn.
     * getRepeatMode reads the preference first, so saving it is what makes the change stick.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);
        saveSetting("REPEAT_MODE", mode.name());

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu shuffleMenu = item.getSubMenu();

            if (shuffleMenu != null)
            {
                // The radio item matching the current mode is checked each time the menu opens.
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                Playlist.ShuffleMode mode = getShuffleMode();

                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = shuffleMenu.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu repeatMenu = item.getSubMenu();

            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = repeatMenu.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar when showShareAction is set, and removed
        // otherwise.
        if (showShareAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only for expandable playlists. A pending animation request is
        // started now that the item can be found.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        int id = item.getItemId();

        switch (id)
        {
            // Repeat choices take effect only with a playlist present. Shuffle choices leave
            // result false, so the superclass also sees them.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                    startService(intent);
                }

                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The share text comes from the service's now-playing text, plus the URI for web
            // links. Failing that, it comes from this playlist's current item. As a last resort it
            // uses listening_to with the app label.
            case R.id.share:
                String shareText = "";

                // A service track that is this playlist's or another's gives "listening to" plus
                // its title, unless the title is the no-track text, followed by the URL when it
                // can be shared.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackTitle = audioService.getCurrentTitle();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);

                    AudioItem currentTrackItem = audioService.getCurrentItem();

                    if (currentTrackItem != null && currentTrackItem.isUrlShareable())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += currentTrackItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareText = buildNowPlayingText(playlist.getCurrentItem());

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                        ResourceText.getLabel(this, appLabelId));
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                result = true;
                break;

            // The scroll position is saved before expanding, so updateAdapter can restore it when
            // the expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * Without a refresh item the request is only remembered in startProgressWhenReady.
     * onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }

    /**
     * One Toast is reused, so a quick run of messages replaces the text shown instead of queueing
     * several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are present, then adds the URL
     * when it can be shared. For example, title T, no artist, album L and year Y give "T (L, Y)".
     * Without a title only the URL is used, and the result is always wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String mediaName = "";

        if (item != null)
        {
            String name = item.title;

            if (name != null && name.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    name += " (";

                    if (hasArtist)
                    {
                        name += artist;

                        if (hasAlbum)
                            name += ", " + album;

                        if (hasYear)
                            name += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        name += album;

                        if (hasYear)
                            name += ", " + year;
                    }
                    else if (hasYear)
                        name += year;

                    name += ")";
                }

                if (item.isUrlShareable())
                {
                    if (name.length() > 0)
                        name += " ";

                    name += item.url;
                }

                mediaName = name;
            }
            else
            {
                String url = item.url;

                if (url != null && url.length() > 0)
                    mediaName = item.url;
            }
        }

        return getString(R.string.listening_to, mediaName);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Any cache broadcast (loaded, downloaded, deleted) cancels a running sync and starts a fresh
     * one bound to this activity.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio426871.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so playback started
     * from another playlist does not touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.STATE_CHANGED".equals(action))
                {
                    String value = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.STATE");

                    intent.getIntExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

                    switch (state)
                    {
                        // Preparing shows the new title with the pause button and resets the time.
                        // Stopped resets the bar and clears a real title but keeps the no-track
                        // text. Playing refreshes everything from the service. Paused starts the
                        // blinker.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getCurrentTitle());

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null)
                                blinker.start();
                            break;
                    }

                    // The list is redrawn after every state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                }
                else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no-track text. While stopped, any other incoming text
                    // blanks the title, unless the title currently shows the no-track text.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }

                    setTrackTitle(text);
                }
                else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.ERROR_MESSAGE");

                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before the playlist field is replaced, so it compares the service's list
                // with the old playlist. The service takes the new list if it had none or was
                // playing the previous one.
                boolean addToService = (audioService != null) && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio426871_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    // The saved repeat and shuffle modes are put back on the loaded list before it
                    // is synced with the service and shown.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back through the manager, and the UI is
                    // refreshed, with the blinker restarted if this playlist is paused.
                    savePlaylist();

                    if (addToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no usable saved playlist exists, it is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean addToService = (audioService != null) && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio426871_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    // Same handling as a load, except that the list is not saved here, because the
                    // expand intent asked the manager to save it. The refresh animation then
                    // stops.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (addToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426871.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws for a status string that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING gets a response, which stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache service's per-URL records in line with the files on disk and with live
     * playback, off the main thread. doInBackground returns true when anything changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio426871 activity;

        @Override
        protected final Object doInBackground(Object[] items)
        {
            boolean result = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null)
            {
                // When storageAvailable is false, every file check below counts as missing.
                // Every cached flag is then cleared and every DOWNLOADED entry falls back to NONE.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                // Queued downloads are restarted only while the network is connected.
                boolean startDownloads = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    final boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the playing
                    // track. Every playing-state check below also tests isPlayingPlaylist.
                    AudioItem audioServiceItem = isPlayingPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int len = activity.playlist.size();

                    // The loop stops early once the task is cancelled, for example when a newer
                    // cache broadcast replaces this task.
                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.get(i);

                        if (item != null)
                        {
                            String uri = item.url;
                            boolean playing = item.sameAs(audioServiceItem);

                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A flag claiming a cached file is dropped when the file is gone.
                                // Given the check above, it is also dropped whenever
                                // storageAvailable is false.
                                if (cacheItem.cached)
                                {
                                    boolean cachedOK = (!storageAvailable) ? false :
                                        activity.isCacheFileExists(cacheItem.fileName);

                                    if (cachedOK == false)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cachedOK = (!storageAvailable) ? false :
                                        activity.isCacheFileExists(cacheItem.fileName);

                                    if (cachedOK)
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    result = true;
                                }

                                // The state is taken from the CacheItem fetched above.
                                CacheItem.CacheState cacheItemState = cacheItem.status;

                                if (startDownloads &&
                                    cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.source.isLive())
                                        activity.cacheService.download(item.url);
                                }
                                else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                    cacheItemState == CacheItem.CacheState.STREAMING) &&
                                    (isPlayingPlaylist == false || playing == false))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The item actually playing is marked STREAMING or PLAYING depending
                            // on the service, or PAUSED while paused.
                            if (isPlayingPlaylist && playing)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.cacheService.setItemStatus(uri,
                                        activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the file checks run. Playback statuses and
                    // queued downloads are left as they are.
                    final int len = activity.playlist.size();

                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.get(i);

                        if (item != null)
                        {
                            String uri = item.url;

                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    boolean cachedOK = (!storageAvailable) ? false :
                                        activity.isCacheFileExists(cacheItem.fileName);

                                    if (cachedOK == false)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cachedOK = (!storageAvailable) ? false :
                                        activity.isCacheFileExists(cacheItem.fileName);

                                    if (cachedOK)
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object param)
        {
            // The result is unboxed from doInBackground's Boolean. A cancelled task skips the
            // redraw, since a newer task will redraw when it finishes.
            Boolean changed = (Boolean)param;

            if (!isCancelled())
            {
                if (changed)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
