/*
 * Turns a millisecond count into a clock-style duration, always with Locale.US digits.
 */
package com.rennono.BoarSounds;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss", and "h:mm:ss" from an hour up: 65000 gives "1:05", 3723000 gives "1:02:03".
     */
    public static String format(int milliseconds) {
        // Integer division drops any fraction, so 999 gives "0:00" and 1999 gives "0:01".
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
