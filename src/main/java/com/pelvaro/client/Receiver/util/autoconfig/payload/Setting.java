/*
 * Holds one category of preferences from the configuration payload, with a group-wide userOverride
 * flag that SettingDeserializer copies onto each preference it keeps. The Gson names mirror the
 * keys that deserializer reads.
 */
package com.pelvaro.client.Receiver.util.autoconfig.payload;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Setting {
    @SerializedName("category")
    String category;
    @SerializedName("userOverride")
    boolean userOverride;
    /**
     * Holds only the preferences that survived parsing; dropped entries are absent.
     */
    @SerializedName("settings")
    private List<PreferenceMetaData> preferences;

    String getCategory() {
        return category;
    }

    public List<PreferenceMetaData> getPreferences() {
        return preferences;
    }

    boolean isUserOverride() {
        return userOverride;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setPreferences(List<PreferenceMetaData> preferences) {
        this.preferences = preferences;
    }

    @Override
    public String toString() {
        return "Setting{" +
                "category='" + category + '\'' +
                ", userOverride=" + userOverride +
                ", preferences=" + preferences +
                '}';
    }
}
