/*
 * Holds static helpers with no instance state: partner arrays turn locale, keyboard layout and
 * keyboard type names into numeric ids or language tags, and other methods parse boolean and long
 * strings, merge JSON objects, pick a device IPv4 address, check running processes, draw random
 * numbers and format timestamps. Each lookup walks a name array case-insensitively and reads the
 * value at the same index from its partner array, so partner arrays must keep the same order and
 * length. Two values are cached in static fields. The Dcdm feature flag reads as false until
 * loadDcdmFeatureFlag has run, and getUserDirUrl builds the user directory URL once under the
 * class lock.
 */
package com.pelvaro.hdx.client;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONObject;

import app.featureflag.FeatureFlagManager;
import app.logging2.Logger2;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public final class HdxUtil {

    /**
     * Matched with case-sensitive equals against input that parseBoolean and parseBooleanOrNull
     * have already lowercased, so every entry here and in falseValues must be lowercase or it can
     * never match.
     */
    private static final String[] trueValues = new String[]{"true", "t", "1", "yes", "on"};
    private static final String[] falseValues = new String[]{"false", "f", "0", "no", "off"};

    // Contains the valid keyboard layout names
    // The first entry is '(Server Default)' and is skipped when matching
    private static final String[] keyboardLayoutNames = new String[]{
            "(Server Default)",
            "Albanian",
            "Belarusian",
            "Belgian Dutch",
            "Belgian French",
            "Brazilian (ABNT)",
            "British",
            "Bulgarian (Latin)",
            "Bulgarian",
            "Canadian English (Multilingual)",
            "Canadian French (Multilingual)",
            "Canadian French",
            "Croatian",
            "Czech (QWERTY)",
            "Czech",
            "Danish",
            "Dutch",
            "Estonian",
            "Finnish",
            "French",
            "German (IBM)",
            "German",
            "Greek (220) Latin",
            "Greek (220)",
            "Greek (319) Latin",
            "Greek (319)",
            "Greek Latin",
            "Greek",
            "Hungarian 101-Key",
            "Hungarian",
            "Icelandic",
            "Irish",
            "Italian (142)",
            "Italian",
            "Japanese (client IME only)",
            "Japanese (server IME only)",
            "Japanese (client and server IME)",
            "Korean",
            "Latin American",
            "Latvian (QWERTY)",
            "Latvian",
            "Lithuanian",
            "Norwegian",
            "Polish (214)",
            "Polish (Programmers)",
            "Portuguese",
            "Romanian",
            "Russian (Typewriter)",
            "Russian",
            "Serbian (Cyrillic)",
            "Serbian (Latin)",
            "Slovak (QWERTY)",
            "Slovak",
            "Slovenian",
            "Spanish Variation",
            "Spanish",
            "Swedish",
            "Swiss French",
            "Swiss German",
            "Taiwan",
            "Turkish (F)",
            "Turkish (Q)",
            "Ukrainian",
            "United Kingdom",
            "US",
            "US-Dvorak for Right hand",
            "US-Dvorak for left hand",
            "US-Dvorak",
            "US-International"
    };

    // These are the language tags corresponding to the locale names
    private static final String[] localeTags = new String[]{
            "en-US", // "(Server Default)"
            "en-US", // "en"
            "en-US", // "en_US"
            "en-GB", // "en_GB"
            "en-CA", // "en_CA"
            "en-AU", // "en_AU"
            "ga-IE", // "ga_IE"
            "fr-FR", // "fr"
            "fr-FR", // "fr_FR"
            "fr-CA", // "fr_CA"
            "fr-CH", // "fr_CH"
            "de-DE", // "de"
            "de-DE", // "de_DE"
            "de-AT", // "de_AT"
            "de-CH", // "de_CH"
            "es-MX", // "es"
            "es-MX", // "es_MX"
            "es-ES", // "es_ES"
            "bg-BG", // "bg"
            "bg-BG", // "bg_BG"
            "sv-SE", // "sv"
            "sv-SE", // "sv_SE"
            "cs-CZ", // "cs"
            "cs-CZ", // "cs_CZ"
            "da-DK", // "da"
            "da-DK", // "da_DK"
            "fi-FI", // "fi"
            "fi-FI", // "fi_FI"
            "hu-HU", // "hu"
            "hu-HU", // "hu_HU"
            "it-IT", // "it"
            "it-IT", // "it_IT"
            "el-GR", // "el"
            "el-GR", // "el_GR"
            "nl-NL", // "nl"
            "nl-BE", // "nl_BE"
            "nl-NL", // "nl_NL"
            "ro-RO", // "ro"
            "ro-RO", // "ro_RO"
            "ru-RU", // "ru"
            "ru-RU", // "ru_RU"
            "hr-HR", // "hr"
            "hr-HR", // "hr_HR"
            "sk-SK", // "sk"
            "sk-SK", // "sk_SK"
            "tr-TR", // "tr"
            "tr-TR", // "tr_TR"
            "pt-PT", // "pt"
            "pt-BR", // "pt_BR"
            "pt-PT", // "pt_PT"
            "uk-UA", // "uk"
            "uk-UA", // "uk_UA"
            "be-BY", // "be"
            "be-BY", // "be_BY"
            "sl-SI", // "sl"
            "sl-SI", // "sl_SI"
            "et-EE", // "et"
            "et-EE", // "et_EE"
            "lv-LV", // "lv"
            "lv-LV", // "lv_LV"
            "pl-PL", // "pl"
            "pl-PL", // "pl_PL"
            "is-IS", // "is"
            "is-IS", // "is_IS"
            "nb-NO", // "nb"
            "nb-NO", // "nb_NO"
            "ja-JP", // "ja"
            "ja-JP", // "ja_JP"
            "ko-KR", // "ko"
            "ko-KR", // "ko_KP"
            "ko-KR", // "ko_KR"
            "zh-CN", // "zh"
            "zh-CN", // "zh_HK"
            "zh-CN", // "zh_MO"
            "zh-TW", // "zh_TW"
            "zh-CN"  // "zh_CN"
    };

    // Contains the valid locale names

    // NOTE: PLEASE PRESERVE THE ORDER FOR "localeNames", "localeTags" and "localeIds" arrays

    private static final String[] localeNames = new String[] {
            "(Server Default)",
            "en",
            "en_US",
            "en_GB",
            "en_CA",
            "en_AU",
            "ga_IE",
            "fr",
            "fr_FR",
            "fr_CA",
            "fr_CH",
            "de",
            "de_DE",
            "de_AT",
            "de_CH",
            "es",
            "es_MX",
            "es_ES",
            "bg",
            "bg_BG",
            "sv",
            "sv_SE",
            "cs",
            "cs_CZ",
            "da",
            "da_DK",
            "fi",
            "fi_FI",
            "hu",
            "hu_HU",
            "it",
            "it_IT",
            "el",
            "el_GR",
            "nl",
            "nl_BE",
            "nl_NL",
            "ro",
            "ro_RO",
            "ru",
            "ru_RU",
            "hr",
            "hr_HR",
            "sk",
            "sk_SK",
            "tr",
            "tr_TR",
            "pt",
            "pt_BR",
            "pt_PT",
            "uk",
            "uk_UA",
            "be",
            "be_BY",
            "sl",
            "sl_SI",
            "et",
            "et_EE",
            "lv",
            "lv_LV",
            "pl",
            "pl_PL",
            "is",
            "is_IS",
            "nb",
            "nb_NO",
            "ja",
            "ja_JP",
            "ko",
            "ko_KP",
            "ko_KR",
            "zh",
            "zh_HK",
            "zh_MO",
            "zh_TW",
            "zh_CN"};

    /**
     * Read by the same index as keyboardLayoutNames: the lookup loop runs to
     * keyboardLayoutNames.length and reads keyboardLayoutIds[i], so a shorter array throws
     * ArrayIndexOutOfBoundsException. Entry 0 is 0, the same value getKeyboardLayoutId returns for
     * an unknown name. Two names ("British", "United Kingdom") share 0x809.
     */
    private static final int[] keyboardLayoutIds =
            new int[]{
                    0,          //  Server Default
                    0x41C,      //  "Albanian",
                    0x423,      //  "Belarusian",
                    0x813,      //  "Belgian Dutch",
                    0x80C,      //  "Belgian French",
                    0x416,      //  "Brazilian (ABNT)",
                    0x809,      //  "British",
                    0x10402,    //  "Bulgarian (Latin)",
                    0x402,      //  "Bulgarian",
                    0x1009,     //  "Canadian English (Multilingual)",
                    0x10C0C,    //  "Canadian French (Multilingual)",
                    0xC0C,      //  "Canadian French",
                    0x41A,      //  "Croatian",
                    0x10405,    //  "Czech (QWERTY)",
                    0x405,      //  "Czech",
                    0x406,      //  "Danish",
                    0x413,      //  "Dutch",
                    0x425,      //  "Estonian",
                    0x40B,      //  "Finnish",
                    0x40C,      //  "French",
                    0x10407,    //  "German (IBM)",
                    0x407,      //  "German",
                    0x30408,    //  "Greek (220) Latin",
                    0x10408,    //  "Greek (220)",
                    0x40408,    //  "Greek (319) Latin",
                    0x20408,    //  "Greek (319)",
                    0x50408,    //  "Greek Latin",
                    0x408,      //  "Greek",
                    0x1040E,    //  "Hungarian 101-Key",
                    0x40E,      //  "Hungarian",
                    0x40F,      //  "Icelandic",
                    0x1809,     //  "Irish",
                    0x10410,    //  "Italian (142)",
                    0x410,      //  "Italian",
                    0x411,      //  "Japanese (client IME only)",
                    0xE0010411, //  "Japanese (server IME only)",
                    0xE0010411, //  "Japanese (client and server IME)",
                    0x412,      //  "Korean",
                    0x80A,      //  "Latin American",
                    0x10426,    //  "Latvian (QWERTY)",
                    0x426,      //  "Latvian",
                    0x427,      //  "Lithuanian",
                    0x414,      //  "Norwegian",
                    0x10415,    //  "Polish (214)",
                    0x415,      //  "Polish (Programmers)",
                    0x816,      //  "Portuguese",
                    0x418,      //  "Romanian",
                    0x10419,    //  "Russian (Typewriter)",
                    0x419,      //  "Russian",
                    0xC1A,      //  "Serbian (Cyrillic)",
                    0x10C1A,    //  "Serbian (Latin)",
                    0x1041B,    //  "Slovak (QWERTY)",
                    0x41B,      //  "Slovak",
                    0x424,      //  "Slovenian",
                    0x1040A,    //  "Spanish Variation",
                    0x40A,      //  "Spanish",
                    0x41D,      //  "Swedish",
                    0x100C,     //  "Swiss French",
                    0x807,      //  "Swiss German",
                    0x404,      //  "Taiwan",
                    0x1041F,    //  "Turkish (F)",
                    0x41F,      //  "Turkish (Q)",
                    0x422,      //  "Ukrainian",
                    0x809,      //  "United Kingdom",
                    0x409,      //  "US",
                    0x40409,    //  "US-Dvorak for Right hand",
                    0x30409,    //  "US-Dvorak for left hand",
                    0x10409,    //  "US-Dvorak",
                    0x20409     //  "US-International"
            };

    /**
     * getLocaleId loops over localeNames.length and reads localeIds[i], so this array must be at
     * least as long as localeNames. Several names map to one id. For example "en", "en_GB" and
     * "en_AU" all give 0x409.
     */
    private static final int[] localeIds = new int[]{
            0x409,   // "(Server Default)"
            0x409,   // "en"
            0x409,   // "en_US"
            0x409,   // "en_GB"
            0x409,   // "en_CA"
            0x409,   // "en_AU"
            0x1809,  // "ga_IE"
            0x40C,   // "fr"
            0x40C,   // "fr_FR"
            0x40C,   // "fr_CA"
            0x40C,   // "fr_CH"
            0x407,   // "de"
            0x407,   // "de_DE"
            0x407,   // "de_AT"
            0x407,   // "de_CH"
            0x80A,   // "es"
            0x80A,   // "es_MX"
            0x80A,   // "es_ES"
            0x402,   // "bg"
            0x402,   // "bg_BG"
            0x41D,   // "sv"
            0x41D,   // "sv_SE"
            0x405,   // "cs"
            0x405,   // "cs_CZ"
            0x406,   // "da"
            0x406,   // "da_DK"
            0x40B,   // "fi"
            0x40B,   // "fi_FI"
            0x40E,   // "hu"
            0x40E,   // "hu_HU"
            0x410,   // "it"
            0x410,   // "it_IT"
            0x408,   // "el"
            0x408,   // "el_GR"
            0x813,   // "nl"
            0x813,   // "nl_BE"
            0x813,   // "nl_NL"
            0x418,   // "ro"
            0x418,   // "ro_RO"
            0x419,   // "ru"
            0x419,   // "ru_RU"
            0x41A,   // "hr"
            0x41A,   // "hr_HR"
            0x41B,   // "sk"
            0x41B,   // "sk_SK"
            0x1041F, // "tr"
            0x1041F, // "tr_TR"
            0x416,   // "pt"
            0x416,   // "pt_BR"
            0x416,   // "pt_PT"
            0x422,   // "uk"
            0x422,   // "uk_UA"
            0x423,   // "be"
            0x423,   // "be_BY"
            0x424,   // "sl"
            0x424,   // "sl_SI"
            0x425,   // "et"
            0x425,   // "et_EE"
            0x426,   // "lv"
            0x426,   // "lv_LV"
            0x415,   // "pl"
            0x415,   // "pl_PL"
            0x40F,   // "is"
            0x40F,   // "is_IS"
            0x414,   // "nb"
            0x414,   // "nb_NO"
            0x411,   // "ja"
            0x411,   // "ja_JP"
            0x412,   // "ko"
            0x412,   // "ko_KP"
            0x412,   // "ko_KR"
            0x804,   // "zh"
            0x804,   // "zh_HK"
            0x804,   // "zh_MO"
            0x804,   // "zh_TW"
            0x804    // "zh_CN"
    };

    // Contains the valid IMEs
    private static final String[] imeServerNames = new String[]{
            "Japanese (server IME only)"
    };

    /**
     * Partner of keyboardTypeCodes by index. getKeyboardTypeCode starts its search at index 1, so
     * "(Default)" is never matched by name, and its code at index 0 serves only as the fallback.
     */
    private static final String[] keyboardTypeNames = new String[]{
            "(Default)",
            "IBM PC/XT or compatible keyboard",
            "101 Keyboard (Japanese)",
            "106 Keyboard (Japanese)",
            "NEC PC-9800 on PC98-NX (Japanese)",
            "NEC PC-9800 on PC98-NX 2 (Japanese)",
            "NEC PC-9800 Windows 95 and 98 (Japanese)",
            "NEC PC-9800 Windows NT (Japanese)",
            "Japanese Keyboard for 106n (Japanese)",
            "DEC LK411-JJ Keyboard (Japanese)",
            "DEC LK411-AJ Keyboard (Japanese)"
    };

    /**
     * Literals above 0x7FFFFFFF, such as 0x810F0007, are legal int hex literals in Java but are
     * stored as negative ints. Any caller that compares these codes as numbers sees them as
     * negative.
     */
    private static final int[] keyboardTypeCodes = new int[]{
            0,          //  "(Default)",
            0x000C0004, //   "IBM PC/XT or compatible keyboard",
            0x000C0007, //   "101 Keyboard (Japanese)",
            0x020C0007, //   "106 Keyboard (Japanese)",
            0x810F0007, //   "NEC PC-9800 on PC98-NX (Japanese)",
            0x820F0007, //   "NEC PC-9800 on PC98-NX 2 (Japanese)",
            0x830F0007, //   "NEC PC-9800 Windows 95 and 98 (Japanese)",
            0x840F0007, //   "NEC PC-9800 Windows NT (Japanese)",
            0x860C0007, //   "Japanese Keyboard for 106n (Japanese)",
            0x850C0007, //   "DEC LK411-JJ Keyboard (Japanese)",
            0x870C0007  //   "DEC LK411-AJ Keyboard (Japanese)"
    };

    /**
     * Searches from index 0, so the literal "(Server Default)" also matches. The first
     * case-insensitive match wins, and an unknown name falls back to 0x409. For example "FR_ca"
     * matches "fr_CA" and returns 0x40C. A null locale throws NullPointerException because
     * equalsIgnoreCase is called on it.
     */
    public static int getLocaleId(String locale) {
        int localeId = 0x409;
        for (int i = 0; i < localeNames.length; i++) {
            if (locale.equalsIgnoreCase(localeNames[i])) {
                localeId = localeIds[i];
                break;
            }
        }
        return localeId;
    }

    /**
     * Uses the same search as getLocaleId but reads localeTags, so the result is a hyphenated tag.
     * For example "pt_BR" gives "pt-BR" and "zh_HK" gives "zh-CN". An unknown or empty name gives
     * "en-US", and a null name throws NullPointerException.
     */
    public static String getLocaleTag(String locale) {
        String localeTag = "en-US";

        for (int i = 0; i < localeNames.length; i++) {
            if (locale.equalsIgnoreCase(localeNames[i])) {
                localeTag = localeTags[i];
                break;
            }
        }

        return localeTag;
    }

    /**
     * Returns the first case-insensitive match from index 1 on, otherwise code 0. For example "106
     * keyboard (japanese)" gives 0x020C0007. A null name throws NullPointerException.
     */
    public static int getKeyboardTypeCode(String keyboardTypeName) {
        int keyboardTypeCode = keyboardTypeCodes[0];
        for (int i = 1; i < keyboardTypeNames.length; i++) {
            if (keyboardTypeName.equalsIgnoreCase(keyboardTypeNames[i])) {
                keyboardTypeCode = keyboardTypeCodes[i];
                break;
            }
        }

        return keyboardTypeCode;
    }

    /**
     * Mutates json1 in place and returns that same object rather than a copy. For every key of
     * json2 its value replaces any value json1 already holds under that key. Any exception is
     * caught and logged and the method returns null. That includes the NullPointerException from a
     * null json2, and json1 may already hold some of the copied keys by then.
     */
    public static JSONObject mergeJsonObjects(JSONObject json1, JSONObject json2) {
        try {
            Iterator keys = json2.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                json1.put(key, json2.get(key));
            }
            return json1;
        } catch (Exception e) {
            Logger2.error("Util", "Exception in mergeJSONObjects : " + e.toString());
        }
        return null;
    }

    /**
     * The input is lowercased and then matched exactly, with no trimming. For example "YES" gives
     * true and "Off" gives false, but " yes" or "maybe" return defaultValue unchanged. Null input
     * also returns defaultValue.
     */
    public static final boolean parseBoolean(String s, boolean defaultValue) {
        if (s != null) {
            s = s.toLowerCase();
            if (contains(s, trueValues)) {
                defaultValue = true;
            } else if (contains(s, falseValues))
                defaultValue = false;
        }
        return defaultValue;
    }

    /**
     * Any parse failure returns defaultValue: an empty string, bad digits, or a value outside the
     * long range. For radix 16 a leading 0x or 0X is dropped only when more text follows. For
     * example "0x1F" gives 31, while "0x" alone is parsed as is, fails, and yields the default.
     */
    public static final long parseLong(String s, int radix, long defaultValue) {
        if (s != null) {
            if (radix == 16) {
                if (s.length() > 2) {
                    if (s.startsWith("0x") || s.startsWith("0X"))
                        s = s.substring(2, s.length());
                }
            }
            try {
                defaultValue = Long.parseLong(s, radix);
            } catch (Throwable ignore) {
            }
        }
        return defaultValue;
    }

    /**
     * Matches like parseBoolean but returns null for null or unrecognised input. This lets a
     * caller tell "not set" apart from an explicit false, which a default value cannot do.
     */
    public static final Boolean parseBooleanOrNull(String s) {
        if (s != null) {
            s = s.toLowerCase();
            if (contains(s, trueValues)) {
                return true;
            } else if (contains(s, falseValues)) {
                return false;
            }
        }
        return null;
    }

    /**
     * setFlags with the same value as mask changes only the FLAG_SECURE bit and leaves the
     * window's other flags alone. While the flag is set, Android treats the window content as
     * secure and blocks screenshots of it.
     */
    public static void setSecureFlag(Window device, boolean flag) {
        if (flag) {
            device.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            device.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * The flag name comes from a string resource, and Boolean.TRUE is passed to isFeatureEnabled
     * as the default argument. The result is stored in dcdmFeatureEnabled, so isDcdmFeatureEnabled
     * reflects it only after this has run.
     */
    public static void loadDcdmFeatureFlag(Context context) {
        dcdmFeatureEnabled =
                FeatureFlagManager.getInstance()
                        .isFeatureEnabled(context.getString(R.string.dcdmFeatureFlag), Boolean.TRUE);

        Logger2.info("Util", "Feature flag/LD value for DCDM : " + dcdmFeatureEnabled);
    }

    /**
     * Asks FeatureFlagManager on every call rather than caching, unlike the Dcdm flag.
     * getKeyboardLayoutId therefore sees the current value each time it needs a fallback.
     */
    private static boolean isRfAndroidImeEnabled() {
        return FeatureFlagManager.getInstance().isFeatureEnabled("rfandroid_ime", Boolean.TRUE);
    }

    /**
     * Returns the cached static value. It stays false until loadDcdmFeatureFlag has been called at
     * least once.
     */
    public static boolean isDcdmFeatureEnabled() {
        return dcdmFeatureEnabled;
    }

    /**
     * Uses exact, case-sensitive equals and stops at the first hit. A null value or an empty array
     * gives false, and a null array throws NullPointerException.
     */
    public static final boolean contains(String value, String[] values) {
        boolean result = false;
        for (int i = 0; i < values.length; i++) {
            if ((value != null) && (value.equals(values[i]))) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * The search starts at index 1, so "(Server Default)" is treated like an unknown name and
     * yields 0. A null name throws NullPointerException.
     */
    public static int getKeyboardLayoutId(String keyboardLayoutName, boolean isRi) {
        int id = 0;
        for (int i = 1; i < keyboardLayoutNames.length; i++) {
            if (keyboardLayoutName.equalsIgnoreCase(keyboardLayoutNames[i])) {
                id = keyboardLayoutIds[i];
                break;
            }
        }

        // Only a missing match reaches this fallback, and it replaces 0 with 0x409, the id listed
        // for "US", when both the rfandroid_ime flag and isRi are true. For example "Klingon" with
        // isRi true gives 0x409 when the flag is on and 0 when it is off. The flag is queried
        // before isRi is checked.
        if (id == 0) {
            if (isRfAndroidImeEnabled() && isRi) {
                id = 0x409;
            }
        }
        return id;
    }

    /**
     * The mask keeps the low 28 bits. Every table id other than the Japanese IME entries is below
     * 0x10000000 and passes through unchanged. 0xE0010411 becomes 0x00010411.
     */
    public static int getKeyboardLayoutLcid(String keyboardLayoutName, boolean isRi) {
        int id = getKeyboardLayoutId(keyboardLayoutName, isRi);
        return id & 0x000FFFFFFF;
    }

    /**
     * Written only by loadDcdmFeatureFlag and read by isDcdmFeatureEnabled. As a static boolean it
     * starts as false.
     */
    private static boolean dcdmFeatureEnabled;

    /**
     * Requires the package to have a launch intent. If getLaunchIntentForPackage returns null,
     * getComponent throws NullPointerException. makeRestartActivityTask builds an intent that
     * starts that launcher activity as the root of a new, cleared task, so the current activity
     * stack is replaced.
     */
    public static void restartApp(Context context) {
        android.content.pm.PackageManager pm = context.getPackageManager();
        String name = context.getPackageName();
        Logger2.debug("Util", "Package name:" + name);
        android.content.Intent restartIntent = pm.getLaunchIntentForPackage(name);
        android.content.ComponentName cn = restartIntent.getComponent();
        android.content.Intent mainIntent = android.content.Intent.makeRestartActivityTask(cn);
        context.startActivity(mainIntent);
    }

    /**
     * Fixed at true, so any caller branching on it always takes the supported path.
     */
    public static final boolean isSupported() {
        return true;
    }

    /**
     * Fixed at false, so callers never take a legacy branch.
     */
    public static boolean isLegacyMode() {
        return false;
    }

    /**
     * Setting bit 0x100 forces three hex digits, and the leading one is dropped to give exactly
     * two lowercase digits. For example byte 0x0A gives i = 10, then "10a", then "0a". Byte -1
     * gives i = 255, then "1ff", then "ff". The & 0xFF removes sign extension for negative bytes.
     */
    public static final String toHex(final byte b) {
        final int i = (int) b & 0xFF;
        final String hex = Integer.toString((i | 0x100), 16);
        return hex.substring(1);
    }

    /**
     * The (byte) casts are needed because Java bytes are signed and 0x81 to 0x87 lie outside the
     * byte range as int literals. Only these seven byte values map to a non-zero result, and every
     * other byte returns 0.
     */
    public static int getCodePageForByte(byte b) {
        switch (b) {
            case (byte) 0x81:
                return 0x20D01;
            case (byte) 0x82:
                return 0x20015;
            case (byte) 0x83:
                return 0x10D01;
            case (byte) 0x84:
                return 0xD01;
            case (byte) 0x85:
                return 0x20017;
            case (byte) 0x86:
                return 0x10002;
            case (byte) 0x87:
                return 0x17;
            default:
                return 0x00;
        }
    }

    /**
     * Nothing happens until the returned Runnable is run. The close happens first, then each
     * follow-up runs in array order in the finally block. Follow-ups run even when close throws,
     * including unchecked exceptions, which then propagate after them. If a follow-up throws, the
     * later ones are skipped. log is used only when close throws IOException.
     */
    public static Runnable closeThenRun(
            final Closeable resource,
            final LogHelper.Logger log,
            final Runnable... followUps) {
        return () -> {
            // Jail close to ensure followups execute
            try {
                if (resource != null) {
                    resource.close();
                }
            } catch (IOException e) {
                log.log("Failed to close - " + e.getMessage());
            } finally {
                if (followUps != null) {
                    for (Runnable r : followUps) {
                        r.run();
                    }
                }
            }
        };
    }

    /**
     * Safely closes the given InputStream
     */
    public static synchronized void closeQuietly(final InputStream stream) {
        // Only IOException is swallowed and logged with its stack trace. A null stream throws
        // NullPointerException to the caller. The method is static synchronized, so it shares the
        // HdxUtil class lock with getUserDirUrl.
        try {
            stream.close();
        } catch (IOException cause) {
            Logger2.error("Util", "Error message : " + Logger2.stackTraceOf(cause));
        }
    }

    /**
     * Compares case-insensitively against imeServerNames, which holds one entry. For example
     * "japanese (server ime only)" returns true. A null argument throws NullPointerException.
     */
    public static final boolean isJapaneseServerIme(String langBarPosition) {
        for (int i = 0; i < imeServerNames.length; i++) {
            if (langBarPosition.equalsIgnoreCase(imeServerNames[i])) {
                return true;
            }
        }
        return false;
    }

    private static String stripPort(final String address) {
        int i = address.lastIndexOf(':');
        if (i < 0) {
            return address;
        }
        return address.substring(0, i);
    }

    /**
     * A separate flag records that the URL has been computed, so a null result is cached too
     * instead of being rebuilt on every call.
     */
    private static boolean userDirUrlPending = true;
    private static URL userDirUrl = null;

    /**
     * The class lock ensures the URL is built once, and every later call returns the same value,
     * null included. The URL is "file:" joined to the user.dir property. A MalformedURLException
     * or a SecurityException from reading the property leaves it null.
     */
    public static synchronized URL getUserDirUrl() {
        if (userDirUrlPending) {
            userDirUrlPending = false;
            try {
                userDirUrl = new URL("file:" + System.getProperty("user.dir"));
            } catch (MalformedURLException | SecurityException e) {
                userDirUrl = null;
            }
        }
        return userDirUrl;
    }

    /**
     * Copies the first four address bytes and checks whether the first two are 192 and 168. The
     * (byte) casts are required because 192 and 168 become negative as signed bytes, and comparing
     * them as ints would never match. Callers pass only Inet4Address values, so four bytes are
     * always present.
     */
    private static boolean isSiteLocal192168(final InetAddress addr) {
        byte[] first2 = new byte[4];
        System.arraycopy(addr.getAddress(), 0, first2, 0, 4);
        return first2[0] == (byte) 192 && first2[1] == (byte) 168;
    }

    /**
     * Null gives false, while an empty array gives true because the loop never runs.
     */
    private static boolean isAllZero(final byte[] f) {
        if (f == null) {
            return false;
        }
        for (byte i : f) {
            if (i != 0) {
                return false;
            }
        }
        return true;
    }

    public static byte[] getDeviceIpv4Bytes() {
        byte[] first = new byte[4];
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                byte[] second = new byte[4];
                boolean useSecond = false;

                NetworkInterface intf = interfaces.nextElement();
                Enumeration<InetAddress> addrs = intf.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        if (isSiteLocal192168(addr)) {
                            useSecond = true;
                            System.arraycopy(addr.getAddress(), 0, second, 0, 4);
                        } else {
                            System.arraycopy(addr.getAddress(), 0, first, 0, 4);
                        }
                    }
                }
                // Applied once per interface. After first becomes non-zero, later 192.168
                // addresses are ignored, while later non-192.168 addresses still overwrite first.
                if (isAllZero(first) && useSecond) {
                    System.arraycopy(second, 0, first, 0, 4);
                }
            }
        } catch (SocketException e) {
            Logger2.error("Util", "Error message : " + Logger2.stackTraceOf(e));
            first = null;
        }
        return first;
    }

    /**
     * Only null or length zero count as empty. A string of spaces returns false.
     */
    public static boolean isNullOrEmpty(final String str) {
        if (str == null || str.length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Delegates to isProcessRunning with the fixed name "wfica".
     */
    public static boolean isWficaRunning(final Context context) {
        return isProcessRunning(context, "wfica");
    }

    /**
     * Builds "<package>:<name>", the form Android gives a process declared with a leading-colon
     * name. It matches that against each running process name after trimming, ignoring case. A
     * missing ActivityManager, a null process list or no match all return false.
     */
    public static boolean isProcessRunning(final Context context, final String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean serviceRunning = false;
        if (manager != null) {
            List<ActivityManager.RunningAppProcessInfo> serviceList = manager.getRunningAppProcesses();
            if (serviceList != null) {
                final String targetService = context.getPackageName() + ":" + serviceName;
                for (ActivityManager.RunningAppProcessInfo info : serviceList) {
                    if (info.processName.trim().equalsIgnoreCase(targetService)) {
                        return true;
                    }
                }
            }
        }

        return serviceRunning;
    }

    /**
     * Yields a value in 0 to Integer.MAX_VALUE - 1, because nextInt's bound is exclusive.
     */
    public static int nextRandomInt() {
        return nextRandomBounded(Integer.MAX_VALUE);
    }

    /**
     * bound must be positive, or nextInt throws IllegalArgumentException. The retry only makes
     * zero less likely. For example, with bound 1 both draws are 0 and 0 is returned.
     */
    public static int nextRandomBounded(final int bound) {
        SecureRandom prng = new SecureRandom();

        int result = prng.nextInt(bound);
        // Retry once with a fresh generator if zero was drawn
        if (result == 0) {
            result = (new SecureRandom()).nextInt(bound);
        }

        return result;
    }

    public static boolean isIpv4Address(String device) {
        device = stripPort(device);
        StringTokenizer ipSplit = new StringTokenizer(device, ".");
        try {
            for (int i = 0; i < 4; i++) {
                if (!ipSplit.hasMoreTokens()) {
                    return false;
                }
                String ipFrag = ipSplit.nextToken();
                int value = Integer.parseInt(ipFrag);
                if (value < 0 || value > 255) {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return !ipSplit.hasMoreTokens();
    }

    /**
     * Both branches give milliseconds since the epoch as a decimal string. java.time.Instant is
     * used only from API 26, where it is available.
     */
    public static String getTimestampMillis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Long.toString(Instant.now().toEpochMilli());
        } else {
            return Long.toString(new Date().getTime());
        }
    }

    /**
     * The two branches can differ in the fraction. Instant.toString omits the fraction when it is
     * zero and can print more than three digits, while the older branch always prints exactly
     * three millisecond digits.
     */
    public static String getIsoTimestamp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Instant.now().toString();
        } else {
            // The 'Z' in the pattern is literal text, so the formatter must be set to UTC.
            // Otherwise local time would be printed but labelled as UTC.
            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            df.setTimeZone(tz);
            return df.format(new Date());
        }
    }

    /**
     * Reads a boolean from an app-private preferences file. If the key was stored with a
     * non-boolean type, getBoolean throws ClassCastException.
     */
    public static boolean isPersonalProfileCwaDisabled(Context context) {
        SharedPreferences appData =
                context.getSharedPreferences("CitrixAppData", Context.MODE_PRIVATE);

        // Defaults to false when the preference is not set
        return appData.getBoolean("disableCWAOnPersonalProfile", false);
    }
}
