package com.renverix.arijit.singh;

import android.os.Handler;

/**
 * Runs a task again and again, every delayMillis, from the time it is posted until stop().
 */
final class ViewHider {
    boolean running;
    /**
     * Bound to the thread that constructs this object, which must have a Looper; the task runs on
     * that thread.
     */
    final Handler handler = new Handler();
    final long delayMillis = 500;
    final Runnable task;

    ViewHider(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Reposts itself only while running is true; otherwise the run that just finished
                // is the last.
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        // Clearing the flag alone would not cancel a post that is already queued, hence
        // removeCallbacks.
        handler.removeCallbacks(task);
    }
}
