package com.belvito.ostcintasucimp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed period from start() until stop().
 */
public class Blinker {

    private static final int PERIOD_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            if (running) {
                handler.postDelayed(this, PERIOD_MILLISECS);
            }
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // A second start keeps the one loop, so the rate stays the same.
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MILLISECS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
