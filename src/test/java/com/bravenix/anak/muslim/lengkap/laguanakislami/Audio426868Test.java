/*
 * Drives the Audio426868 screen under Robolectric through the shared ScreenDriver base: each test
 * launches the screen, acts on its rows, buttons, menus and dialogs, and then checks the audio
 * service, the visible views, toasts or stored preferences. The constructor gives the base the
 * screen class, a playlist path and the status reader of Audio426868_PlaylistManager, and the
 * refresh test also calls that reader directly. Tests that replace the playlist call saveList
 * before launch. Tests that launch a second time first stop and destroy the current controller.
 * Playback advances on the looper's clock, so position checks allow a margin.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.SeekBar;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The screen Audio426868 as the app starts it: its list, player controls, menus and track jobs. */
@RunWith(RobolectricTestRunner.class)
public class Audio426868Test extends ScreenDriver<Audio426868> {
    /**
     * The titles the bundled playlist shows, in row order; both the plain list test and the
     * refresh test compare the whole row list against this.
     */
    private static final List<String> TRACKS = Arrays.asList("Track 1", "Track 2", "Track 3");
    /**
     * Status body served by the station helper; the live-stream test reads 12 current and 9 unique
     * listeners, peak 30, max 100, bitrate 128 and the song title from it.
     */
    private static final String STATS = "<html><body>12,1,30,100,9,128,Nasyid Badar</body></html>";

    public Audio426868Test() {
        super(Audio426868.class, "Audio426868/playlist_3", Audio426868_PlaylistManager::readStatus);
    }

    /**
     * Only VISIBLE counts, so GONE and INVISIBLE both read as not showing and assertFalse cannot
     * tell them apart.
     */
    private boolean showing(int viewId) {
        return view(viewId).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listShowsItsTracks() {
        launch();
        assertEquals(TRACKS, rowTitles());
    }

    @Test
    public void tappingATrackPlaysIt() {
        launch();
        // Rows are zero-based, so row 1 is the second title, which is why "Track 2" is expected.
        tapRow(1);

        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        assertEquals("Track 2", title());
        assertTrue(showing(R.id.pause));
        assertFalse(showing(R.id.play));
    }

    @Test
    public void playPausePreviousNextAndMenuStop() {
        launch();
        click(R.id.play);
        assertEquals("Track 1", playing());
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(showing(R.id.play));
        // Next is pressed while paused, and the check below shows it resumes playback on the new
        // track.
        click(R.id.next);
        assertEquals("Track 2", title());
        assertTrue(audio().isPlaying());
        click(R.id.prev);
        assertEquals("Track 1", title());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
        // After a stop the title falls back to the no_track string instead of keeping the last
        // title.
        assertEquals(screen.getString(R.string.no_track), title());
        assertTrue(showing(R.id.play));
    }

    @Test
    public void leavingWhilePlayingEndsTheBlinkingOfTheTime() {
        launch();
        click(R.id.play);
        // This variant leaves while playing, where the other screens' variants leave while paused.
        assertBlinkingEndsWithTheScreen();
    }

    @Test
    public void seekBarMovesThePlayback() {
        launch();
        click(R.id.play);
        // The bar's maximum equals the harness track length, so seek values are in the same
        // milliseconds as audio().getPosition().
        assertEquals(ScreenHarness.TRACK_MS, ((SeekBar) view(R.id.seekbar)).getMax());
        SeekBar bar = seek(600);

        // The player runs on by the looper's clock while the seek completes.
        assertTrue(audio().getPosition() >= 600 && audio().getPosition() < 700);
        assertTrue(bar.getProgress() >= 600 && bar.getProgress() < 700);
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() {
        launch();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        // The indicator toggles: from SHUFFLE, set by the menu, one click gives SEQUENTIAL and the
        // shuffle-off toast.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        // One click on the repeat indicator here gives ONE_TRACK with its toast; the menu then
        // sets ALL_TRACKS directly.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        // The choice is stored by enum name under REPEAT_MODE.
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
    }

    @Test
    public void sharesThePlayingTrackFromTheMenuAndARowFromTheContextMenu() {
        launch();
        // Nothing has played yet, so the share text names the app instead of a track.
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), sharedText());
        // Next with nothing playing starts at Track 1, so the next share names it.
        click(R.id.next);
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Track 1"), sharedText());
        // The context item shares the row at index 2, Track 3, whatever is playing.
        contextItem(SHARE, 2);
        assertEquals(screen.getString(R.string.listening_to, "Track 3"), sharedText());
    }

