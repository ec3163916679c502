/*
 * Renders a value as a localized yes/no, true/false or 1/0 word. The style comes from the second
 * helper parameter and the words from the configured language tag. The value is first reduced to a
 * boolean: blank text is false, numbers are false only at zero, and other text is false only when
 * it reads false.
 */
package com.pelvaro.g11n.mustache;

import util.NumberUtil;

import java.text.FieldPosition;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BooleanTemplateFormat extends TemplateFormat {
    /**
     * Each array holds, in order, the true word, the false word, the yes word and the no word,
     * which format picks by index.
     */
    private static final Map<String, String[]> WORDS_BY_LANGUAGE = new ConcurrentHashMap<>();

    static {
        WORDS_BY_LANGUAGE.put("en", new String[]{"True", "False", "Yes", "No"});
        WORDS_BY_LANGUAGE.put("de", new String[]{"Wahr", "Falsch", "Ja", "Nein"});
        WORDS_BY_LANGUAGE.put("es", new String[]{"Verdadero", "Falso", "Sí", "No"});
        WORDS_BY_LANGUAGE.put("fr", new String[]{"Vrai", "Faux", "Oui", "Non"});
        WORDS_BY_LANGUAGE.put("ja", new String[]{"真", "偽", "はい", "いいえ"});
        WORDS_BY_LANGUAGE.put("nl", new String[]{"Waar", "Onwaar", "Ja", "Nee"});
        WORDS_BY_LANGUAGE.put("it", new String[]{"Vero", "Falso", "Sì", "No"});
        WORDS_BY_LANGUAGE.put("pt-BR", new String[]{"Verdadeiro", "Falso", "Sim", "Não"});
        WORDS_BY_LANGUAGE.put("zh-CN", new String[]{"真", "假", "是", "否"});
        WORDS_BY_LANGUAGE.put("zh-Hans", new String[]{"真", "假", "是", "否"});
        WORDS_BY_LANGUAGE.put("zh-Hans-CN", new String[]{"真", "假", "是", "否"});
    }

    /**
     * Works on the trimmed string form. Text that NumberUtil counts as numeric is false only when
     * it parses to zero. Other text is true unless it equals false in any case, so "FALSE" is
     * false and "off" is true. If parsing numeric-looking text fails, the text rule decides.
     */
    private boolean toBoolean(Object o) {
        String text = String.valueOf(o).trim();
        if (text.isEmpty()) {
            return false;
        }

        if (! NumberUtil.isNumeric(text)) {
            return ! text.equalsIgnoreCase("false");
        }

        try {
            Number value = NumberUtil.parseNumber(text);
            return value.doubleValue() != 0;
        } catch (NumberFormatException e) {
            return ! text.equalsIgnoreCase("false");
        }
    }

    /**
     * Parameter 0 is the format name, so the style is parameter 1. Only true-false and 1-0 are
     * recognised after trimming; anything else, including a missing parameter, gives yes-no.
     */
    private String getBooleanStyle() {
        if (getOptions() == null) {
            return "yes-no";
        }

        String s = "yes-no";
        if (getOptions().params.length > 1) {
            s = getOptions().param(1, "").trim();
            if (! s.equals("true-false") && ! s.equals("1-0")) {
                s = "yes-no";
            }
        }
        return s;
    }

    @Override
    public StringBuffer format(Object o, StringBuffer sb, FieldPosition pos) {
        boolean value = toBoolean(o);
        // resolveLanguage always returns a key of the map, so words is never null here.
        String[] words = WORDS_BY_LANGUAGE.get(resolveLanguage());
        final String text;
        String style = getBooleanStyle();

        switch (style) {
            case "1-0":
                text = value ? "1" : "0";
                break;
            case "true-false":
                text = value ? words[0] : words[1];
                break;
            default:
                text = value ? words[2] : words[3];
        }
        if (text != null) {
            sb.append(text);
        }
        return sb;
    }

    /**
     * Tries the exact tag, then its base language, then en; nl-BE becomes nl, and pt-PT becomes
     * en.
     */
    private String resolveLanguage() {
        String tag = getLanguageTag();
        if (tag == null) {
            return "en";
        }
        if (WORDS_BY_LANGUAGE.containsKey(tag)) {
            return tag;
        }
        String base = Locale.forLanguageTag(tag).getLanguage();
        if (WORDS_BY_LANGUAGE.containsKey(base)) {
            return base;
        }
        return "en";
    }
}
