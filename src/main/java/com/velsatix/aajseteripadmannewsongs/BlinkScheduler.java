/*
 * Repeats a caller's runnable on the main thread every 500 ms. The wrapping task runs the runnable
 * first and then reposts itself only while blinking is true, so clearing blinking ends the cycle
 * after the current run.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable repeatedly on the main thread. The owner posts task on handler and sets
 * blinking; task reposts itself every interval until blinking is cleared and the task removed.
 */
public class BlinkScheduler {
    /** Milliseconds between two runs. */
    final long interval = 500L;
    /**
     * Bound to the main looper, so the runnable runs on the UI thread whichever thread posts the
     * task.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /** true while the task keeps reposting itself. */
    boolean blinking;
    final Runnable task;

    public BlinkScheduler(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Read after the runnable has run, so the runnable itself can clear blinking to
                // make this run the last.
                if (blinking) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
