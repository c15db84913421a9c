/*
 * Owns a single MediaPlayer and drives it through the tracks of a Playlist. Commands arrive as
 * start intents from screens and from the notification's buttons, while bound screens call the
 * public getters and setters directly. Every state change goes through setState, which copies the
 * state into the playlist, broadcasts it and moves the notification between foreground,
 * dismissible and gone. Tracks are prepared asynchronously, so sound starts in onPrepared, and
 * onCompletion asks the playlist for the next index. A PLAY for a list that is not loaded waits in
 * pendingPlaylistId until playlistLoaded or playlistExpanded delivers that list.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the current playlist with a MediaPlayer. Started by the play, pause, stop,
 * previous and next intents and bound by the screens; reports its state by local broadcasts and
 * runs in the foreground with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /** The player's state; the STATE extra of STATE_CHANGED carries its name(). */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * Every action, broadcast, extra and the preference file name share this prefix; receivers
     * match on the full strings.
     */
    private static final String PREFIX = "com.bravenix.anak.muslim.lengkap.laguanakislami.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * setState always sends this as 0.
     */
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * The screens' preference file, from which REPEAT_MODE and PLAYLIST_MODE are read only as
     * fallbacks.
     */
    private static final String PREFERENCES = PREFIX + "AudioActivity";
    private static final String CHANNEL_ID = "audio_player";

    /** The running service, for the static playlist hooks (main thread only). */
    private static AudioService instance;

    /** Where a PLAY without TRACK_INDEX or an auto-start begins. */
    public int startTrackIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoStart;
    private boolean foreground;
    /** The list id and track a download-and-play PLAY waits for, null when none. */
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is non-null; -1 means the list's current track, as
     * play() treats it.
     */
    private int pendingTrackIndex;

    /** Called by a playlist manager's worker thread when it has loaded a list. */
    public static void playlistLoaded(Playlist p) {
        postPlaylist(p);
    }

    /** Called by a playlist manager's worker thread when it has expanded a list. */
    public static void playlistExpanded(Playlist p) {
        postPlaylist(p);
    }

    /**
     * Moves to the main thread so the static instance and the pending fields are touched only
     * there. The waiting PLAY runs only if the delivered list's id equals the awaited one; any
     * other list is ignored, as is one that arrives after STOP or a direct PLAY cleared the wait.
     * Clearing pendingPlaylistId first means a second delivery of the same list, e.g. loaded and
     * then expanded, plays only once.
     */
    private static void postPlaylist(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && p != null && p.id != null && p.id.equals(instance.pendingPlaylistId)) {
                    instance.pendingPlaylistId = null;
                    instance.setPlaylist(p);
                    instance.play(instance.pendingTrackIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set on create so the static hooks can reach the service; onDestroy clears it only if it
        // still points to this instance.
        instance = this;
        // Notification channels exist only from Android O on; IMPORTANCE_LOW keeps the player's
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before leaving the foreground; showInForeground(false) then
        // removes either the foreground notification or the paused one.
        releasePlayer();
        showInForeground(false);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns.
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            // Without TRACK_INDEX this is -1, which play() turns into the list's current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String listId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // The request names a list other than the loaded one, or no list is loaded, so the
            // index cannot refer to the current list and the request waits for that list. Without
            // a load PendingIntent the request is dropped.
            if (listId != null && (playlist == null || !listId.equals(playlist.id))) {
                // Download and play for another list: play once its manager has loaded it.
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (load != null) {
                    pendingPlaylistId = listId;
                    pendingTrackIndex = index;
                    try {
                        // Asks the list's manager to load it; its later playlistLoaded or
                        // playlistExpanded call resumes the waiting play.
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled PendingIntent can never bring the list, so the wait is
                        // dropped.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                // A direct PLAY replaces any waiting one, so a list that arrives late cannot
                // override it.
                pendingPlaylistId = null;
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // STOP also drops a waiting play, so the list's later arrival does not restart
            // playback.
            pendingPlaylistId = null;
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // PREVIOUS and NEXT always prepare a fresh player, even when the index does not
                // change, such as in a one-track list.
                playlist.moveToPrevious();
                prepareTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // Passes MANUAL, while onCompletion passes END_OF_TRACK.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                prepareTrack(playlist.getCurrentIndex());
            }
        }
        // NOT_STICKY: the system does not recreate the service after its process is killed, so
        // playback just ends.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the list; the current track keeps playing. */
    public void setPlaylist(Playlist p) {
        // When the new list is the same as the loaded one, it takes the current state so its
        // playbackState matches the player; the player and current track are left untouched either
        // way.
        if (p != null && p.isSameAs(playlist)) {
            p.playbackState = state;
        }
        playlist = p;
        // Auto-start fires once, on the first non-empty list, and is then cleared.
        if (autoStart && p != null && p.size() > 0) {
            autoStart = false;
            play(startTrackIndex);
        }
    }

    /** With true, plays startTrackIndex as soon as a list arrives. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.source == AudioItem.Source.STREAM;
    }

    public boolean hasCurrentTrack() {
        return state != PlaybackState.Stopped;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track's title, or the no_track text without a track. */
    public String getCurrentTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return (currentItem.title != null ? currentItem.title : "");
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in ms, -1 when unknown. */
    public int getPosition() {
        // Only Playing or Paused count as prepared. While Preparing the player exists but -1 is
        // returned, because MediaPlayer's position is meaningful only after preparation.
        return (isPrepared() ? player.getCurrentPosition() : -1);
    }

    /** Duration in ms, -1 when unknown (live streams). */
    public int getDuration() {
        // currentItem is non-null whenever the state is Playing or Paused, because prepareTrack
        // sets it before preparing and stop clears it together with the state.
        return (isPrepared() && !currentItem.source.isLive() ? player.getDuration() : -1);
    }

    public void seekTo(int ms) {
        // Seeks before preparation are ignored; when a seek ends, onSeekComplete broadcasts the
        // reached position.
        if (isPrepared()) {
            player.seekTo(ms);
        }
    }

    /** Sets the repeat mode of the current list. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** The list's repeat mode, else the one saved by the screens. */
    public Playlist.RepeatMode getRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        // Used when there is no list or the list has no mode. A missing preference gives OFF, and
        // valueOf throws if the stored text is not a constant name.
        return Playlist.RepeatMode.valueOf(getPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /** The list's shuffle mode, else the one saved by the screens. */
    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null && playlist.shuffleMode != null) {
            return playlist.shuffleMode;
        }
        // Read from the PLAYLIST_MODE key; a missing value gives SEQUENTIAL.
        return Playlist.ShuffleMode.valueOf(
                getPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * These getters expose the private action strings so callers can build matching start intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Preparing and Stopped are excluded, so every player call guarded by this runs on a started
     * or paused player.
     */
    private boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * Plays a track of the current list: index -1 means the list's current track, else
     * startTrackIndex. A paused current track resumes; a playing one goes on.
     */
    private void play(int index) {
        // Without a list the request is dropped, unlike a PLAY for another list, which waits for
        // that list to arrive.
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        // An out-of-range index falls back to startTrackIndex; this includes -1 from a list with
        // no current track. For example, index 9 in a 5-track list plays startTrackIndex.
        if (!playlist.isValidIndex(index)) {
            index = startTrackIndex;
        }
        AudioItem item = playlist.get(index);
        // Same source and URL as the loaded track, and not stopped, means no reload. A paused
        // player resumes, while a playing or still-preparing one is left alone, so pressing play
        // twice does not restart the track.
        if (AudioItem.areSame(item, currentItem) && hasCurrentTrack()) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        prepareTrack(index);
    }

    private void prepareTrack(int index) {
        // The old player is released first, so at most one MediaPlayer exists at any time.
        releasePlayer();
        AudioItem item = (playlist != null ? playlist.get(index) : null);
        // A null item, from no list or from get for this index, ends playback entirely.
        if (item == null) {
            stop();
            return;
        }
        // Index and item are set before preparing, so getCurrentTitle and the broadcasts below
        // already name the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // TRACK_CHANGED carries no extras.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText(getCurrentTitle());
        try {
            if (item.isAsset()) {
                // Assets are opened under the playlist's folder, e.g. folder "songs" and url
                // "a.mp3" give "songs/a.mp3". The descriptor can point into the packed APK, so its
                // offset and length must be passed along.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource has already taken the descriptor, so it can be closed at once.
                afd.close();
            } else {
                // FILE and STREAM items are handed to the player by URL.
                player.setDataSource(item.url);
            }
            // Preparing is broadcast before prepareAsync; after that, onPrepared starts the track
            // or onError reports the failure.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException also covers IllegalStateException and IllegalArgumentException from
            // setDataSource; either kind of failure broadcasts the error and stops.
            fail(item);
        }
    }

    private void pause() {
        // Only a playing track pauses; while Preparing this does nothing, and the track still
        // starts in onPrepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /** Releases the player and leaves the foreground. */
    private void stop() {
        // stopSelf ends only the started state; a bound screen keeps the service alive until it
        // unbinds.
        releasePlayer();
        boolean hadTrack = (currentItem != null);
        currentItem = null;
        setState(PlaybackState.Stopped);
        // The empty now-playing text is sent only when a track was loaded, so repeated stops do
        // not broadcast it again.
        if (hadTrack) {
            sendNowPlayingText("");
        }
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The message is formatted with the track's title, and playback then stops rather than moving
     * to the next track.
     */
    private void fail(AudioItem item) {
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, item.title));
        broadcast(broadcast);
        stop();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starting here moves the state to Playing, and setState then puts the service in the
        // foreground.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Follows the repeat mode: the same track, the next one, or stop after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without a list there is no next track.
        if (playlist == null) {
            stop();
            return;
        }
        playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
        // advance marks the end of the list by setting the current index to -1.
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            prepareTrack(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // An error can fire when no track is current; the empty item then supplies an empty title.
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail(currentItem != null ? currentItem : AudioItem.empty());
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
        // Reports where the player actually landed, which can differ from the requested ms.
        broadcast.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcast(broadcast);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The list keeps a copy of the state, which setPlaylist hands on to a replacement of
            // the same list.
            playlist.playbackState = newState;
        }
        Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(broadcast);
        // Playing enters the foreground and Stopped removes the notification. Preparing changes
        // nothing, so the previous notification stays until the track starts or fails.
        if (newState == PlaybackState.Playing) {
            showInForeground(true);
        } else if (newState == PlaybackState.Paused) {
            // Out of the foreground, but the notification stays to resume from it.
            stopForeground(false);
            // Tracks that the foreground has been left, so a later showInForeground(false) cancels
            // the notification by id instead of calling stopForeground.
            foreground = false;
            // Rebuilt so its middle button now offers play and it can be swiped away.
            notificationManager().notify(R.id.audio_player_notification, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            showInForeground(false);
        }
    }

    /**
     * Entering the foreground posts the notification. Leaving from the foreground removes it with
     * stopForeground(true); otherwise a paused notification is cancelled by id. Both paths use
     * R.id.audio_player_notification.
     */
    private void showInForeground(boolean on) {
        if (on) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else if (foreground) {
            stopForeground(true);
        } else {
            notificationManager().cancel(R.id.audio_player_notification);
        }
        foreground = on;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification of the current track: opens its screen, with play or pause and stop. */
    private android.app.Notification buildNotification() {
        // While playing the notification is ongoing and cannot be swiped away; paused, it can.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getCurrentTitle())
                .setOngoing(isPlaying());
        if (playlist != null && playlist.id != null) {
            // playlist.id serves as the activity class name, so a tap opens that list's own
            // screen. SINGLE_TOP reuses the screen if it is already on top, and the
            // fromNotification extra marks where it came from.
            Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (isPlaying()) {
            // Pause while playing, play otherwise. The play intent has no TRACK_INDEX, so it
            // resumes the list's current track.
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), serviceIntent(ACTION_PAUSE));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.play), serviceIntent(ACTION_PLAY));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_stop),
                serviceIntent(ACTION_STOP));
        return builder.build();
    }

    private PendingIntent serviceIntent(String action) {
        // All three use request code 0, but their actions differ, so each PendingIntent stays
        // distinct.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }

    private void sendNowPlayingText(String text) {
        Intent broadcast = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(broadcast);
    }

    /** Sends a local broadcast in the category the screens' filters require. */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
