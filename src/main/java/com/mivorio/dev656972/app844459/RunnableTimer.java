package com.mivorio.dev656972.app844459;

/** The name one screen uses for {@link RepeatingTask}. */
public class RunnableTimer extends RepeatingTask {
    public RunnableTimer(Runnable task) {
        super(task);
    }
}
