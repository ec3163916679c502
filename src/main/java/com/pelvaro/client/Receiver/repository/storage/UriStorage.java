/*
 * Contract for URIs kept per store and app, with lookups of URIs by app id, mime types by store id
 * and store ids by mime type.
 */
package com.pelvaro.client.Receiver.repository.storage;

import java.util.List;

/**
 * Interface for accessing URI storage.
 *
 */

public interface UriStorage {

    List<String> getUris(String appId);

    int updateUri(String storeId, String appId);

    int insertUri(String storeId, String appId, String topId, String appUri);

    List<String> getMimeTypes(String storeId);

    List<String> getStoreIds(String mimeType);
}
