/*
 * Reconciles the stored store list with the store records from a discovery response: records not
 * yet stored are saved, stored entries missing from the records are deleted, and then the
 * request's sign-in record is passed on as a success response. executeUseCase takes one snapshot
 * of the current stores and computes both difference lists against it before any write. Deleting
 * needs the request's user input; when that is null the stale stores are kept and only a warning
 * is logged, but success is still reported.
 */
package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.data.StoreListRepository;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.StoreContractRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.StoreContractResponse;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;

import java.util.List;

public class StoreContractUseCase extends AutoDiscoveryServiceUseCase<StoreContractRequest> {
    private static final String TAG = "StoreContractUseCase";
    private final StoreListRepository storeListRepository;
    private final Logger logger;

    /**
     * Request shape this use case reads: the discovery records to reconcile against the stored
     * list, and the sign-in record forwarded unchanged in the response.
     */
    public interface StoreContractInput {
        List<ConfigurationRecord> getDiscoveryStoreRecords();
        ConfigurationRecord getSignInRecord();
    }

    public interface StoreContractOutput {
        ConfigurationRecord getSignInRecord();
    }

    StoreContractUseCase(StoreListRepository storeListRepository,
            Logger logger) {
        this.storeListRepository = storeListRepository;
        this.logger = logger;
    }

    private void logResults(List<ConfigurationRecord> newStores, List<Store> storesToDelete) {
        final int newDiscoveredStoresCount = newStores.size();
        final int deleteStoreCount = storesToDelete.size();
        logger.i(TAG,"executeUseCase: New discovery records count: " + newDiscoveredStoresCount);
        logger.i(TAG,"executeUseCase: Delete records count: " + deleteStoreCount);
    }

    private void success(ConfigurationRecord signInRecord) {
        getUseCaseCallback().onSuccess(new StoreContractResponse(getRequest().getExtras(), signInRecord, getRequest().getUserInput()));
    }

    @Override
    protected void executeUseCase() {
        logger.i(TAG, "executeUseCase: ");

        final StoreContractInput request = getRequest();
        // Taken once, before saveStores runs, so both differences compare against the same
        // pre-save list and a store saved below cannot end up in storesToDelete.
        final List<Store> existingStores = storeListRepository.getCurrentStores();
        final List<ConfigurationRecord> newStores = storeListRepository.discoveryRecordsNotInStores(request.getDiscoveryStoreRecords(), existingStores);
        final List<Store> storesToDelete = storeListRepository.storesNotInDiscoveryRecords(existingStores, request.getDiscoveryStoreRecords());
        logResults(newStores, storesToDelete);

        /* add new stores */
        if (!newStores.isEmpty()) {
            storeListRepository.saveStores(newStores);
        } else {
            logger.i(TAG, "executeUseCase: No new store to add.");
        }

        /* delete stores */
        if (!storesToDelete.isEmpty()) {
            // Deletion is keyed by the request's user input, so without it nothing is removed and
            // the stale stores stay.
            final String userInput = getRequest().getUserInput();
            if (userInput != null) {
                storeListRepository.deleteStores(userInput, storesToDelete);
            } else {
                logger.w(TAG, "executeUseCase: User input is null!");
            }
        } else {
            logger.i(TAG, "executeUseCase: No store to delete.");
        }

        // Reached on every path, including when deletion was skipped for lack of user input, so
        // the caller always receives the sign-in record.
        success(request.getSignInRecord());
    }
}
