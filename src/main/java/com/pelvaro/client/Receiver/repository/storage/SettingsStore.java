/*
 * Contract for a per-store settings record: saved with account, version, API version and app name,
 * read back as a Hashtable, and counted.
 */
package com.pelvaro.client.Receiver.repository.storage;

import java.util.Hashtable;

/**
 * Interface for the settings store.
 *
 */

public interface SettingsStore {

    int countForStore(String storeId);

    Hashtable getSettings(String storeId);

    boolean saveSettings(String storeId, String data, String account, String version, String apiVersion, String appName);
}
