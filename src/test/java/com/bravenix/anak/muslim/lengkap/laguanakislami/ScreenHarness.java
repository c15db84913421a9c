/*
 * Drives services and the main looper by hand so a screen can run under Robolectric. The
 * constructor gives every MediaPlayer source a one-second duration and routes binds of
 * AudioCacheService and AudioService to the single instances created in the field initializers.
 * settle() then loops: it idles the main looper and takes the application's queued started-service
 * intents one by one. It passes each intent to run(), which hands it to the matching controller
 * and builds any other service on its first start. destroyStopped() drops services that called
 * stopSelf with their latest start id, and play() advances the looper clock before settling.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of running a screen under Robolectric, which neither starts nor binds services by
 * itself: one AudioService and one AudioCacheService answer every bind, every startService the app
 * makes is run by the one running instance of the service it names (an IntentService handles its
 * intents in order), and every media source decodes as a track of one second.
 */
final class ScreenHarness {
    static final int TRACK_MS = 1000;

    // Dropped before the services below register their receivers.
    {
        // Java runs instance initializers and field initializers in source order, so this block
        // must stay above the fields that create the services; otherwise their onCreate would
        // register on the old LocalBroadcastManager.
        resetLocalBroadcasts();
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * These two instances answer every bind and every start of their class and are not in running,
     * so destroyStopped never destroys them.
     */
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
    /**
     * One counter for all services, incremented before each startCommand, so ids start at 1 and no
     * two starts share one.
     */
    private int startId;
    /** The other started services that run, by class name, and the last start id each was given. */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();

    ScreenHarness() {
        // The duration is TRACK_MS and the preparation delay is 0 for whatever DataSource a player
        // is given, so prepare completes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        // The binder is taken once from onBind with an empty intent, and every bind with this
        // intent receives that same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class), cacheName, cache.get().onBind(new Intent()));
        // AudioService is matched by component name rather than by intent, so any bind naming it
        // gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
    }

    /**
     * LocalBroadcastManager keeps one instance, receivers included, for the whole test run: the
     * screens and services of earlier tests would still hear and answer this test's broadcasts.
     */
    static void resetLocalBroadcasts() {
        // The next getInstance call then builds a new manager with no receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Runs the started services and the main looper until nothing is left to do for a while. */
    void settle() {
        // The condition never holds, so this returns only after 300 ms without a started intent,
        // or at the 5000 ms cap.
        settle(() -> false, 300);
    }

    /** Runs them until the condition holds or the time is up (milliseconds); returns the condition. */
    boolean settle(BooleanSupplier condition, long quietMillis) {
        // The overall limit is never under five seconds. For example, quietMillis 300 gives an end
        // 5000 ms away, while 8000 gives 8000 ms.
        long end = System.currentTimeMillis() + Math.max(quietMillis, 5000);
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // Idling first runs the work already posted, so the condition sees its effects before
            // it is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Stopped services are dropped before the next intent is taken, so a start that
            // follows a stopSelf reaches a fresh instance.
            destroyStopped();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                run(started);
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > quietMillis) {
                break;
            } else {
                // Waits in real time so that work on other threads can post more intents before
                // the quiet period runs out.
                sleep(10);
            }
        }
        // When time runs out or the app falls quiet, the caller gets the condition's current
        // value.
        return condition.getAsBoolean();
    }

    /** Lets playback run on by the given time, as the clock of the main looper. */
    void play(long millis) {
        // idleFor moves the looper clock forward and runs every task due by then; play(TRACK_MS)
        // therefore reaches the end of any track, and settle() handles the starts that follow.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        // Only explicit intents can come here, because a null component would throw
        // NullPointerException.
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.withIntent(intent).startCommand(0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            // Robolectric lists a bindService intent among the started ones too; the screens bind
            // without an action, while every start of this service carries one.
            if (intent.getAction() != null) {
                cache.withIntent(intent).startCommand(0, ++startId);
            }
        } else {
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    service = Robolectric.buildService(type, intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(name, service);
            }
            // The id is recorded before startCommand, so a stopSelf(startId) made inside that call
            // already matches in the next destroyStopped.
            lastStartIds.put(name, ++startId);
            service.withIntent(intent).startCommand(0, startId);
        }
    }

    /**
     * Destroys each service that stopped itself with the last start id it was given, as Android
     * does; a later start then gets a new instance.
     */
    private void destroyStopped() {
        running.entrySet().removeIf(entry -> {
            // Android's rule: a service started with ids 3 and 4 that calls stopSelf(3) stays
            // running, because 4 is pending; stopSelf(4) destroys it.
            boolean stopped = shadowOf(entry.getValue().get()).getStopSelfId() == lastStartIds.get(entry.getKey());
            if (stopped) {
                entry.getValue().destroy();
            }
            return stopped;
        });
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so the caller can still see the
            // interruption while the loop goes on.
            Thread.currentThread().interrupt();
        }
    }
}
