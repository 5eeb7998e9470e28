package com.mivorio.dev656972.app844459;

import java.util.Locale;

/** Formats a playback position. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A position in milliseconds as minutes and seconds, m:ss. */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
