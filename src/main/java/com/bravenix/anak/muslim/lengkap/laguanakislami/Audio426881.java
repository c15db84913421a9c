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

import com.bravenix.anak.muslim.lengkap.laguanakislami.AudioService.PlaybackState;
import com.bravenix.anak.muslim.lengkap.laguanakislami.Playlist.AdvanceReason;
import com.bravenix.anak.muslim.lengkap.laguanakislami.Playlist.ExpandMode;
import com.bravenix.anak.muslim.lengkap.laguanakislami.Playlist.RepeatMode;
import com.bravenix.anak.muslim.lengkap.laguanakislami.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio426881 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 until onCreate fills it from ResourceText.
     */
    int appLabelId = -1;

    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity and
     * the theme name "material".
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when it receives a color other than -1, and used there as
     * the background of the music controls bar.
     */
    private int toolbarColor;
    private static boolean firstRun = true;

    /**
     * Looked up lazily by setTrackTitle. It is set to null in onStop and in playTrack, and
     * refreshPlaybackUi treats a null view as a sign that the title must be rewritten from the
     * service.
     */
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle. It survives recreation through the saved state, and
     * several handlers compare it with the no_track string to decide whether a real title is
     * already showing.
     */
    private String statusText;
    /**
     * Looked up again on each refreshPlaybackUi call and set to null in onStop; progressUpdater
     * and the POSITION_CHANGED handler skip their work while it is null. Its maximum is the
     * service duration, so progress uses the same units as getPosition.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText; blinkTimer toggles its visibility while playback of this
     * playlist is paused.
     */
    private TextView currentTimeView;
    /**
     * Found lazily by setTotalTimeText, which fills it with the formatted duration or 0:00.
     */
    private TextView totalTimeView;
    /**
     * Play and pause share one slot in the controls: updatePlayPauseButtons leaves exactly one of
     * them visible whenever both views are found.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // State flag for showing track info
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO, filled by onPrepareDialog and read by
     * onSaveInstanceState for its scroll position; it stays null until that dialog is first
     * created.
     */
    private View trackInfoView;
    /**
     * Non-null exactly between its registration in onStart and its removal in onStop, so the null
     * check in onStart prevents a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The list this screen shows. It starts null and is set by onCreate or
     * PlaylistManagerReceiver; when the service already holds a matching list, the service's
     * instance replaces this one so both share current index and playback state.
     */
    private Playlist playlist;
    /**
     * Filled by audioServiceConnection and cleared only in onDestroy; a service disconnect leaves
     * the reference in place and only clears serviceBound.
     */
    private AudioService audioService;
    /**
     * Like the other receiver fields, registered in onStart and unregistered and set to null in
     * onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set at the start of onCreate, before onStart registers any receiver through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the resource arrays need the playlist manager to expand them. It chooses between
     * loading or expanding and building the list at once, and makes onStop and onRestart save or
     * reload the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none. It is played and
     * reset either on service connection or in refreshPlaylistView, whichever first finds both
     * playlist and service.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 once playlist and service are both present; the two places that consume
     * autoPlayTrack clear it as well.
     */
    private boolean playFirstTrackPending;
    /**
     * Records a refresh animation that was requested before refreshMenuItem existed;
     * onCreateOptionsMenu replays it, and the value is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; onCreateOptionsMenu removes that action when
     * this is false.
     */
    private boolean refreshActionNeeded;
    /**
     * Null whenever the refresh action is absent from the menu, which makes showRefreshProgress
     * fall back to recording startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when cacheServiceConnection connects; the cache menu actions send intents to
     * AudioCacheService instead while it is null, and CacheSyncTask does no work.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheInfo cacheInfo;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Runs each time the audio service binds: it redraws the playback UI, restarts the paused
     * blink, then reconciles playlists so the service and this screen work on one list before any
     * pending autoplay request is honoured.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The service is reached through the binder's serviceRef; the null checks that follow
            // cover a reference that yields no service.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Drawn first so seek bar, times and title show the service's state before the
            // playlist is reconciled.
            refreshPlaybackUi();

            // Only a pause on this screen's own playlist makes the current time blink.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // Three outcomes: the service holds a matching non-empty list, which is adopted
                // here; it holds a different non-empty list, which is left alone; or it holds none
                // or an empty one, which is replaced by this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Taking the service's instance means the index, shuffle order and
                        // playback state the service changes are seen here without copying.
                        playlist = servicePlaylist;
                        // startTrackIndex goes back to 0 and autostart is turned off, so binding
                        // alone does not start playback; only the pending requests below or a user
                        // action do.
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over the first-track request,
                // and both requests are cleared after this one attempt.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                } else if (playFirstTrackPending) {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }

            // Icons are redrawn because the playlist that getShuffleMode and getRepeatMode fall
            // back on may have changed above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // audioService is kept, so later calls still reach the last bound instance.
            serviceBound = false;
        }
    };
    /**
     * On connect it selects the shared cache file first and then merges this screen's own cache
     * file into it; loadAndMerge is called only after that selection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio426881_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Clearing the flag makes onStop skip unbindService for this connection; cacheInfo is
            // dropped with it.
            cacheServiceBound = false;
            cacheInfo = null;
        }
    };
    /**
     * Flips the current-time label between visible and invisible on each tick. It is started when
     * this playlist pauses and stopped by stopCurrentTimeBlink, which restores visibility.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkOn ? View.VISIBLE : View.INVISIBLE));
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Copies the service position to seek bar and current time, then reposts itself after 1000 ms
     * while the service is playing. The chain ends once playback stops or once onStop or onDestroy
     * clear seekBar or audioService.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 stands for no known position and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting on the seek bar runs the next tick on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Created in onCreate; handlers such as onClick, playTrack and the receivers call getAdapter()
     * on it directly, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One Toast is reused so a new message replaces the text on screen instead of queuing behind
     * the previous toast.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; applyThemeColors overwrites it from the toolbar theme or from the
     * swatch color.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive indicators; applyThemeColors sets it to a theme-dimmed form of
     * primaryColor when the toolbar theme is found, otherwise to primaryColor itself.
     */
    private int accentColor = -536870913;
    /**
     * serviceBound is true after onServiceConnected; bindingRequested is true from bindService
     * until onStop. Together they stop onStart and playTrack from binding twice while a connection
     * is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * The six trackInfo strings hold the text of the track info dialog. onTrackInfoLoaded and the
     * asset error path fill them, onPrepareDialog shows them, and they are saved and restored with
     * the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The visibility the next blink tick applies to the current-time label.
     */
    private boolean blinkOn = false;
    /**
     * Created together with the activity on its thread; task results and error paths post their UI
     * work here.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    /**
     * Builds the share text for one item. The title is followed by a bracket of the non-empty
     * artist, album and year, in that order and comma separated, and a shareable URL is appended
     * after a space; with no title the URL alone is used. The result is inserted into the
     * listening_to format string.
     */
    private String formatNowPlayingText(final AudioItem item) {
        String result;

        result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Examples: title A, artist B, album C gives "A (B, C)"; title A with only album C
                // gives "A (C)"; a title with no other fields gives just "A".
                if (hasArtist || hasAlbum || hasYear) {
                    // Append artist, album and/or year if available
                    result = title + " (";

                    if (hasArtist) {
                        result += artist;

                        if (hasAlbum) {
                            result += ", " + album;
                        }

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            result += album;

                            if (hasYear) {
                                result += ", " + year;
                            }
                        } else if (hasYear) {
                            result += year;
                        }
                    }

                    result += ")";
                } else {
                    result = title;
                }

                // Example: "A (B)" with a shareable URL u becomes "A (B) u".
                if (item.isUrlShareable()) {
                    // Item is shareable

                    if (result.length() > 0) {
                        // Append space first
                        result += " ";
                    }

                    result += item.url;
                }
            } else {
                // No title; use URI
                String uri = item.url;

                // An item with neither title nor URL leaves result empty, so only the format
                // string's own text is returned.
                if (uri != null && uri.length() > 0) {
                    result = item.url;
                }
            }
        }

        // Insert item text into the "Listening to" string
        return getString(R.string.listening_to, result);
    }

    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of setting a sound once write-settings access exists: it records the request and
     * track, then asks for storage permission, after a rationale dialog when the platform wants
     * one, or goes straight to setTrackAsSound when permission is already held. Request codes 1, 2
     * and 3 map to the ringtone, notification and alarm sound types.
     */
    private void requestPermissionThenSetSound(final int requestCode, final int trackIndex) {
        // Kept in fields because the answer arrives later in onRequestPermissionsResult or a
        // dialog callback, and those need the track index.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        // Check if permission has been granted to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Unable to save to external storage without permission
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission to write to external storage
                                String[] requestedPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The stored request is used as the permission request code, so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Audio426881.this, requestedPermissions, pendingPermissionRequest);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through
                            default:
                                // User tapped "Cancel"
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Dismissing the dialog without a button has the same effect as Cancel:
                        // nothing stays pending for onActivityResult to resume.
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Show permission request to user
                showPermissionDialog(message, clickListener, cancelListener);

                // Returns with the pending fields still set; the permission result finishes the
                // job.
                return;
            } else {
                // Permission has not been granted but shouldn't show permission
                // request rationale

                // Request permission to write to external storage
                String[] requestedPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // Without a rationale the system permission dialog is shown directly.
                ActivityCompat.requestPermissions(Audio426881.this, requestedPermissions, pendingPermissionRequest);

                return;
            }
        } else {
            // Permission has been granted
            // Set track as sound
            switch (requestCode) {
                // Permission already held, so the sound is set at once; an unknown request code
                // reaches default and does nothing.
                case REQUEST_TO_RINGTONE:
                    setTrackAsSound(trackIndex, SOUND_TYPE_RINGTONE);
                    break;
                case REQUEST_TO_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
                    break;
                case REQUEST_TO_ALARM_SOUND:
                    setTrackAsSound(trackIndex, SOUND_TYPE_ALARM);
                    break;
                default:
                    break;
            }
        }

        // Reached only when permission was already held, so nothing remains pending.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * These flags decide which entries buildTrackContextMenu adds and which actions
     * onContextItemSelected carries out; all start true and nothing here changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Asks the playlist manager service to read the saved playlist file, passing a maximum age in
     * milliseconds: onCreate uses one day, or 0 while track info is being restored, and onRestart
     * uses one day. PlaylistManagerReceiver handles the manager's PLAYLIST_LOADED broadcast and
     * answers PLAYLIST_NOT_LOADED by starting an expansion.
     */
    private void loadPlaylistFromFile(final long maxAgeMillis) {
        Intent intent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426881.PlaylistManager.action.LOAD", null, this, Audio426881_PlaylistManager.class);
        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME", "Audio426881_playlist.json");
        intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Receives the result of a track info lookup. The task fields are cleared at once, and all UI
     * work is posted to mainHandler so the call may come from any thread.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackInfo2 result) {
        // Task has finished
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastText;

                    // Remove progress dialog
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // Check result
                    if (result != null && result != TrackInfo2.empty()) {
                        // Title
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: item title T and current song S give T, two line separators,
                        // then S; an empty song name leaves only T. The stream status text lists
                        // online or offline, current and unique listeners, peak, maximum and
                        // bitrate on separate lines.
                        trackInfoTitle = (result.getCurrentSong().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getCurrentSong() : item.title);

                        // Shoutcast info
                        shoutcastText = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        // No info
                        trackInfoTitle = item.title;
                        // An empty or missing result leaves the stream status text empty, which
                        // onPrepareDialog hides.
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared so onPrepareDialog hides those three
                    // sections for a looked-up item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new lookup opens the dialog at the top instead of at a scroll position
                    // left from an earlier item.
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog, which runs inside that call,
                    // fills the view only while this is true.
                    showingTrackInfo = true;

                    // Show results
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and any other
     * value reset the shuffle drawable and tint it with the dimmer accentColor, so the tint alone
     * shows whether shuffle is on.
     */
    private void updateShuffleIcon(final ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    // Random order
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    // Original order
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, shuffling each when
     * shuffle is turned on, then redraws the icon, stores the mode under PLAYLIST_MODE and shows
     * text as a toast when it is non-empty.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, final String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // When the service holds the very instance shuffled above, a second shuffle is
                // skipped so the list is reordered once; with no playlist here the service list is
                // shuffled.
                if ((playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Store option
        SharedPreferences prefs = getPrefs();
        // The stored name is what getShuffleMode reads first, so it outranks the mode on any
        // playlist. commit() writes synchronously.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show toast message
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one drawable. ALL_TRACKS and ONE_TRACK are tinted with
     * primaryColor and OFF with accentColor, so drawable and tint together show the three states.
     */
    private void updateRepeatIcon(final RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on this screen's list, redraws the icon, stores the name
     * under REPEAT_MODE for getRepeatMode, and toasts text when it is non-empty.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String text) {
        if (audioService != null) {
            // Update repeat mode
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Store option
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show toast
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener covers dismissal by back or by touching outside.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        // Build message
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        // Create dialog
        final AlertDialog dialog = dialogBuilder.create();

        // Show dialog
        dialog.show();
    }

    /**
     * Shows pause only while playback is reported and this screen's list is the service's;
     * otherwise play is shown. Each button is looked up again while its cached reference is null.
     */
    private void updatePlayPauseButtons(final boolean playback) {
        // Example: the service is playing another screen's list and playback is true, yet playing
        // is false, so play stays visible.
        boolean playing = (playback && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Compared with URLs by isNewHtml and kept across recreation under the key LastBad7Html.
     * volatile makes a write on any thread visible to the others.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null URL that differs from lastBadHtml. onPrepareDialog downloads stream info
     * for a live item only when this is true, and otherwise shows the dialog with empty info.
     */
    private boolean isNewHtml(final String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * True only with a bound cache service, a non-empty file name and a file present at the path
     * the service reports. CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFileExisting(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Null or empty text shows nothing; the shared toast is created on first use.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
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
     * Hands newPlaylist to the audio service while keeping the service's position. If the service
     * holds a list that does not match this screen's list and is not the same playlist as
     * newPlaylist, it returns without changes. Otherwise it looks up the service's current item in
     * newPlaylist, by item and then by URL, makes that the current index, copies the playback
     * state and installs the list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                // Prepare playlist
                Playlist.validate();

                // Callers assign newPlaylist to playlist before calling, so both checks compare
                // the service's list with the new one.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = currentPlaylist.getCurrentIndex();

                    // The old index is kept only if it still points at the service's current item;
                    // otherwise the item is searched for. Example: the service plays item X at
                    // index 4 and the new list has X at index 2, so index 2 is chosen.
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.get(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Get item by searching through new playlist
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                // Search by URI
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Set playback state to current state
                newPlaylist.playbackState = audioService.getState();
            }

            // Set playlist in audio service
            audioService.setPlaylist(newPlaylist);
            // As in the other places the list is handed over, startTrackIndex goes back to 0.
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * Used while the app may not change system settings. It records the request and shows a dialog
     * whose OK opens the system screen for granting write-settings access to this package; the
     * result returns to onActivityResult with REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsThenSetSound(final int requestToSoundType, final int trackIndex) {
        pendingPermissionRequest = requestToSoundType;
        pendingTrackIndex = trackIndex;

        // Unable to get permission to write settings
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User pressed "OK". Send user to Settings to allow this app to write settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bravenix.anak.muslim.lengkap.laguanakislami"));
                        // startActivityForResult is what brings control back to onActivityResult
                        // when the user leaves the settings screen.
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Fall through
                    default:
                        // User tapped "Cancel". Reset pending information
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;

                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        // Show permission request to user
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Resumes a sound request after the settings screen. If access is now granted and a request is
     * pending, it moves on to the storage permission step; if not, the pending request is dropped.
     * Every result is also passed to the base class.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // Permission was granted
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        // Continue with operation
                        requestPermissionThenSetSound(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    // Permission was not granted. Reset pending information
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }

                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play, pause and stop go to the service as intents; previous
     * and next go to the service only while it plays this screen's list, and otherwise just move
     * the selection here and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();

            switch (viewId) {
                case R.id.play:
                    if (audioService != null) {
                        // Set playlist
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;

                        // Start service
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays the list's current index, or 0 when there is no list.
                        final int trackIndex;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        } else {
                            trackIndex = 0;
                        }
                        serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                case R.id.pause:
                    if (audioService != null) {
                        // Start service
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;
                case R.id.stop:
                    if (audioService != null) {
                        // Start service
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;
                case R.id.prev:
                    // Example: with the service stopped, previous only moves playlist's current
                    // index and redraws the rows; nothing plays until play is tapped.
                    if (isPlayingCurrentPlaylist()) {
                        // Start service
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.moveToPrevious();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        // Start service
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                case R.id.indicator_repeat:
                    RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));

                            break;
                        default:
                            break;
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns "audio_event", the lower-cased type name followed by a fixed suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles the per-track context menu built by buildTrackContextMenu. The group id picks the
     * action and the item id is the track's position in playlist; an id of -1 and unknown groups
     * go to the base class. Returns true when handled here.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = true;

        int id = item.getItemId();

        if (id != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Setting a sound is a chain: write-settings access first, through
                // requestWriteSettingsThenSetSound and onActivityResult, then storage permission
                // through requestPermissionThenSetSound, then setTrackAsSound.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSetSound(REQUEST_TO_RINGTONE, id);
                        } else {
                            // Unable to write settings
                            requestWriteSettingsThenSetSound(REQUEST_TO_RINGTONE, id);
                        }
                    }

                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            // Set track as notification sound
                            requestPermissionThenSetSound(REQUEST_TO_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettingsThenSetSound(REQUEST_TO_NOTIFICATION_SOUND, id);
                        }
                    }

                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            // Set track as alarm sound
                            requestPermissionThenSetSound(REQUEST_TO_ALARM_SOUND, id);
                        } else {
                            requestWriteSettingsThenSetSound(REQUEST_TO_ALARM_SOUND, id);
                        }
                    }

                    break;
                case MENU_GROUP_SHARE:
                    // Sharing uses the same text builder as the toolbar share action; when the
                    // built text is empty the app label fills the listening_to string instead.
                    if (shareEnabled) {
                        String shareText;
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.get(id);

                            if (shareItem != null) {
                                shareText = formatNowPlayingText(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ResourceText.getLabel(this, appLabelId));
                                }

                                // Create sharing intent
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            // Launch sharing intent
                            startActivity(intent);
                        }
                    }

                    break;
                // Only stores the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual lookup.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem pitem = playlist.get(id);

                        if (pitem != null) {
                            // Keep track and set dialog to show track info
                            pendingTrackInfoItem = pitem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }

                    break;
                // When the track is the service's current one the player also seeks to 0. In both
                // branches a bound cache service gets its saved progress set to 0 and the list is
                // redrawn; for another track without a cache service nothing changes.
                case MENU_GROUP_RESET_PROGRESS: {
                    boolean updateAdapter = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            // Playlist is the currently playing one and item may be played
                            audioService.startTrackIndex = 0;
                            audioService.setAutoStart(false);

                            // Update progress
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrlAt(id), 0);
                            }

                            updateAdapter = true;
                        } else if (audioCacheService != null) {
                            // Reset progress
                            audioCacheService.setItemProgress(playlist.getUrlAt(id), 0);

                            updateAdapter = true;
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                break;
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only if this list is the service's and the track is
                        // its current index; otherwise the choice does nothing.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            // Playlist is currently playing one and item may be played
                            audioService.startTrackIndex = 0;
                            audioService.setAutoStart(false);

                            // Pause service
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }

                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            // Playlist is currently playing one and item may be played
                            audioService.startTrackIndex = 0;
                            audioService.setAutoStart(false);

                            // Stop service
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }

                    break;
                // Queues a remote, non-live track for download with autoplay. The play intent,
                // wrapped in a PendingIntent, carries the track index, playlist id, manager
                // prefix, title and a second PendingIntent that reloads the playlist file, and it
                // is given to the cache service with the download request.
                case MENU_GROUP_PLAY_LATER:
                    if (playlist != null) {
                        AudioItem playLaterItem = playlist.get(id);

                        if (playLaterItem != null && playLaterItem.isRemote() && !playLaterItem.source.isLive()) {
                            // Get request ID
                            int requestId = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String title = playLaterItem.title;

                            Intent playIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                // Set playlist ID
                                playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            // Set playlist manager prefix
                            playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_MANAGER_PREFIX", Audio426881_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                // Set title
                                playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TITLE", title);
                            }

                            // Create load intent
                            Intent loadIntent = Audio426881_PlaylistManager.createLoadIntent(this, "Audio426881_playlist.json");
                            playIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // Create PendingIntent
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                            if (pendingIntent != null) {
                                String uri = playLaterItem.url;

                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent carries the URL, the autoplay flag
                                // and the play PendingIntent.
                                if (audioCacheService != null) {
                                    // Download it now in the background; autostart it
                                    audioCacheService.downloadItem(uri, false, true, pendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI", uri);
                                    serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY", true);

                                    // Add pending intent so the cache service can issue a play intent
                                    serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY_INTENT", pendingIntent);

                                    // Download the file and start playing it
                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // Unable to create PendingIntent
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                // Only remote, non-live tracks can be downloaded; other tracks are ignored without
                // a message.
                case MENU_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.get(id);

                        if (cacheItem != null && cacheItem.isRemote() && !cacheItem.source.isLive()) {
                            // Add URI and start cache service
                            String uri = cacheItem.url;

                            if (audioCacheService != null) {
                                // Download it now in the background
                                audioCacheService.download(uri);
                            } else {
                                Intent serviceIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI", uri);
                                serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY", false);

                                // Download the file
                                startService(serviceIntent);
                            }
                        }
                    }

                    break;
                // Needs both a playlist and a bound cache service; without them the choice does
                // nothing.
                case MENU_GROUP_CANCEL_SAVE: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.get(id);

                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.url);
                        }
                    }
                }

                break;
                // Deletes the downloaded copy of the track through the cache service, or through a
                // DELETE intent when the service is not bound.
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.get(id);

                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                // Delete item
                                String uri = deleteItem.url;
                                audioCacheService.deleteItem(uri);
                            } else {
                                Intent serviceIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI", deleteItem.url);

                                // Delete the item
                                startService(serviceIntent);
                            }
                        }
                    }

                    break;
                // Both play groups start the track through playTrack.
                case MENU_GROUP_PLAY_NOW:
                    // Fall through
                case MENU_GROUP_PLAY:
                    // Play track
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                default:
                    result = super.onContextItemSelected(item);

                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Sets up the screen, restores saved state and chooses how the playlist is obtained. If the
     * playlist manager is idle, an expandable list is loaded from its file and any other list is
     * built from the resource arrays at once; if the manager is busy, no request is started here
     * and the list is left to PlaylistManagerReceiver. Theme colors are applied last from the
     * toolbar theme.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Audio426881_activity_title);

        // Inflate music controls
        ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into a ViewStub; if inflation returns no view the stub
        // is hidden.
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in the music_controls
            // layout instead of taking the stub's id.
            musicControlsViewStub.setInflatedId(View.NO_ID);

            View view = musicControlsViewStub.inflate();

            if (view == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Get "Play" button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Get "Pause" button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Get "Previous" button
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Get "Next" button
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Get shuffle icon
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Get repeat icon
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up track list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that changes to the rows do not change the RecyclerView's own size, so it can
        // skip a full relayout.
        recyclerView.setHasFixedSize(true);

        // Set layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and reused by the share fallbacks.
        if (appLabelId == -1) {
            appLabelId = ResourceText.getAppLabelId(this);
        }

        // True when a track info dialog was showing or a lookup was in progress; such a restore
        // asks the manager for the saved file with a maximum age of 0.
        boolean skipEnsure = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            skipEnsure = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a lookup was running when the activity was destroyed.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                skipEnsure = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts back the title text that was showing before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The launching intent may name a track to start; it is played once both playlist and
        // service are ready.
        if (intent != null) {
            // Get track index to play from intent. Default to -1
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // Determine if activity was created via tap on something in the notification menu
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared so only an explicit AutoPlayTrack can start playback from this launch.
        playFirstTrackPending = false;

        // A load or expansion already running is not restarted, so recreating the screen does not
        // send a second request.
        if (!Audio426881_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides from the track types and track files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio426881_track_types, R.array.Audio426881_track_files);

            // Example: a fresh launch asks for the file with a one-day maximum age; recreation
            // while the info dialog is up passes 0.
            if (playlistExpandable) {
                // Playlist needs to be expanded
                refreshActionNeeded = true;

                // Load from file if not stale
                loadPlaylistFromFile(!showingTrackInfo && !skipEnsure ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build new playlist
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                // Name, expand mode and playlistId match the values used by launchPlaylistExpand,
                // so both paths build the same playlist identity.
                playlistBuilder.name = "Audio426881/playlist_5";

                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Audio426881_track_files, R.array.Audio426881_track_titles, R.array.Audio426881_track_descriptions, R.array.Audio426881_track_types);

                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                // The modes come from getShuffleMode and getRepeatMode, which read the stored
                // preferences first.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();

                playlist = resourceBuilder.build();
                // Installing the list at once lets a pending autoplay start as soon as the service
                // has bound.
                refreshPlaylistView();
            }
        } else {
            // Get playlist loading/expanding flags
            if (savedInstanceState == null) {
                // On a restore these two flags come from the saved state instead.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio426881_track_types, R.array.Audio426881_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // The menu does not exist yet at this point, so showRefreshProgress only records that
            // the animation should start.
            if (Audio426881_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Change volume while active
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get display rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // displayRotation stays -1 when no display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive colors from the toolbar theme; onToolbarSwatchReady
        // repeats this later with the swatch color.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs; the activity keeps each one and calls onPrepareDialog
     * before every showing.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            // Indeterminate spinner shown while a lookup runs. Cancelling it cancels the task and
            // removes the dialog, so the next showDialog builds a fresh one and onPrepareDialog
            // starts a new lookup.
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Create "Getting track info..." progress dialog
                final ProgressDialog pdialog = new ProgressDialog(this);

                dialog = pdialog;

                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);

                // Handle cancelling of the progress dialog
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // Cancel the task
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Remove the dialog
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            }

            break;
            case DIALOG_TRACK_INFO:
                // Create dialog
                LayoutInflater inflater = LayoutInflater.from(this);

                // The view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Create "Track Info" dialog
                dialog = new AlertDialog.Builder(this)
                        // Title
                        .setTitle(R.string.track_info_dialog_title)
                        // View
                        .setView(trackInfoView)
                        // "OK" button
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // reshown after recreation.
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // User tapped OK
                                showingTrackInfo = false;
                            }
                        })
                        // Handle canceling the dialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                // User pressed back/search/etc. to cancel the dialog
                                showingTrackInfo = false;
                            }
                        })
                        // Create
                        .create();

                break;
            default:
                // Create default dialog
                dialog = super.onCreateDialog(id);

                break;
        }

        return dialog;
    }

    /**
     * Inflates the list options menu. The share action is pinned to the toolbar with its icon when
     * sharing is enabled and removed otherwise; the refresh action stays only when
     * refreshActionNeeded, and a refresh animation requested before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Get menu inflater
        MenuInflater inflater = getMenuInflater();
        // Inflate menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Make share item always show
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

        // Check refresh action
        if (refreshActionNeeded) {
            // The item is kept so showRefreshProgress and hideRefreshProgress can expand and
            // collapse its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // Show refresh progress
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            // Remove refresh action
            menu.removeItem(R.id.refresh);
        }

        // Call super
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After the base class's delayed ad load, this screen's content ad is loaded into its layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and stops the blink before the base class tears down; audioService
     * is dropped so progressUpdater and later handlers find no service.
     */
    @Override
    public void onDestroy() {
        // Cancel task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        blinkTimer.stop();

        // Clear references
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar menu. Refresh saves the scroll position and re-expands the playlist;
     * share prefers the service's current title and URL, then the list's current item, then the
     * app label; repeat entries need a playlist. Whatever returns false is passed to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Determine what was selected
        boolean result;
        switch (item.getItemId()) {
            // The scroll position is saved first so the rebuilt list can return to it through
            // restoreListScroll.
            case R.id.refresh: {
                // Save list state
                saveListState();

                // Launch playlist expand
                launchPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
            }

            break;
            case R.id.share: {
                String shareString = "";
                String title;

                if (audioService != null && audioService.hasCurrentTrack()) {
                    title = audioService.getCurrentTitle();

                    // A title equal to the no_track text counts as no title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (shareString.length() > 0) {
                            // Insert space
                            shareString += " ";
                        }

                        shareString += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no current track but the list has a current item.
                    shareString = formatNowPlayingText(playlist.getCurrentItem());
                }

                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, ResourceText.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
                result = true;
            }

            break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop service
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                result = true;

                break;
            case R.id.shuffle_mode_on:
                // Shuffle entries return false, so the base class also sees the selection.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                result = false;

                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                result = false;

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }

                break;
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;

                break;
            default:
                result = false;

                break;
        }

        // Default processing
        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll position and current track whenever the screen leaves the foreground, and
     * clears the flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save list state
        saveListState();

        retainingInstance = false;
    }

    /**
     * For DIALOG_TRACK_INFO it fills the view from the trackInfo fields, showing each section only
     * when its text is non-empty. For DIALOG_TRACK_INFO_PROGRESS it starts the lookup for
     * pendingTrackInfoItem: stream info for live items, asset metadata for bundled files and a
     * fetch by URL for the rest.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless showingTrackInfo is set and the dialog view has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                View heading;
                View line;
                TextView text;

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;

                    // An empty or missing title falls back to the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description each use a heading, a divider
                // line and a text view, which are shown or hidden together.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // Show artist details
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
                    // Hide area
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
                    // Show album details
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
                    // Hide album details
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
                    // Show year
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
                    // Hide year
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

                // Shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // Show shoutcast info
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
                    // Hide area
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
                    // Show description
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Scroll track info to saved position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; ScrollView clamps scrollTo to the content it has at that
                            // moment.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // Hide description area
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
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Get item to look up
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                // A live item fetches stream info only for a URL not held in lastBadHtml; a held
                // URL shows the dialog at once with empty info.
                if (item.source.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackInfoItem = item;

                        // The task is stored in trackInfoTask so cancelling the progress dialog or
                        // onDestroy can stop it.
                        Downloader downloader = new Downloader(new Audio426881StreamCallback(this, item));
                        trackInfoTask = downloader;
                        // Download stream info
                        downloader.execute(item.url);
                        return;
                    }

                    onTrackInfoLoaded(item, TrackInfo2.empty());
                    return;
                }

                pendingTrackInfoItem = item;

                // Asset tracks are opened from the app's assets, under playlist.folder when it is
                // set. Example: folder audio and file a.mp3 give the path audio/a.mp3.
                if (item.isAsset()) {
                    // Create task to load the data
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(new Audio426881FileCallback(this, item));

                    trackInfoTask = assetMetadataTask;

                    // Get filename and open the file
                    try {
                        String filename = item.url;
                        String folder = playlist.folder;

                        String path;

                        if (folder != null && !"".equals(folder)) {
                            path = folder + '/' + filename;
                        } else {
                            path = filename;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(path);

                        // openFd throws IOException when the asset is missing or stored
                        // compressed, which leads to the catch below.
                        assetMetadataTask.execute(afd);
                    } catch (IOException ioe) {
                        // Failed to open file
                        ioe.printStackTrace();

                        // On failure the lookup state is cleared and the dialog still opens,
                        // showing only the title and description.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Remove progress dialog
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                    // Store empty info
                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = item.description;

                                    // Present error to user
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }

                // Any other item has its metadata fetched from its URL.
                HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new Audio426881FileCallback(this, item));

                // Create a task
                trackInfoTask = htmlFetchTask;
                // Start task
                htmlFetchTask.execute(item.url);
                return;
            }

            // No track; post UI to main handler
            if (mainHandler != null) {
                // With no item to look up, Audio426881NoItemRunnable does the UI work on the main
                // thread.
                mainHandler.post(new Audio426881NoItemRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; any shuffle mode
     * other than SEQUENTIAL checks the on entry, and an unmatched repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item;

        // Initialize shuffle mode
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();

                int id = (shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Initialize repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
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

    /**
     * Completes a storage permission request from requestPermissionThenSetSound: a grant sets the
     * pending track as the matching sound, a denial does nothing. The pending fields are cleared
     * afterwards in every case, and unknown request codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_TO_RINGTONE:
                // Permission request for setting as ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted
                    setTrackAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                }

                break;
            case REQUEST_TO_NOTIFICATION_SOUND:
                // Permission request for setting as notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted
                    setTrackAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_TO_ALARM_SOUND:
                // Permission request for setting as alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted
                    setTrackAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for an expandable list: a manager status of EXPANDED runs the expansion again, SAVED
     * reloads the file with a one-day maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus playlistStatus = Audio426881_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Relaunch playlist expand
                launchPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean retainingInstance;

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set retaining instance
        this.retainingInstance = true;
        // Call super
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores every field onCreate restores, under the same keys. The dialog scroll position is
     * read from the live view only while the info dialog is showing; otherwise no scroll key is
     * written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Get scroll view
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Save scroll position
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once and registers the four local receivers, each behind a null check,
     * then redraws the playback UI. onStop undoes the bindings and registrations, so each onStart
     * begins from the same state.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bindingRequested blocks a second bind while the first connection is still pending.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;

            // bindService hands this intent to the service's onBind rather than to onStartCommand.
            Intent startIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);
            // Bind to the service
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            // The cache service is bound under the audio service's guard, so both bindings are
            // requested together.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Check if the audio service receiver is needed
        if (audioServiceReceiver == null) {
            // Receiver is needed. Register to listen for audio service state changes
            IntentFilter filter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.STATE_CHANGED");

            // The filter lists every audio service broadcast that AudioServiceReceiver acts on.
            filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Check if ringtone service receiver is needed
        if (setRingtoneReceiver == null) {
            // Receiver is needed. Register to listen for
            // SetRingtoneService broadcasts
            IntentFilter filter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Check if playlist manager receiver is needed
        if (playlistManagerReceiver == null) {
            // Receiver is needed. Register to listen for
            // Audio426881_PlaylistManager broadcasts
            IntentFilter filter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426881.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426881.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426881.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Check if the cache service receiver is needed
        if (cacheReceiver == null) {
            // Receiver is needed. Register to listen for AudioCacheService broadcasts
            IntentFilter filter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.LOADED");

            filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Refresh the UI
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache sync, unbinds both services, unregisters the receivers and drops the seek bar and
     * title views; a null seekBar ends the progressUpdater chain.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio426881_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is also needed for a binding that was requested but has not connected,
        // since bindService already registered the connection.
        if (serviceBound || bindingRequested) {
            // Disconnect from the service
            unbindService(audioServiceConnection);

            serviceBound = false;
            bindingRequested = false;
        }

        if (cacheServiceBound) {
            // Disconnect from the cache service
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            // Unregister broadcast receiver
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            // Unregister broadcast receiver
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            // Unregister broadcast receiver
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null) {
            // Unregister broadcast receiver
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Remove view references
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A swatch color other than -1 becomes the controls background; the primary color then retints
     * every control, with -1 meaning derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int primaryColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                // Update music controls background color
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns the activity title string, the same text set as the toolbar title in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio426881_activity_title);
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
     * The parent class names come from the activity_000_classes string array.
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
        // Reachability is delegated to the shared static checker.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called by the base class to set this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Any cache broadcast restarts the sync: a running CacheSyncTask is cancelled first, so only
     * the newest pass can redraw the list.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // activity is set before execute(), as CacheSyncTask requires.
            cacheSyncTask.activity = Audio426881.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Applies audio service broadcasts to the control bar, but only while the service plays this
     * screen's list; broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // The playlist is not the one currently playing

                return;
            }

            if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.STATE_CHANGED".equals(action)) {
                String stateName;
                RecyclerView.Adapter adapter;

                // Determine new state
                stateName = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.STATE");

                intent.getIntExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PLAYER_TYPE", 0);

                // PlaybackState.valueOf throws for a missing or unknown state name.
                switch (PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and resets the position
                    // to 0:00.
                    case Preparing:
                        // Set track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        // Set play/pause image
                        updatePlayPauseButtons(true);

                        // Stop blinking "current time" text
                        stopCurrentTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    // Playing redraws everything, which also starts progressUpdater again.
                    case Playing:
                        // Refresh the UI
                        refreshPlaybackUi();

                        // Set play/pause image
                        updatePlayPauseButtons(true);

                        // Stop blinking "current time" text
                        stopCurrentTimeBlink();

                        break;
                    // Paused shows play and starts the current-time blink.
                    case Paused:
                        // Set play/pause image
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    // Stopped resets the position and clears a title that is not already no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        // Set play/pause image
                        updatePlayPauseButtons(false);

                        // Stop blinking "current time" text
                        stopCurrentTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                // Every state change also redraws the list so rows can show the new state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.POSITION_CHANGED".equals(action)) {
                // The new position comes in the SEEK_POSITION extra; it is ignored while the seek
                // bar is detached.
                if (seekBar != null) {
                    // Get seek position
                    int position = intent.getIntExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.SEEK_POSITION", 0);

                    // Update seek bar
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get now playing text
                String title = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; while the service is stopped, a new text blanks
                // a title that is not already no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }

                setTrackTitle(title);
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.ERROR_MESSAGE");

                // The error text replaces the title until another broadcast changes it.
                if (error != null) {
                    // Update track title view
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * True when both references exist and the service's playlist is the same playlist as this
     * screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Receives playlist manager results. A loaded or expanded list replaces this screen's list,
     * keeps the current shuffle and repeat modes, is synced to the service and redrawn; NOT_LOADED
     * starts an expansion, and an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist;
                boolean match;
                RepeatMode repeatMode;
                ShuffleMode shuffleMode;

                if (audioService != null) {
                    // Computed before playlist is replaced: true when the service has no list or
                    // holds the old one, so the new list should follow it there.
                    match = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                } else {
                    match = false;
                }

                // Save current play states
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // Get the loaded playlist
                loadedPlaylist = Audio426881_PlaylistManager.getLoadedPlaylist();

                // A null loaded playlist leaves the screen and the service unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    // The modes read before the swap are put on the new list, so loading does not
                    // change the user's choice.
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the playlist UI
                    refreshPlaylistView();

                    // Set shuffle and repeat icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save playlist
                    savePlaylist();

                    // A matching service receives the new list here even when syncServicePlaylist
                    // returned without installing it.
                    if (match) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }

                    // Refresh the playback UI
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            // Is the current playlist
                            PlaybackState playbackState = audioService.getState();

                            // As on service connection, a pause on this list starts the
                            // current-time blink.
                            if (playbackState == PlaybackState.Paused) {
                                // Service is paused
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Launch background playlist expand
                launchPlaylistExpand();
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist newPlaylist;
                boolean match;
                RepeatMode repeatMode;
                ShuffleMode shuffleMode;

                if (audioService != null) {
                    match = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                } else {
                    match = false;
                }

                // Save current play states
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // Get the loaded playlist
                newPlaylist = Audio426881_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Set repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Set playlist in the playlist UI
                    refreshPlaylistView();

                    // Set shuffle and repeat icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (match) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }

                // Hide refresh progress
                hideRefreshProgress();
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426881.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // PlaylistStatus.valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Hide refresh progress
                            hideRefreshProgress();

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Sets primaryColor from actionBarColor, or from the toolbar theme's primary text color when
     * it is -1, then sets accentColor to a theme-dimmed primaryColor and tints the controls: play,
     * pause, previous, next and the text views in primary, the shuffle and repeat indicators in
     * accent.
     */
    private void applyThemeColors(final int actionBarColor) {
        int resourceId;
        ImageView imageView;
        TextView textView;

        if (actionBarColor == -1) {
            // Derive a contrasting color from the toolbar theme
            resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            // Without a toolbar theme primaryColor keeps its previous value.
            if (resourceId != 0) {

                int contrastingColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, resourceId));
                primaryColor = contrastingColor;
            }
        } else {
            primaryColor = actionBarColor;
        }

        accentColor = primaryColor;

        resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (resourceId != 0) {
            accentColor = ThemeUtils.dimmedColor(ThemeUtils.themedContext(this, resourceId), primaryColor);
        }

        // Play button
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        // Current time
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        // Previous button
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not live and, for a ringtone, that the device has telephony; the first failed
     * check shows a toast. When all pass, SetRingtoneService receives the item, the playlist
     * folder and the sound type.
     */
    private void setTrackAsSound(final int index, final int soundType) {
        // Check if external storage is available
        if (isExternalStorageMounted()) {
            // External storage is available

            final Playlist tempPlaylist = playlist;

            // playlist was read once into tempPlaylist, so every later step uses the same list.
            if (tempPlaylist != null) {
                // Make sure playlist contains requested item
                AudioItem item;

                if (tempPlaylist.isValidIndex(index)) {
                    item = tempPlaylist.get(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Get track type
                    boolean isLive;

                    isLive = item.source.isLive();

                    if (!isLive) {
                        // Track is not streaming live
                        // Check for telephone service
                        boolean hasMobile = hasTelephony();

                        // Example: a notification sound on a device without telephony passes this
                        // test; a ringtone there shows the unable_to_set_ringtone_on_wifi toast.
                        if (!(soundType == SOUND_TYPE_RINGTONE && !hasMobile)) {
                            // Either type is not ringtone, or user has a phone
                            // Create intent
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.AUDIO_FOLDER", tempPlaylist.folder);
                            intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.SetRingtoneService.RINGTONE_TYPE", soundType);

                            // Start service
                            startService(intent);
                        } else {
                            // Unable to set ringtone without phone
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Cannot set a live stream as a sound
                        String soundTypeText = getSoundTypeLabel(soundType);
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeText);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Unable to get selected item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available
            String soundTypeText = getSoundTypeLabel(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeText);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes index current, hands the list to the service and sends a play intent for that index.
     * The item is taken from the adapter, so nothing is sent before the list has an adapter or for
     * an index the adapter cannot return.
     */
    private void playTrack(final int index) {
        Playlist tempPlaylist = playlist;

        if (tempPlaylist != null) {
            // The index is stored even when playback is not started below.
            tempPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

        if (item != null) {
            if (audioService != null) {
                // Set playlist
                audioService.setPlaylist(tempPlaylist);

                audioService.startTrackIndex = 0;
                audioService.setAutoStart(false);

                // Start service to play the track
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TRACK_INDEX", index);

                startService(intent);

                // Update UI when track began preparing
                trackTitleView = null;

                // Clearing trackTitleView above makes the next refreshPlaybackUi rewrite the title
                // from the service. If the service is not bound, the play intent also binds it and
                // onServiceConnected redraws.
                if (!serviceBound) {
                    // Bind with the service
                    bindingRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a sound type to its label string; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(final int type) {
        int id;

        switch (type) {
            case SOUND_TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        // Convert resource ID into string
        return getString(id);
    }

    /**
     * Stores text in statusText even when no title view can be found, so it is still saved with
     * the instance state.
     */
    private void setTrackTitle(final String text) {
        // Save status
        statusText = text;

        // Check if cached track title view is missing
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            // Set text
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a playlist expansion: an empty playlist with this screen's name, modes and id is
     * placed in the manager's loaded-playlist slot, and the intent carries the resource array ids
     * and the file name and asks for saving after expansion. The refresh animation runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void launchPlaylistExpand() {
        // Create intent
        Intent serviceIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426881.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio426881_PlaylistManager.class);

        // Create empty playlist to pass to playlist manager service
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.name = "Audio426881/playlist_5";
        playlistBuilder.expandMode = ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.playlistId = getClass().getName();

        Playlist emptyPlaylist = playlistBuilder.build();

        // Copy playlist to service
        Audio426881_PlaylistManager.setLoadedPlaylist(emptyPlaylist);

        // Add resource IDs
        serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILES_RES_ID", R.array.Audio426881_track_files);
        serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio426881_track_titles);
        serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio426881_track_descriptions);
        serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio426881_track_types);

        // Set filename
        serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME", "Audio426881_playlist.json");
        // Save after expanding
        serviceIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start service
        startService(serviceIntent);

        // Show refresh animation
        showRefreshProgress();
    }

    /**
     * The adapter is created once and later only given the new playlist. A pending autoplay runs
     * only if the service is stopped, or paused on another playlist. autoPlayTrack is consumed
     * either way. When neither request is pending, the method returns before playFirstTrackPending
     * is touched.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Only the first call creates the adapter, passing this activity as click and context menu
        // listener.
        if (recyclerView.getAdapter() == null) {
            // Create playlist adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio426881));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is applied after the adapter has its rows.
        restoreListScroll();

        // Check if there is a playlist in the audio service
        if (playlist != null && audioService != null) {
            boolean match;
            Playlist servicePlaylist;

            servicePlaylist = audioService.getPlaylist();
            match = playlist.isSameAs(servicePlaylist);

            if (autoPlayTrack >= 0) {
                // A track was requested to be played

                // Check if service is stopped or paused and not for this
                // playlist
                if ((audioService.isStopped()) || (audioService.isPaused() && !match)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (playFirstTrackPending) {
                // Check if service is stopped or paused and not for this playlist
                if ((audioService.isStopped()) || (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            playFirstTrackPending = false;
        }
    }

    /**
     * readSavedRepeatMode returns a mode whenever preferences are available, defaulting to OFF, so
     * the stored mode decides; playlist and service are consulted only when no preferences object
     * is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = readSavedRepeatMode();

        if (repeatMode == null) {
            // Repeat mode has not been saved. Check if there is a valid playlist
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // No audio service or playlist
                repeatMode = RepeatMode.OFF;
            }

        }

        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode: the stored mode, defaulting to SEQUENTIAL, decides whenever
     * preferences are available.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = readSavedShuffleMode();

        if (shuffleMode == null) {
            // Shuffle mode has not been saved. Check if there is a valid playlist
            if (playlist != null) {
                // Get from playlist
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Get from audio service
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Use original order
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The preferences file name carries no activity number, unlike the playlist and cache file
     * names, so any screen using the same name shares these modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioActivity", MODE_PRIVATE);
    }

    /**
     * RepeatMode.valueOf throws IllegalArgumentException if the stored name is not one of its
     * constants.
     */
    private RepeatMode readSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Get stored setting
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    /**
     * ShuffleMode.valueOf throws IllegalArgumentException if the stored name is not one of its
     * constants.
     */
    private ShuffleMode readSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Get stored preference
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * Places the current playlist in the manager's slot and asks the manager to write it to the
     * playlist file; the PLAYLIST_SAVED reply is not acted on.
     */
    private void savePlaylist() {
        // Build saving intent
        Intent saveIntent = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.Audio426881.PlaylistManager.action.SAVE", null, this, Audio426881_PlaylistManager.class);
        saveIntent.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.PlaylistManager.extra.FILENAME", "Audio426881_playlist.json");

        // Copy new playlist to service
        Audio426881_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * If the refresh item exists its action view is expanded to show progress; otherwise the
     * request is recorded in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean needInit;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needInit = false;
        } else {
            needInit = true;
        }

        this.startProgressWhenReady = needInit;
    }

    /**
     * Collapses the action view if present and clears any recorded request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // Cancel refresh animation
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Reads the first visible row saved by saveListState from this activity's own preferences and
     * scrolls there; 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Get stored index
            int index = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE rules it
     * out.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Write-settings access is a special permission from API 23 (M) on; earlier versions need no
     * check.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check for permission to write settings
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Does nothing until currentTimeView has been found; otherwise it stops the blink and makes
     * the label visible, since a stop can land on the invisible phase.
     */
    private void stopCurrentTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only mounts and every other state fail.
     */
    private static boolean isExternalStorageMounted() {
        boolean result;
        // Get external storage state
        String state = Environment.getExternalStorageState();
        // Check if external storage is mounted
        result = Environment.MEDIA_MOUNTED.equals(state);

        return result;
    }

    /**
     * NO_POSITION from findFirstCompletelyVisibleItemPosition, for instance an empty list or a row
     * taller than the view, is stored as 0. playlist.playbackState must be non-null here.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Get first visible item position
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                // Default to first item
                firstVisibleItem = 0;
            }

            // Save playlist state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // This row index is what restoreListScroll scrolls back to.
                    editor.putInt(PREF_LIST_INDEX, firstVisibleItem);

                    if (playlist != null) {
                        // Store playback state
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        // Get current track index
                        int trackIndex = playlist.getCurrentIndex();
                        // -1 is stored when the list has no current track.
                        editor.putInt(PREF_CURRENT_TRACK, trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Redraws seek bar, times, title and buttons. While the service plays this screen's list it
     * shows the service's position and duration, starts progressUpdater when playing and lets the
     * user seek; otherwise everything goes back to the idle state with the no_track title.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    // The seek bar's maximum is the duration, so progress and position share
                    // units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when the view was dropped or no real title is
                    // showing, so a stream title or error text already on screen is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int position = audioService.getPosition();
                    String positionText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call; only user drags seek, and only while
                // this list is the service's.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Idle state: disabled seek bar at 0, play shown, both times 0:00, no_track title and
            // no blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopCurrentTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Negative positions are ignored; any other tap plays that track.
     */
    @Override
    public final void onTrackClicked(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries for track info and each enabled sound and share action; the ringtone entry also
     * needs telephony. Each entry's item id is the track position, which onContextItemSelected
     * uses to find the track.
     */
    @Override
    public final void buildTrackContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.get(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reconciles cache records with the playlist on a worker thread. It reads the activity's
     * fields directly, so activity must be set before execute(). It returns true when any record
     * changed, and onPostExecute redraws the list unless the task was cancelled. Pinned items
     * whose file is gone, or whose storage is not available, lose their pin. Unpinned
     * DOWNLOADED items are pinned if the file is present, or reset to NONE. The service's current
     * item gets STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * Assigned by AudioCacheServiceReceiver before execute().
         */
        Audio426881 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // The raw AsyncTask entry point returns the boolean result boxed as an Object.
            return doInBackground();
        }

        private boolean doInBackground() {
            boolean result;
            AudioItem currentItem;
            int count;

            result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both conditions are read once per pass, so every item in one pass sees the same
                // storage and network state.
                final boolean storageAvailable = NetworkState.isStorageAvailable();
                final boolean networkAvailable = NetworkState.isConnected();

                // With a bound service, play states are reconciled as well as cache pins.
                if (activity.audioService != null) {
                    // Audio service is available
                    // Get whether the playlist matches
                    boolean match = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Only care if the playlist is the actual one being
                    // played
                    if (match) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // For another playlist an empty item stands in for the current one, so no
                        // track here is treated as playing.
                        currentItem = AudioItem.empty();
                    }

                    // Iterate through all tracks in the playlist and update
                    // each one until the task is cancelled
                    count = activity.playlist.size();
                    // isCancelled is checked before each item, so a newer pass stops this one
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        // Get the item for the current track
                        AudioItem trackItem = activity.playlist.get(i);

                        if (trackItem != null) {
                            String uri = trackItem.url;
                            boolean playing = trackItem.sameAs(currentItem);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheMetadata = activity.audioCacheService.getItem(uri);
                                if (cacheMetadata.cached) {
                                    // Process pinned item

                                    boolean cached;
                                    // Unavailable storage is treated the same as a missing file.
                                    if (storageAvailable && activity.isCachedFileExisting(cacheMetadata.fileName)) {
                                        // Cache file exists
                                        cached = true;
                                    } else {
                                        // Cache file is missing
                                        cached = false;
                                    }

                                    if (!cached) {
                                        // Remove the pin
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else {
                                    // Process non-pinned item

                                    CacheItem.CacheState state = cacheMetadata.status;

                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        // Item has been downloaded; if the item
                                        // is still present and downloading is
                                        // allowed, pin the item
                                        boolean cached;

                                        if (storageAvailable && activity.isCachedFileExisting(cacheMetadata.fileName)) {
                                            cached = true;
                                        } else {
                                            cached = false;
                                        }

                                        if (cached) {
                                            // Cache file exists; update cache flag
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            // Cache file is missing; mark it as none
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        result = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheMetadata.status;

                                // A QUEUED track is sent to download again while the network is
                                // up, if it is remote and not live. A PLAYING or STREAMING record
                                // for anything but the service's current item becomes STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    // Item is queued for download; set to download
                                    if (trackItem.isRemote() && !trackItem.source.isLive()) {
                                        activity.audioCacheService.download(trackItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!match || !playing)) {
                                    // Item is not the service's current item
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Check if item is playing or paused on its service
                            if (match && playing) {
                                // Item is the audio service's current item
                                CacheItem.CacheState state;

                                // Playback that streams is recorded as STREAMING, local playback
                                // as PLAYING.
                                if (activity.audioService.isPlaying()) {
                                    // Audio service is playing its track
                                    if (activity.audioService.isStreaming()) {
                                        // Item is streaming
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        // Item is playing
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        // Item is paused
                                        state = CacheItem.CacheState.PAUSED;
                                    } else {
                                        // Neither playing nor paused, for instance while preparing
                                        // or stopped, leaves the record unchanged.
                                        continue;
                                    }
                                }

                                // Set item status
                                activity.audioCacheService.setItemStatus(uri, state);
                                result = true;
                            }
                        }
                    }
                } else {
                    // No audio service
                    // Iterate through all tracks in the playlist and update
                    // each one until the task is cancelled
                    count = activity.playlist.size();
                    // Without a service only pins and DOWNLOADED records are checked; play states
                    // are left as they are.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        // Get the item for the current track
                        AudioItem trackItem = activity.playlist.get(i);

                        if (trackItem != null) {
                            String uri = trackItem.url;

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean cached;

                                    if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        // Cache file exists
                                        cached = true;
                                    } else {
                                        // Cache file is missing
                                        cached = false;
                                    }

                                    if (!cached) {
                                        // Remove the pin
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else {
                                    // Process non-pinned item

                                    CacheItem.CacheState cacheState = cacheItem.status;

                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        // Item has been downloaded; if the item
                                        // is still present and downloading is
                                        // allowed, pin the item
                                        boolean cached;

                                        if (storageAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                                            cached = true;
                                        } else {
                                            cached = false;
                                        }

                                        if (cached) {
                                            // Cache file exists; update cache flag
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            // Cache file is missing; mark it as none
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            boolean changed;

            // Unboxes the Boolean returned by doInBackground.
            changed = (Boolean)result;

            // Runs on the UI thread; a cancelled pass or one with no changes does not redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Notify adapter of changes
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    // Refresh list
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Keys in this activity's own preferences, written by saveListState; restoreListScroll reads
     * the list index.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Scroll offset of the track info dialog, saved and restored with the instance state and reset
     * to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; non-null while a lookup is pending and saved with the
     * instance state.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, or null; cancelled by the progress dialog's cancel and by
     * onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Used both as permission request codes and as values of pendingPermissionRequest.
     */
    private static final int REQUEST_TO_RINGTONE = 1;
    private static final int REQUEST_TO_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_TO_ALARM_SOUND = 3;
    /**
     * Sound type codes sent to SetRingtoneService in the RINGTONE_TYPE extra and mapped to labels
     * by getSoundTypeLabel.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Context menu group ids; onContextItemSelected dispatches on the group and reads the track
     * position from the item id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_LATER = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_SAVE = 13;
    private static final int MENU_GROUP_PLAY_NOW = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE = 19;
}
