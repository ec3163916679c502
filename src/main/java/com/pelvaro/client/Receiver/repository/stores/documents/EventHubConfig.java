/*
 * Keeps one process-wide Event Hub record (URL, token, customer id, expiry). It is filled from
 * server data, copied into a shared static map, and can be persisted through a SettingsStore.
 * getInstance returns the single instance, update copies values in and then calls storeValues, and
 * saveTo writes the current fields out. clear resets only the instance fields, so the map keeps
 * its last values until storeValues runs again.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.repository.storage.SettingsStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class EventHubConfig {

    /**
     * This static table is shared by every caller, and storeValues only writes into it. It takes
     * null values, so a field that is not set (yet) is stored as null.
     */
    private static Map settings = Collections.synchronizedMap(new HashMap());
    private String url = null;
    private String token = null;
    private String customerId = null;
    private String expiry = null;

    /**
     * The holder class loads on the first call, so the instance is built lazily and only once,
     * under class initialization.
     */
    public static EventHubConfig getInstance() {
        return EventHubConfig.InstanceHolder.instance;
    }

    private EventHubConfig() { }

    public boolean saveTo(String storeName, SettingsStore settingsStore) {
        // Fields go to the store in the order url, token, expiry, customerId, then an empty
        // string; the result comes straight from the store.
        return settingsStore.saveSettings(storeName, url, token, expiry, customerId, "");
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getToken() {
        return token;
    }

    public String getUrl() { return url; }

    public void handleMessage(String message) {
    }

    public void reportError(String message) {

        DependencyFactory.getDatabaseStore().countForStore(message);
    }

    public void clear() {
        this.customerId = null;
        this.token = null;
        this.url = null;
        this.expiry = null;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public void storeValues() {

        settings.put("EventHubCustomerId", customerId);
        settings.put("EventHubToken",token);
        settings.put("EventHubUrl", url);
        settings.put("expiry",expiry);

    }

    /**
     * With fromServer true, each of the four keys must be present. A missing key makes get return
     * null, and toString then throws NullPointerException, leaving any earlier fields already
     * overwritten and storeValues skipped. With false, the current fields are copied to the map
     * unchanged.
     */
    public void update(boolean fromServer, Hashtable eventHubData) {
        if(fromServer) {
            this.setCustomerId(eventHubData.get("EventHubCustomerId").toString());
            this.setToken(eventHubData.get("EventHubToken").toString());
            this.setUrl(eventHubData.get("EventHubUrl").toString());
            this.setExpiry(eventHubData.get("expiry").toString());
        }
        this.storeValues();
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    private static class InstanceHolder {
        static final EventHubConfig instance = new EventHubConfig();
    }

}
