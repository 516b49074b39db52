/*
 * Formats times at a fixed offset with SimpleDateFormat. The instant is shifted by the offset and
 * then formatted in UTC, so the fields show the local wall-clock time at that offset without a
 * named time zone.
 */
package com.obvibex.weather.forecast.accurate.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats times at a fixed offset from UTC, in milliseconds.
 */
public class DateFormatter {

    /** The time now at UTC plus the offset. */
    public static String formatWithOffset(int offsetMs, String pattern) {
        return formatTime(System.currentTimeMillis(), offsetMs, pattern);
    }

    /** The given instant at UTC plus the offset. */
    public static String formatTime(long timeMs, int offsetMs, String pattern) {
        // A new formatter is made for every call, so no formatter is shared between callers.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // For example, time 0 with an offset of 7 hours (25200000 ms) and pattern "HH:mm" gives
        // "07:00".
        return format.format(new Date(timeMs + offsetMs));
    }
}
