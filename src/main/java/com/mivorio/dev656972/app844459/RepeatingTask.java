package com.mivorio.dev656972.app844459;

import android.os.Handler;

/**
 * Runs a Runnable over and over on the thread that made it, every half second, once it has been
 * run or posted; stop() ends it. The screens use it to make the time text blink.
 */
public class RepeatingTask implements Runnable {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler();
    private final Runnable task;

    public RepeatingTask(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
        handler.postDelayed(this, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }
}
