/*
 * Formats a number with two decimals by default, with the precision named in the helper's second
 * parameter, or in abbreviated form when that parameter contains shorten.
 */
package com.pelvaro.g11n.mustache;

import formatting.NumberFormatter;

import java.text.FieldPosition;

public final class DecimalTemplateFormat extends TemplateFormat {

    /**
     * Reads the digits from forms such as 3, 3, or 1, shorten by stripping every non-digit
     * character; any other shape gives 2. Too many digits for an int throw NumberFormatException,
     * which FormatHelper turns into the default value.
     */
    private int parsePrecision(String s) {
        int precision = 2;

        if (s.toLowerCase().matches("^ *\\d+ *, *shorten *") || s.toLowerCase().matches("^ *\\d+ *,? *")) {
            precision = Integer.parseInt(s.replaceAll("\\D", ""));
        }
        return precision < 0 ? 2 : precision;
    }

    @Override
    public StringBuffer format(Object o, StringBuffer sb, FieldPosition pos) {
        if (getOptions() == null) {
            return sb;
        }

        String text = null;
        if (getOptions().params.length <= 1) {
            Number number = TemplateFormat.toNumber(o);
            text = NumberFormatter.formatDecimal(number, 2, getLocale(), getUpsData());
        } else {
            String precision = (String) getOptions().param(1);
            if (precision.contains("shorten")) {
                // A new formatter is made per call because it keeps scale and suffix between its
                // own steps.
                AbbreviatedNumberFormat formatter = new AbbreviatedNumberFormat();
                Number number = TemplateFormat.toNumber(o);
                text = formatter.formatAbbreviated(number, parsePrecision(precision), getLanguageTag(), getUpsData());
            } else if (precision.matches("^ *\\d+[ |\\d]*,? *")) {
                Number number = TemplateFormat.toNumber(o);
                int prec = parsePrecision(precision);
                text = NumberFormatter.formatDecimal(number, prec, getLocale(), getUpsData());
            } else {
                Number number = TemplateFormat.toNumber(o);
                text = NumberFormatter.formatDecimal(number, 2, getLocale(), getUpsData());
            }
        }
        if (text != null) {
            sb.append(text);
        }
        return sb;
    }
}
