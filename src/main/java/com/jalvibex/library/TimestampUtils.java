/*
 * Converts between epoch milliseconds and text: ISO-style UTC strings with millisecond precision
 * and a compact local-time form. It also builds epoch values from calendar fields. The two
 * formatters are created once and shared by every call.
 */
package com.jalvibex.library;

import com.jalvibex.library.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimestampUtils {
    private static final String TAG = "q4";
    private static Calendar calendar;
    /**
     * The fixed UK locale keeps the output independent of the device locale.
     */
    private static final DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.UK);
    private static final DateFormat localFormat = new SimpleDateFormat("MM-ddHH:mm:ss.SSS", Locale.UK);

    static {
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        localFormat.setTimeZone(TimeZone.getDefault());
    }

    public static String formatUtc(long unixTime) {
        // The pattern has no zone field, so the "Z" is appended by hand.
        return utcFormat.format(new Date(unixTime)) + "Z";
    }

    public static String formatLocal(long unixTime) {
        return localFormat.format(new Date(unixTime));
    }

    public static long parseUtc(String dateString) {
        // Null, empty, "null" and unparseable input all give 0.
        if (StringUtils.isNullOrEmpty(dateString) || "null".equalsIgnoreCase(dateString)) {
            return 0;
        }
        try {
            // DateFormat.parse(String) stops where the pattern ends, so the trailing "Z" from
            // formatUtc is ignored.
            return utcFormat.parse(dateString).getTime();
        } catch (ParseException e) {
            DebugLogger.error(TAG, "Failed to parse string: " + dateString, e);
        }
        return 0;
    }

    /**
     * Synchronized because all callers share the one calendar; month is zero-based as in
     * Calendar.set, and the default time zone applies.
     */
    public static synchronized long toEpochMillis(int year, int month, int day, int hour, int minute, int second, int millisecond) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        // clear() zeroes every field, milliseconds included, so the milliseconds added afterwards
        // are the only ones in the result.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return calendar.getTimeInMillis() + millisecond;
    }
}
