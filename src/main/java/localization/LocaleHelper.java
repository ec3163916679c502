package localization;

import java.util.Locale;

/**
 * The locale the app runs in, and the language code of a locale as AndroidUtil compares them.
 */
public final class LocaleHelper {
    private LocaleHelper() {
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    public static String getLanguage(Locale locale) {
        return locale.getLanguage();
    }
}
