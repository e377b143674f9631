package com.fenbelia.sth;

import java.util.Locale;

/**
 * Formats a playback time for the player's time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as m:ss, e.g. 75000 as "1:15"; an hour or more as h:mm:ss. A negative
     * time is shown as 0:00.
     *
     * @param milliseconds The time in milliseconds
     * @return The formatted time
     */
    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
