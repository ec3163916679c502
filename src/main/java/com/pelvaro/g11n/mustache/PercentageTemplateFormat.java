/*
 * Formats a Number, or a numeric string, as a localized percentage through NumberFormatter with
 * the template's locale and preference data. Non-numeric input appends nothing, so FormatHelper
 * falls back to the default value.
 */
package com.pelvaro.g11n.mustache;

import formatting.NumberFormatter;

import java.text.FieldPosition;
import java.util.Locale;

public class PercentageTemplateFormat extends TemplateFormat {
    @Override
    public StringBuffer format(Object o, StringBuffer sb, FieldPosition pos) {
        Locale locale = getLocale();
        Number number = TemplateFormat.toNumber(o);
        if (number == null) {
            return sb;
        }

        String formatted = NumberFormatter.formatPercentage(number, locale, getUpsData());
        if (formatted != null) {
            sb.append(formatted);
        }
        return sb;
    }
}
