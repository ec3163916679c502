package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.ui.ErrorListener;

import java.util.List;

/**
 * View contract for the resource list screen. Its errors are reported through ErrorListener typed
 * on ResourceView.
 */
public interface ResourceListView extends ErrorListener<ResourceView>
{
    void showEmptyView();

    void showResources(List<Resource> resources);

    void showResource(Resource resource);

    void showLoading();
    void hideLoading();

    /**
     * startTime is passed with the resource and its type.
     */
    void showResourceDetails (Resource resource, Resource.ResourceType resourceType, long startTime);

    void launchResource(Resource resource);

    void setResourceFavorite(Resource resource, boolean isFavorite);

    void onLoadingChanged(boolean inProgress);

    void updateResourceState(Resource resource, boolean isPinned, boolean isFavorite);

    void showRefreshError();

    void showMessage(String message);

    /**
     * The progress value is reported per store URL.
     */
    void showSubscriptionStatus(String url, int progress);

    void applyFilter(String text, IResourceFilter.FilterType type);
}
