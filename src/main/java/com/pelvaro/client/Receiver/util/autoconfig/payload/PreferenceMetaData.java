/*
 * Persists typed preference entries in a SQLite table and rebuilds them from it, one row per key
 * name. A numeric type code on each row picks which pair of parallel columns holds the current and
 * default value: text, integer, real, or JSON text for string sets. save writes only that pair;
 * findAll and findByName read rows back through fromCursor, which runs the pair through a per-type
 * loader into TypedValue objects. Booleans, ints and longs share the integer columns. save updates
 * the row matching the name and inserts only when none matched, so keys stay single as long as
 * writes go through it.
 */
package com.pelvaro.client.Receiver.util.autoconfig.payload;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.collection.ArraySet;

import com.pelvaro.client.Receiver.util.autoconfig.model.AutoConfigDbHelper;
import com.pelvaro.client.Receiver.util.AppLog;
import com.google.gson.Gson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import com.google.gson.annotations.SerializedName;

public class PreferenceMetaData implements BaseColumns {
    /**
     * Type codes stored in the type column; each selects the value and default columns that
     * fromCursor and save use, and a TypedValue must carry the code matching its boxed value.
     */
    public static final int STRING = 1;
    public static final int LONG = 2;
    public static final int BOOLEAN = 3;
    public static final int INT = 4;
    public static final int STRING_SET = 5;
    public static final int FLOAT = 6;

    private static final String TAG = "PreferenceMetaData";

    private static final String TABLE_NAME = "preference_metadata";
    private static final String COLUMN_PREFERENCE_KEY = "key";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_VALUE = "value";
    private static final String COLUMN_INT_VALUE = "int_value";
    private static final String COLUMN_FLOAT_VALUE = "float_value";
    private static final String COLUMN_DEFAULT_VALUE = "default_value";
    private static final String COLUMN_INT_DEFAULT_VALUE = "int_default_value";
    private static final String COLUMN_FLOAT_DEFAULT_VALUE = "float_default_value";
    private static final String COLUMN_STRING_SET_VALUE = "string_set_value";
    private static final String COLUMN_STRING_SET_DEFAULT_VALUE = "string_set_default_value";
    private static final String COLUMN_MODIFIED = "modified";
    private static final String COLUMN_USER_OVERRIDE = "user_override";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    /**
     * The key column has no UNIQUE constraint, so one row per key depends on save updating before
     * it inserts; delete logs when it finds duplicates.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY," +
                    COLUMN_PREFERENCE_KEY + " TEXT," +
                    COLUMN_TYPE + " INTEGER," +
                    COLUMN_VALUE + " TEXT," +
                    COLUMN_DEFAULT_VALUE + " TEXT," +
                    COLUMN_INT_VALUE + " INTEGER," +
                    COLUMN_INT_DEFAULT_VALUE + " INTEGER," +
                    COLUMN_FLOAT_VALUE + " REAL, " +
                    COLUMN_FLOAT_DEFAULT_VALUE + " REAL," +
                    COLUMN_STRING_SET_VALUE + " TEXT," +
                    COLUMN_STRING_SET_DEFAULT_VALUE + " TEXT," +
                    COLUMN_USER_OVERRIDE + " INTEGER," +
                    COLUMN_MODIFIED + " INTEGER," +
                    COLUMN_TIMESTAMP + " INTEGER)";

    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME;
    private static final String[] PROJECTION = {
            _ID, // The ID for the preference entry
            COLUMN_PREFERENCE_KEY, // The name for the preference entry
            COLUMN_TYPE, // The type of the preference value
            COLUMN_VALUE, // The preference value. Store preference value of string type
            COLUMN_DEFAULT_VALUE, // The default value. Store default value of string type
            COLUMN_INT_VALUE, // The preference value. Store preference value of int, long and boolean type
            COLUMN_INT_DEFAULT_VALUE, // The default value. Store default value of int, long and boolean type
            COLUMN_FLOAT_VALUE,
            COLUMN_FLOAT_DEFAULT_VALUE,
            COLUMN_STRING_SET_VALUE, // The preference value. Store preference value of string set type
            COLUMN_STRING_SET_DEFAULT_VALUE, // The default value. Store default value of string set type
            COLUMN_USER_OVERRIDE, // User override. Store user override setting.
            COLUMN_MODIFIED, // Modified. Store application config modification status.
            COLUMN_TIMESTAMP // Timestamp. Store last saved time.
    };

    /**
     * Reads a boolean from the integer columns: a stored 1 gives true and any other integer gives
     * false.
     */
    private static final BiFunction<Cursor, Integer, Boolean> BOOLEAN_LOADER = (c, idx) -> c.getInt(idx) == 1;

