/*
 * Calls the given task every 500 ms on the main thread's handler. start queues the first tick,
 * each tick runs the task and queues the next one, and stop removes whichever tick is pending.
 */
package com.zalvania.lgunafflma;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second until it is stopped.
 */
public class BlinkTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, 500);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // The flag stops a second start from queuing a second chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, 500);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
