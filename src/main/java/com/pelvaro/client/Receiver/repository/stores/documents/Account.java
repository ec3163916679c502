/*
 * Holds one account's fields as plain values filled in through setters, plus a list of annotated
 * services and a map of properties. Both collections are created on first use, so they stay null
 * until the first addService or putProperty call. For an account that never got one, getServices
 * and getProperties return null, and toString checks for null before listing them.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class Account {

    /**
     * Stays null until addService is first called; getServices returns this same list, so callers
     * can change it in place.
     */
    private ArrayList<AnnotatedService> services = null;
    private String id;
    private String name;
    /**
     * Created as an ArrayMap on the first putProperty; putting a name that is already present
     * replaces its earlier value.
     */
    private Map<String, String> properties = null;
    private boolean published;
    private String contentHash;
    /**
     * Set only from a string through setUpdateType; no getter returns it, so it shows up only in
     * toString.
     */
    private AccountDocument.UpdaterTye updateType;
    private String description;

    public void putProperty(String name, String value) {
        if (properties == null) {
            properties =
                    new ArrayMap<String, String>();
        }

        properties.put(name, value);
    }

    /**
     * Returns what ArrayList.add returns, which is true on every call; adding the same service
     * twice keeps both entries.
     */
    public boolean addService(AnnotatedService as) {
        if (services == null) {
            services =
                    new ArrayList<AnnotatedService>();
        }

        return services.add(as);
    }

    public ArrayList<AnnotatedService> getServices() {
        return services;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public boolean isPublished() {
        return published;
    }

    public void setContentHash(String contentHash) {
        this.contentHash = contentHash;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public void setUpdateType(String updateType) {
        // The stored value is whatever AccountDocument.UpdaterTye.parse yields for the raw string.
        this.updateType = AccountDocument.UpdaterTye.parse(updateType);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Account{");
        sb.append("mId='").append(id).append('\'');
        sb.append(", mName='").append(name).append('\'');
        sb.append(", mIsPublished=").append(published);
        sb.append(", mContentHash=").append(contentHash);
        sb.append(", mDescription='").append(description).append('\'');
        sb.append(", mUpdateType=").append(updateType);
        // Services follow this newline directly with no separator of their own, then each property
        // goes on its own line as key:value.
        sb.append("\n");
        if (services != null) {
            for (AnnotatedService as : services) {
                sb.append(as.toString());
            }
        }
        if (properties != null) {
            Set<String> keys = properties.keySet();
            for (String key : keys) {
                sb.append(key).append(":").append(properties.get(key)).append("\n");
            }
        }
        sb.append('}');
        return sb.toString();
    }
}