    /**
     * Gson fills these two fields from the JSON keys "name" and "value".
     */
    @SerializedName("name")
    String name;
    @SerializedName("value")
    String stringValue;
    /**
     * Null when the row's default column was NULL or no default was set; save then leaves the
     * default column out of the written values.
     */
    private TypedValue defaultValue;
    private boolean modified;
    private boolean userOverride;
    /**
     * Filled only from the database; save stores the current clock time instead of this field.
     */
    private long timestamp;
    TypedValue typedValue;

    /**
     * Reads every row. Because an ArraySet drops entries that equals treats as duplicates, rows
     * alike in name, flags and values collapse into one, even if their timestamps differ.
     */
    public static Set<PreferenceMetaData> findAll(AutoConfigDbHelper dbHelper) {
        Set<PreferenceMetaData> list = new ArraySet<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.query(
                TABLE_NAME,
                PROJECTION,
                null,
                null,
                null,
                null,
                null
        );

        while (c.moveToNext()) {
            list.add(fromCursor(c, dbHelper.getGson()));
        }

        c.close();
        return list;
    }

    /**
     * Returns the first row whose key matches, or null when none does; the loop breaks after one
     * row, so any further duplicates are ignored.
     */
    static public PreferenceMetaData findByName(AutoConfigDbHelper dbHelper, String prefName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sel = COLUMN_PREFERENCE_KEY + " = ?";
        String[] selectionArgs = {prefName};

        Cursor c = db.query(
                TABLE_NAME,
                PROJECTION,
                sel,
                selectionArgs,
                null,
                null,
                null
        );

        PreferenceMetaData pref = null;
        while (c.moveToNext()) {
            pref = fromCursor(c, dbHelper.getGson());
            break;
        }

        c.close();
        return pref;
    }

    /**
     * Flags are stored as integers, where only 1 reads as true. A type code outside the six
     * constants matches no case, which leaves typedValue and defaultValue null, so isInvalid
     * reports the entry as invalid.
     */
    private static PreferenceMetaData fromCursor(Cursor c, Gson gson) {
        PreferenceMetaData pref = new PreferenceMetaData();
        pref.name = c.getString(c.getColumnIndexOrThrow(COLUMN_PREFERENCE_KEY));
        pref.userOverride = c.getInt(c.getColumnIndexOrThrow(COLUMN_USER_OVERRIDE)) == 1;
        pref.modified = c.getInt(c.getColumnIndexOrThrow(COLUMN_MODIFIED)) == 1;
        pref.timestamp = c.getLong(c.getColumnIndexOrThrow(COLUMN_TIMESTAMP));
        int type = c.getInt(c.getColumnIndexOrThrow(COLUMN_TYPE));
        switch (type) {
            case STRING:
                pref.typedValue = load(c, COLUMN_VALUE, type, Cursor::getString);
                pref.defaultValue = loadDefault(c, COLUMN_DEFAULT_VALUE, type, Cursor::getString);
                break;
            case FLOAT:
                pref.typedValue = load(c, COLUMN_FLOAT_VALUE, type, Cursor::getFloat);
                pref.defaultValue = loadDefault(c, COLUMN_FLOAT_DEFAULT_VALUE, type, Cursor::getFloat);
                break;
            case BOOLEAN:
                pref.typedValue = load(c, COLUMN_INT_VALUE, type, BOOLEAN_LOADER);
                pref.defaultValue = loadDefault(c, COLUMN_INT_DEFAULT_VALUE, type, BOOLEAN_LOADER);
                break;
            case LONG:
                pref.typedValue = load(c, COLUMN_INT_VALUE, type, Cursor::getLong);
                pref.defaultValue = loadDefault(c, COLUMN_INT_DEFAULT_VALUE, type, Cursor::getLong);
                break;
            case INT:
                pref.typedValue = load(c, COLUMN_INT_VALUE, type, Cursor::getInt);
                pref.defaultValue = loadDefault(c, COLUMN_INT_DEFAULT_VALUE, type, Cursor::getInt);
                break;
            case STRING_SET:
                // A fresh loader is built for each call; it only keeps the Gson instance used to
                // parse the JSON text.
                pref.typedValue = load(c, COLUMN_STRING_SET_VALUE, type, getStringSetLoader(gson));
                pref.defaultValue = loadDefault(c, COLUMN_STRING_SET_DEFAULT_VALUE, type, getStringSetLoader(gson));
                break;
        }

        return pref;
    }

    private static BiFunction<Cursor, Integer, Set<String>> getStringSetLoader(Gson gson) {
        return new StringSetLoaderFunction(gson);
    }

