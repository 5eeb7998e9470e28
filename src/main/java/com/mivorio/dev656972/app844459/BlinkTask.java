package com.mivorio.dev656972.app844459;

/** The name one screen uses for {@link RepeatingTask}. */
public class BlinkTask extends RepeatingTask {
    public BlinkTask(Runnable task) {
        super(task);
    }
}
