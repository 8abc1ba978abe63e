/*
 * Formats and parses durations as clock times. Both shared formats are set to UTC in the static
 * block, so a millisecond count reads as elapsed time rather than local clock time.
 */
package com.zenvivex.patephone.infrastructure.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 *
 * Provides facility to produce time display format and parse durations.
 */

public final class TimeFormat {
    private static final SimpleDateFormat millisFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    static {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");

        millisFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);
    }

    /**
     * For example, 3723000 ms gives 01:02:03; the hours wrap after 24.
     */
    public static String formatTime(long milliSeconds) {
        Date date = new Date(milliSeconds);

        return timeFormat.format(date);
    }

    /**
     * The milliseconds part is required, so 00:01:30.500 gives 90500; null or unparsable input is
     * logged and gives 0.
     */
    public static long parseDuration(String timeStr) {
        long result = 0;

        try {
            result = millisFormat.parse(timeStr).getTime();
        } catch (Exception e) {
            Logger.logError(TimeFormat.class, "Error parsing duration");
        }

        return result;
    }
}
