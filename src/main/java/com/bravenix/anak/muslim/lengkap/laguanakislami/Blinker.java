/*
 * Repeats a caller's action on the main thread every half second. The loop runnable runs the tick
 * and then posts itself again, so ticks go on until stop() removes it. The running flag keeps a
 * second start() from queuing a second loop, which would double the rate.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every 500 ms between start() and stop(), e.g. to blink a label. */
public class Blinker {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing while already running. */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        // The first tick comes one interval after start, not at once.
        handler.postDelayed(loop, INTERVAL_MS);
    }

    /** Stops ticking; the tick is not run again until the next start(). */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
