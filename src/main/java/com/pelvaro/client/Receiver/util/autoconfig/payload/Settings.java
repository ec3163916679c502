/*
 * Wraps the list of Setting groups found under the android key of an app settings object;
 * getAndroidSettings is visible only within this package.
 */
package com.pelvaro.client.Receiver.util.autoconfig.payload;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Settings {
    @SerializedName("android")
    private List<Setting> androidSettings;

    List<Setting> getAndroidSettings() {
        return androidSettings;
    }

    public void setAndroidSettings(List<Setting> androidSettings) {
        this.androidSettings = androidSettings;
    }

    @Override
    public String toString() {
        return "Settings{" +
                "androidSettings=" + androidSettings +
                '}';
    }
}
