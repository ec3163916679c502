/*
 * Acts as a single shared DocumentIndex backed by StoreDatabaseHelper. The list and count lookups
 * for a store id go straight to the matching database helper query. countDocuments instead walks a
 * store's resources and writes one database record for each application tag.
 */
package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;

import java.util.List;

public class ApplicationCache implements DocumentIndex {
    private final StoreDatabaseHelper database;


    /**
     * The holder class is only initialised on the first getInstance call, so the instance and its
     * database handle are created lazily and exactly once, which JVM class initialisation
     * guarantees even across threads.
     */
    private ApplicationCache() {
        this.database = StoreDatabaseHelper.getInstance();
    }

    private static class InstanceHolder {
        static final ApplicationCache instance = new ApplicationCache();
    }

    public static DocumentIndex getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public List<String> getDocumentNames(String paramStoreId) {
        return this.database.getFtaApps(paramStoreId);
    }

    @Override
    public int countDocuments(Store store){
        IStoreRepository mRepo = DependencyFactory.createStoreRepository();
        ((StoreFrontStore)store).getResources();
        List<Resource> data = mRepo.getResources(store);
        if (data != null && !data.isEmpty()) {
            for (Resource resource : data) {
                if(resource != null) {
                    // Only SfResource entries of APPLICATION type are considered, since only they
                    // carry tags; other resources and null entries are skipped.
                    if ((resource instanceof SfResource) && (resource.matchesType(Resource.ResourceType.APPLICATION))) {
                        List<String> tags = ((SfResource) resource).getTags();
                        if (tags != null && !tags.isEmpty()) {
                            for (String tag : tags) {
                                // One record is written per tag: store title, the launch URL text
                                // (or "" when there is none), and the tag in lower case. For
                                // example, an app with tags [Mail, mail] writes the same values
                                // twice.
                                this.database.updateRecord(store.getTitle(), resource.getLaunchUrl() != null ? resource.getLaunchUrl().toExternalForm() : "", tag.toLowerCase());
                            }
                        }
                    }
                }
            }
        }
        // The result is 0 whatever was written.
        return 0;
    }

    @Override
    public List<String> getDocumentPaths(String storeId) {
       return this.database.getPnaResources(storeId);
    }

    @Override
    public int countDocumentsInStore(String storeId) {
        // Returns the count from the database.
        return this.database.getPnaCount(storeId);
    }

    @Override
    public List<String> getDocumentIds(String storeId) {
        return this.database.getPinnedApps(storeId);
    }
}
