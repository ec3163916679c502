package com.pelvaro.client.Receiver.util;

import android.os.Binder;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;

/**
 * A store's record handed to another screen of the app in a Bundle (putBinder), so that the record
 * itself, not a copy, reaches it.
 */
public class SessionInfo extends Binder {
    private final IStoreRepository.StoreInput storeInput;

    public SessionInfo(IStoreRepository.StoreInput storeInput) {
        this.storeInput = storeInput;
    }

    public IStoreRepository.StoreInput getStoreInput() {
        return storeInput;
    }
}
