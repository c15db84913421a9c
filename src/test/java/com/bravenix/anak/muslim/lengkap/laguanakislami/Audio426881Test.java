/*
 * Drives the Audio426881 screen through ScreenDriver, using each control the way a user reaches
 * it: the toolbar, the context menu, the indicators and the intent extra. A saved list with a live
 * stream, built by launchWithStream, covers the station statistics and the refusal to set a stream
 * as a sound. Ringtone tests read the media provider returned by soundsNotAllowed to match each
 * default sound to its file. The save test waits on the saved list's current index through
 * savedIndex, which tolerates the file not existing yet.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screen Audio426881 as the app starts it, each job through its own controls. */
@RunWith(RobolectricTestRunner.class)
public class Audio426881Test extends ScreenDriver<Audio426881> {

    public Audio426881Test() {
        super(Audio426881.class, "Audio426881/playlist_5", Audio426881_PlaylistManager::readStatus);
    }

    /** Starts with a saved list holding a live stream served by a local SHOUTcast page, as a past run would. */
    private void launchWithStream(int status) throws Exception {
        // Every status shares this body; the stream ends up at row 1, which is the row the stream
        // tests open.
        saveListWithStream(station(status, "<html><body>12,1,30,100,9,128,Song A</body></html>"));
        launch();
    }

    /** The current track of the saved list, -2 while there is no readable file. */
    private int savedIndex() {
        try {
            return savedList().getCurrentIndex();
        } catch (IOException e) {
            // A value below any real index, so the wait on savedIndex() == 2 keeps polling until
            // the file can be read.
            return -2;
        }
    }

    @Test
    public void listShowsTheArraysTracksWithTheBundledListExpanded() {
        launch();
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("[Track 1, Track 2, Track 3]", rowTitles().toString());
        // Row descriptions come from the expanded bundled list.
        assertEquals("Placeholder tone 2", text(row(1), R.id.row_description));
    }

    @Test
    public void tappingATrackPlaysIt() {
        launch();
        tapRow(1);
        assertTrue(audio().isPlaying());
        assertEquals("Track 2", title());
        // The playing row gains the triangle prefix.
        assertEquals("\u25B6 Track 2", text(row(1), R.id.row_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // The play button is GONE while playing, not just INVISIBLE.
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    @Test
    public void playPausePreviousNextAndStop() {
        launch();
        click(R.id.play);
        assertEquals("Track 1", title());
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Track 2", title());
        click(R.id.prev);
        assertEquals("Track 1", title());
        // Next was pressed while paused, and after prev playback is running again.
        assertTrue(audio().isPlaying());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
        assertEquals(screen.getString(R.string.no_track), title());
    }

    @Test
    public void leavingWhilePausedEndsTheBlinkingOfTheTime() {
        launch();
        click(R.id.play);
        click(R.id.pause);
        assertBlinkingEndsWithTheScreen();
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch();
        tapRow(0);
        // Paused before seeking, so the position stays exactly at 600, unlike a seek during
        // playback.
        click(R.id.pause);
        assertEquals(ScreenHarness.TRACK_MS, ((SeekBar) view(R.id.seekbar)).getMax());
        SeekBar bar = seek(600);
        assertEquals(600, audio().getPosition());
        assertEquals(600, bar.getProgress());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() {
        launch();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        // From ALL_TRACKS the indicator gives OFF, and a second click gives ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The choice is kept for the next start of any screen.
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        tapRow(2);
        // With ONE_TRACK set, playing 100 ms past the end of Track 3 starts it again rather than
        // moving on or stopping.
        h.play(ScreenHarness.TRACK_MS + 100);
        assertEquals("Track 3", title());
        assertTrue(audio().isPlaying());
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenTrack() {
        launch();
        tapRow(1);
        menu(R.id.share);
        assertEquals("Listening to Track 2", sharedText());
        contextItem(SHARE, 2);
        assertEquals("Listening to Track 3", sharedText());
    }

    @Test
    public void refreshExpandsTheListAgainUnderItsSpinner() {
        launch();
        // The refresh item is taken from the appcompat toolbar and passed straight to
        // onOptionsItemSelected.
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        assertFalse(spinning());
        screen.onOptionsItemSelected(refresh);
        assertTrue(spinning());
        await(this::listed);
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsDetailsWithoutStreamStatistics() {
        launch();
        Dialog info = trackInfo(0);
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("Placeholder tone 1", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception {
        launchWithStream(200);
        Dialog info = trackInfo(1);
        String sep = System.getProperty("line.separator");
        assertEquals("Radio" + sep + sep + "Song A", text(info, R.id.title_text));
        // Shown as 12 current and 9 unique listeners, peak 30, max 100 and 128 kbps.
        assertEquals(String.join(sep, "Stream is online", "Listeners: 12 current, 9 unique", "Peak listeners: 30",
                "Max listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
        // A live stream is never set as a sound.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted and mounted, so the only reason left for refusing is that row 1 is a
        // stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(SET_ALARM, 1);
        assertEquals("A live stream cannot be set as " + screen.getString(R.string.alarm_sound),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStationWhosePageFailedIsNotAskedAgain() throws Exception {
        launchWithStream(404);
        Dialog info = trackInfo(1);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        closeTrackInfo();
        assertEquals("Radio", text(trackInfo(1), R.id.title_text));
        // The second opening made no new station request.
        assertEquals(1, hits.get());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        // The returned provider records the media rows that setting sounds inserts.
        SetRingtoneServiceTest.MediaProvider media = soundsNotAllowed();
        launch();
        // Rows are taken in reverse, so ringtone gets Track 3, notification Track 2 and alarm
        // Track 1.
        contextItem(SET_RINGTONE, 2);
        allowWriteSettings();
        grantStorage(SET_RINGTONE);
        contextItem(SET_NOTIFICATION, 1);
        contextItem(SET_ALARM, 0);

        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        awaitSounds(types);
        await(() -> media.rows.size() == 3);
        String[] files = {"track3.wav", "track2.wav", "track1.wav"};
        for (int i = 0; i < 3; i++) {
            // Each default sound URI ends in a row id, and that id indexes the recorded rows to
            // find the file path.
            long id = ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
            String path = media.rows.get((int) id).getAsString(MediaStore.MediaColumns.DATA);
            assertEquals(files[i], new File(path).getName());
        }
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // Index 2 plays Track 3.
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(audio().isPlaying());
        assertEquals("Track 3", title());
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        launch();
        assertUpGoesHome();
    }

    @Test
    public void rotationKeepsPlaybackAndTheOpenTrackInfo() {
        launch();
        tapRow(1);
        // Info for row 0 is opened while row 1 plays, so both have to survive the rotation.
        trackInfo(0);
        rotate();
        assertEquals("Track 2", title());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals("\u25B6 Track 2", text(row(1), R.id.row_title));
        assertTrue(infoDialog().isShowing());
        assertEquals("Track 1", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedNextTime() {
        launch();
        tapRow(2);
        menu(R.id.stop);
        // The controller is torn down, then the test waits until the saved index reads 2.
        controller.pause().stop().destroy();
        await(() -> savedIndex() == 2);
        // The service playlist is cleared so the relaunch has to read the saved file.
        audio().setPlaylist(null);

        launch();
        // The saved list comes back with its current track, which an expanded list would not have.
        assertEquals("\u2022 Track 3", text(row(2), R.id.row_title));
    }
}