    @Test
    public void refreshSpinsUntilTheListIsExpandedAgain() {
        launch();
        assertFalse(spinning());
        // The click goes through the activity shadow, and the spinner is checked at once, before
        // the background expand completes.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinning());

        await(this::listed);
        // After the refresh the stored status reads SAVED and the rows are the same three titles.
        assertEquals(PlaylistStatus.SAVED, Audio426868_PlaylistManager.readStatus(screen));
        assertEquals(TRACKS, rowTitles());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // Tags are set before launch so the info dialog finds "Anak" as the artist of the assets.
        tagAssets("Anak");
        launch();
        Dialog info = trackInfo(0);

        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("Anak", text(info, R.id.artist_text));
        // A missing album hides its view instead of showing blank text, and an asset never shows
        // stream statistics.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("Placeholder tone 1", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception {
        // saveList takes groups of kind, source, title and description; here one stream entry
        // whose source is a station answering 200 with STATS.
        saveList("stream", station(200, STATS), "Radio", "Live");
        launch();
        assertEquals(Arrays.asList("Radio"), rowTitles());
        Dialog info = trackInfo(0);

        // The dialog joins its lines with the platform separator, so the expected text is built
        // with the same one.
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Nasyid Badar", text(info, R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online)
                + nl + screen.getString(R.string.metadata_current_listeners, 12, 9)
                + nl + screen.getString(R.string.metadata_peak_listeners, 30)
                + nl + screen.getString(R.string.metadata_max_listeners, 100)
                + nl + screen.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoErrorsShowTheBasicInfoAndAFailedStationIsNotAskedAgain() throws Exception {
        // A station answering 404 leaves only the plain title and hides the statistics.
        saveList("stream", station(404, STATS), "Radio", "Live");
        launch();
        Dialog info = trackInfo(0);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();
        assertEquals("Radio", text(trackInfo(0), R.id.title_text));
        // Two openings but one station hit, so a failed station is not asked again.
        assertEquals(1, hits.get());

        stopAndAwaitSave();
        controller.destroy();
        // An asset that is not shipped still shows the title and the "Live" description from the
        // saved list.
        saveList("asset", "missing.wav", "Radio", "Live");
        launch();
        assertEquals("Live", text(trackInfo(0), R.id.description_text));
        // The progress dialog shown again with no pending track (as after a rotation) says so.
        screen.showDialog(PROGRESS_DIALOG);
        // Settling runs the posted work so the toast exists before it is read.
        h.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        // Sounds start out refused, so the first context item has to pass the write-settings and
        // storage steps; the later two then go straight through.
        soundsNotAllowed();
        launch();
        contextItem(SET_RINGTONE, 0);
        allowWriteSettings();
        grantStorage(SET_RINGTONE);
        contextItem(SET_NOTIFICATION, 1);
        contextItem(SET_ALARM, 2);
        awaitSounds(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The extra is a zero-based index, so 2 plays Track 3.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
        assertTrue(audio().isPlaying());
        assertEquals("Track 3", title());

        // It never interrupts a track that is playing.
        controller.pause().stop().destroy();
        launch(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 0));
        // The playback seen through audio() outlives the destroyed screen, so Track 3 is still the
        // one playing after the relaunch.
        assertEquals("Track 3", playing());
    }

    @Test
    public void cacheNewsSyncsThePlayingTrackIntoTheCache() {
        launch();
        click(R.id.play);
        cacheNews("DOWNLOADED");
        // A DOWNLOADED cache broadcast makes the screen mark the playing file, track1.wav, as
        // PLAYING in the cache.
        await(() -> h.cache.get().getItem("track1.wav").status == CacheItem.CacheState.PLAYING);
    }

    @Test
    public void upGoesToTheHomeScreen() {
        launch();
        assertUpGoesHome();
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheOpenTrackInfo() {
        launch();
        // Next starts Track 1, while the info dialog is opened for row 1, Track 2, so the two can
        // be told apart after rotation.
        click(R.id.next);
        assertEquals("Track 2", text(trackInfo(1), R.id.title_text));

        rotate();
        assertEquals("Track 1", title());
        assertTrue(showing(R.id.pause));
        assertEquals("Track 2", text(infoDialog(), R.id.title_text));
        // The triangle prefix marks the playing row, and it is still on row 0 after the rotation.
        assertEquals(Arrays.asList("\u25B6 Track 1", "Track 2", "Track 3"), rowTitles());
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedNextTime() throws Exception {
        launch();
        tapRow(1);
        menu(R.id.stop);
        stopAndAwaitSave();
        controller.destroy();
        // The saved list stores the stopped track's index, 1 for Track 2.
        assertEquals(1, savedList().getCurrentIndex());

        launch();
        // Loaded, not expanded anew: the list still has its current track.
        assertEquals(Arrays.asList("Track 1", "\u2022 Track 2", "Track 3"), rowTitles());
    }
}
