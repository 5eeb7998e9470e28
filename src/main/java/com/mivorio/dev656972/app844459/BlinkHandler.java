package com.mivorio.dev656972.app844459;

/** The name some screens use for {@link RepeatingTask}. */
public class BlinkHandler extends RepeatingTask {
    public BlinkHandler(Runnable task) {
        super(task);
    }
}
