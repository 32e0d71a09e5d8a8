/*
 * Reposts its runnable on the handler of the thread that built it, so that thread needs a Looper.
 * Each run calls the task first and then reposts after the current interval. Clearing running
 * while a post is pending still allows one more task call.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.os.Handler;

/**
 * Runs a task every interval while running; the owner posts runnable and sets running itself.
 */
public class BlinkController {
    public final Handler handler = new Handler();
    public long interval = 500;
    public boolean running;
    public final Runnable runnable;

    public BlinkController(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
