/*
 * Turns a millisecond count into a short readable duration for progress logs.
 */
package com.garravan.irt.common.util;

import java.time.Duration;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a duration for progress logs, e.g. "1 h 2 min 5 s" or "850 ms".
     */
    public static String formatTime(long millis) {
        // Below one second only milliseconds are shown. From one second up, leftover milliseconds
        // are dropped, so 1999 gives "1 s".
        if (millis < 1000) {
            return millis + " ms";
        }
        Duration duration = Duration.ofMillis(millis);
        long hours = duration.toHours();
        int minutes = duration.toMinutesPart();
        int seconds = duration.toSecondsPart();
        StringBuilder formatted = new StringBuilder();
        // toHours is the total and is not capped at 24, so a day shows as "24 h".
        if (hours > 0) {
            formatted.append(hours).append(" h ");
        }
        // Minutes are printed whenever hours are, even at zero. So 3600000 gives "1 h 0 min 0 s",
        // and 61000 gives "1 min 1 s".
        if (hours > 0 || minutes > 0) {
            formatted.append(minutes).append(" min ");
        }
        formatted.append(seconds).append(" s");
        return formatted.toString();
    }
}
