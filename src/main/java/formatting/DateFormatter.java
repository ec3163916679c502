/*
 * Turns a Date into text for a locale. A non-null pattern builds a SimpleDateFormat, and a null
 * one falls back to the locale's medium date or short time. Every public method ends in format,
 * which applies the time zone.
 */
package formatting;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time formats for the template helpers: the user's pattern (upsData) where given, else
 * the locale's medium date and short time.
 */
public final class DateFormatter {
    private DateFormatter() {
    }

    public static String formatDate(Date date, Locale locale, TimeZone timeZone, String datePattern) {
        return format(date, timeZone, datePattern != null
                ? new SimpleDateFormat(datePattern, locale)
                : DateFormat.getDateInstance(DateFormat.MEDIUM, locale));
    }

    public static String formatTime(Date date, Locale locale, TimeZone timeZone, String timePattern) {
        return format(date, timeZone, timePattern != null
                ? new SimpleDateFormat(timePattern, locale)
                : DateFormat.getTimeInstance(DateFormat.SHORT, locale));
    }

    public static String formatDateTime(Date date, Locale locale, TimeZone timeZone, String datePattern, String timePattern) {
        String day = formatDate(date, locale, timeZone, datePattern);
        String time = formatTime(date, locale, timeZone, timePattern);
        // A null date makes both parts null, so the result is null rather than two nulls joined;
        // otherwise date and time join with one space.
        return day == null || time == null ? null : day + " " + time;
    }

    private static String format(Date date, TimeZone timeZone, DateFormat format) {
        // A null date returns null before DateFormat.format is reached.
        if (date == null) {
            return null;
        }
        // A null zone leaves the format in the default time zone.
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.format(date);
    }
}
