package formatting;

import java.util.Locale;

/**
 * Which locales write the AM/PM marker in the forms that the template helpers replace: "a. m."
 * (Spanish), "a.m." (English outside the US and UK) and "vorm." (German).
 */
public final class LocaleHelper {
    private LocaleHelper() {
    }

    private static Locale locale(String languageTag) {
        return languageTag == null ? Locale.ROOT : Locale.forLanguageTag(languageTag);
    }

    public static boolean usesAmPmSpaced(String languageTag) {
        return "es".equals(locale(languageTag).getLanguage());
    }

    public static boolean usesAmPmEnglish(String languageTag) {
        Locale locale = locale(languageTag);
        String country = locale.getCountry();
        return "en".equals(locale.getLanguage()) && !country.isEmpty() && !"US".equals(country) && !"GB".equals(country);
    }

    public static boolean usesAmPmGerman(String languageTag) {
        return "de".equals(locale(languageTag).getLanguage());
    }
}
