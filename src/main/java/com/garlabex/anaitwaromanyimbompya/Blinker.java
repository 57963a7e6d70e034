/*
 * Repeats a task on the main thread every 500 ms. start() posts the loop once, and each run calls
 * the tick and then reposts itself, until stop() removes the pending post.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread twice a second until stopped.
 */
public class Blinker {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Guards start(), so a second call does not queue a second loop ticking alongside the first.
     */
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
