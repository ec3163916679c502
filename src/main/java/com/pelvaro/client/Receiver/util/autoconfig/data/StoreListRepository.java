/*
 * Converts configuration records into discovery stores and saves them per account through the
 * StoreDataSource. It also computes, in both directions, which records have no matching store and
 * which discovery stores have no matching record. Matching compares a record's id with a store's
 * title. Records with an unparseable URL are logged and left out of any save.
 */
package com.pelvaro.client.Receiver.util.autoconfig.data;

import com.pelvaro.client.Receiver.repository.stores.DiscoveryStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Provides controller stores' storage mechanism.
 * <p>
 * The class manages the following:
 * <p>
 * <b>Fetching</b> the stores list as Receiver manages them.
 * <b>Storing</b> new record specifics in a format suitable for Receiver.
 * <b>Computing</b> diff sets between elements of the two data sets.
 *
 */
public class StoreListRepository {
    private static final String TAG = "StoreListRepository";

    private final StoreDataSource storeDataSource;
    private final Logger logger;
    private final UtilityProvider utilityProvider;

    public StoreListRepository(StoreDataSource storeDataSource, Logger logger, UtilityProvider utilityProvider) {
        this.storeDataSource = storeDataSource;
        this.logger = logger;
        this.utilityProvider = utilityProvider;
    }

    /**
     * A record whose URL cannot be parsed becomes null in asStore and is dropped here, so the
     * returned list can be shorter than the input.
     */
    private List<Store> asStore(List<ConfigurationRecord> records) {
        return records.stream()
                .map(this::asStore)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private List<String> getRecordsUrl(List<ConfigurationRecord> records) {
        return records.stream()
                .map(ConfigurationRecord::getUrl)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Returns a mutable list because the merge function in savePartialRecords appends to it; an
     * immutable single-item list would throw there.
     */
    private List<ConfigurationRecord> listOf(ConfigurationRecord record) {
        List<ConfigurationRecord> result = new ArrayList<>();
        result.add(record);
        return result;
    }

    private void logGrouping(Map<String, List<ConfigurationRecord>> groupedByEmail) {
        logger.d(TAG, "savePartialRecords: groupedByEmail: ");
        groupedByEmail.forEach((email, records) -> logger.d(TAG, String.format("  {%s: %s}", email, records)));
    }

    private int savePartialRecords(List<ConfigurationRecord> records) {
        // Records that share an email end up in one list; because the merge appends the earlier
        // list to the later one, records r1 then r2 for the same email give [r2, r1].
        Map<String, List<ConfigurationRecord>> groupedByEmail = records.stream()
                .collect(Collectors.
                        toMap(ConfigurationRecord::getEmail,
                                this::listOf,
                                (a, b) -> {
                                    b.addAll(a); // Just merge
                                    return b;
                                }));

        // A one-element array lets the lambda below update the running total.
        final int[] totalFailed = {0};
        groupedByEmail.entrySet().forEach(entry -> {
            String email = entry.getKey();
            List<ConfigurationRecord> recordsOfEmail = entry.getValue();
            // Groups whose key fails isEmail are skipped, so their records never reach addStores.
            if (utilityProvider.isEmail(email)) {
                int failedStoreImport = storeDataSource.addStores(email, asStore(recordsOfEmail));
                // A group adds its full record count only when addStores returns 0, and nothing
                // otherwise; for example, groups of 3 and 2 records whose calls return 0 and 1
                // give a total of 3.
                totalFailed[0] += (failedStoreImport == 0) ? recordsOfEmail.size() : 0;
            }
        });
        return totalFailed[0];
    }

    private Store asStore(ConfigurationRecord record) {
        try {
            // new URL throws MalformedURLException for text without a known protocol, which is
            // caught below; the record's id is passed as the third DiscoveryStore argument.
            URL resultStoreURL = new URL(record.getUrl());
            return new DiscoveryStore(record.getName(), resultStoreURL, record.getId());
        } catch (MalformedURLException e) {
            logger.e(TAG, "apply: Invalid URL: ", e);
            return null;
        }
    }

    public void deleteStores(String email, List<Store> storesToDelete) {
        storeDataSource.removeStores(email, storesToDelete);
    }

    public List<ConfigurationRecord> discoveryRecordsNotInStores(List<ConfigurationRecord> records,
                                                                 List<Store> stores) {
        // Matches each record's id against the store titles; for example, store titles {"a"} and
        // record ids a, b return only record b. Store type is not checked here.
        Set<String> storeTitles = stores.stream()
                .map(Store::getTitle)
                .collect(Collectors.toSet());
        return records.stream()
                .filter(rec -> !storeTitles.contains(rec.getId()))
                .collect(Collectors.toList());
    }

    public String getCurrentStoreUrl() {
        return storeDataSource.getCurrentStoreUrl();
    }

    public List<Store> getCurrentStores() {
        return storeDataSource.loadCurrentStores();
    }

    public void saveStores(List<ConfigurationRecord> records) {
        logger.i(TAG, "executeUseCase: Saving: " + records.size());
        int failedStores = savePartialRecords(records);
        logger.i(TAG, "executeUseCase: Saved records: " + failedStores);
    }

    public List<Store> storesNotInDiscoveryRecords(List<Store> stores, List<ConfigurationRecord> records) {
        // Only discovery-type stores are candidates, so stores of other types are never returned;
        // for example, discovery stores titled x and y with record ids {x} give [y].
        Predicate<Store> discoveryStoreFilter = (s) -> s.getStoreType() == Store.StoreType.DISCOVERY_STORE;
        Set<String> recordsId = records.stream()
                .map(ConfigurationRecord::getId)
                .collect(Collectors.toSet());
        return stores.stream()
                .filter(discoveryStoreFilter)
                .filter(store -> !recordsId.contains(store.getTitle()))
                .collect(Collectors.toList());
    }
}
