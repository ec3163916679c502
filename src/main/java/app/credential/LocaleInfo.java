package app.credential;

import java.util.Locale;

public class LocaleInfo {
    public static String getLocaleTag()
    {
        Locale current = Locale.getDefault();
        if (current.getCountry().length() == 0) {
            return String.format("%s, en", current.getLanguage());
        }
        return String.format("%s-%s, en", current.getLanguage(), current.getCountry());
    }
}
