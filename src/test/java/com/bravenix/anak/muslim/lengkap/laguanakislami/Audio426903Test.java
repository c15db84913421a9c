/*
 * Runs Robolectric screen checks against Audio426903: list contents, playback controls, seeking
 * while playing, shuffle and repeat, sharing, refresh, track info for asset and stream tracks,
 * ringtone setting, auto-play, rotation, saving of the playlist and the screen's binding to the
 * cache service. ScreenDriver supplies launch and the view and dialog helpers. The constructor
 * passes the screen class, its playlist name and readStatus as the reader of the playlist status.
 * Most tests launch first, act through clicks or menu items, and then read back views, toasts,
 * preferences or the audio service.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio426903Test extends ScreenDriver<Audio426903> {

    public Audio426903Test() {
        super(Audio426903.class, "Audio426903/playlist_7", Audio426903_PlaylistManager::readStatus);
    }

    @Test
    public void listShowsItsTracks() {
        launch();
        // Three rows are expected, and the title stays "No track" until a track is chosen.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Track 1", text(row(0), R.id.row_title));
        assertEquals("Placeholder tone 2", text(row(1), R.id.row_description));
        assertEquals("Track 3", text(row(2), R.id.row_title));
        assertEquals("No track", title());
    }

    @Test
    public void tappingATrackPlaysIt() {
        launch();
        // Row 1 is the second track; while it plays, only the pause button is visible.
        tapRow(1);
        assertEquals("Track 2", playing());
        assertEquals("Track 2", title());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    @Test
    public void playPausePreviousNextAndStop() {
        launch();
        // The first play with no track chosen starts track 1, and stop is reached through the
        // options menu.
        click(R.id.play);
        assertEquals("Track 1", playing());
        click(R.id.pause);
        assertEquals("Paused", playing());
        click(R.id.next);
        assertEquals("Track 2", playing());
        click(R.id.prev);
        assertEquals("Track 1", playing());
        menu(R.id.stop);
        assertEquals("Stopped", playing());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void leavingWhilePausedEndsTheBlinkingOfTheTime() {
        launch();
        click(R.id.play);
        click(R.id.pause);
        // Pausing after play puts the screen in the paused state before it is left.
        assertBlinkingEndsWithTheScreen();
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch();
        click(R.id.play);
        // No pause is made here, so the seek happens while the track plays; only the position gets
        // a tolerance, and the seek bar's progress still reads exactly 600.
        assertEquals(ScreenHarness.TRACK_MS, ((SeekBar) view(R.id.seekbar)).getMax());
        SeekBar seekBar = seek(600);
        // The clock may move a frame (15 ms) on after the seek.
        assertEquals(600, audio().getPosition(), 50);
        assertEquals(600, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() {
        launch();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        // Starting from shuffle on and repeat all, one shuffle click turns shuffle off, and two
        // repeat clicks pass through off to repeating the current song.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        // The final repeat mode is kept as its enum name in the REPEAT_MODE preference.
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() throws Exception {
        String url = "http://127.0.0.1:1/;stream.mp3";
        // The saved list puts a stream titled "Radio" with this URL at row 1.
        saveListWithStream(url);
        launch();
        // With nothing playing, the app name is shared; once row 0 plays, its title is shared
        // instead.
        menu(R.id.share);
        assertEquals("Listening to Lagu Anak Islami", sharedText());
        tapRow(0);
        menu(R.id.share);
        assertEquals("Listening to Track 1", sharedText());
        contextItem(SHARE, 1);
        assertEquals("Listening to Radio " + url, sharedText());
    }

    @Test
    public void refreshShowsItsSpinnerUntilTheListIsExpandedAgain() {
        launch();
        assertFalse(spinning());
        // The spinner is checked right after the click, then await waits until the rows show
        // again.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinning());
        await(this::listed);
        assertEquals(PlaylistStatus.SAVED, Audio426903_PlaylistManager.readStatus(screen));
        assertEquals("Track 3", text(row(2), R.id.row_title));
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTags() {
        // tagAssets gives the asset files the artist "Anak" before launch; the dialog shows it,
        // while the album line stays hidden.
        tagAssets("Anak");
        launch();
        Dialog info = trackInfo(1);
        assertEquals("Track 2", text(info, R.id.title_text));
        assertEquals("Anak", text(info, R.id.artist_text));
        assertEquals("Placeholder tone 2", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception {
        // Fields one and five (5 and 7) fill the listeners line, field six gives bitrate 128, and
        // field seven becomes the second part of the title.
        saveListWithStream(station(200, "<html><body>5,1,9,100,7,128,Song A</body></html>"));
        launch();
        Dialog info = trackInfo(1);
        assertEquals("Radio\n\nSong A", text(info, R.id.title_text));
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 5, 7)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoErrorsShowBasicInfoAndABadStationIsNotAskedAgain() throws Exception {
        // An unparsable station body leaves only the basic title and hides the statistics view.
        saveListWithStream(station(200, "<html><body>not a station</body></html>"));
        launch();
        Dialog info = trackInfo(1);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // closeTrackInfo shuts each dialog before the next trackInfo call opens another.
        closeTrackInfo();
        assertEquals("Radio", text(trackInfo(1), R.id.title_text));
        // One server hit after two openings shows that the failed station is not requested again.
        assertEquals(1, hits.get());
        closeTrackInfo();
        info = trackInfo(2);
        assertEquals("Missing", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        // Sounds start refused, so the ringtone needs both permission steps; the later
        // notification and alarm requests go straight through.
        soundsNotAllowed();
        launch();
        contextItem(SET_RINGTONE, 0);
        allowWriteSettings();
        grantStorage(SET_RINGTONE);
        awaitSounds(RingtoneManager.TYPE_RINGTONE);

        contextItem(SET_NOTIFICATION, 1);
        contextItem(SET_ALARM, 2);
        awaitSounds(RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "track3.wav").exists());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The extra is zero-based, so index 2 plays the third track.
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Track 3", playing());
    }

    @Test
    public void upGoesToTheHomeScreen() {
        launch();
        assertUpGoesHome();
    }

    @Test
    public void rotationKeepsTheTrackInfoAndThePlayingTrack() {
        launch();
        tapRow(1);
        trackInfo(0);
        // Row 0's info dialog is open while row 1 plays, so both must survive the rotation.
        rotate();
        assertEquals("Track 1", text(infoDialog(), R.id.title_text));
        assertEquals("Placeholder tone 1", text(infoDialog(), R.id.description_text));
        assertEquals("Track 2", playing());
        assertEquals("Track 2", title());
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedNextTime() throws Exception {
        launch();
        // Removing the file first proves that stopping writes it anew.
        assertTrue(listFile().delete());
        stopAndAwaitSave();
        assertTrue(listFile().exists());

        Playlist list = savedList();
        // Editing a title in the saved file and relaunching shows that the list is read back from
        // that file.
        list.get(0).title = "Saved title";
        saveList(list);
        controller.destroy();
        launch();
        assertEquals("Saved title", text(row(0), R.id.row_title));
    }

    @Test
    public void cacheBroadcastsSyncThePlayingTrackIntoTheBoundCache() {
        launch();
        // Row 0 plays track1, so after the DOWNLOADED broadcast the sync must record it as PLAYING
        // in the bound cache.
        tapRow(0);
        cacheNews("DOWNLOADED");
        await(() -> h.cache.get().getItem("track1.wav").status == CacheItem.CacheState.PLAYING);
        // Two service connections are bound while the screen runs; after pause, stop and destroy,
        // none is left.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
