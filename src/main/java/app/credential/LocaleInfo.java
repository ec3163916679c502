package app.credential;

import java.util.Locale;

public class LocaleInfo {
    public static String getLocaleTag()
    {
        Locale current = Locale.getDefault();
        return String.format("%s-%s, en", current.getLanguage(), current.getCountry());
    }
}
