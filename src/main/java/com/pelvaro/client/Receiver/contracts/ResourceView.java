package com.pelvaro.client.Receiver.contracts;

import android.content.Context;

import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.Resource;

/**
 * The store browser's presenter, as its resource list view sees it.
 */
public interface ResourceView {
    void schedulePeriodicConfiguration(Context context);

    void logOffAll(Context context);

    /**
     * Updates a single resource; both flags are passed through unchanged.
     */
    void updateFavorite(Resource resource, boolean addFavorite, boolean removeFavorite);

    boolean isStoreEnabled();

    void loadActiveSessions();

    void cancelAll();

    boolean hasUserName();

    void openResource(Resource resource);

    void refreshStore();

    /**
     * Shows the resources of the given filter type, only the pinned ones when asked.
     */
    void filterResources(boolean pinned, IResourceFilter.FilterType filterType);

    void loadImages(IResourceFilter.FilterType filterType);

    void search(String query);

    void observeResource(Resource resource);

    /**
     * Shows the resources of the given filter type as the favourites change.
     */
    void observeFavorites(IResourceFilter.FilterType filterType);

    void reloadStore();

    String getUserName();
}
