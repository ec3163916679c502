/*
 * Applies configuration metadata to the app's preferences, stores the metadata rows through the
 * database helper, and keeps a default value for each preference. updateMetadataList captures a
 * default for each name not yet stored, using two readers, and then saves the record.
 * updatePreferencesValues writes each configured value to the writers, and
 * restorePreferenceDefaults writes the stored defaults back the same way. The integer type code on
 * each TypedValue picks both the reader getter and the writer setter. The user-override methods
 * re-enable override flags on stored records inside a transaction.
 */
package com.pelvaro.client.Receiver.util.autoconfig.data;

import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.ReceiverHelper;
import com.pelvaro.client.Receiver.util.autoconfig.PreferenceAdapter;
import com.pelvaro.client.Receiver.util.autoconfig.PreferenceReader;
import com.pelvaro.client.Receiver.util.autoconfig.PreferenceWriter;
import com.pelvaro.client.Receiver.util.autoconfig.WorkspaceNonUISettings;
import com.pelvaro.client.Receiver.util.autoconfig.model.AutoConfigDbHelper;
import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData;
import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData.TypedValue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * This class is able to interact with {@link PreferenceWriter} objects.
 * <p>
 * It can utilize the two available {@link PreferenceReader} objects and multiple {@link PreferenceWriter}
 * as sources and destinations for writes.
 *
 */
public final class PreferenceDataSource {
    private static final String TAG = "PreferenceDataSource";
    /**
     * Used by restorePreferenceDefaults so that records with no captured default are skipped
     * instead of being written as null.
     */
    private static final Predicate<PreferenceMetaData> HAS_NON_NULL_DEFAULT = data -> (data.getDefaultValue() != null);

    private final List<PreferenceWriter> preferenceWriters;
    private final PreferenceReader preferenceReader;
    private final PreferenceReader alternativeDefaultsReader;
    /**
     * Names are taken once, at construction, from the keys of the non-UI settings defaults map;
     * updatePreference sends these names down a separate path that bypasses the writers.
     */
    private final java.util.Set<String> cwaNonUISettings;

    /**
     * @param preferenceWriters           List of all {@link PreferenceWriter} elements to write to.
     * @param preferenceReader            Primary {@link PreferenceReader}.
     * @param alternativeDefaultsReader Secondary {@link PreferenceReader}, used to initialize default values.
     */
    public PreferenceDataSource(List<PreferenceWriter> preferenceWriters,
                                PreferenceReader preferenceReader,
                                PreferenceReader alternativeDefaultsReader) {
        this.preferenceWriters = preferenceWriters;
        this.preferenceReader = preferenceReader;
        this.alternativeDefaultsReader = alternativeDefaultsReader;
        this.cwaNonUISettings = WorkspaceNonUISettings.Companion
                .getDefaultValForNonUISettingsMap().keySet();
    }

    /**
     * Asks the primary reader first and uses the alternative reader only when the primary lookup
     * returns null; if both return null the result is null, and setDefault then leaves the
     * metadata unchanged.
     */
    static Object findDefault(PreferenceReader preferenceReader,
                              PreferenceReader alternativeDefaultsReader,
                              Function<PreferenceReader, Object> lookupFunction) {
        Object result = lookupFunction.apply(preferenceReader);
        if (result == null) {
            result = lookupFunction.apply(alternativeDefaultsReader);
        }
        return result;
    }

    /**
     * Picks the writer method from the value's type code, for example code 3 goes to putBoolean
     * and code 6 to putFloat; any other code writes nothing and raises no error.
     */
    private void writeToSharedPreferences(PreferenceWriter writer, String name, TypedValue value) {
        switch (value.type) {
            case 3:
                writer.putBoolean(name, value.asBoolean());
                break;
            case 1:
                writer.putString(name, value.asString());
                break;
            case 4:
                writer.putInt(name, value.asInt());
                break;
            case 5:
                writer.putStringSet(name, value.asStringSet());
                break;
            case 2:
                writer.putLong(name, value.asLong());
                break;
            case 6:
                writer.putFloat(name, value.asFloat());
                break;
            default:
        }
    }

    /**
     * Sets the given preferences to `userOverride` equal to True.
     *
     * @param modifying The {@link PreferenceMetaData} whose payload needs editing.
     * @param dbHelper  The database to change them on.
     */
    void allowUserOverride(Set<PreferenceMetaData> modifying,
                           AutoConfigDbHelper dbHelper) {
        // All records are marked and saved inside one doInTransaction call, and each save uses the
        // helper passed to the lambda rather than the outer one.
        dbHelper.doInTransaction((helper) ->
                modifying.forEach(preferenceMetaData -> {
                    preferenceMetaData.setUserOverride(true);
                    preferenceMetaData.save(helper);
                }));
    }

    /**
     * Loads every stored record and re-enables user override on each one whose name is absent from
     * configuredRecords or is configured with userOverride true. Example: stored {a, b, c} and
     * configured {a: false, b: true} leads to b and c being saved with override true, while a is
     * left alone. Because toMap has no merge function, two configured records with the same name
     * throw IllegalStateException.
     */
    void allowUserOverrideOnNoLongerConfigured(Set<PreferenceMetaData> configuredRecords,
                                               AutoConfigDbHelper dbHelper) {
        Set<PreferenceMetaData> allMetaData = PreferenceMetaData.findAll(dbHelper);

        Map<String, Boolean> configured = configuredRecords.stream()
                .collect(Collectors.
                        toMap(PreferenceMetaData::getName, PreferenceMetaData::isUserOverride));

        Set<PreferenceMetaData> toSave = allMetaData.stream()
                .filter((record) ->
                        !configured.containsKey(record.getName()) || configured.get(record.getName()))
                .collect(Collectors.toSet());
        allowUserOverride(toSave, dbHelper);
    }

