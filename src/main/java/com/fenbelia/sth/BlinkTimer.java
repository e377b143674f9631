package com.fenbelia.sth;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second from start until stop, e.g. to blink the
 * current-time label while playback is paused. Starting it while it is running changes nothing.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts the ticks; a call while they are running is ignored, so no second loop is posted.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    /**
     * Stops the ticks; the Runnable does not run again until the next start.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
