/*
 * Formats a time or date-time string as a localized time through DateFormatter, using the time
 * pattern from the preference data when present. The time zone is UTC when a no-timezone parameter
 * is given. The text goes through appendLocalized for AM/PM markers; any failure appends nothing.
 */
package com.pelvaro.g11n.mustache;

import formatting.DateFormatter;

import java.text.FieldPosition;
import java.util.Date;
import java.util.TimeZone;

public class TimeTemplateFormat extends TemplateFormat {
    @Override
    public StringBuffer format(Object object, StringBuffer output, FieldPosition pos) {
        TimeZone timeZone = isNoTimezone() ? getUtcTimeZone() : getTimeZone();
        String timePattern = null;
        if (getUpsData() != null) {
            timePattern = getUpsData().getTimePattern();
        }
        try {
            String text = (String) object;
            Date date = parseDate(text, timeZone);
            if (date == null) {
                return output;
            }
            String formatted = DateFormatter.formatTime(date, getLocale(), timeZone, timePattern);
            return appendLocalized(getLanguageTag(), formatted, output);
        } catch (Exception ignored) {
        }
        return output;
    }
}
