/*
 * Gson-mapped record for one configuration store. It holds a URL with optional migration entries,
 * a workspace with settings, a settings channel, and an email, id and name. postProcess rejects a
 * record that has no URL name and fills in a missing name and id from that URL. Equality and
 * hashing depend only on the URL name. The Builder makes records from plain strings. The migration
 * getters scan the URL's migration list and return the first entry whose field is not empty.
 */
package com.pelvaro.client.Receiver.util.autoconfig.payload;

import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.PostProcessable;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.LocalConfigurationStore;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

import java.util.List;
import java.util.Objects;

import com.google.gson.annotations.SerializedName;

public class ConfigurationRecord implements PostProcessable<ConfigurationRecord>, LocalConfigurationStore {

    @SerializedName("workspace")
    private Workspace workspace;
    @SerializedName("url")
    public Url url;

    @SerializedName("settingsChannel")
    public SettingChannel settingChannel;

    /**
     * These fields have no SerializedName, so Gson matches them by field name.
     */
    private String email;
    private String id;
    private String name;

    public String getEmail() {
        return email;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getUrl() {
        // Requires url to be set. A record that passed postProcess always has a non-empty url
        // name.
        return url.name;
    }

    /**
     * Returns null when either the workspace or its settings are missing. Otherwise it returns the
     * Android-specific settings list.
     */
    public List<Setting> getSettings() {
        return workspace != null && workspace.getSettings() != null ?
                workspace.getSettings().getAndroidSettings() : null;
    }

    /**
     * Walks the migration list in order and returns the first non-empty storeFrontValidUntil. For
     * entries with values "", "A" and "B", the result is "A". It returns "" when there is no list,
     * the list is empty, or every value is empty.
     */
    public String getStoreFrontValid() {
        String storeFrontValid = "";

        if (isUrlNotNull()) {
            for (int x = 0; x < url.getMigrationUrlList().size(); x++) {
                if (!url.getMigrationUrlList().get(x).getStoreFrontValidUntil().isEmpty()) {
                    storeFrontValid = url.getMigrationUrlList().get(x).getStoreFrontValidUntil();
                    break;
                }
            }
        }
        return storeFrontValid;
    }

    /**
     * Works the same way as getStoreFrontValid, but over each entry's url. It returns the first
     * non-empty one, or "" when none is found.
     */
    public String getMigrationUrl() {
        String migrationUrl = "";

        if (isUrlNotNull()) {
            for (int x = 0; x < url.getMigrationUrlList().size(); x++) {
                if (!url.getMigrationUrlList().get(x).getUrl().isEmpty()) {
                    migrationUrl = url.getMigrationUrlList().get(x).getUrl();
                    break;
                }
            }
        }
        return migrationUrl;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTestUrl(Url url) {
        this.url = url;
    }

    public void setWorkspace(Workspace workspace) {
        this.workspace = workspace;
    }

    @Override
    public String toString() {
        return "ConfigurationRecord{" +
                "workspace=" + workspace +
                ", url=" + url +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    /**
     * Runs after parsing. Returning null signals that this record cannot be used because it has no
     * URL name, and the error is logged.
     */
    @Override
    public ConfigurationRecord postProcess(UtilityProvider provider, Logger logger) {
        if (url == null || url.name == null || url.name.isEmpty()) {
            logger.e("ConfigurationRecord",
                    "postProcess", new IllegalStateException("Configuration Record can't have a null URL!"));
            return null;
        }
        // When the name is missing, it is derived by Base64-encoding the URL name through the
        // provider. This runs before the id check, so the id fallback below always gets a name to
        // copy.
        if ((name == null || name.isEmpty())) {
            this.name = provider.b64encode(url.name);
        }
        // A missing id takes the name. For a record with only a URL, the id therefore equals the
        // encoded URL.
        if (id == null || id.isEmpty()) {
            id = name;
        }
        return this;
    }

    /**
     * True only when a workspace exists and marks itself for app configuration.
     */
    public boolean isConfigStore() {
        return workspace != null && workspace.isUseForAppConfig();
    }

    /**
     * True only when the URL has a migration list with at least one entry. Both migration getters
     * check this before indexing into the list.
     */
    public boolean isUrlNotNull() {
        return (url != null &&
                url.getMigrationUrlList() != null &&
                url.getMigrationUrlList().size() > 0);
    }

    /**
     * Two Url objects are equal when their names are equal. The migration list is ignored by
     * equals and hashCode.
     */
    public static class Url {
        @SerializedName("name")
        String name;
        @SerializedName("migrationUrl")
        private List<MigrationUrlRecord> migrationUrl = null;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Url url = (Url) o;
            return java.util.Objects.equals(name, url.name);
        }

        public List<MigrationUrlRecord> getMigrationUrlList() {
            return migrationUrl;
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(name);
        }

        public void setMigrationUrlList(List<MigrationUrlRecord> migrationUrl) {
            this.migrationUrl = migrationUrl;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "Url{" +
                    "name='" + name + '\'' +
                    '}';
        }
    }

    /**
     * Records are compared only by Url, which means by URL name. Two records with the same URL are
     * equal even when their id, name or workspace differ, and hashCode follows the same rule. The
     * code calls url.equals, so it needs url to be set on this record.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConfigurationRecord that = (ConfigurationRecord) o;
        return url.equals(that.url);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(url);
    }

    /**
     * Builds a record with only id, name and URL name. The workspace and migration list stay null,
     * so isUrlNotNull is false and getSettings returns null until setters are called.
     */
    public static class Builder {
        private String id;
        private String name;
        private String url;

        public ConfigurationRecord build() {
            ConfigurationRecord record = new ConfigurationRecord();
            record.setId(id);
            record.setName(name);
            Url recordUrl = new Url();
            // The plain string becomes the name of a new Url, which is the value that equals,
            // hashCode and postProcess use.
            recordUrl.name = url;
            record.url = recordUrl;
            return record;
        }

        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }
    }

    public static class SettingChannel {

        @SerializedName("channelName")
        public String name;
    }

}
