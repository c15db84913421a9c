/*
 * Exercises AudioService directly under Robolectric. Intents are passed to onStartCommand by hand,
 * and the main looper is idled or advanced so that posted work and track completions run. The
 * state extra of every STATE_CHANGED local broadcast is collected in states for checks of order.
 * Playlists are built from the Audio426860 asset arrays under a chosen playlist id, which the last
 * test uses to check that a play request for another list waits until that list is loaded.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.bravenix.anak.muslim.lengkap.laguanakislami.";

    private final List<String> states = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        ScreenHarness.resetLocalBroadcasts();
        // Every track lasts one second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.setupService(AudioService.class);
        // DEFAULT is in the filter because the broadcasts carry it, which the receiver also
        // asserts.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }, filter);
    }

    /** The first screen's asset tracks, its bundled .m3u expanded: Track 1, 2 and 3. */
    private Playlist list(String id) {
        Resources r = service.getResources();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(service);
        // The id is set per call, so the same three tracks can stand for different screens' lists.
        builder.playlistId = id;
        builder.name = "Audio426860/playlist_1";
        return builder.addTracks(r.getStringArray(R.array.Audio426860_track_files),
                r.getStringArray(R.array.Audio426860_track_titles),
                r.getStringArray(R.array.Audio426860_track_descriptions),
                r.getStringArray(R.array.Audio426860_track_types)).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        // -1 leaves the index extra out, so a plain play resumes the current track, as the first
        // test shows with index 1.
        if (trackIndex != -1) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playOn() {
        // 1100 ms is just over the 1000 ms tracks, so each call lets exactly one track finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsPausesAndResumesInTheForeground() {
        Playlist playlist = list(P + "Audio426860");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Track 2", service.getCurrentTitle());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent opens the class named by the playlist id and carries
        // fromNotification set to true.
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio426860", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        Playlist playlist = list(P + "Audio426860");
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // Under ALL_TRACKS the end of the last track, index 2, wraps to index 0.
        playOn();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Track 1", service.getCurrentTitle());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Next from track 1 plays track 2, and one track later track 3 plays. When it ends with
        // repeat off, playback stops, the item is cleared, the title falls back to no_track and
        // the foreground state ends.
        send(service.getNextAction(), -1);
        playOn();
        assertEquals("Track 3", service.getCurrentTitle());
        playOn();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertNull(service.getCurrentItem());
        assertEquals(service.getString(R.string.no_track), service.getCurrentTitle());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    @Test
    public void downloadAndPlayWaitsForItsListToLoad() {
        service.setPlaylist(list(P + "Audio426860"));
        Context app = RuntimeEnvironment.getApplication();
        // Only the action of the load intent that the service starts is checked.
        Intent load = new Intent(P + "Audio426866.PlaylistManager.action.LOAD").setClassName(app, P + "X");
        Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", P + "Audio426866");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
        // The request names Audio426866 while the service holds another list, so the service
        // starts the load intent instead of playing.
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getAction());

        // A loaded list with a different id, Audio426868, is ignored, and the service stays
        // stopped.
        AudioService.playlistLoaded(list(P + "Audio426868"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        Playlist other = list(P + "Audio426866");
        // The list with the requested id replaces the current one, and its item 1 starts playing.
        AudioService.playlistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertSame(other.get(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }
}
