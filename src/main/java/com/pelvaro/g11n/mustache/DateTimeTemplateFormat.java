/*
 * Formats a date-time string as a localized date and time through DateFormatter, with the date and
 * time patterns from the preference data when present. The time zone is UTC when a no-timezone
 * parameter is given, otherwise the template's own. The text then goes through appendLocalized,
 * which rewrites some languages' AM/PM markers; any failure appends nothing.
 */
package com.pelvaro.g11n.mustache;

import formatting.DateFormatter;

import java.text.FieldPosition;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeTemplateFormat extends TemplateFormat {
    @Override
    public StringBuffer format(Object object, StringBuffer output, FieldPosition pos) {
        TimeZone timeZone = isNoTimezone() ? getUtcTimeZone() : getTimeZone();

        String datePattern = null;
        String timePattern = null;
        if (getUpsData() != null) {
            datePattern = getUpsData().getDatePattern();
            timePattern = getUpsData().getTimePattern();
        }
        try {
            String text = (String) object;
            Date date = parseDate(text, timeZone);
            if (date == null) {
                return output;
            }
            String formatted = DateFormatter.formatDateTime(date, getLocale(), timeZone, datePattern, timePattern);
            return appendLocalized(getLanguageTag(), formatted, output);
        } catch (Exception ignored) {
        }
        return output;
    }
}
