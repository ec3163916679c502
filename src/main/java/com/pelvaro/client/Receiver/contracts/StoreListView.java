/*
 * Declares a store list view: it shows stores and store details, reports loading and status, and
 * returns the selected store. Its ErrorListener is typed on StoreSelectionActions.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.ui.ErrorListener;

import java.util.List;

public interface StoreListView extends ErrorListener<StoreSelectionActions> {
    void showStoreDetails(IStoreRepository.StoreInput store);

    /**
     * The only query here; it returns the currently selected StoreInput.
     */
    IStoreRepository.StoreInput getSelectedStore();

    void onLoadingChanged(boolean loading);

    void showStatus(boolean success, String message);

    void showStores(List<IStoreRepository.StoreInput> stores);
}
