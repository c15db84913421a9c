/*
 * Robolectric tests that drive the Audio426860 screen through ScreenDriver helpers. They check its
 * rows, playback controls, shuffle and repeat modes, sharing, refresh, track info dialog, ringtone
 * setting, rotation and saving. Each test starts the screen with launch(), acts on views, menus or
 * context items, then reads views, toasts, stored preferences and the playback service. Setup that
 * must exist before the screen loads, such as track length through tracksOf or a list with a
 * stream through saveList, is done before launch().
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the first screen, run as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio426860Test extends ScreenDriver<Audio426860> {

    public Audio426860Test() {
        // Gives ScreenDriver the screen class, a path string for this screen and the method that
        // reads its manager's PlaylistStatus.
        super(Audio426860.class, "Audio426860/playlist_1", Audio426860_PlaylistManager::readStatus);
    }

    @Test
    public void listShowsTheScreensTracks() {
        launch();
        assertEquals(List.of("Track 1", "Track 2", "Track 3"), rowTitles());
    }

    @Test
    public void tappingATrackPlaysIt() {
        // Ten-second tracks make the total label read "0:10", as TimeFormat renders 10000 ms.
        tracksOf(10000);
        launch();
        tapRow(1);
        assertEquals("Track 2", playing());
        assertEquals("Track 2", title());
        assertEquals("0:10", text(R.id.time_total));
        h.play(2000);
        assertEquals("0:02", text(R.id.time_current));
        int progress = ((SeekBar) view(R.id.seekbar)).getProgress();
        // Playback keeps running after the two seconds, so the bar may sit anywhere from 2000 to
        // 2999 ms while the label still reads "0:02".
        assertTrue(progress >= 2000 && progress < 3000);
    }

    @Test
    public void playPausePreviousNextAndStop() {
        launch();
        tapRow(0);
        click(R.id.pause);
        assertTrue(audio().isPaused());
        // After a pause the play button is visible again, and after play the pause button is.
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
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
        assertBlinkingEndsWithTheScreen();
    }

    @Test
    public void seekingMovesPlaybackAndTime() {
        tracksOf(10000);
        launch();
        tapRow(0);
        seek(4000);
        int position = audio().getPosition();
        // Any position from 4000 to 4999 ms passes, and all of them format to "0:04" because
        // seconds are truncated.
        assertTrue(position >= 4000 && position < 5000);
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() {
        launch();
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        // The filter before any click stands for the inactive look, so later comparisons show
        // whether the indicator turned on or back off.
        Object inactive = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertNotEquals(inactive, shuffle.getColorFilter());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(inactive, shuffle.getColorFilter());

        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        // From OFF, one click on the repeat indicator gives ONE_TRACK and a second gives
        // ALL_TRACKS; for ONE_TRACK the icon changes to the repeat-one drawable.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        menu(R.id.repeat_mode_off);
        assertEquals("OFF", pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.OFF, audio().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsTheTrackFromMenuAndContextMenu() {
        launch();
        tapRow(1);
        menu(R.id.share);
        assertEquals("Listening to Track 2", sharedText());
        // The context item acts on the long-pressed row 0, not on the playing Track 2.
        contextItem(SHARE, 0);
        assertEquals("Listening to Track 1", sharedText());
    }

    @Test
    public void goToCurrentTrackToasts() {
        launch();
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshRebuildsThePlaylistWithTheSpinner() {
        launch();
        // Listening starts before the refresh so the PLAYLIST_EXPANDED broadcast cannot be missed.
        List<String> heard = listen("PLAYLIST_EXPANDED");
        assertFalse(spinning());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinning());
        // Waits for both the broadcast and the shown list; settle then lets pending work finish
        // before the check that exactly one broadcast came.
        await(() -> !heard.isEmpty() && listed());
        h.settle();
        assertEquals(List.of("PLAYLIST_EXPANDED"), heard);
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfAnAssetTrack() {
        launch();
        Dialog info = trackInfo(0);
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("Placeholder tone 1", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        // As the expected text shows, the page body is read as current 2, status 1, peak 5, max
        // 100, unique 3, bitrate 128 and then the song; a non-zero status reads as online.
        saveList("stream", station(200, "<html><body>2,1,5,100,3,128,Song A</body></html>"), "Radio", null);
        launch();
        Dialog info = trackInfo(0);
        assertEquals("Radio\n\nSong A", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 2 current, 3 unique\nPeak listeners: 5\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoErrorsStillShowTheTrackAndSkipAFailedStation() throws Exception {
        saveList("stream", station(404, ""), "Radio", null, "asset", "missing.wav", "Gone", null);
        launch();
        Dialog info = trackInfo(0);
        // A 404 page still yields the dialog with the track title; only the statistics are hidden.
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        closeTrackInfo();
        assertEquals("Radio", text(trackInfo(0), R.id.title_text));
        closeTrackInfo();
        // The second dialog for the same station was served without another fetch, so the station
        // was hit once.
        assertEquals(1, hits.get());
        assertEquals("Gone", text(trackInfo(1), R.id.title_text));
        closeTrackInfo();
        screen.showDialog(PROGRESS_DIALOG);
        h.settle();
        // Showing PROGRESS_DIALOG after the track info dialogs are closed ends with this toast.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        // Starts with the sound permissions not granted, so the first request must pass the
        // write-settings and storage steps.
        soundsNotAllowed();
        launch();
        contextItem(SET_RINGTONE, 0);
        allowWriteSettings();
        // Granting storage resumes the pending ringtone request; the notification and alarm
        // requests that follow go through with permissions already in place.
        grantStorage(SET_RINGTONE);
        contextItem(SET_NOTIFICATION, 1);
        contextItem(SET_ALARM, 2);
        awaitSounds(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The index is zero-based, so 2 is the third track.
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Track 3", playing());
    }

    @Test
    public void upGoesToTheHomeScreen() {
        launch();
        assertUpGoesHome();
    }

    @Test
    public void stateIsKeptAcrossARotation() {
        launch();
        tapRow(1);
        trackInfo(0);
        rotate();
        // The open track info dialog and the playback both survive the activity being recreated.
        assertEquals("Track 1", text(infoDialog(), R.id.title_text));
        assertEquals("Track 2", title());
        assertTrue(audio().isPlaying());
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedNextTime() {
        launch();
        // The file is deleted first, so its existence afterwards proves that stopping wrote it.
        assertTrue(listFile().delete());
        stopAndAwaitSave();
        assertTrue(listFile().exists());
        controller.destroy();
        List<String> heard = listen("PLAYLIST_LOADED", "PLAYLIST_EXPANDED");
        launch();
        // Only PLAYLIST_LOADED is heard, so the saved list was read without being expanded again.
        assertEquals(List.of("PLAYLIST_LOADED"), heard);
        assertEquals(3, list().getAdapter().getItemCount());
    }
}
