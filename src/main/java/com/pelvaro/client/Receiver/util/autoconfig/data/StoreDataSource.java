package com.pelvaro.client.Receiver.util.autoconfig.data;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationUrl;

import java.util.List;

/**
 * Storage for the receiver's stores, used by StoreListRepository.
 */
public interface StoreDataSource {
    /**
     * Adds the given element to the list of managed configurations.
     *
     * @param email  Account identifier.
     * @param stores List of stores to add.
     */
    int addStores(String email, List<Store> stores);

    /**
     * Gets the current store of the receiver, as URL.
     *
     * @return The current store URL string.
     */
    String getCurrentStoreUrl();

    /**
     * Obtains a list of all store configurations.
     *
     * @return List of {@link ConfigurationUrl} objects used in configurations.
     */
    List<ConfigurationUrl> getLocalConfigurationReferences();

    /**
     * Loads the stores currently in the receiver.
     *
     * @return All currently loaded stores.
     */
    List<Store> loadCurrentStores();

    /**
     * Removes the given store from the managed config list.
     *
     * @param email   Account identifier.
     * @param stores  List of all stores to delete.
     */
    void removeStores(String email, List<Store> stores);
}
