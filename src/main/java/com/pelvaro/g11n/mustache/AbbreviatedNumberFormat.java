/*
 * Shortens a number to a scaled value plus a language-specific suffix for thousands, millions,
 * billions or trillions. Static maps hold the suffix text for each language under the keys k, m, b
 * and t. Japanese and Chinese tags are kept apart because they step by powers of ten thousand.
 * formatAbbreviated resolves the language, scales the number, rounds it, scales the rounded value
 * again and appends the suffix. scaleForLanguage leaves its result in the instance fields scale
 * and suffix, so an instance carries state from one call to the next.
 */
package com.pelvaro.g11n.mustache;

import formatting.NumberFormatter;
import preferences.PreferenceAccess;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class AbbreviatedNumberFormat {
    /**
     * Languages whose bands are 10^3, 10^6, 10^9 and 10^12. Each inner map turns a band key into
     * the text appended after the number.
     */
    private static final Map<String, Map<String, String>> suffixesByLanguage = new ConcurrentHashMap<>();
    /**
     * Japanese and Chinese tags, whose bands are 10^4, 10^8 and 10^12; their k key is never
     * produced.
     */
    private static final Map<String, Map<String, String>> cjkSuffixesByLanguage = new ConcurrentHashMap<>();

    private static final Map<String, String> ENGLISH_SUFFIXES = new ConcurrentHashMap<>();
    private static final Map<String, String> GERMAN_SUFFIXES = new ConcurrentHashMap<>();
    private static final Map<String, String> FRENCH_SUFFIXES = new ConcurrentHashMap<>();
    private static final Map<String, String> SPANISH_SUFFIXES = new ConcurrentHashMap<>();
    private static final Map<String, String> DUTCH_SUFFIXES = new ConcurrentHashMap<>();
    private static final Map<String, String> PORTUGUESE_SUFFIXES = new ConcurrentHashMap<>();
    private static final Map<String, String> ITALIAN_SUFFIXES = new ConcurrentHashMap<>();
    private static final Map<String, String> JAPANESE_SUFFIXES = new ConcurrentHashMap<>();
    private static final Map<String, String> CHINESE_SUFFIXES = new ConcurrentHashMap<>();


    static {

        Map<String, String> unused = new ConcurrentHashMap<>();

        putSuffixes(ENGLISH_SUFFIXES, "K", "M", "B", "T");
        putSuffixes(GERMAN_SUFFIXES, " Tsd.", " Mio.", " Mrd.", " Bio.");
        putSuffixes(FRENCH_SUFFIXES, " k", " M", " Md", " Bn");
        putSuffixes(SPANISH_SUFFIXES, " mil", " M", " mil M", " B");
        putSuffixes(DUTCH_SUFFIXES, "K", " mln.", " mld.", " bln.");
        putSuffixes(PORTUGUESE_SUFFIXES, " mil", " mi", " bi", " tri");
        // Italian has no thousands band in scaleForLanguage, so its empty k entry is never read.
        putSuffixes(ITALIAN_SUFFIXES, "", " Mio", " Mrd", " Bln");
        putSuffixes(JAPANESE_SUFFIXES, "", "万", "億", "兆");
        putSuffixes(CHINESE_SUFFIXES, "", "万", "亿", "万亿");


        suffixesByLanguage.put("en", ENGLISH_SUFFIXES);
        suffixesByLanguage.put("de", GERMAN_SUFFIXES);
        suffixesByLanguage.put("fr", FRENCH_SUFFIXES);
        suffixesByLanguage.put("es", SPANISH_SUFFIXES);
        suffixesByLanguage.put("nl", DUTCH_SUFFIXES);
        // Keys are matched exactly first, so pt-BR is found here, but pt-PT falls back through
        // resolveLanguage to en.
        suffixesByLanguage.put("pt-BR", PORTUGUESE_SUFFIXES);
        suffixesByLanguage.put("it", ITALIAN_SUFFIXES);
        cjkSuffixesByLanguage.put("ja", JAPANESE_SUFFIXES);
        cjkSuffixesByLanguage.put("zh-CN", CHINESE_SUFFIXES);
        cjkSuffixesByLanguage.put("zh-Hans", CHINESE_SUFFIXES);
        cjkSuffixesByLanguage.put("zh-Hans-CN", CHINESE_SUFFIXES);
    }

    /**
     * Fills the given map with the four band keys that scaleForLanguage produces, from the
     * smallest band to the largest.
     */
    private static void putSuffixes(Map<String, String> unused, String s, String s2, String s3, String s4) {
        unused.put("k", s);
        unused.put("m", s2);
        unused.put("b", s3);
        unused.put("t", s4);
    }

    /**
     * scaleForLanguage writes this only when a band matches, so it keeps its last value (1.0 on a
     * new instance) when the number is below every band. suffix, by contrast, is cleared at the
     * start of each scaling call.
     */
    private double scale = 1.0D;
    private String suffix = "";

    /**
     * Divides the value by the largest band its absolute value reaches, sets scale to that divisor
     * and suffix to the band key, then swaps the key for the language's text. Testing the absolute
     * value gives negatives the same band, and the sign survives the division. Below the lowest
     * band the value comes back unchanged with an empty suffix. Example for ja: 123456789 reaches
     * 10^8, so the method returns 1.23456789 with suffix 億.
     */
    private double scaleForLanguage(double value, String language) {
        double absValue = Math.abs(value);
        suffix = "";
        if (cjkSuffixesByLanguage.containsKey(language)) {
            if (absValue >= Math.pow(10.0D, 12.0D)) {
                suffix = "t";
                value /= Math.pow(10.0D, 12.0D);
                scale = Math.pow(10.0D, 12.0D);
            } else if (absValue < Math.pow(10.0D, 12.0D) && absValue >= Math.pow(10.0D, 8.0D)) {
                suffix = "b";
                value /= Math.pow(10.0D, 8.0D);
                scale = Math.pow(10.0D, 8.0D);
            } else if (absValue < Math.pow(10.0D, 8.0D) && absValue >= Math.pow(10.0D, 4.0D)) {
                suffix = "m";
                value /= Math.pow(10.0D, 4.0D);
                scale = Math.pow(10.0D, 4.0D);
            }
            if (cjkSuffixesByLanguage.containsKey(language) && !suffix.equals("")) {
                Map<String, String> unused = cjkSuffixesByLanguage.get(language);
                if (unused != null) {
                    suffix = unused.get(suffix);
                }
            }
        } else {
            if (language.equals("es")) {
                if (absValue >= Math.pow(10.0D, 12.0D)) {
                    suffix = "t";
                    value /= Math.pow(10.0D, 12.0D);
                    scale = Math.pow(10.0D, 12.0D);
                } else if (absValue < Math.pow(10.0D, 12.0D) && absValue >= Math.pow(10.0D, 10.0D)) {
                    suffix = "b";
                    value /= Math.pow(10.0D, 9.0D);
                    scale = Math.pow(10.0D, 9.0D);
                } else if (absValue < Math.pow(10.0D, 10.0D) && absValue >= Math.pow(10.0D, 6.0D)) {
                    suffix = "m";
                    value /= Math.pow(10.0D, 6.0D);
                    scale = Math.pow(10.0D, 6.0D);
                } else if (absValue < Math.pow(10.0D, 6.0D) && absValue >= Math.pow(10.0D, 3.0D)) {
                    suffix = "k";
                    value /= Math.pow(10.0D, 3.0D);
                    scale = Math.pow(10.0D, 3.0D);
                }
            } else if (language.equals("it")) {
                if (absValue >= Math.pow(10.0D, 12.0D)) {
                    suffix = "t";
                    value /= Math.pow(10.0D, 12.0D);
                    scale = Math.pow(10.0D, 12.0D);
                } else if (absValue < Math.pow(10.0D, 12.0D) && absValue >= Math.pow(10.0D, 9.0D)) {
                    suffix = "b";
                    value /= Math.pow(10.0D, 9.0D);
                    scale = Math.pow(10.0D, 9.0D);
                } else if (absValue < Math.pow(10.0D, 9.0D) && absValue >= Math.pow(10.0D, 6.0D)) {
                    suffix = "m";
                    value /= Math.pow(10.0D, 6.0D);
                    scale = Math.pow(10.0D, 6.0D);
                }
            } else if (absValue >= Math.pow(10.0D, 12.0D)) {
                suffix = "t";
                value /= Math.pow(10.0D, 12.0D);
                scale = Math.pow(10.0D, 12.0D);
            } else if (absValue < Math.pow(10.0D, 12.0D) && absValue >= Math.pow(10.0D, 9.0D)) {
                suffix = "b";
                value /= Math.pow(10.0D, 9.0D);
                scale = Math.pow(10.0D, 9.0D);
            } else if (absValue < Math.pow(10.0D, 9.0D) && absValue >= Math.pow(10.0D, 6.0D)) {
                suffix = "m";
                value /= Math.pow(10.0D, 6.0D);
                scale = Math.pow(10.0D, 6.0D);
            } else if (absValue < Math.pow(10.0D, 6.0D) && absValue >= Math.pow(10.0D, 3.0D)) {
                suffix = "k";
                value /= Math.pow(10.0D, 3.0D);
                scale = Math.pow(10.0D, 3.0D);
            }

            Map<String, String> unused = suffixesByLanguage.get(language);
            if (suffixesByLanguage.containsKey(language) && !suffix.equals("") &&
                    unused != null) {
                suffix = unused.get(suffix);
            }
        }

        return value;
    }

    /**
     * Rounds by formatting to text and reading it back. Locale.ENGLISH is passed because
     * Double.parseDouble reads only a dot as the decimal point.
     */
    private double roundTo(double value, int decimalPoints) {
        String s = NumberFormatter.formatRounded(value, decimalPoints, Locale.ENGLISH);
        return Double.parseDouble(s);
    }

    /**
     * Keeps a tag that is a map key, otherwise tries its base language, otherwise falls back to
     * en; null also gives en. For example, de-AT becomes de, while pt-PT yields pt, which is not a
     * key, and so ends as en.
     */
    private String resolveLanguage(String language) {
        if (language == null) {
            return "en";
        }
        if (cjkSuffixesByLanguage.containsKey(language) || suffixesByLanguage.containsKey(language)) {
            return language;
        }
        // find language
        String lang = Locale.forLanguageTag(language).getLanguage();
        if (cjkSuffixesByLanguage.containsKey(lang) || suffixesByLanguage.containsKey(lang)) {
            return lang;
        }
        return "en";
    }

    String formatAbbreviated(Number number, int precision, String language, PreferenceAccess upsData) {
        if (number == null) {
            return null;
        }

        // The locale is built from the raw tag, so the number is formatted for the full tag, such
        // as de-AT, while the suffix comes from the resolved de table.
        Locale locale = Locale.forLanguageTag(language != null ? language : "en");
        language = resolveLanguage(language);

        // round in the scaled unit, then scale the rounded value again so the suffix fits it
        double value = scaleForLanguage(number.doubleValue(), language);
        // With en and precision 1, 999999 first scales to 999.999 with scale 1000 and rounds to
        // 1000.0. Multiplied back it is 1000000, which rescales to 1.0 with suffix M instead of
        // 1000.0 with K.
        value = roundTo(value, precision);
        value *= scale;
        value = scaleForLanguage(value, language);

        String formatted = NumberFormatter.formatDecimal(value, precision, locale, upsData);
        return formatted != null ? formatted + suffix : null;
    }
}
