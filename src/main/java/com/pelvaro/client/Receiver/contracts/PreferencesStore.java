/*
 * Declares typed settings access keyed by PreferencesContract.SettingType. It has long, int,
 * boolean, string and enum variants, along with clearing, marking a key as modified and observing
 * a string set through a Consumer. Of these types, only the int and enum variants lack a matching
 * getter or setter here.
 */
package com.pelvaro.client.Receiver.contracts;

import java.util.Set;
import java.util.function.Consumer;

public interface PreferencesStore {
    long getLongSetting(PreferencesContract.SettingType settingType);

    <T extends Enum<T>> void setEnumSetting(PreferencesContract.SettingType settingType, Enum<T> value);

    void clearPreferences();

    void setLongSetting(PreferencesContract.SettingType settingType, long value);

    int getIntSetting(PreferencesContract.SettingType settingType);

    void setBooleanSetting(PreferencesContract.SettingType settingType, boolean value);

    void setStringSetting(PreferencesContract.SettingType settingType, String value);

    boolean getBooleanSetting(PreferencesContract.SettingType settingType);

    String getStringSetting(PreferencesContract.SettingType settingType);

    /**
     * The consumer receives a whole Set<String> rather than single keys.
     */
    void observeStringSet(Consumer<Set<String>> consumer);

    /**
     * Takes a raw String key instead of a SettingType, unlike the typed accessors.
     */
    void markPreferenceAsModified(String key);
}
