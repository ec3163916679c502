/*
 * Base class for the helper's value formats. configure copies the options and the language, time
 * zone and upsData entries of the template context into fields that subclasses read through the
 * getters, so it must run before format. The class also offers shared pieces: number conversion,
 * date parsing in three fixed input shapes, a no-timezone flag taken from the parameters, and
 * rewriting of localized morning and afternoon markers to AM or PM. Parsing text back into objects
 * is not supported.
 */
package com.pelvaro.g11n.mustache;

import android.os.Build;

import com.github.jknack.handlebars.Options;

import formatting.LocaleHelper;
import preferences.PreferenceAccess;

import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class TemplateFormat extends Format {
    private Options options;
    private String languageTag;
    private Locale locale;
    private TimeZone timeZone;
    private PreferenceAccess upsData;

    private void setLanguageTag(String languageTag) {
        this.languageTag = languageTag;
    }

    private void setLocale(String locale) {
        this.locale = Locale.forLanguageTag(locale);
    }

    private void setOptions(Options options) {
        this.options = options;
    }

    private void setTimeZone(String timeZone) {
        this.timeZone = TimeZone.getTimeZone(timeZone);
    }

    private void setUpsData(PreferenceAccess upsData) {
        this.upsData = upsData;
    }

    /**
     * A Number is returned as is and a String is parsed as a double. Anything else, or unparseable
     * text, gives null rather than throwing.
     */
    static Number toNumber(Object param) throws NumberFormatException {
        if (param instanceof Number) {
            return (Number) param;
        }
        if (param instanceof String) {
            try {
                return Double.parseDouble((String) param);
            } catch (NumberFormatException ignore) {
            }
        }
        return null;
    }

    String applyAmPmEnglish(String s) {
        return replaceAmPm("a.m.", "p.m.", s);
    }

    /**
     * Returns output unchanged when either argument is null. The LocaleHelper checks run in order,
     * and only the first match rewrites the text; with the spaced markers, "9:30 a. m." becomes
     * "9:30 AM".
     */
    StringBuffer appendLocalized(String languageTag, String formatted, StringBuffer output) {
        if (output == null || formatted == null) {
            return output;
        }

        String localized = formatted;
        if (LocaleHelper.usesAmPmSpaced(languageTag)) {
            localized = applyAmPmSpaced(localized);
        } else if (LocaleHelper.usesAmPmEnglish(languageTag)) {
            localized = applyAmPmEnglish(localized);
        } else if (LocaleHelper.usesAmPmGerman(languageTag)) {
            localized = applyAmPmGerman(localized);
        }

        if (localized != null) {
            output.append(localized);
        }
        return output;
    }

    String applyAmPmGerman(String s) {
        return replaceAmPm("vorm.", "nachm.", s);
    }

    String applyAmPmSpaced(String s) {
        // Versions after Q are matched with a no-break space between the letters, earlier ones
        // with a plain space.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return replaceAmPm("a.\u00A0m.", "p.\u00A0m.", s);
        }
        return replaceAmPm("a. m.", "p. m.", s);
    }

    /**
     * Replaces every AM marker if one appears, otherwise every PM marker, so text holding both
     * gets only its AM markers replaced. Null text gives null.
     */
    String replaceAmPm(String amMarker, String pmMarker, String s) {
        if (s == null) return null;

        if (amMarker != null && s.contains(amMarker)) {
            return s.replace(amMarker, "AM");
        } else if (pmMarker != null && s.contains(pmMarker)) {
            return s.replace(pmMarker, "PM");
        }
        return s;
    }

    String getLanguageTag() {
        return languageTag;
    }

    public Locale getLocale() {
        return locale;
    }

    Options getOptions() {
        return options;
    }

    TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Builds a UTC zone on each call, ignoring the zone set by configure.
     */
    public TimeZone getUtcTimeZone() {
        return TimeZone.getTimeZone("UTC");
    }

    PreferenceAccess getUpsData() {
        return upsData;
    }

    /**
     * True when any helper parameter is exactly no-timezone, compared without trimming.
     */
    public boolean isNoTimezone() {
        if (getOptions() == null) {
            return false;
        }

        for (int i = 0; i < getOptions().params.length; i++) {
            String param = getOptions().param(i, "");
            if ("no-timezone".equals(param)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        return null;
    }

    /**
     * Picks the input pattern from the trimmed text: a date with a four-digit year, a bare
     * hour:minute:second time, or otherwise a full timestamp with an ISO offset. The given zone
     * applies to the first two shapes, while the offset in the text governs the third. Any parse
     * error gives null.
     */
    public Date parseDate(String text, TimeZone timeZone) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat inputDateFormat;
            if (text.trim().matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
                inputDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            } else if (text.trim().matches("\\d{1,2}:\\d{1,2}:\\d{1,2}")) {
                inputDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            } else {
                inputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
            }
            inputDateFormat.setTimeZone(timeZone);
            return inputDateFormat.parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Locale.forLanguageTag throws NullPointerException when the language entry is missing, and a
     * non-String entry throws ClassCastException. FormatHelper catches both and renders its
     * default.
     */
    void configure(Options options) {
        setOptions(options);

        setLanguageTag((String) options.context.get("language"));
        setLocale((String) options.context.get("language"));
        setTimeZone((String) options.context.get("timeZone"));
        setUpsData((PreferenceAccess) options.context.get("upsData"));
    }
}
