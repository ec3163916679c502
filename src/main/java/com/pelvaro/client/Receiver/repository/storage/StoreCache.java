/*
 * A process-wide singleton that holds the last store list passed to replaceAll. getItems returns
 * that same live list, so callers see later replacements and can change its contents.
 */
package com.pelvaro.client.Receiver.repository.storage;

import java.util.ArrayList;
import java.util.List;

public class StoreCache {

    private List<IStoreRepository.StoreInput> storedItems = new ArrayList<>();

    private static class InstanceHolder {
        final static StoreCache INSTANCE = new StoreCache();
    }

    public static StoreCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void replaceAll(List<IStoreRepository.StoreInput> storeList) {
        storedItems.clear();
        storedItems.addAll(storeList);
    }

    public List<IStoreRepository.StoreInput> getItems() {
        return storedItems;
    }
}
