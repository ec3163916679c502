/*
 * Contract for the resources kept per store, each linking a local path to a server path; updating
 * and deleting take both paths and return an int.
 */
package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;

import java.util.List;

/**
 * Interface for accessing resource storage.
 *
 */

public interface ResourceStorage {

    int updateResource(Store store, String localPath, String serverPath);

    List<Resource> getResources(Store store, String entry);

    int deleteResource(Store store, String localPath, String serverPath);

}
