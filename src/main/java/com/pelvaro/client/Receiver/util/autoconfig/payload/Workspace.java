/*
 * Top-level payload object with a workspace name, a description, a useForAppConfig flag, and the
 * app settings whose android list holds Setting groups. Gson fills the fields by the serialized
 * names shown.
 */
package com.pelvaro.client.Receiver.util.autoconfig.payload;

import com.google.gson.annotations.SerializedName;

public class Workspace {
    @SerializedName("appSettings")
    private Settings settings;
    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("useForAppConfig")
    private boolean useForAppConfig;

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Package-visible, unlike the other getters, so only code in this package reads the flag.
     */
    boolean isUseForAppConfig() {
        return useForAppConfig;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSetting(Settings settings) {
        this.settings = settings;
    }

    public void setUseForAppconfig(boolean useForAppConfig) {
        this.useForAppConfig = useForAppConfig;
    }

    @Override
    public String toString() {
        return "Workspace{" +
                "settings=" + settings +
                ", useForAppConfig=" + useForAppConfig +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
