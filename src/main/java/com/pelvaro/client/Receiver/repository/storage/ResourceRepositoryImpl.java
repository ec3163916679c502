/*
 * A lazily created singleton that serves resource favorites for stores, acting only when the store
 * is a PnaStore; other stores get 0, an empty list or null. Writes and id lookups are passed to
 * the StoreDatabaseHelper instance taken at construction. getResources joins the stored favorite
 * ids with the resources the PnaStore already holds.
 */
package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;

import java.util.ArrayList;
import java.util.List;

public class ResourceRepositoryImpl implements ResourceStorage {

    private final StoreDatabaseHelper database;

    /**
     * The holder class is initialized on the first call, so the instance is built once, on first
     * use, under the JVM's class-initialization locking.
     */
    public static ResourceStorage getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public int updateResource(Store store, String userName, String resourceId) {

        return (store instanceof PnaStore) ? database.updateStoreEntry(store, userName, resourceId) : 0;
    }

    /**
     * Walks the favorite ids in stored order and, for each id, takes the first fetched resource
     * with that id, marks it pinned and adds it; ids with no matching resource are dropped.
     * Example: ids [b, a] against resources [a, b, c] give [b, a], both pinned. setPinned changes
     * the store's own Resource objects.
     */
    @Override
    public List<Resource> getResources(Store store, String userName) {

        List<Resource> resources = new ArrayList<>();

        if (store instanceof PnaStore) {

            List<Resource> fetchedResources = ((PnaStore)store).getResources();

            List<String> resourceIdList = getFavoriteIds(store, userName);

            if ((resourceIdList != null) && (fetchedResources != null)) {
                for (int i = 0; i < resourceIdList.size(); i++) {

                    for (int j = 0; j < fetchedResources.size(); j++) {
                        if (fetchedResources.get(j).getResourceId().equals(resourceIdList.get(i))) {
                            Resource resource = fetchedResources.get(j);
                            resource.setPinned(true);
                            resources.add(resource);
                            break;
                        }
                    }
                }
            }
        }

        return resources;
    }

    @Override
    public int deleteResource(Store store, String userName, String resourceId) {

        return (store instanceof PnaStore) ? database.updateStoreField(store, userName, resourceId) : 0;
    }

    public List<String> getFavoriteIds(Store store, String userName) {

        return (store instanceof PnaStore) ? database.getStoreStrings(store, userName) : null;
    }

    private ResourceRepositoryImpl() {

        database = StoreDatabaseHelper.getInstance();
    }

    private static class InstanceHolder {
        final static ResourceRepositoryImpl INSTANCE = new ResourceRepositoryImpl();
    }
}
