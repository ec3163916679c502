/*
 * Contract for keeping web content on disk per store: cached files described by a CachedFile,
 * loose ajax files addressed by name, and restoring a store's cached files.
 */
package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.documents.CachedFile;

import java.io.InputStream;

/**
 * File Web cache to store web contents.
 *
 */

public interface CachedFileStore {

    void saveFile(Store store, CachedFile cachedFileInfo, InputStream inputStream);

    String saveAjaxFile(Store store, String filename, InputStream inputStream);

    void restoreCache(Store store);

    String getAjaxFileUrl(Store store, String fileName);

    void saveFileFromString(Store store, CachedFile cachedFileInfo, String data);
}
