package display;

import java.util.Locale;

public class LocaleUtils {

    /**
     * Is the default locale Chinese?
     * 
     * @return true if the default locale is Chinese
     */
    public static boolean isChinese() {
        Locale l = Locale.getDefault();
        // Compares only the language code, so any Chinese region or script matches, for example
        // zh-TW as well as zh-CN.
        return (l != null && l.getLanguage().equals(Locale.CHINESE.getLanguage()));
    }

    /**
     * Is the default locale Japanese?
     * 
     * @return true if the default locale is Japanese
     */
    public static boolean isJapanese() {
        Locale l = Locale.getDefault();
        // Matches exactly ja or ja-JP; a default such as ja-JP with a variant or extension returns
        // false.
        return (l != null && (l.equals(Locale.JAPAN) || l.equals(Locale.JAPANESE)));
    }

    /**
     * Checks to see if the default locale is Korean
     * 
     * @return true if the default locale is Korean
     */
    public static boolean isKorean() {
        Locale l = Locale.getDefault();
        // Matches exactly ko or ko-KR; any other Korean region returns false.
        return (l != null && (l.equals(Locale.KOREA) || l.equals(Locale.KOREAN)));
    }

    /**
     * Is the default locale simplified Chinese?
     * 
     * @return true if the default locale is simplified Chinese
     */
    public static boolean isSimplifiedChinese() {
        Locale l = Locale.getDefault();
        // Both equals checks match zh-CN, so the tag checks are what cover script-tagged locales;
        // the Hans tags must match exactly.
        return l != null && (l.equals(Locale.SIMPLIFIED_CHINESE)
                || l.equals(Locale.PRC)
                || l.toLanguageTag().equals("zh-Hans-CN")
                || l.toLanguageTag().equals("zh-Hans-MO")
                || l.toLanguageTag().equals("zh-Hans-HK")
                || l.toLanguageTag().equals("zh-Hans-SG"));
    }

    /**
     * Is the default locale traditional Chinese?
     * 
     * @return true if the default locale is traditional Chinese
     */
    public static boolean isTraditionalChinese() {
        Locale l = Locale.getDefault();
        // Both equals checks match zh-TW; a Hant locale outside TW, HK or MO, or plain zh-HK with
        // no script, returns false.
        return l != null && (l.equals(Locale.TRADITIONAL_CHINESE)
                || l.equals(Locale.TAIWAN)
                || l.toLanguageTag().equals("zh-Hant-TW")
                || l.toLanguageTag().equals("zh-Hant-HK")
                || l.toLanguageTag().equals("zh-Hant-MO"));
    }
}
