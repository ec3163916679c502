/*
 * The contract a resource list screen implements so its presenter can drive it. It covers
 * resources, active sessions, busy and progress states, launches, documents, SaaS URLs, favourite
 * changes, launch errors, and a header with store name and filter type. Errors arrive through
 * ErrorListener typed on ResourceView.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.ui.ErrorListener;

import java.util.List;

public interface ResourceListView extends ErrorListener<ResourceView>
{
    void onLoggedOff();

    void showResources(List<Resource> resources);

    void showActiveSessions(Resource sessions);

    void showBusy();
    void hideBusy();

    void launchResource(Resource resource, Resource.ResourceType resourceType, long startTime);

    void openDocument(Resource resource);

    void updateResource(Resource resource, boolean isFavorite);

    void setProgressVisible(boolean inProgress);

    /**
     * added and removed tell which way the resource's favourite state changed.
     */
    void onFavoriteUpdated(Resource resource, boolean added, boolean removed);

    void onResourcesChanged();

    void openSaasAppUrl(String url);

    /**
     * The launch's transaction id is shown with the error code.
     */
    void showLaunchError(String transactionId, int errorCode);

    void showHeader(String storeName, IResourceFilter.FilterType type);
}
