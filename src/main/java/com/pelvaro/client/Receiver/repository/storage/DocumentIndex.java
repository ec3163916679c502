/*
 * Contract for listing and counting the documents held for a store, looked up by store id except
 * countDocuments, which takes the Store itself.
 */
package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.client.Receiver.repository.stores.Store;

import java.util.List;

/**
 * Interface for the document store.
 *
 */
public interface DocumentIndex {

    List<String> getDocumentNames(String storeId);

    int countDocuments(Store store);

    List<String> getDocumentPaths(String storeId);

    int countDocumentsInStore(String storeId);

    List<String> getDocumentIds(String storeId);
}
