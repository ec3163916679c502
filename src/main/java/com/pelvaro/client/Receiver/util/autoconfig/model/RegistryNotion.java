/*
 * Read-only view of a registry entry's input and store URLs.
 */
package com.pelvaro.client.Receiver.util.autoconfig.model;

public interface RegistryNotion {
    String getConfigStoreUrl();

    String getInput();

    String getMigrationStoreUrl();
}
