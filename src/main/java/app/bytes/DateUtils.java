/*
 * Formats epoch milliseconds and Date values into fixed text patterns and parses those patterns
 * back, all in the device's default time zone and locale. Several long-based helpers route through
 * formatMillisPattern to format, which builds a new SimpleDateFormat on each call, so no formatter
 * is shared between threads. The parsers return 0 instead of throwing, so 0 doubles as the failure
 * signal.
 */
package app.bytes;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String format(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(date);
    }

    public static String formatDateTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(date);
    }

    public static String formatMillis(long millis) {
        // Only this helper turns zero or negative input into an empty string; formatMillisPattern
        // formats any value, so 0 there prints the epoch in local time.
        if (millis <= 0) {
            return "";
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return formatDateTime(c.getTime());
    }

    public static String formatTime(long millis) {
        return formatMillisPattern(millis, "HH:mm:ss");
    }

    public static String formatDate(long millis) {
        return formatMillisPattern(millis, "yyyy-MM-dd");
    }

    public static String formatMinute(long millis) {
        return formatMillisPattern(millis, "yyyy-MM-dd HH:mm");
    }

    public static String formatMillisecond(long millis) {
        return formatMillisPattern(millis, "yyyy-MM-dd HH:mm:ss:SSS");
    }

    public static String formatSecond(long millis) {
        return formatMillisPattern(millis, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * The millis go into a default-zone Calendar, and its Date is formatted with the given
     * pattern.
     */
    public static String formatMillisPattern(long millis, String pattern) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return format(c.getTime(), pattern);
    }

    public static long parseDateTime(String datetime) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // Null input or text that does not match the pattern ends in the catch, so a result of
            // 0 means either the epoch or a failed parse.
            return sdf.parse(datetime).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static long parseDate(String date) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            return sdf.parse(date).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static long parseDayStart(String time) {
        try {
            if (TextUtils.isEmpty(time)) {
                return 0;
            }

            // Reads fixed positions: year from chars 0-3, month from 5-6 and day from 8-9. The
            // separators at 4 and 7 are not checked, and anything after index 9 is ignored.
            if (time.length() < 10) {
                return 0;
            }

            int year = Integer.parseInt(time.substring(0, 4));
            // Calendar months are zero-based, so text month 03 becomes 2.
            int month = Integer.parseInt(time.substring(5, 7)) - 1;
            int day = Integer.parseInt(time.substring(8, 10));
            Calendar c = Calendar.getInstance();
            c.set(year, month, day, 0, 0, 0);
            // set(y, m, d, h, m, s) keeps the milliseconds from the current time, so they are
            // cleared here to land exactly on local midnight.
            c.set(Calendar.MILLISECOND, 0);
            return c.getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String today() {
        StringBuilder buf = new StringBuilder();
        buf.append(format(Calendar.getInstance().getTime(), "yyyy-MM-dd"));
        return buf.toString();
    }

    public static String now() {
        StringBuilder buf = new StringBuilder();
        buf.append(format(Calendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss"));
        return buf.toString();
    }

    public static String nowWithMillis() {
        StringBuilder buf = new StringBuilder();
        buf.append(format(Calendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss:SSS"));
        return buf.toString();
    }

    /**
     * DecimalFormat "00" zero-pads both fields, so 9 hours and 5 minutes become "09:05".
     */
    public static String currentHourMinute() {
        StringBuilder buf = new StringBuilder();
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        DecimalFormat df = new DecimalFormat("00");
        buf.append(df.format(hour));
        buf.append(":");
        buf.append(df.format(minute));
        return buf.toString();
    }

    /**
     * Changes the caller's Calendar in place and keeps its date and milliseconds; only hour,
     * minute and second move to 23:59:59.
     */
    public static long toEndOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTimeInMillis();
    }

    public static boolean daysBetweenAtLeast(long start, long end, int days) {
        // Integer division drops partial days: a span of 36 hours gives 1, so days = 2 is false.
        return (end - start) / DateUtils.MILLIS_PER_DAY >= days;
    }

    /**
     * 24 h × 60 min × 60 s × 1000 ms.
     */
    public static final long MILLIS_PER_DAY = 86400000;
}
