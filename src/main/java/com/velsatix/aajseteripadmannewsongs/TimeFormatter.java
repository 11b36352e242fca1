/*
 * Turns a millisecond count into a clock-style string for playback positions and durations.
 */
package com.velsatix.aajseteripadmannewsongs;

import java.util.Locale;

/** Formats playback times. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** @return "m:ss", or "h:mm:ss" when the time reaches an hour; seconds are truncated. */
    public static String format(final int millis) {
        // For example, 3725000 ms gives 3725 s: 1 hour, 62 % 60 = 2 minutes and 5 s, so '1:02:05'.
        // 59999 ms gives '0:59'.
        final int seconds = millis / 1000;
        final int hours = seconds / 3600;
        final int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device's locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
