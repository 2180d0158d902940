/*
 * Repeats a task on a Handler of the building thread, rescheduling itself after each run while
 * running stays true.
 */
package com.rennono.BoarSounds;

import android.os.Handler;

/**
 * Runs a task again and again, delayMillis apart, from the time `runnable` is first posted to
 * `handler` with `running` set, until stop().
 */
public class DelayedRunner {
    /**
     * new Handler() binds to the constructing thread's looper, so the runner must be built on a
     * thread that has one.
     */
    public final Handler handler = new Handler();
    public final Runnable runnable;
    public long delayMillis = 500L;
    public boolean running;

    public DelayedRunner(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Once running is false, the chain ends at the next tick even without stop.
                if (running) {
                    task.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    public void stop() {
        // removeCallbacks drops the pending tick so the task does not run once more.
        running = false;
        handler.removeCallbacks(runnable);
    }
}
