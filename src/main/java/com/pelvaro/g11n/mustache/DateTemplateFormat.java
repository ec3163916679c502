/*
 * Formats a date string as a localized date through DateFormatter, using the date pattern from the
 * preference data when there is any. The time zone is UTC when a no-timezone parameter is given,
 * otherwise the template's own. An unparseable value or any exception leaves output untouched, so
 * FormatHelper falls back to the default value.
 */
package com.pelvaro.g11n.mustache;

import formatting.DateFormatter;

import java.text.FieldPosition;
import java.util.Date;
import java.util.TimeZone;

public class DateTemplateFormat extends TemplateFormat {
    @Override
    public StringBuffer format(Object object, StringBuffer output, FieldPosition pos) {
        TimeZone timeZone = isNoTimezone() ? getUtcTimeZone() : getTimeZone();
        String datePattern = null;
        if (getUpsData() != null) {
            datePattern = getUpsData().getDatePattern();
        }
        try {
            String text = (String) object;
            Date date = parseDate(text, timeZone);
            if (date == null) {
                return output;
            }
            String formatted = DateFormatter.formatDate(date, getLocale(), timeZone, datePattern);
            if (formatted != null) {
                output.append(formatted);
            }
        } catch (Exception ignored) {
        }
        return output;
    }
}
