/*
 * Turns one JSON settings object into a Setting whose preferences carry typed values inferred from
 * each value's JSON shape and text. Each entry of the settings array goes through a fixed chain of
 * handlers: integer, long, decimal, string array, boolean, then plain string. The first handler
 * that accepts the value builds the preference. Entries no handler takes, or that lack a name, are
 * dropped. The group's userOverride flag is then copied onto every kept preference.
 */
package com.pelvaro.client.Receiver.util.autoconfig.payload;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingDeserializer implements JsonDeserializer<Setting> {
    private static final String TAG = "SettingDeserializer";
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    /**
     * Both patterns must match the whole text. An integer is an optional minus and digits, such as
     * -42. A decimal needs digits on both sides of one dot, so 3.5 matches but 3e2 does not.
     */
    private static final Pattern INTEGER_NUMBER = Pattern.compile("-?\\d+");
    private static final Pattern DECIMAL_NUMBER = Pattern.compile("-?\\d+\\.\\d+");

    /**
     * One handler chain is built per deserializer and reused for every entry.
     */
    private final DeserializationHandler handler = new DeserializationHandler();

    @Override
    public Setting deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        List<PreferenceMetaData> preferences = new ArrayList<>();

        Setting setting = new Setting();
        // An entry is kept only when a handler produced a preference and its name is non-empty.
        JsonArray prefArray = json.getAsJsonObject().getAsJsonArray("settings");

        Iterator<JsonElement> it = prefArray.iterator();
        while (it.hasNext()) {
            PreferenceMetaData pref = handler.parse(it.next());
            if (pref == null || pref.isInvalid()) {
                continue;
            }

            preferences.add(pref);
        }

        // Both are expected as primitive fields of the same object as the settings array.
        JsonPrimitive category = json.getAsJsonObject().getAsJsonPrimitive("category");
        JsonPrimitive userOverride = json.getAsJsonObject().getAsJsonPrimitive("userOverride");

        setting.category = category.getAsString();
        setting.userOverride = userOverride.getAsBoolean();
        // Every kept preference gets the group's flag, replacing whatever it held.
        for (PreferenceMetaData pref : preferences) {
            pref.setUserOverride(setting.isUserOverride());
        }
        setting.setPreferences(preferences);

        return setting;
    }

    /**
     * Each subclass returns a preference when it recognises the value; otherwise it calls handle
     * here, which forwards to next. The last link has a null next, so an unrecognised value yields
     * null.
     */
    abstract class BaseDeserializer {
        final BaseDeserializer next;

        BaseDeserializer(BaseDeserializer next) {
            this.next = next;
        }

        /**
         * Takes the name from the entry, and stringValue keeps the text form of the value; for
         * example, Integer 7 gives 7. A missing name stays null, which isInvalid later rejects.
         */
        PreferenceMetaData construct(JsonElement element, PreferenceMetaData.TypedValue<?> value) {
            PreferenceMetaData pref = new PreferenceMetaData();

            JsonElement nameElement = element.getAsJsonObject().get("name");
            if (nameElement != null) {
                pref.name = nameElement.getAsString();
            }
            if (value.value != null) {
                pref.stringValue = String.valueOf(value.value);
            }
            pref.typedValue = value;

            return pref;
        }
        PreferenceMetaData handle(JsonElement json) {
            if (this.next != null) {
                return next.handle(json);
            }

            return null;
        }
    }
    
    class DeserializationHandler {
        private final BaseDeserializer handler;

        /**
         * Order decides the type. Integers are tried before longs, so any value in int range
         * becomes INT, and the string handler, which takes any primitive, comes last. For example,
         * 12 becomes INT, 5000000000 becomes LONG, 2.5 becomes FLOAT, true becomes BOOLEAN, and
         * abc becomes STRING. Types come from the text, so a JSON string "12" is also INT.
         */
        DeserializationHandler() {
            handler = new IntDeserializer(
                    new LongDeserializer(
                            new FloatDeserializer(
                                    new StringSetDeserializer(
                                            new BooleanDeserializer(
                                                    new StringDeserializer(null))))));
        }

        PreferenceMetaData parse(JsonElement prefElement) {
            return handler.handle(prefElement);
        }
    }
    /**
     * Handles all preference settings with PreferenceMetaData.STRING type, i.e all text
     * preference configs.
     */
    class StringDeserializer extends BaseDeserializer {
        StringDeserializer(BaseDeserializer next) {
            super(next);
        }

        @Override
        public PreferenceMetaData handle(JsonElement json) {
            // Takes any primitive still unmatched and keeps its text.
            JsonElement value = json.getAsJsonObject().get("value");
            if (value != null && value.isJsonPrimitive()) {
                return super.construct(json,
                        new PreferenceMetaData.TypedValue<>(PreferenceMetaData.STRING, value.getAsString()));
            }

            return super.handle(json);
        }
    }

    class BooleanDeserializer extends BaseDeserializer {

        BooleanDeserializer(BaseDeserializer next) {
            super(next);
        }

        @Override
        public PreferenceMetaData handle(JsonElement json) {
            JsonElement value = json.getAsJsonObject().get("value");
            if (value != null && value.isJsonPrimitive()) {
                String stringValue = value.getAsString();
                // Accepts true or false in any letter case; any other text goes on down the chain.
                boolean isBoolean = TRUE.equalsIgnoreCase(stringValue) || FALSE.equalsIgnoreCase(stringValue);
                if (isBoolean) {
                    return super.construct(json,
                            new PreferenceMetaData.TypedValue<>(PreferenceMetaData.BOOLEAN, value.getAsBoolean()));
                }
            }

            return super.handle(json);
        }

    }

    class IntDeserializer extends BaseDeserializer {

        IntDeserializer(BaseDeserializer next) {
            super(next);
        }

        @Override
        public PreferenceMetaData handle(JsonElement json) {
            JsonElement value = json.getAsJsonObject().get("value");
            if (value != null && value.isJsonPrimitive()) {
                String stringValue = value.getAsString();
                Matcher matcher = INTEGER_NUMBER.matcher(stringValue);
                if (matcher.matches()) {
                    long l = Long.parseLong(stringValue);
                    // Values outside int range, such as 2147483648, pass on to LongDeserializer.
                    if (l <= Integer.MAX_VALUE && l >= Integer.MIN_VALUE) {
                        return super.construct(json,
                                new PreferenceMetaData.TypedValue<>(PreferenceMetaData.INT, value.getAsInt()));
                    }
                }
            }

            return super.handle(json);
        }
    }

    class LongDeserializer extends BaseDeserializer {

        LongDeserializer(BaseDeserializer next) {
            super(next);
        }

        @Override
        public PreferenceMetaData handle(JsonElement json) {
            JsonElement value = json.getAsJsonObject().get("value");
            if (value != null && value.isJsonPrimitive()) {
                String stringValue = value.getAsString();
                Matcher matcher = INTEGER_NUMBER.matcher(stringValue);
                if (matcher.matches()) {
                    long l = Long.parseLong(stringValue);
                    // IntDeserializer runs first, so only values outside int range reach this
                    // test.
                    if (l >= Integer.MAX_VALUE || l <= Integer.MIN_VALUE) {
                        return super.construct(json,
                                new PreferenceMetaData.TypedValue<>(PreferenceMetaData.LONG, value.getAsLong()));
                    }
                }
            }

            return super.handle(json);
        }

    }

    class FloatDeserializer extends BaseDeserializer {

        FloatDeserializer(BaseDeserializer next) {
            super(next);
        }

        @Override
        public PreferenceMetaData handle(JsonElement json) {
            JsonElement value = json.getAsJsonObject().get("value");
            if (value != null && value.isJsonPrimitive()) {
                String stringValue = value.getAsString();
                Matcher matcher = DECIMAL_NUMBER.matcher(stringValue);
                if (matcher.matches()) {
                    return super.construct(json,
                            new PreferenceMetaData.TypedValue<>(PreferenceMetaData.FLOAT, value.getAsFloat()));
                }
            }

            return super.handle(json);
        }

    }

    class StringSetDeserializer extends BaseDeserializer {

        StringSetDeserializer(BaseDeserializer next) {
            super(next);
        }

        @Override
        public PreferenceMetaData handle(JsonElement json) {
            JsonElement value = json.getAsJsonObject().get("value");
            // Only JSON arrays qualify, and duplicates collapse in the HashSet; for example,
            // ["a","a","b"] gives two entries. An element rejected with one of the caught
            // exceptions sends the entry on down the chain, where the remaining handlers need a
            // primitive and so yield null.
            if (value != null && value.isJsonArray()) {
                try {
                    JsonArray arr = value.getAsJsonArray();
                    Set<String> stringArr = new HashSet<>();
                    for (JsonElement element : arr) {
                        stringArr.add(element.getAsString());
                    }

                    return super.construct(json,
                            new PreferenceMetaData.TypedValue<>(PreferenceMetaData.STRING_SET, stringArr));
                } catch (ClassCastException | IllegalStateException ignored) {
                }
            }

            return super.handle(json);
        }

    }
}