    /**
     * Reads the column without a null check, so what a NULL cell yields depends on the Cursor
     * getter passed as loader.
     */
    private static <X> TypedValue<X> load(Cursor c,
                                          String valueColumnName,
                                          int type,
                                          BiFunction<Cursor, Integer, X> loader) {
        return new TypedValue<>(type, loader.apply(c, c.getColumnIndexOrThrow(valueColumnName)));
    }

    /**
     * Unlike load, a NULL column gives a null default rather than a TypedValue, which keeps "no
     * default" apart from a stored default value.
     */
    private static <X> TypedValue<X> loadDefault(Cursor c,
                                                 String valueColumnName,
                                                 int type,
                                                 BiFunction<Cursor, Integer, X> loader) {
        TypedValue<X> defaultValue;
        if (!c.isNull(c.getColumnIndexOrThrow(valueColumnName))) {
            defaultValue = load(c, valueColumnName, type, loader);
        } else {
            defaultValue = null;
        }

        return defaultValue;
    }

    /**
     * True only when exactly one row was removed. Zero rows gives false. Several rows are all
     * deleted, but the method logs a warning and still returns false.
     */
    public boolean delete(AutoConfigDbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String sel = COLUMN_PREFERENCE_KEY + " = ?";
        int count = db.delete(TABLE_NAME, sel, new String[]{name});
        if (count > 0) {
            if (count == 1) { // count must be 1
                return true;
            }

            AppLog.warn(TAG, "delete: More than one record deleted, expected 1.");
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PreferenceMetaData pref = (PreferenceMetaData) o;
        // Timestamp is left out, so a reloaded entry can equal one built in memory. name is
        // dereferenced directly here, while the other compared fields go through null-tolerant
        // checks.
        return modified == pref.modified && userOverride == pref.userOverride && name.equals(pref.name) && Objects.equals(typedValue, pref.typedValue) && Objects.equals(defaultValue, pref.defaultValue);
    }

    public TypedValue<?> getDefaultValue() {
        return defaultValue;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the same field that setTypedValue and setValue both assign.
     */
    public TypedValue getValue() {
        return typedValue;
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal preferences hash alike.
        return Objects.hash(name, modified, userOverride);
    }

    /**
     * Invalid if name is empty or typedValue is null.
     *
     * @return boolean
     */
    public boolean isInvalid() {
        // A blank name or a missing value, for example from an unknown type code, marks the entry
        // unusable.
        return TextUtils.isEmpty(name) || typedValue == null;
    }


    public boolean isModified() {
        return modified;
    }

    public boolean isUserOverride() {
        return userOverride;
    }

    /**
     * Parsing into a raw Set takes element types from the JSON, so the result holds Strings only
     * when the stored JSON was an array of strings.
     */
    private static Set<String> deSerializeStringSet(String value, Gson gson) {
        return gson.fromJson(value, Set.class);
    }

    public boolean save(AutoConfigDbHelper dbHelper) {
        boolean ret = false;

        // Without a name the row can't be matched on update, and without a typedValue there is no
        // type code to pick columns, so both cases log and return false before touching the
        // database.
        if (name == null) {
            AppLog.errorWithThrowable(TAG, "save: ", new IllegalStateException("Can't save because a null name was found: " + toString()));
            return ret;
        }
        if (typedValue == null) {
            AppLog.errorWithThrowable(TAG, "save: ", new IllegalStateException("Can't save because a null typedValue was found: " + toString()));
            return ret;
        }

        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();


        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();

        // Name
        values.put(COLUMN_PREFERENCE_KEY, name);
        // Type
        values.put(COLUMN_TYPE, typedValue.type);
        // ContentValues keeps these booleans as booleans, and they are read back as integers where
        // 1 means true.
        values.put(COLUMN_USER_OVERRIDE, userOverride);
        values.put(COLUMN_MODIFIED, modified);
        // Each save stamps the current wall-clock time in milliseconds, whatever the in-memory
        // timestamp holds.
        values.put(COLUMN_TIMESTAMP, System.currentTimeMillis());
        // Each as* call casts value to the type implied by the code, so a code that disagrees with
        // the boxed value throws ClassCastException, and a null value throws NullPointerException
        // where a primitive is returned.
        switch (typedValue.type) {
            case INT:
                values.put(COLUMN_INT_VALUE, typedValue.asInt());
                if (defaultValue != null) {
                    values.put(COLUMN_INT_DEFAULT_VALUE, defaultValue.asInt());
                }
                break;
            case FLOAT:
                values.put(COLUMN_FLOAT_VALUE, typedValue.asFloat());
                if (defaultValue != null) {
                    values.put(COLUMN_FLOAT_DEFAULT_VALUE, defaultValue.asFloat());
                }
                break;
            case STRING:
                values.put(COLUMN_VALUE, typedValue.asString());
                if (defaultValue != null) {
                    values.put(COLUMN_DEFAULT_VALUE, defaultValue.asString());
                }
                break;
            case STRING_SET:
                // String sets become Gson JSON text, matching the deserialization in
                // StringSetLoaderFunction.
                values.put(COLUMN_STRING_SET_VALUE, serializeStringSet(typedValue.asStringSet(), dbHelper.getGson()));
                if (defaultValue != null) {
                    values.put(COLUMN_STRING_SET_DEFAULT_VALUE, serializeStringSet(defaultValue.asStringSet(), dbHelper.getGson()));
                }
                break;
            case LONG:
                values.put(COLUMN_INT_VALUE, typedValue.asLong());
                if (defaultValue != null) {
                    values.put(COLUMN_INT_DEFAULT_VALUE, defaultValue.asLong());
                }
                break;
            case BOOLEAN:
                // The boolean goes into the integer column, the same column that BOOLEAN_LOADER
                // reads back with the 1-means-true rule.
                values.put(COLUMN_INT_VALUE, typedValue.asBoolean());
                if (defaultValue != null) {
                    values.put(COLUMN_INT_DEFAULT_VALUE, defaultValue.asBoolean());
                }
                break;
        }

        // Update or insert row
        // Which row to update, based on the KEY preference name
        String whereClause = COLUMN_PREFERENCE_KEY + " = ?";
        String[] whereArgs = {name};

        // An UPDATE changes only the columns in values, so when defaultValue is null here, a
        // default stored earlier under the same key stays in place. The update runs first so that
        // an existing key is rewritten rather than duplicated; insert runs only when no row
        // matched.
        if (db.update(
                TABLE_NAME,
                values,
                whereClause,
                whereArgs) > 0
        ) {
            ret = true;
        } else {
            // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
            // success.
            long newRowId = db.insert(TABLE_NAME, null, values);
            if (newRowId > 0) {
                ret = true;
            }
        }

        return ret;
    }

    public void setDefaultValue(TypedValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * This setter can only raise the flag; nothing here sets it back to false, though fromCursor
     * restores the stored value.
     */
    public void setModified() {
        modified = true;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTypedValue(TypedValue typedValue) {
        this.typedValue = typedValue;
    }

    public void setUserOverride(boolean userOverride) {
        this.userOverride = userOverride;
    }

    public void setValue(TypedValue typedValue) {
        this.typedValue = typedValue;
    }

    /**
     * Gson writes the set as a JSON array, for example a set holding "a" and "b" becomes
     * ["a","b"], with element order taken from the set's iteration.
     */
    private String serializeStringSet(Set<String> strings, Gson gson) {
        return gson.toJson(strings);
    }

    @Override
    public String toString() {
        return "PreferenceMetaData{" +
                "name='" + name + '\'' +
                ", stringValue='" + stringValue + '\'' +
                ", defaultValue='" + defaultValue + '\'' +
                ", modified=" + modified +
                ", userOverride=" + userOverride +
                ", typedValue=" + typedValue +
                '}';
    }

    /**
     * With SOURCE retention the annotation is dropped at compile time and leaves nothing in the
     * class file.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    /**
     * A loader for the string-set columns: it reads the cell as text and parses it with the Gson
     * instance it was built with.
     */
    private static class StringSetLoaderFunction implements BiFunction<Cursor, Integer, Set<String>> {
        private final Gson gson;

        StringSetLoaderFunction(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Set<String> apply(Cursor c, Integer idx) {
            return deSerializeStringSet(c.getString(idx), gson);
        }
    }

    /**
     * Pairs a type code with its boxed value. Neither field is checked against the other, so
     * callers must keep the code and the value's class in step for the as* accessors and save to
     * work.
     */
    public static class TypedValue<T> {
        public final int type;
        public final T value;

        public TypedValue(int type, T value) {
            this.type = type;
            this.value = value;
        }

        /**
         * Unboxing casts, so calling the accessor for a different type throws ClassCastException,
         * and a null value throws NullPointerException here.
         */
        public boolean asBoolean() {
            return (Boolean) value;
        }
        
        public float asFloat() {
            return (Float) value;
        }

        public int asInt() {
            return (Integer) value;
        }

        public long asLong() {
            return (Long) value;
        }

        public String asString() {
            return (String) value;
        }

        public Set<String> asStringSet() {
            return (Set<String>) value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TypedValue<?> that = (TypedValue<?>) o;
            // A null value equals only another null value.
            return type == that.type && Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, keeping equal values in the same
            // hash bucket.
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return "TypedValue{" +
                    "type=" + type +
                    ", value=" + value +
                    '}';
        }
    }
}