    /**
     * Commits the changes in all {@link PreferenceWriter} objects.
     */
    void commitAll() {
        preferenceWriters.forEach(PreferenceWriter::commit);
    }

    /**
     * Builds a lookup on the record's name using the reader getter that matches its type code,
     * mirroring writeToSharedPreferences; for an unknown code only a warning is logged and no
     * default is set.
     */
    void initializeDefaultValue(PreferenceMetaData metaData) {
        Function<PreferenceReader, Object> defaultValueMethod = null;

        switch (metaData.getValue().type) {
            case 1:
                defaultValueMethod = p -> p.getString(metaData.getName());
                break;
            case 3:
                defaultValueMethod = p -> p.getBoolean(metaData.getName());
                break;
            case 5:
                defaultValueMethod = p -> p.getStringSet(metaData.getName());
                break;
            case 4:
                defaultValueMethod = p -> p.getInt(metaData.getName());
                break;
            case 2:
                defaultValueMethod = p -> p.getLong(metaData.getName());
                break;
            case 6:
                defaultValueMethod = p -> p.getFloat(metaData.getName());
                break;
        }

        if (defaultValueMethod != null) {
            Object defaultValue = findDefault(preferenceReader,
                    alternativeDefaultsReader, defaultValueMethod);
            setDefault(metaData, defaultValue);
        } else {
            AppLog.warn(TAG, "initializeDefaultValue: Not suitable default method found!");
        }
    }

    /**
     * Writes stored defaults back through updatePreference; records without a default keep their
     * current preference value.
     */
    void restorePreferenceDefaults(Set<PreferenceMetaData> records) {
        records.stream()
                .filter(HAS_NON_NULL_DEFAULT)
                .forEach(m -> updatePreference(m, PreferenceMetaData::getDefaultValue));
    }

    /**
     * The default is wrapped with the configured value's type code, so a default set here always
     * passes the type check in updateMetadata; a null value keeps whatever default the metadata
     * already had.
     */
    void setDefault(PreferenceMetaData metaData, Object value) {
        if (value != null) {
            metaData.setDefaultValue(new TypedValue<>(metaData.getValue().type, value));
        }
    }

    void updateMetadata(AutoConfigDbHelper dbHelper, PreferenceMetaData metaData) {
        // A default whose type differs from the value's type blocks the save entirely; the
        // mismatch is only logged, so the database keeps the previously stored record.
        if (metaData.getDefaultValue() != null &&
                metaData.getDefaultValue().type != metaData.getValue().type) {
            AppLog.warn(TAG, "updatePreference: Configured value and default types mismatch!");
        } else {
            metaData.save(dbHelper);
        }
    }

    void updateMetadataList(Set<PreferenceMetaData> metadata, AutoConfigDbHelper dbHelper) {
        AppLog.info(TAG, "updateMetadataList: Count: " + metadata.size());
        metadata.forEach(metaData -> {
            // Default value is only initialized once
            PreferenceMetaData cachedMetaData = PreferenceMetaData.findByName(dbHelper, metaData.getName());
            // When no stored record exists, the name is being seen for the first time, so the
            // current reader value is captured as its default before the first save; later calls
            // skip this and do not read the readers again.
            if (cachedMetaData == null) {
                initializeDefaultValue(metaData);
            }
            AppLog.info(TAG, "updateMetaData: Updated.");
            updateMetadata(dbHelper, metaData);

        });
    }

    void updatePreference(PreferenceMetaData metaData,
                          Function<PreferenceMetaData, TypedValue> valueExtractor) {
        // Non-UI setting names never reach the writers. Of these, only genericUsbRedirection
        // (matched case-insensitively) triggers the async check and an encrypted save of its
        // boolean as a string; other names in the set are not persisted here.
        if (cwaNonUISettings.contains(metaData.getName())) {
            final TypedValue value = valueExtractor.apply(metaData);
            if(metaData.getName().equalsIgnoreCase("genericUsbRedirection")){
                ReceiverHelper.checkGenericUsbRedirectionAsync();
                ReceiverHelper.encryptAndSavePref(metaData.getName(), String.valueOf(value.asBoolean()));
            }
        } else {
            // A writer may have an adapter that renames the key and converts the value before
            // writing; each writer is committed right after its write, so every call commits once
            // per writer.
            preferenceWriters.forEach(writer -> {
                final PreferenceAdapter adapter = writer.getAdapter();
                if (adapter != null){
                    PreferenceAdapter.KeyValue translatedKeyValue =
                            adapter.translate(metaData.getName(), valueExtractor.apply(metaData));
                    writeToSharedPreferences(writer, translatedKeyValue.key, translatedKeyValue.value);
                } else {
                    writeToSharedPreferences(writer, metaData.getName(), valueExtractor.apply(metaData));
                }
                writer.commit();
            });
        }
    }

    /**
     * Writes each record's configured value rather than its default, with the same non-UI routing
     * and per-writer commit as updatePreference.
     */
    void updatePreferencesValues(Set<PreferenceMetaData> records) {
        records.forEach(m -> updatePreference(m, PreferenceMetaData::getValue));
    }
}
