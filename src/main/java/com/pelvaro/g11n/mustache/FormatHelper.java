/*
 * Handlebars helper that formats a value by the kind named in its first parameter, such as
 * boolean, date or percentage. apply builds a fresh TemplateFormat for each call and configures it
 * from the helper options. It falls back to a default text when no format matches, formatting
 * throws or the result is empty.
 */
package com.pelvaro.g11n.mustache;

import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.Helper;
import com.github.jknack.handlebars.Options;

public class FormatHelper implements Helper<Object> {

    /**
     * Any exception falls back to the default instead of failing the render, including one from
     * configure reading the template context. An empty result is treated like a failure.
     */
    private CharSequence formatValue(Object value, TemplateFormat format, Options options) {
        if (format == null) {
            return defaultValue(options, value);
        }
        try {
            format.configure(options);
            String result = format.format(value);
            return "".equals(result)
                    ? defaultValue(options, value)
                    : result;
        } catch (Exception e) {
            return defaultValue(options, value);
        }
    }

    /**
     * The first parameter starting with "default:" wins, with following spaces stripped. Without
     * one, the raw value is used HTML-escaped, and null stays null.
     */
    private String defaultValue(Options options, Object value) {
        String defaultValue = value != null
                ? Handlebars.Utils.escapeExpression(value.toString()).toString()
                : null;
        if (options != null) {
            for (int i = 0; i < options.params.length; i++) {
                String param = options.param(i, "");
                if (param.startsWith("default:")) {
                    defaultValue = param.replaceFirst("^default:\\s*", "");
                    break;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Names are matched after trimming and are case sensitive. An unknown name or null options
     * gives null, which formatValue turns into the default. A new instance is made per call
     * because configure stores per-call state in it.
     */
    private TemplateFormat createFormat(Options options) {
        if (options == null) {
            return null;
        }
        TemplateFormat format = null;
        String name = options.param(0, "");
        if (name != null) {
            switch (name.trim()) {
                case "boolean":
                    format = new BooleanTemplateFormat();
                    break;
                case "decimal":
                    format = new DecimalTemplateFormat();
                    break;
                case "integer":
                    format = new IntegerTemplateFormat();
                    break;
                case "date":
                    format = new DateTemplateFormat();
                    break;
                case "time":
                    format = new TimeTemplateFormat();
                    break;
                case "datetime":
                    format = new DateTimeTemplateFormat();
                    break;
                case "percentage":
                    format = new PercentageTemplateFormat();
                    break;
            }
        }
        return format;
    }

    @Override
    public CharSequence apply(Object value, Options options) {
        TemplateFormat format = createFormat(options);
        // SafeString keeps Handlebars from escaping the result again; the fallback built from the
        // value is already escaped in defaultValue.
        return new Handlebars.SafeString(formatValue(value, format, options));
    }
}
