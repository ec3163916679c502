/*
 * Declares a store detail view that selects, opens, refreshes, filters and reports on stores, with
 * its ErrorListener typed on StoreSelectionActions.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.ui.ErrorListener;

public interface StoreDetailView extends ErrorListener<StoreSelectionActions> {
    void selectStoreByUrl(String url);

    void showStoreError(String message);

    /**
     * Receives the store as an IStoreRepository.StoreInput, which is the same type StoreListView
     * works with.
     */
    void openStore(IStoreRepository.StoreInput store);

    void refreshStores();

    void showEmptyStores();

    void filterStores(String query);
}
