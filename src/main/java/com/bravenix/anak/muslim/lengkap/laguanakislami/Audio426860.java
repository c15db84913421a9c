/*
 * Runs one playlist screen of an audio player. It shows the tracks in a RecyclerView, drives an
 * AudioService through bound calls and startService intents, and keeps the list, the controls and
 * the cache status in step with the services through local broadcasts. The playlist comes straight
 * from resource arrays in onCreate or, when it is expandable, from a playlist manager service that
 * loads, expands and saves it and reports back by broadcast. onStart binds the audio and cache
 * services and registers four receivers, and onStop saves an expandable list, unbinds and
 * unregisters them, so service and receiver state exist only between those two calls. Shuffle and
 * repeat modes are kept in a named SharedPreferences file, scroll state in the activity's own
 * preferences, and track info dialog state in the instance Bundle.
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
 * Passed as the click, item-click and context-menu listener when refreshTrackList builds the
 * PlaylistAdapter. onClick serves the control bar buttons, onTrackClicked serves row taps and
 * buildTrackContextMenu fills each row's long-press menu.
 */
public class Audio426860 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Activity instance persistence keys
    protected static final String KEY_PLAYLIST_INDEX = "listIndex";
    /**
     * Stored by saveScrollPosition in the activity's own preferences next to the scroll index: the
     * playlist's playbackState name and its current index.
     */
    protected static final String KEY_PLAYLIST_STATE = "playerState";
    protected static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * At most one cache sync task is tracked at a time. AudioCacheServiceReceiver cancels this one
     * before it starts a replacement, and onStop cancels it and clears the field.
     */
    private Audio426860.PlaylistCacheTask cacheTask;

    /**
     * Instance state keys
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Saved on every onSaveInstanceState and restored into showingTrackInfo by onCreate. Together
     * with a restored pending item it decides whether the playlist load in onCreate uses a zero
     * maximum age.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle key for lastErrorHtml, which hasNewErrorHtml compares with a live track's URL before
     * a metadata fetch.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Written only while the info dialog is showing and its scroll view exists. onCreate reads it
     * with a default of 0, and onPrepareDialog posts a scroll to that offset.
     */
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Restores progressWhenReady, so a refresh that was running before recreation shows its
     * progress again once onCreateOptionsMenu has the refresh item.
     */
    private static final String KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    /**
     * Restores playlistExpandable, which onRestart and onStop consult. onCreate recomputes it only
     * when the playlist manager is idle, or when the activity starts without saved state.
     */
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Restores statusText, which onCreate also pushes into the title view so the control bar shows
     * the same text as before recreation.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";

    // Intent extras read when the activity is launched
    public static final String EXTRA_AUTO_PLAY = "AutoPlayTrack";
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * The dialog type for the track info
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Progress dialog shown while fetching track info
     */
    private static final int DIALOG_PROGRESS = 3;

    /** Menu item groups in the list (the item ID is the list index) */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * These values are ContextMenu group ids. buildTrackContextMenu adds only the info, ringtone,
     * notification, alarm and share groups, while onContextItemSelected handles every group listed
     * here and passes unknown groups to super.
     */
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    /**
     * Both download groups act only on items that are remote and not live streams. For any other
     * item nothing happens, yet the event still counts as handled.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CLEAR_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    /**
     * Pause and stop reach the service only when it holds this playlist and the position is the
     * playlist's current index, so a menu opened on another row does not stop the track that is
     * playing.
     */
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    /** Permission requests for WRITE_SETTINGS (ringtones, sounds) and WRITE_EXTERNAL_STORAGE */
    private static final int SET_RINGTONE = 1;
    /**
     * SET_ values are stored in pendingType and also serve as the requestPermissions request
     * codes. onRequestPermissionsResult switches on them and maps each one to its TYPE_ value.
     */
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsAndSet.
     * onActivityResult handles only this code.
     */
    private static final int WRITE_SETTINGS = 50;

    /** Sound types passed to SetRingtoneService */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    /**
     * getSetAsLabel throws IllegalArgumentException for any value other than these three, so
     * setAsSound must be given one of them.
     */
    private static final int TYPE_ALARM = 4;

    private static boolean defaultsEnabled = true;

    /**
     * Checks whether the parent activity can be reached
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color of the music controls
     */
    private int toolbarColor;

    /**
     * Status displayed in the title field
     */
    private String statusText;

    /**
     * The AudioService binder
     */
    private AudioService audioService;

    /**
     * The AudioService broadcast receiver
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The AudioCacheService binder
     */
    private boolean cacheBound;
    /**
     * cacheService is assigned when cacheConnection connects and is read both on the main thread
     * and from the PlaylistCacheTask worker. cacheBound records that onStop owes an unbindService
     * call.
     */
    private AudioCacheService cacheService;

    /**
     * The SetRingtoneService broadcast receiver
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The playlist expander receiver
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The AudioCacheService broadcast receiver
     */
    private AudioCacheServiceReceiver cacheReceiver;

    // Local broadcast registration
    private LocalBroadcastManager broadcastManager;

    /**
     * Inflated each time onCreateDialog builds the track info dialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, and both skip that work while it is still null.
     */
    private View trackInfoView;

    /*
     * Track info dialog
     */
    int trackInfoScrollY;
    /**
     * Track info fields filled by fillTrackInfo, saved in onSaveInstanceState and restored in
     * onCreate, so the dialog can be rebuilt after recreation. onPrepareDialog hides any optional
     * row whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set by the info context menu before DIALOG_PROGRESS is shown, and read by onPrepareDialog to
     * start the fetch. requestShowTrackInfo, a failed asset open, a cancelled progress dialog and
     * onDestroy clear it.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    MetadataTask infoTask;
    /**
     * Declared volatile, and carried through the instance Bundle under KEY_LAST_BAD_HTML.
     */
    volatile String lastErrorHtml;

    /**
     * Playlist expander action
     */
    private boolean playlistExpandable;

    /**
     * Playlist preparation for play
     */
    private boolean refreshPending;

    private boolean retainingInstance;

    /**
     * Content
     */
    protected RecyclerView recyclerView;
    /**
     * Lays out the list and supplies the first fully visible row that saveScrollPosition stores
     * and restoreScrollPosition scrolls back to.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Activity options menu
     */
    private MenuItem refreshMenuItem;
    /**
     * showRefreshMenu sets this when the refresh item does not exist yet, and onCreateOptionsMenu
     * expands the item once it does. hideRefreshMenu clears it.
     */
    private boolean progressWhenReady; // Enable spinner when ready?

    /**
     * Whether the activity needs a Refresh action
     */
    private boolean needRefreshAction;

    /**
     * Set true just before DIALOG_TRACK_INFO is shown, and set false when the dialog's OK button
     * is pressed or the dialog is cancelled. onPrepareDialog fills the info view only while it is
     * true.
     */
    boolean showingTrackInfo; // Keep dialog from showing unless it is supposed to?

    /**
     * The list the adapter shows. onCreate builds it from resource arrays, the manager's list
     * replaces it on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and after onServiceConnected it may be
     * the service's own instance. It stays null until one of these happens, which is why most
     * methods check it.
     */
    private Playlist playlist;

    /**
     * Cache request
     */
    private CacheInfo cacheInfo;

    /**
     * Music control views
     */
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by their setters. onStop clears trackTitleView and seekBar,
     * and playTrack clears trackTitleView, so the next update looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the app label id has not been looked up yet.
     */
    int appLabelId = -1;

    /**
     * The set-as-sound request that is waiting on a permission dialog or on the write-settings
     * screen. -1 in both means nothing is pending, and each outcome path resets them.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * The Audio player type for streaming and setting ringtones
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, which only changes its text and shows
     * it again.
     */
    private Toast toast = null;

    /**
     * Control colors
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * applyThemeColors replaces both. accentColor tints the active controls, and inactiveColor, a
     * dimmed accent when a toolbar theme exists, tints shuffle and repeat in their off state.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * bindRequested is set before bindService, so a second onStart does not bind again while the
     * connection is still pending. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide which context menu entries buildTrackContextMenu adds and whether
     * onContextItemSelected acts on them. shareInMenu decides whether onCreateOptionsMenu keeps
     * the share action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    /**
     * Holds the visibility to apply on the blinker's next tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, so its runnables run on that thread's looper.
     * requestShowTrackInfo and the asset failure path post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation when key objects were created
     */
    private int displayRotation = -1;

    /** One-time auto-play track index */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reads the service from the binder, refreshes the
     * controls and reconciles the two playlists: if the service has a non-empty list that isSameAs
     * ours, the activity adopts the service's instance, and a missing or empty service list gets
     * ours. A pending auto-play index or refresh then starts a track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Update play/pause icon
            updateControls();
            progressDebugEnabled();
            // If playlist is paused and this playlist, start blinking the position
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // This matches the Paused broadcast handling, which also starts the blinker.
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // Sync playlist with service playlist
                Playlist p = audioService.getPlaylist();
                // A non-empty service list that is not isSameAs ours is left as it is, so
                // connecting does not replace another playlist's playback.
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        // After this assignment the activity and the service share one Playlist
                        // object, so index and shuffle changes made on either side are seen by
                        // both.
                        playlist = p;
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart(isAutoStartEnabled());
                        isAutoStartEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // A missing or empty service list takes this activity's list, with the start
                    // index reset to 0 and auto-start set from isAutoStartEnabled.
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(isAutoStartEnabled());
                }
                isAutoStartEnabled();
                // The intent's auto-play index takes precedence over a pending refresh, and both
                // are cleared once they are used. playTrack also hands our list to the service,
                // even when the branch above left the service's own list in place.
                if (autoPlayTrack >= 0) {
                    // One-time auto-play track index
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect the service gets the shared cache file name
     * first and this activity's own cache file name second, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio426860_cache.dat");
            isAutoStartEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping cacheInfo on disconnect keeps stale cache details from being reused against
            // the next cache connection.
            cacheBound = false;
            cacheInfo = null;
            isAutoStartEnabled();
        }
    };

    /**
     * Blinks the current time indicator
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The blinker runs this on each tick, and startBlinking and stopBlinking control it.
            // Without a time view nothing changes and blinkVisible does not flip.
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the progress bar elapsed time
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself on the seek bar every 1000 ms only while the service reports
            // playing. The chain therefore ends when playback stops, and updateControls starts a
            // new one.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means none is known, so the bar is given -1 and the elapsed
                    // time reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                progressDebugEnabled();
            }
        }
    };

    private static boolean stateDebugEnabled() {
        return true;
    }

    private static boolean progressDebugEnabled() {
        return false;
    }

    private static boolean titleDebugEnabled() {
        return true;
    }

    /**
     * Returns false, so each setAutoStart call that passes this result turns auto-start off.
     */
    private static boolean isAutoStartEnabled() {
        return false;
    }

    /**
     * Builds the "listening to" text for sharing a track
     */
    private String buildShareLabel(AudioItem item) {
        // The label is built by appending and is finally passed as the argument of
        // R.string.listening_to. A null item, or one with neither a title nor a URL, still yields
        // that string, with an empty argument.
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses appear only when artist, album or year is non-empty, and the parts
                // that are present are joined by a comma and a space in that order. For example,
                // title Song with no artist, album Best and year 2001 gives Song (Best, 2001),
                // while title Song alone gives Song.
                if (hasArtist || hasAlbum || hasYear) {
                    label += title + " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                } else {
                    label += title;
                }
                // A shareable URL is appended after one space. Without a title the URL is used
                // alone, and that branch does not consult isUrlShareable.
                if (item.isUrlShareable()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    label += item.url;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Sets a track as a sound once the storage permission is granted
     */
    private void prepareSetAsSound(int type, final int trackNumber) {
        // The request is recorded before anything else, so the rationale buttons, the permission
        // result and onActivityResult can all find the track.
        pendingType = type;
        pendingTrack = trackNumber;
        // With storage permission already granted the sound is set at once. Otherwise the request
        // code is the SET_ value, which onRequestPermissionsResult maps back to a TYPE_ value.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        // pendingType still holds the SET_ value here, so it serves as the request
                        // code.
                        case Dialog.BUTTON_POSITIVE:
                            // Request the permission
                            ActivityCompat.requestPermissions(Audio426860.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                            break;
                        // Cancel and any other button drop the pending request, as the cancel
                        // listener does for back presses and outside touches.
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                showPermissionRationale(rationale, listener, cancelListener);
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps SET_RINGTONE, SET_NOTIFICATION and SET_ALARM to TYPE_RINGTONE,
            // TYPE_NOTIFICATION and TYPE_ALARM. Any other type sets nothing, and the pending pair
            // is cleared either way.
            switch (type) {
            case SET_RINGTONE:
                setAsSound(trackNumber, TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION:
                setAsSound(trackNumber, TYPE_NOTIFICATION);
                break;
            case SET_ALARM:
                setAsSound(trackNumber, TYPE_ALARM);
                break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the playlist from file
     */
    private void requestPlaylistLoad(long maxAge) {
        // Sends a LOAD request to the playlist manager service with the playlist file name and a
        // maximum age in milliseconds. The outcome comes back as a broadcast: PLAYLIST_LOADED
        // installs the list, and PLAYLIST_NOT_LOADED makes the receiver expand from the resource
        // arrays. onCreate passes one day, or 0 when a track info dialog is showing or pending,
        // and onRestart passes one day.
        Intent msg = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426860.PlaylistManager.action.LOAD",
                null,
                this,
                Audio426860_PlaylistManager.class);
        msg.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME",
                "Audio426860_playlist.json");
        msg.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msg);
    }

    /**
     * Fills the track info fields from the item and its stream metadata
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        // Artist, album and year are set to empty on every call, so onPrepareDialog hides those
        // rows. The title, the stream block and the description are the only fields that can show.
        String shoutcast;
        // TrackInfo2.empty() is compared by reference, so only that exact instance, or null,
        // counts as having no metadata.
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty current song is placed under the item title after one blank line. For
            // example, title Radio with song Tune gives Radio, an empty line, then Tune.
            trackInfoTitle = info.getCurrentSong().length() > 0
                    ? item.title + separator + separator + info.getCurrentSong() : item.title;
            // Five lines are joined by the line separator, with no trailing one. They hold online
            // or offline (from streamStatus being non-zero), the current and unique listeners, the
            // peak, the maximum and the bitrate, each formatted by its string resource.
            shoutcast = new StringBuilder()
                    .append(getString(info.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and the pending item at once, then posts the switch from the progress dialog
     * to the info dialog through the handler. The posted work removes the progress dialog, fills
     * the fields, resets the scroll to the top, marks the dialog as showing and then shows it.
     * Marking must come before showDialog, because onPrepareDialog fills the view only while
     * showingTrackInfo is true.
     */
    void requestShowTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewErrorHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the shuffle drawable and tints it with inactiveColor. SHUFFLE keeps
     * whatever drawable is set and tints it with accentColor. Any other value restores the
     * drawable and tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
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
     * Applies the mode to the activity's list and to the service's list, shuffling each on
     * SHUFFLE. It then updates the icon, saves the mode name under PLAYLIST_MODE and shows the
     * message if it is non-empty. Because getShuffleMode reads the saved name first, saving is
     * what makes the new mode win on the next read.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Avoid shuffling the same list twice
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                // If the service holds the very same instance, playlist.shuffle above has already
                // shuffled it. A null activity list counts as a different list.
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The stored name must match a ShuffleMode constant, because loadSavedShuffleMode
                // turns it back into a mode with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK shows the repeat-one icon in
     * accentColor, and ALL_TRACKS shows the plain icon in accentColor. Any other value shows the
     * plain icon in inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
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
     * Unlike setShuffleMode, this tells the service the new repeat mode whenever it is bound,
     * whichever playlist it holds. The mode name is saved under REPEAT_MODE for getRepeatMode, and
     * a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by button. A back press or
     * outside touch reaches the cancel listener instead.
     */
    private void showPermissionRationale(String msg, DialogInterface.OnClickListener listener,
                DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Exactly one of play and pause is shown. Pause shows only when playing and the service holds
     * this playlist, so playback of another list leaves the play button visible.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean showPauseIcon = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            showPauseIcon = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseIcon) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseIcon) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the cached file exists
     */
    private boolean isCachedFileAvailable(String fileName) {
        // False without a bound cache service or with a null or empty name; otherwise the path
        // from the cache service is checked on disk. PlaylistCacheTask calls this from its worker
        // thread.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * True only for a non-null URL that differs from lastErrorHtml. While lastErrorHtml is null,
     * any non-null URL counts as new.
     */
    private boolean hasNewErrorHtml(String url) {
        if (url != null && ! url.equals(lastErrorHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the pending request, then explains why settings access is needed. OK opens the system
     * write-settings screen for this package under WRITE_SETTINGS, and onActivityResult continues
     * through prepareSetAsSound once canWriteSettings returns true. Cancel or dismissal clears the
     * request.
     */
    private void requestWriteSettingsAndSet(int code, int track) {
        pendingType = code;
        pendingTrack = track;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.bravenix.anak.muslim.lengkap.laguanakislami"));
                    startActivityForResult(intent, WRITE_SETTINGS);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                default:
                    pendingType = -1;
                    pendingTrack = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };
        showPermissionRationale(rationale, listener, cancelListener);
    }

    /**
     * Hands a freshly loaded playlist to the service, keeping the current track
     */
    private void syncWithService(Playlist list) {
        // Does nothing until the service is bound and a list is given. When the service already
        // has a list, the new list takes over the service's current track and playback state
        // before it replaces the service's list.
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // The index is carried over only when the service list does not match the
                // activity's previous playlist. If the service list also is not isSameAs the new
                // list, the method returns before touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(list)) {
                        return;
                    }
                    // The service's current index is kept only when it points at the service's
                    // current item. Otherwise the item is searched for in the new list with
                    // indexOf, then by URL. For example, if the current item sat at index 3 and is
                    // found at index 5 in the new list, then 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = list.indexOf(currentItem);
                            if (index == -1) {
                                index = list.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one the new list cannot hold, leaves the new list's
                    // current index unchanged.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                list.playbackState = audioService.getState();
            }
            // Reached whenever the service is bound and the list is non-null, including when the
            // service had no list at all. The start index is reset to 0 each time.
            audioService.setPlaylist(list);
            audioService.startTrackIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Colors the music controls; -1 takes the color from the toolbar theme
     */
    private void applyThemeColors(int color) {
        // With -1 the accent comes from the primary text color of the toolbar theme, and when that
        // theme attribute resolves to 0, accentColor keeps its previous value. inactiveColor is
        // the accent dimmed through the same theme, or the accent itself when there is no theme.
        // Play, pause, prev, next, the title and both times take the accent; shuffle and repeat
        // take the inactive color until updateModeIcons tints them for their modes.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, themeResId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        inactiveColor = accentColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.dimmedColor(ThemeUtils.themedContext(this, themeResId), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has telephony. Each failure
     * shows a long toast and stops. On success SetRingtoneService receives the item, the playlist
     * folder and the TYPE_ value, and its result arrives as broadcasts to SetRingtoneReceiver.
     */
    private void setAsSound(int trackNumber, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackNumber)) {
                    item = playlist.get(trackNumber);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasTelephony returns true when no TelephonyManager is available, so only a
                    // device that reports PHONE_TYPE_NONE is refused here.
                    if (!hasTelephony() && ringtoneType == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays a playlist track
     */
    private void playTrack(int trackIndex) {

        // Set current index
        if (playlist != null) {
            // The index is set on the activity's list even when the service is unbound, so it is
            // already in place when a later connection or play click hands the list over.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is looked up through the adapter. recyclerView is set in onCreate and must be
        // non-null here.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
        // Without a bound service, or for a position the adapter has no item for, nothing is
        // started.
        if (item != null && audioService != null) {
            // Set playlist and current index on the service
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoStart(false);
            // Start the service
            String playAction = audioService.getPlayAction();
            Intent serviceIntent = new Intent(
                    playAction,
                    null,
                    this,
                    audioService.getClass());
            serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Reset the track title
            trackTitleView = null;
            // Clearing the title view above makes updateControls reload the title from the
            // service. If the service is not bound yet, the same play intent is used to bind, and
            // the connection callback calls updateControls; otherwise the controls are updated at
            // once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Yields audio_event.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a TYPE_ value to its localized name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSetAsLabel(int type) {
        String label = "";
        switch (type) {
        case TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * statusText changes even when the title view cannot be found, so the text still reaches
     * onSaveInstanceState and the no_track comparisons elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sends an intent to expand playlist
     */
    private void expandPlaylist() {
        // Builds a playlist template that carries the effective shuffle and repeat modes and the
        // activity's class name as its id, and publishes it as the manager's current playlist. It
        // then sends EXPAND with the four resource array ids and the file to save into. The
        // refresh item shows progress until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
        // status hides it.
        Intent msg = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426860.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio426860_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio426860/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist expandList = builder.build();
        Audio426860_PlaylistManager.setCurrentPlaylist(expandList);
        int filesArrayResId = R.array.Audio426860_track_files;
        int titlesArrayResId = R.array.Audio426860_track_titles;
        int descriptionsArrayResId = R.array.Audio426860_track_descriptions;
        int typesArrayResId = R.array.Audio426860_track_types;
        msg.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILES_RES_ID", filesArrayResId);
        msg.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TITLES_RES_ID", titlesArrayResId);
        msg.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                descriptionsArrayResId);
        msg.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                typesArrayResId);
        msg.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME",
                "Audio426860_playlist.json");
        // The expand request carries SAVE_AFTER_EXPANDING, and the PLAYLIST_EXPANDED handler does
        // not call savePlaylist, unlike the PLAYLIST_LOADED handler.
        msg.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msg);
        showRefreshMenu();
    }

    /**
     * Updates the list of tracks in the playlist
     */
    private void refreshTrackList() {
        // Does nothing before onCreate sets recyclerView. The adapter is created on the first call
        // and is only given the new list after that, and then the saved scroll index is restored.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio426860);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore scroll position, if needed
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // The one-time auto-play index is consumed whether or not it plays. It plays only when
            // the service is stopped, or is paused on a different playlist, so a track
            // already playing from this list is not interrupted.
            if (autoPlayTrack >= 0) {
                // One-time auto-play track index
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play index, only a pending refresh plays. It starts at track 0
                // under the same rule of a stopped service or a service paused on another list;
                // otherwise the method returns and refreshPending is left as it is.
                if (!refreshPending) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Gets the shared preferences for saving player state
     */
    private SharedPreferences getPrefs() {
        // Named preference file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
        // activity's own preferences, which hold the scroll state.
        return getSharedPreferences(
                "com.bravenix.anak.muslim.lengkap.laguanakislami.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode if any, otherwise the current playlist or service repeat mode,
     * otherwise the default repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadSavedRepeatMode returns a mode whenever getPrefs returns a file, OFF when none was
        // saved. The playlist, service and OFF fallbacks below are therefore reached only when
        // getPrefs returns null.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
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
     * Gets the shuffle mode from shared preferences, if any, otherwise from
     * the playlist or service, otherwise the default shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, the saved name wins, and SEQUENTIAL is the default when none was saved.
        // The fallbacks apply only when getPrefs returns null.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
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

    /**
     * Loads the saved repeat mode, if any. Returns null if no preferences
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Loads the saved shuffle mode, if any. Returns null if no preferences
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Restores the scroll position in the track list
     */
    private void restoreScrollPosition() {
        // Reads the index stored by saveScrollPosition, or 0 when none is stored, and jumps there
        // without animation.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_PLAYLIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the scroll position in the track list
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list or no fully visible row, is stored as 0, which is
            // the same default restoreScrollPosition uses.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // Save the scroll position, playback state, current index
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_PLAYLIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYLIST_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the bar and shows 0:00, first looking the bar up again if it has been cleared.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Used throughout to ignore service state that belongs to another playlist. False when unbound
     * or before any playlist exists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Returns true if settings can be written, always true before Marshmallow
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Treats a missing TelephonyManager as having telephony; only PHONE_TYPE_NONE counts as having
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService((TELEPHONY_SERVICE));
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows the Refresh button as a progress bar
     */
    private void showRefreshMenu() {
        // When the menu item exists, its action view is expanded now. Otherwise progressWhenReady
        // records the request for onCreateOptionsMenu.
        boolean ready = false;
        if (refreshMenuItem != null) {
            ready = true;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = !ready;
    }

    /**
     * Hides the Refresh button progress bar
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Updates the seek bar, times, title and play/pause buttons from the service
     */
    private void updateControls() {
        // Looks the seek bar up anew on every call. While the service holds this playlist, the bar
        // is enabled and, when there is a current track, set from the track's duration and
        // position, with the title refreshed if unknown; a one-second updater starts while playing
        // and a listener is installed. In every other case the bar is disabled, both times show
        // 0:00, the title shows no_track, blinking stops and the list is redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status is known, or the status is the no_track text. An error message or
                    // stream text that is already shown is therefore kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int pos = audioService.getPosition();
                    String time;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00; the bar's maximum was set from the same call
                    // above.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this
                        // playlist. The elapsed time follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseVisibility(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // recyclerView is set in onCreate before onStart calls this.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current list in the manager's static slot first, then sends SAVE with the
     * playlist file name.
     */
    private void savePlaylist() {
        Intent msg = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426860.PlaylistManager.action.SAVE",
                null,
                this,
                Audio426860_PlaylistManager.class);
        msg.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME",
                "Audio426860_playlist.json");
        Audio426860_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }

    /**
     * Reads the effective modes, saved ones first, and tints both icons to match.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stops blinking and shows the current time again
     */
    private void stopBlinking() {
        // Acts only when the time view exists.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row taps from the adapter play the tapped track through playTrack.
     */
    @Override
    public void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void buildTrackContextMenu(ContextMenu menu, int position) {
        // Nothing is added for a missing playlist or an invalid position. Every entry carries the
        // position as its item id. The info entry appears only when the row has an item; when it
        // has none, the header uses the generic title.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.get(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Add set ringtone item if allowed and device supports a telephony connection
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio426860_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the parent class names from a string array resource.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only WRITE_SETTINGS is handled here. When settings may now be written, a request that is
     * still pending is retried through prepareSetAsSound, which then checks the storage
     * permission; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    prepareSetAsSound(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play hands this list to the service and plays its
     * current index, or 0 without a list. Pause and stop send the service's own actions. Prev and
     * next go to the service only when it holds this playlist; otherwise they move the local index
     * and redraw. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent serviceIntent;
            int viewResId = view.getId();
            String playAction;
            if (viewResId == R.id.play) {
                if (audioService != null) {
                    // Set playlist and current index on service
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    // Start service
                    playAction = audioService.getPlayAction();
                    serviceIntent = new Intent(
                            playAction,
                            null,
                            this,
                            audioService.getClass());
                    // This path does not bind or refresh the controls; they follow the service's
                    // state broadcasts.
                    int trackNumber = (playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX",
                            trackNumber);
                    serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewResId == R.id.pause) {
                if (audioService != null) {
                    String pauseAction = audioService.getPauseAction();
                    serviceIntent = new Intent(
                            pauseAction,
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewResId == R.id.stop) {
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    serviceIntent = new Intent(
                            stopAction,
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewResId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    playAction = audioService.getPrevAction();
                    serviceIntent = new Intent(
                            playAction,
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // With another list playing, or with no service, the local index moves and the
                    // list is redrawn without starting playback.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewResId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    playAction = audioService.getNextAction();
                    serviceIntent = new Intent(
                            playAction,
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewResId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, with a toast
                // that names the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewResId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, two
                // taps starting from OFF end on ALL_TRACKS.
                switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id is the row position. Handled groups return
     * true even when their checks skip the action. Position -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // item has the AudioItem position
        int position = item.getItemId();
        if (position != -1) {
            int contextMenuGroup = item.getGroupId();
            switch (contextMenuGroup) {
                case CONTEXT_MENU_INFO:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.get(position);
                        if (currentItem != null) {
                            // The progress dialog is shown first, and onPrepareDialog then starts
                            // the metadata fetch for pendingInfoItem.
                            pendingInfoItem = currentItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneAllowed) {
                        // Write-settings access is obtained first, and prepareSetAsSound then
                        // handles the storage permission. A track may therefore pass through two
                        // permission steps before its sound is set.
                        if (canWriteSettings()) {
                            prepareSetAsSound(SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsAndSet(SET_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            prepareSetAsSound(SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsAndSet(SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            prepareSetAsSound(SET_ALARM, position);
                        } else {
                            requestWriteSettingsAndSet(SET_ALARM, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        String shareLabel = "";
                        if (playlist != null) {
                            AudioItem shareItem = playlist.get(position);
                            if (shareItem != null) {
                                shareLabel = buildShareLabel(shareItem);
                                // With an empty share label, the text falls back to the label
                                // looked up for appLabelId.
                                if (shareLabel.length() == 0) {
                                    String text = ResourceText.getLabel(this, appLabelId);
                                    shareLabel = getString(R.string.listening_to, text);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareLabel);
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
                case CONTEXT_MENU_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.get(position);
                        if (downloadItem != null && downloadItem.isRemote() && !downloadItem.source.isLive()) {
                            // The play intent names the track index, playlist id, manager action
                            // prefix and an optional title, and carries a PendingIntent that
                            // reloads the playlist file. It is then wrapped as the autoplay
                            // PendingIntent handed to the download.
                            int requestCode = RequestCodes.next();
                            String title = downloadItem.title;
                            // Intent that plays the track once it is downloaded
                            Intent playIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio426860_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio426860_PlaylistManager.createLoadIntent(this, "Audio426860_playlist.json");
                            playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY set to true and the autoplay PendingIntent
                                // starts the service.
                                if (cacheService != null) {
                                    cacheService.downloadItem(downloadItem.url, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI",
                                            downloadItem.url);
                                    downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.get(position);
                        if (downloadItem != null && downloadItem.isRemote() && !downloadItem.source.isLive()) {
                            // Same split as above, but with AUTOPLAY set to false and no play
                            // intent.
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI",
                                        downloadItem.url);
                                downloadIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(downloadItem.url);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CLEAR_DOWNLOAD:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem cacheItem = playlist.get(position);
                        if (cacheItem != null) {
                            cacheService.cancelDownload(cacheItem.url);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_PLAY_TRACK:
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PAUSE:
                    // Pause and stop are sent only for this playlist's current row, with
                    // auto-start turned off first.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // Restart seeks the service to 0 only when this playlist is playing and
                        // the position is the current track. In either case the cached progress
                        // for that URL is reset, and the list is redrawn.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startTrackIndex = 0;
                            audioService.setAutoStart(false);
                            // Seek to start of track
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrlAt(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrlAt(position), 0);
                            changed = true;
                        }
                        // changed stays false only when the row is not current here and no cache
                        // service is bound, and then the list is not redrawn.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.get(position);
                        if (cacheItem != null) {
                            // Without a bound cache service the deletion goes through a DELETE
                            // intent; with one, the service is called directly.
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI",
                                        cacheItem.url);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteItem(cacheItem.url);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio426860_activity_title);
        // Set the music controller bottom bar
        ViewStub stub;
        // Inflates the music controls layout into the stub. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control button sends its clicks to onClick, which tells them apart by view id.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Looked up without a null check; refreshTrackList, playTrack and updateControls rely on
        // it being set.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appLabelId is looked up only once, and -1 marks it as not yet known.
        if (appLabelId == -1) {
            appLabelId = ResourceText.getAppLabelId(this);
        }
        boolean stateShowingInfo;
        // Check for saved dialog state
        if (savedInstanceState != null) {
            // Keep the dialog showing if we were showing it
            stateShowingInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = stateShowingInfo;
            lastErrorHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // A saved pending item means a fetch was in progress, so it counts as showing info,
            // and that makes the playlist load below use a zero maximum age.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingInfoItem != null) {
                stateShowingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            stateShowingInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent. The index is used once, by onServiceConnected or
            // refreshTrackList, and then reset.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        refreshPending = false;
        // When the playlist manager is idle, the list is settled now: an expandable list is
        // requested from file and arrives by broadcast, and any other list is built from the
        // resource arrays at once. When the manager is busy, its broadcast will bring the list, so
        // only the flags are set.
        if (!Audio426860_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio426860_track_types, R.array.Audio426860_track_files);
            if (playlistExpandable) {
                // Load the playlist from file
                needRefreshAction = true;
                // One day as the maximum age, or 0 while a track info dialog is showing or
                // pending.
                long age = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || stateShowingInfo) {
                    age = 0L;
                }
                requestPlaylistLoad(age);
            } else {
                // Setup the non-expandable playlist and recyclerView
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio426860/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(
                        this,
                        R.array.Audio426860_track_files,
                        R.array.Audio426860_track_titles,
                        R.array.Audio426860_track_descriptions,
                        R.array.Audio426860_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                // Built with the effective modes and the class name as playlist id, then shown at
                // once through refreshTrackList.
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // On recreation the saved flags stand; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio426860_track_types, R.array.Audio426860_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio426860_PlaylistManager.isExpanding(this)) {
                // Playlist is being expanded
                showRefreshMenu();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Uses theme-derived colors until onToolbarSwatchReady supplies the toolbar's title color.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs; their content is filled in onPrepareDialog each time they
     * are shown. OK or cancel on the info dialog clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels and clears a running task and removes the
                // dialog. When no task is set, the cancel listener changes nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is kept as an always-shown action only when shareInMenu is set. The refresh
     * item is kept only when needRefreshAction is set, and a progress request made before the menu
     * existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Get the Refresh menu item
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshMenu();
            }
        } else {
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
     * Only the task and the service reference are released here; unbinding and receiver removal
     * happen in onStop.
     */
    @Override
    public void onDestroy() {
        // If getting track info, cancel
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        // Stops the blinker's ticks.
        blinker.stop();
        // Release the service reference
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items apply their mode but report unprocessed, so super also sees them. Repeat items
     * count as processed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saving first lets refreshTrackList restore this scroll index when the expanded
                // list arrives.
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.share:
                String shareText = "";
                // Prefers the service's current track: its title, unless that is the no_track
                // text, plus a shareable URL. Otherwise the local current item goes through
                // buildShareLabel.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUrlShareable()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentAudio = playlist.getCurrentItem();
                    shareText = buildShareLabel(currentAudio);
                }
                // Every share sends some text, falling back to the label looked up for appLabelId.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceText.getLabel(this, appLabelId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent stopIntent = new Intent(
                                stopAction,
                                null,
                                this,
                                audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                processed = false; // Not processed
                break;
        }
        // Items left unprocessed fall through to super.
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playback state are saved whenever the activity leaves the
        // foreground.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog call. For the info dialog it fills the title, or
     * track_has_no_title, and shows each optional row only when its text is non-empty. For the
     * progress dialog it starts the metadata fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView text;
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Set the title; this is mandatory
                    text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Show the optional fields, if set
                    View heading, line;
                    // Artist
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast data
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted rather than applied at once, so it runs after
                            // the new text has been set and the view has had a chance to lay out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        case DIALOG_PROGRESS:
            // Live items fetch stream metadata only when hasNewErrorHtml reports the URL as new;
            // otherwise empty info is shown at once.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // Check for live stream
                if (item.source.isLive()) {
                    if (hasNewErrorHtml(item.url)) {
                        pendingInfoItem = item;
                        // Fetch the stream metadata
                        StreamCallback callback;
                        callback = new StreamCallback(this, item);
                        Downloader downloader = new Downloader(callback);
                        // Kept in infoTask, so cancelling the progress dialog or onDestroy can
                        // cancel the download.
                        infoTask = downloader;
                        downloader.execute(new String[] { item.url } );
                    } else {
                        // HTML has not changed, so assume no data
                        TrackInfo2 info = TrackInfo2.empty();
                        requestShowTrackInfo(item, info);
                    }
                } else {
                    // Load from local file
                    pendingInfoItem = item;
                    FileCallback callback = new FileCallback(this, item);
                    // Check for sample file in assets instead of media file
                    if (item.isAsset()) {
                        // Load from assets
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        infoTask = assetTask;
                        try {
                            // Assets are opened under the playlist folder when it is non-empty:
                            // folder audio with url a.mp3 opens audio/a.mp3.
                            String assetName = item.url;
                            String assetFolder = playlist.folder;
                            if (assetFolder != null && ! "".equals(assetFolder)) {
                                assetName = assetFolder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException ioexc) {
                            // On failure the task and the pending item are cleared, and the
                            // failure is reported through the handler.
                            ioexc.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetFailedRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset local items go to HtmlFetchTask with their URL.
                        HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[] { item.url } );
                    }
                }
            } else {
                // Without a pending item, the NoItemRunnable is posted instead.
                if (handler != null) {
                    handler.post(new NoItemRunnable(this));
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes. Repeat
     * defaults to the off entry for any mode other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parentMenuItem;
        SubMenu subMenu;
        MenuItem subMenuItem;
        parentMenuItem = menu.findItem(R.id.shuffle_mode);
        if (parentMenuItem != null) {
            subMenu = parentMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemResId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemResId = R.id.shuffle_mode_off;
                } else {
                    itemResId = R.id.shuffle_mode_on;
                }
                subMenuItem = subMenu.findItem(itemResId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        parentMenuItem = menu.findItem(R.id.repeat_mode);
        if (parentMenuItem != null) {
            subMenu = parentMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemResId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subMenuItem = subMenu.findItem(itemResId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes are the SET_ values used by prepareSetAsSound. A grant sets pendingTrack
        // as the matching TYPE_, and the pending pair is cleared after every result, including
        // codes passed to super.
        switch (requestCode) {
        case SET_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrack, TYPE_RINGTONE);
            }
            break;
        case SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrack, TYPE_NOTIFICATION);
            }
            break;
        case SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrack, TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload here. Status EXPANDED starts a new expand, SAVED starts a
        // load with a one-day maximum age, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            // Load the playlist from file, expanding if needed
            PlaylistStatus status = Audio426860_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long age = DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(age);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true; // Not used
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when non-null, so otherwise onCreate's getParcelable
        // returns null.
        if (pendingInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastErrorHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // Save scroll position if showing track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The scroll offset is read fresh from the view before saving. When the dialog is
                // not showing, the key is left out and onCreate reads 0.
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // Save the track info
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // Save the refresh progress state
        outState.putBoolean(KEY_PROGRESS_WHEN_READY, progressWhenReady);
        // Save whether activity needs refresh action
        outState.putBoolean(KEY_NEED_REFRESH, needRefreshAction);
        // Save whether playlist is expandable
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        // Save displayed status text, if any
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services at most once per start, guarded by serviceBound and bindRequested. Each
     * of the four local receivers is then registered if it is not yet present, and the controls
     * are refreshed from the state already known.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Get preferred media player type from settings
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to AudioService
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            String startAction = "com.bravenix.anak.muslim.lengkap.laguanakislami.audio.action.START";
            Intent serviceIntent = new Intent(
                    startAction,
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so it is only requested together
            // with the audio service.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Register for broadcasts from AudioService
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // Register for broadcasts from SetRingtoneService
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // Register for playlist broadcasts
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426860.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426860.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426860.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Register for AudioCacheService broadcasts
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        // When audioService is still null, this shows the not-playing state until
        // onServiceConnected refreshes the controls.
        updateControls();
    }

    /**
     * Undoes what onStart set up. It saves an expandable playlist unless the manager is busy,
     * cancels the cache sync, unbinds, unregisters all four receivers and drops the cached title
     * view and seek bar.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && ! Audio426860_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist to file, if needed
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when the bind was only requested, because bindService registers the
        // connection as soon as it is called.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // cacheBound is only set once cacheConnection has connected.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregister from AudioService broadcasts
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister from SetRingtoneService broadcasts
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister from PlaylistManager broadcasts
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Unregister from AudioCacheService broadcasts
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress and clears any progress that was waiting for the menu.
        hideRefreshMenu();
    }

    /**
     * An rgb of -1 leaves the control bar background as it is. The title color always goes to
     * applyThemeColors, where -1 means theme-derived colors.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleColor) {
        // Set bottom toolbar color to aid contrast with list background
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR broadcasts
     * of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Playlist expander
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On PLAYLIST_LOADED, the addToService flag and the repeat and shuffle modes are read
            // before the playlist field is replaced. The addToService flag compares the service's
            // list with the old playlist. getRepeatMode and getShuffleMode fall back to that same
            // field when no preferences are available.
            if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426860.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Update playlist
                boolean addToService = (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                 audioService.getPlaylist().isSameAs(playlist)));
                // Keep shuffle and repeat settings for the new playlist
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The list comes from the manager's static current playlist, not from the intent.
                // If it is null, the activity keeps its old list.
                Playlist list = Audio426860_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncWithService runs before refreshTrackList, so the new list already
                    // carries the service's current index when the rows are bound.
                    syncWithService(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // Unlike the PLAYLIST_EXPANDED branch, a loaded list is sent straight back to
                    // the manager for saving.
                    savePlaylist();
                    // addToService is true only when the service had no list or was playing a list
                    // that isSameAs the old playlist. A service busy with another playlist is left
                    // alone.
                    if (addToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    stateDebugEnabled();
                    updateControls();
                    progressDebugEnabled();
                    // A paused service that holds the new list makes the elapsed time blink.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAutoStartEnabled();
                }
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426860.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Sync with service
                boolean addToService = (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                 audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Same steps as PLAYLIST_LOADED, but without savePlaylist or the control refresh.
                // The refresh progress is hidden whether or not a list was published.
                Playlist list = Audio426860_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithService(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (addToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    isAutoStartEnabled();
                }
                hideRefreshMenu();
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426860.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426860.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String stat = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.STATUS");
                if (stat != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes anything, by hiding
                    // the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshMenu();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Any of the LOADED, DOWNLOADED or DELETED cache broadcasts starts a fresh cache sync. The
     * previous run is cancelled first, so a cancelled run does not redraw the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoStartEnabled();
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio426860.this;
            cacheTask.execute();
        }
    }

    /**
     * Handles track status messages
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so another list's
            // playback does not change these controls.
            if (!isPlayingThisPlaylist()) {
                // Ignore messages for other playlists
                return;
            }
            if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.STATE");
                intent.getIntExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playback = AudioService.PlaybackState.valueOf(state);
                switch (playback) {
                // Preparing shows pause right away and resets the elapsed time, before any
                // position is known.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    updatePlayPauseVisibility(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    // Stopped resets the bar and blanks the title, unless the title already shows
                    // no_track.
                    resetProgress();
                    updatePlayPauseVisibility(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    stateDebugEnabled();
                    // updateControls rereads the duration and position and restarts the one-second
                    // updater.
                    updateControls();
                    updatePlayPauseVisibility(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseVisibility(false);
                    // Flash position text to indicate paused state
                    startBlinking();
                    break;
                default:
                    break;
                }
                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position defaults to 0 when missing; without a seek bar nothing is
                // shown.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                    return;
                }
                progressDebugEnabled();
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                titleDebugEnabled();
                String title = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows no_track. When the service is stopped and the title
                // shows something other than no_track, incoming text is blanked instead.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.ERROR".equals(action)) {
                // Error messages from the service are shown in the title field.
                String errorMessage = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache status of the playlist items up to date
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by AudioCacheServiceReceiver before execute. doInBackground reads the playlist,
         * cacheService and audioService through it on the worker thread.
         */
        Audio426860 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service, the run reports no change.
            if (list != null && activity.cacheService != null) {
                // Storage and network state are read once per run and used for every item.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item takes part in matching only when the service
                    // holds this playlist; otherwise the item compared against is
                    // AudioItem.empty().
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so cancelling stops the loop at the
                    // next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.get(i);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            boolean isCurrentItem = trackItem.sameAs(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A cached item whose file is gone, or whose storage is
                                // unavailable, loses its cached flag. A DOWNLOADED item that is
                                // not yet flagged becomes cached when its file exists; otherwise
                                // its status returns to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // Queued remote downloads start only when NetworkState allows
                                // downloading. Live streams are never downloaded.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isRemote() && !trackItem.source.isLive()) {
                                        activity.cacheService.download(trackItem.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // An item still marked PLAYING or STREAMING that is not the
                                    // service's current item in this playlist is set to STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, continue
                            // leaves the item alone.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState playStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        playStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        playStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    playStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, playStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached-file checks run and play
                    // statuses are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.get(i);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when a flag or status changed, because both
                                // continue statements skip items that stay unchanged.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean. A cancelled task or a missing list view
            // skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
