/*
 * Drives the fourth screen, Audio426871, through ScreenDriver in the same way, but checks many
 * results as literal English text: toasts, time labels and the toString form of the row list.
 * Where time labels matter, tracksOf sets the track length before launch and h.play moves the
 * clock. The refresh and save tests register listen before acting, so they can tell whether the
 * playlist was loaded from its file or expanded again. Preferences, drawables and colour filters
 * are read back to show what the shuffle and repeat controls changed.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the fourth screen, run as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio426871Test extends ScreenDriver<Audio426871> {

    public Audio426871Test() {
        // The base gets this screen's class, its playlist path and its status reader.
        super(Audio426871.class, "Audio426871/playlist_4", Audio426871_PlaylistManager::readStatus);
    }

    @Test
    public void listShowsItsTracks() {
        launch();
        assertEquals("[Track 1, Track 2, Track 3]", rowTitles().toString());
    }

    @Test
    public void tappingATrackPlaysIt() {
        // Ten-second tracks give a total of "0:10"; after 3500 ms the label shows "0:03", so
        // seconds are cut rather than rounded.
        tracksOf(10000);
        launch();
        tapRow(2);
        assertEquals("Track 3", playing());
        assertEquals("Track 3", title());
        assertEquals("0:10", text(R.id.time_total));
        h.play(3500);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndStop() {
        launch();
        // Playback starts from a row tap, not the play button, before the controls are walked
        // through.
        tapRow(0);
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals("Track 2", playing());
        click(R.id.prev);
        assertEquals("Track 1", playing());
        menu(R.id.stop);
        // After a stop, playing() reports "Stopped" instead of a title.
        assertEquals("Stopped", playing());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void leavingWhilePausedEndsTheBlinkingOfTheTime() {
        launch();
        click(R.id.play);
        click(R.id.pause);
        // Paused before leaving, so the blinking must end even when the time is not running.
        assertBlinkingEndsWithTheScreen();
    }

    @Test
    public void seekingMovesPlaybackAndTime() {
        tracksOf(10000);
        launch();
        tapRow(0);
        seek(6000);
        int position = audio().getPosition();
        // Playback goes on while the seek completes, so any position from 6000 up to 6999 passes,
        // and the label reads "0:06".
        assertTrue(position >= 6000 && position < 7000);
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicators() {
        launch();
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        // The filter before any change is the off look; shuffle on must change it, and shuffle off
        // must restore this same value.
        Object off = shuffle.getColorFilter();
        menu(R.id.shuffle_mode_on);
        // The shuffle state is stored by enum name under PLAYLIST_MODE.
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertNotEquals(off, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(off, shuffle.getColorFilter());

        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The indicator cycles ONE_TRACK, then ALL_TRACKS, then OFF, and the drawable switches
        // from the repeat-one icon back to the plain repeat icon.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, audio().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareFromMenuAndContextMenu() {
        launch();
        menu(R.id.share);
        // Nothing has played yet, so the app name is shared.
        assertEquals("Listening to Lagu Anak Islami", sharedText());
        tapRow(1);
        menu(R.id.share);
        assertEquals("Listening to Track 2", sharedText());
        contextItem(SHARE, 2);
        assertEquals("Listening to Track 3", sharedText());
    }

    @Test
    public void refreshExpandsAgainWithItsSpinner() {
        launch();
        // Listening starts before the refresh so the PLAYLIST_EXPANDED broadcast cannot be missed.
        List<String> heard = listen("PLAYLIST_EXPANDED");
        assertFalse(spinning());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinning());
        await(() -> !heard.isEmpty() && listed());
        // Settling after the wait lets any later broadcast arrive, so the equality below proves
        // there was exactly one.
        h.settle();
        assertEquals(List.of("PLAYLIST_EXPANDED"), heard);
        assertEquals("[Track 1, Track 2, Track 3]", rowTitles().toString());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndARemoteFile() throws Exception {
        // The artist comes from the metadata registered with the retriever shadow for this path.
        String song = "http://127.0.0.1:1/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ARTIST, "Anak Sholeh");
        // Two entries of kind, source, title and description: a bundled asset and a remote file,
        // both with no description.
        saveList("asset", "track1.wav", "Track 1", null, "file", song, "Song", null);
        launch();
        Dialog info = trackInfo(0);
        assertEquals("Track 1", text(info, R.id.title_text));
        // The asset carries no artist tag, so its artist view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // The dialog is closed before the next one is opened.
        closeTrackInfo();
        info = trackInfo(1);
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Anak Sholeh", text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        saveList("stream", station(200, "<html><body>4,1,9,50,6,64,Nasyid</body></html>"), "Radio", null);
        launch();
        Dialog info = trackInfo(0);
        assertEquals("Radio\n\nNasyid", text(info, R.id.title_text));
        // The body's fields come out as 4 current and 6 unique listeners, peak 9, max 50 and 64
        // kbps, with the title "Nasyid".
        assertEquals("Stream is online\nListeners: 4 current, 6 unique\nPeak listeners: 9\nMax listeners: 50\n"
                + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoErrorsShowTheTitleAndAFailedStationIsNotAskedAgain() throws Exception {
        // A station answering 500 with an empty body, followed by an asset entry that is not
        // shipped.
        saveList("stream", station(500, ""), "Radio", null, "asset", "missing.wav", "Gone", null);
        launch();
        Dialog info = trackInfo(0);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        closeTrackInfo();
        assertEquals("Radio", text(trackInfo(0), R.id.title_text));
        closeTrackInfo();
        // Two openings of the stream but one station hit.
        assertEquals(1, hits.get());
        // The missing asset still shows its saved title.
        assertEquals("Gone", text(trackInfo(1), R.id.title_text));
        closeTrackInfo();
        // Showing the progress dialog with no pending track ends in the failure toast.
        screen.showDialog(PROGRESS_DIALOG);
        h.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        soundsNotAllowed();
        // With the rationale flag set, a request dialog appears after write settings; its positive
        // button leads on to the storage grant.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        launch();
        contextItem(SET_RINGTONE, 0);
        allowWriteSettings();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request), text(ask, android.R.id.message));
        press(ask, DialogInterface.BUTTON_POSITIVE);
        grantStorage(SET_RINGTONE);
        contextItem(SET_NOTIFICATION, 1);
        contextItem(SET_ALARM, 2);
        awaitSounds(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void aCacheBroadcastStartsTheSyncThatDropsAMissingFile() {
        launch();
        AudioCacheService cache = h.cache.get();
        // The item is flagged as cached, and a DELETED broadcast starts the sync that clears the
        // flag because the file is missing.
        cache.setItemFlag("track2.wav", true);
        cacheNews("DELETED");
        await(() -> !cache.getItem("track2.wav").cached);
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // A plain Intent with no action is enough for the extra to play row 1, Track 2.
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Track 2", playing());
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
        // The dialog shows row 2 while row 1 plays, so after rotation the open dialog and the
        // playing track can be told apart.
        trackInfo(2);
        rotate();
        assertEquals("Track 3", text(infoDialog(), R.id.title_text));
        assertEquals("Track 2", title());
        assertEquals("[Track 1, \u25b6 Track 2, Track 3]", rowTitles().toString());
        assertTrue(audio().isPlaying());
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedNextTime() {
        launch();
        // The list file is deleted first, so its existence after the stop proves the stop saved
        // it.
        assertTrue(listFile().delete());
        stopAndAwaitSave();
        assertTrue(listFile().exists());
        controller.destroy();
        // Listening starts before the relaunch; loading first and never expanding shows the saved
        // list was used.
        List<String> heard = listen("PLAYLIST_LOADED", "PLAYLIST_EXPANDED");
        launch();
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
        assertEquals("[Track 1, Track 2, Track 3]", rowTitles().toString());
    }
}
