/*
 * Formats a Number, or a string that Double.parseDouble accepts, as a localized integer through
 * NumberFormatter with the template's locale and preference data. Other input appends nothing, so
 * FormatHelper uses the default value.
 */
package com.pelvaro.g11n.mustache;

import formatting.NumberFormatter;

import java.text.FieldPosition;
import java.util.Locale;

public class IntegerTemplateFormat extends TemplateFormat {
    @Override
    public StringBuffer format(Object o, StringBuffer sb, FieldPosition pos) {
        Locale locale = getLocale();
        Number number = TemplateFormat.toNumber(o);
        if (number == null) {
            return sb;
        }

        String formatted = NumberFormatter.formatInteger(number, locale, getUpsData());
        if (formatted != null) {
            sb.append(formatted);
        }
        return sb;
    }
}
