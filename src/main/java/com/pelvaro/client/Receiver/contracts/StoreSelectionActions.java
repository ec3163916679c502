/*
 * Declares the actions behind store selection: clearing, selecting and deselecting stores,
 * querying whether anything is selected, toggling auto-launch and launching a store.
 */
package com.pelvaro.client.Receiver.contracts;

import android.content.Context;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;

import java.util.function.Consumer;

public interface StoreSelectionActions {
    void clearSelection();

    void selectStore(IStoreRepository.StoreInput store);

    void deselectStore(IStoreRepository.StoreInput store);

    /**
     * Launching needs a Context, and the result is passed back to the given Consumer of
     * StoreInput.
     */
    void launchStore(Context context, IStoreRepository.StoreInput store, Consumer<IStoreRepository.StoreInput> callback);

    boolean hasSelection();

    void setAutoLaunch(boolean enabled);
}
