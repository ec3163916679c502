/*
 * Renders one-line Handlebars templates through FormatHelper and compares the text produced. The
 * context fixes German as the language, UTC as the time zone, and optional user preferences.
 * Without preferences, the language's own separators apply. A PreferenceAccess overrides the
 * separators or the date pattern. Values that cannot be formatted fall back to a given default or
 * to the value itself.
 */
package com.pelvaro.g11n.mustache;

import static org.junit.Assert.assertEquals;

import com.github.jknack.handlebars.Handlebars;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import preferences.PreferenceAccess;

/** The format helper as a Handlebars template calls it: {{format value "name" ...}}. */
public class FormatHelperTest {

    private String render(String template, Object value, PreferenceAccess upsData) throws Exception {
        Handlebars handlebars = new Handlebars();
        handlebars.registerHelper("format", new FormatHelper());
        Map<String, Object> context = new HashMap<>();
        // Templates refer to the value as v; language, timeZone and upsData are the other keys in
        // the context.
        context.put("v", value);
        context.put("language", "de-DE");
        context.put("timeZone", "UTC");
        context.put("upsData", upsData);
        return handlebars.compileInline(template).apply(context);
    }

    @Test
    public void formatsDecimalsInTheLanguageAndTheUsersSeparators() throws Exception {
        // German groups digits with '.' and marks decimals with ','. 1234.567 at 2 places rounds
        // to 1.234,57.
        assertEquals("1.234,57", render("{{format v \"decimal\" \"2\"}}", 1234.567, null));
        // The third and fourth arguments replace the separators: '.' becomes the decimal mark and
        // the apostrophe the grouping mark.
        assertEquals("1'234.57", render("{{format v \"decimal\" \"2\"}}", 1234.567, new PreferenceAccess(null, null, ".", "'")));
    }

    @Test
    public void formatsDatesWithTheUsersPattern() throws Exception {
        // The ISO input 2024-03-05 is printed with the dd/MM/yyyy pattern from the preferences.
        assertEquals("05/03/2024", render("{{format v \"date\"}}", "2024-03-05", new PreferenceAccess("dd/MM/yyyy", null, null, null)));
    }

    @Test
    public void unformattableValueFallsBackToTheDefault() throws Exception {
        assertEquals("n/a", render("{{format v \"percentage\" \"default: n/a\"}}", "abc", null));
        // An unknown format name with no default gives back the value unchanged.
        assertEquals("abc", render("{{format v \"nosuchformat\"}}", "abc", null));
    }
}
