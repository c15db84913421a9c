/*
 * Drives the seven screens' playlist services under Robolectric by starting them with action
 * intents. Every local broadcast they send is recorded in heard as the action's last segment plus
 * any STATUS extra. One test takes each manager through EXPAND, SAVE and LOAD while the running
 * AudioService waits for the list; the others cover a stale or absent file and a cancelled
 * expansion. Intents reach a service through run, which also drains the service's worker looper
 * and then the main looper, so broadcasts are in heard when it returns.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The seven playlist managers driven by their intents, heard through their local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.bravenix.anak.muslim.lengkap.laguanakislami";
    /**
     * Extras share one key prefix for all managers, e.g. P + ".PlaylistManager.extra.FILENAME",
     * while actions and broadcasts carry the screen name (see prefix).
     */
    private static final String EXTRA = P + ".PlaylistManager.extra.";

    /**
     * One row per screen: its name, its manager service, and a setter and getter for the list the
     * manager holds, so a test can seed that list and read the result; Audio426881's accessors say
     * "loaded" where the others say "current".
     */
    record Manager(String screen, Class<? extends IntentService> type, Consumer<Playlist> set,
            Supplier<Playlist> get) {
        String prefix() {
            return P + "." + screen + ".PlaylistManager.";
        }
    }

    /**
     * The position k of an entry becomes the seed's name suffix, playlist_{k+1}, and the
     * single-manager tests pick entries 0 and 1.
     */
    private static final Manager[] MANAGERS = {
        new Manager("Audio426860", Audio426860_PlaylistManager.class, Audio426860_PlaylistManager::setCurrentPlaylist,
                Audio426860_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio426866", Audio426866_PlaylistManager.class, Audio426866_PlaylistManager::setCurrentPlaylist,
                Audio426866_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio426868", Audio426868_PlaylistManager.class, Audio426868_PlaylistManager::setCurrentPlaylist,
                Audio426868_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio426871", Audio426871_PlaylistManager.class, Audio426871_PlaylistManager::setCurrentPlaylist,
                Audio426871_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio426881", Audio426881_PlaylistManager.class, Audio426881_PlaylistManager::setLoadedPlaylist,
                Audio426881_PlaylistManager::getLoadedPlaylist),
        new Manager("Audio426894", Audio426894_PlaylistManager.class, Audio426894_PlaylistManager::setCurrentPlaylist,
                Audio426894_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio426903", Audio426903_PlaylistManager.class, Audio426903_PlaylistManager::setCurrentPlaylist,
                Audio426903_PlaylistManager::getCurrentPlaylist),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts heard since the last clear, in arrival order, e.g. "PLAYLIST_NOT_LOADED:STALE".
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        ScreenHarness.resetLocalBroadcasts();
        IntentFilter filter = new IntentFilter();
        for (Manager m : MANAGERS) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                // Five names per manager, e.g.
                // "...laguanakislami.Audio426860.PlaylistManager.broadcast.ERROR", so one receiver
                // hears all seven managers.
                filter.addAction(m.prefix() + "broadcast." + b);
            }
        }
        // An intent filter matches only if it lists every category the intent carries, so
        // broadcasts sent with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The greedy pattern drops everything up to the last dot, leaving the broadcast
                // name, and a STATUS extra follows a colon: PLAYLIST_NOT_LOADED with NOT_FOUND
                // gives "PLAYLIST_NOT_LOADED:NOT_FOUND".
                heard.add(intent.getAction().replaceAll(".*\\.", "") + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    @Test
    public void eachManagerExpandsTheScreensArraysThenSavesAndLoadsTheList() {
        // Every media source reports a one-second duration and no preparation delay, so the audio
        // service can prepare the track it is asked to play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService audio = Robolectric.setupService(AudioService.class);
        for (int k = 0; k < MANAGERS.length; k++) {
            Manager m = MANAGERS[k];
            String file = m.screen() + "_playlist.json";
            // The seed is named like "Audio426860/playlist_1", has the id P + "." + screen and
            // holds no tracks; the EXPAND below adds them from the screen's arrays.
            Playlist seed = seed(m.screen(), k + 1);
            m.set().accept(seed);
            ServiceController<? extends IntentService> service = Robolectric.buildService(m.type()).create();
            // A download-and-play of the third track waits for this list.
            audio.onStartCommand(new Intent(audio.getPlayAction(), null, app, AudioService.class)
                    .putExtra(P + ".extra.TRACK_INDEX", 2).putExtra(P + ".extra.PLAYLIST_ID", seed.id)
                    .putExtra(P + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
                            action(m, "LOAD"), 0)), 0, 1);

            // SAVE_AFTER_EXPANDING is false, so only PLAYLIST_EXPANDED may be heard here; saving
            // is its own step below.
            run(service, expand(m, file, false));
            Playlist expanded = m.get().get();
            assertEquals(m.screen(), Arrays.asList("PLAYLIST_EXPANDED"), heard);
            // The audio service must hold the very object the manager now has, not an equal one.
            assertSame(m.screen(), expanded, audio.getPlaylist());
            assertEquals("Track 3", audio.getCurrentTitle());
            // Expected: id, name, folder equal to the name, default modes, current index 2
            // matching the pending play of the third track, then source:url:title for each of the
            // three tracks.
            assertEquals(seed.id + "|" + seed.name + "|" + seed.name + "|SEQUENTIAL|OFF|2"
                    + "|ASSET:track1.wav:Track 1|ASSET:track2.wav:Track 2|ASSET:track3.wav:Track 3", dump(expanded));

            run(service, action(m, "SAVE").putExtra(EXTRA + "FILENAME", file));
            // Dropping the held list makes the LOAD below read the file rather than hand back the
            // expanded object; its dump must still match.
            m.set().accept(null);
            run(service, action(m, "LOAD").putExtra(EXTRA + "FILENAME", file));
            assertEquals(m.screen(), Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
            assertEquals(dump(expanded), dump(m.get().get()));
            // heard is shared across the loop, so it is cleared before the next manager's exact
            // sequence is checked.
            heard.clear();
        }
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        Manager m = MANAGERS[0];
        // A list built straight from the first screen's resource arrays, saved under a name the
        // manager is then asked to load.
        Playlist list = new Playlist.PlaylistBuilder(app).withResources(app, R.array.Audio426860_track_files,
                R.array.Audio426860_track_titles, R.array.Audio426860_track_descriptions,
                R.array.Audio426860_track_types).build();
        new Playlist.PlaylistLoader(list).save(app, "old.json");
        // The file is now at least 20 ms old, more than the 10 ms MAX_AGE_MILLISECS given below,
        // so the first load reports STALE.
        Thread.sleep(20);
        ServiceController<? extends IntentService> service = Robolectric.buildService(m.type()).create();

        run(service, action(m, "LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        // Nothing was ever saved as absent.json, so this load reports NOT_FOUND, which readStatus
        // then returns as the latest status.
        run(service, action(m, "LOAD").putExtra(EXTRA + "FILENAME", "absent.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:NOT_FOUND"), heard);
        assertEquals(PlaylistStatus.NOT_FOUND, Audio426860_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsTheExpansion() {
        Manager m = MANAGERS[1];
        Playlist seed = seed(m.screen(), 2);
        m.set().accept(seed);
        ServiceController<? extends IntentService> service = Robolectric.buildService(m.type()).create();

        // CANCEL is started before the EXPAND with no draining in between; the expansion must end
        // in ERROR:CANCELLED_EXPANDING, leave the seeded list in place and write no file even
        // though SAVE_AFTER_EXPANDING is true.
        service.withIntent(action(m, "CANCEL")).startCommand(0, 1);
        run(service, expand(m, m.screen() + "_playlist.json", true));
        assertEquals("ERROR:CANCELLED_EXPANDING", heard.get(0));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
        assertSame(seed, m.get().get());
        assertFalse(app.getFileStreamPath(m.screen() + "_playlist.json").exists());
    }

    /**
     * An empty list named after the screen, with the id P + "." + screen.
     */
    private Playlist seed(String screen, int k) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = screen + "/playlist_" + k;
        builder.playlistId = P + "." + screen;
        return builder.build();
    }

    private Intent action(Manager m, String action) {
        // An explicit intent: the action under the screen's prefix, e.g.
        // "...Audio426860.PlaylistManager.action.LOAD", aimed at that manager's class.
        return new Intent(m.prefix() + "action." + action, null, app, m.type());
    }

    /**
     * Builds an EXPAND intent with the four array resource ids of the screen, found by name, e.g.
     * FILES_RES_ID for "Audio426860_track_files"; getIdentifier yields 0 for a name that is not in
     * the resources.
     */
    private Intent expand(Manager m, String file, boolean save) {
        String[] arrays = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        String[] names = {"track_files", "track_titles", "track_descriptions", "track_types"};
        Intent intent = action(m, "EXPAND").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        for (int i = 0; i < 4; i++) {
            intent.putExtra(EXTRA + arrays[i] + "_RES_ID",
                    app.getResources().getIdentifier(m.screen() + "_" + names[i], "array", P));
        }
        return intent;
    }

    /** Starts the intent as startService would and waits for the worker and the broadcasts. */
    private static void run(ServiceController<? extends IntentService> service, Intent intent) {
        service.withIntent(intent).startCommand(0, 1);
        // The worker's looper sits in IntentService's private field mServiceLooper, and idling it
        // runs onHandleIntent for the queued intent; idling the main looper afterwards delivers
        // the local broadcasts that work sent.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One line per list: id|name|folder|shuffle|repeat|current index, then |source:url:title for
     * every track, so two lists compare as strings.
     */
    static String dump(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.folder + "|" + p.shuffleMode + "|"
                + p.repeatMode + "|" + p.getCurrentIndex());
        for (int i = 0; i < p.size(); i++) {
            s.append('|').append(p.get(i).source).append(':').append(p.get(i).url).append(':').append(p.get(i).title);
        }
        return s.toString();
    }
}
