package com.pelvaro.client.Receiver.contracts;

import android.content.Context;

import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.Resource;

/**
 * Resource view that inherits attachContext and also declares its own bindContext.
 */
public interface ResourceView extends ContextAware {
    void bindContext(Context context);

    /**
     * Updates a single resource; both flags are passed through unchanged.
     */
    void updateResource(Resource resource, boolean firstFlag, boolean secondFlag);

    boolean isFiltering();

    void showFilterMenu();

    void hideFilterMenu();

    boolean hasResources();

    void openResource(Resource resource);

    void refreshResources();

    /**
     * Turns the given filter type on or off.
     */
    void setFilter(boolean enabled, IResourceFilter.FilterType filterType);

    void applyFilter(IResourceFilter.FilterType filterType);

    void setSearchQuery(String query);

    void addResource(Resource resource);

    /**
     * Flips the given filter type from its current state.
     */
    void toggleFilter(IResourceFilter.FilterType filterType);

    void clearFilters();

    String getUserName();
}
