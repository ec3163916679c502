/*
 * Provides a base for stores that have no site, gateway or session data: it answers every such
 * accessor with null, an empty string or false, and ignores every such setter. It also runs a
 * fixed filter pipeline over a caller's resources. The enabled filter runs first, then the ICA
 * resource filter, then the filter picked by the caller; each step gets a new builder that holds
 * the previous result plus the origin's source. The final list is sorted by title.
 */
package com.pelvaro.client.Receiver.repository.stores;

import com.pelvaro.client.Receiver.repository.filters.FilterCollection;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;

abstract class BaseStore extends Store {

    BaseStore(String name, URL url, String key) {
        super(name, url, key);
    }

    /**
     * Orders by String.compareTo, which is case-sensitive and compares UTF-16 code units, so
     * "Zeta" sorts before "alpha" because 'Z' (90) is less than 'a' (97); a null title on r1
     * throws NullPointerException.
     */
    private static int compareResources(Resource r1, Resource r2) {
        String title1 = r1.getTitle();
        String title2 = r2.getTitle();

        return title1.compareTo(title2);
    }

    /**
     * Sorts in place, so the list must be modifiable; a null or empty list is left as it is, and
     * the sort is stable, so resources with equal titles keep their order.
     */
    public void sortResources(List<Resource> resources) {
        if (resources != null && resources.size() > 0) {
            Collections.sort(resources, (r1, r2) -> compareResources(r1, r2));
        }
    }

    protected List<Resource> filterResources(FilterCollection filters, IResourceFilter.ResourceFilterBuilder origin,
        IResourceFilter.FilterType filterType) {
        IResourceFilter enabledFilter = filters.getFilter(IResourceFilter.FilterType.ENABLED);
        IResourceFilter icaFilter = filters.getFilter(IResourceFilter.FilterType.ICA_RESOURCE);
        // The caller's filterType picks the last stage, which runs on what the enabled and ICA
        // stages have left.
        IResourceFilter userFilter = filters.getFilter(filterType);

        // If any of the three filters is missing, the origin's resources come back unfiltered and
        // unsorted.
        if (userFilter == null || enabledFilter == null || icaFilter == null) {
            return origin.getResources();
        }

        // Each filter reads from the builder made from the previous filter's result.
        List<Resource> resources = enabledFilter.filter(origin);
        // The builder made here carries the enabled result on to the next filter.
        IResourceFilter.ResourceFilterBuilder current = new IResourceFilter.ResourceFilterBuilder<>(resources);
        // Each new builder is given the origin's source, so later stages see the same source as
        // the first.
        current.apply(origin.getSource());

        resources = icaFilter.filter(current);
        current = new IResourceFilter.ResourceFilterBuilder<>(resources);
        current.apply(origin.getSource());

        resources = userFilter.filter(current);
        // Only this path sorts; the early return above keeps the origin's order.
        sortResources(resources);

        return resources;
    }

    /**
     * Defaults for attributes this kind of store does not carry: URIs, URLs, gateways and beacons
     * are null and flags are false.
     */
    @Override
    public URI getSiteUri() {
        return null;
    }

    @Override
    public URL getSiteUrl() {
        return null;
    }

    @Override
    public boolean isSecureChannel() {
        return false;
    }

    @Override
    public boolean isEnumerated() {
        return false;
    }

    @Override
    public boolean isRequiresAuth() {
        return false;
    }

    @Override
    public boolean isAnonymousAllowed() {
        return false;
    }

    @Override
    public boolean isAggregated() {
        return false;
    }

    /**
     * The setters and clearDocument do nothing, so values passed in are dropped.
     */
    @Override
    public void setCacheEnabled(boolean isCacheEnabled) {
    }

    @Override
    public void setGateway(Gateway gateway) {
    }

    @Override
    public void clearDocument() {
    }

    @Override
    public URL getServiceUrl() {
        return null;
    }

    /**
     * Text attributes return an empty string rather than null.
     */
    @Override
    public String getPath() {
        return "";
    }

    @Override
    public String getLocation() {
        return "";
    }

    @Override
    public String getSiteName() {
        return "";
    }

    @Override
    public String getGroupName() {
        return "";
    }

    @Override
    public List<Beacon> getBeacons() {
        return null;
    }

    @Override
    public Gateway getGateway() {
        return null;
    }

    @Override
    public String getProviderId() {
        return "";
    }

    @Override
    public String getDiscoveryName() {
        return "";
    }

    /**
     * Unlike the other text getters, the session label and session name return null, so callers
     * must check for it.
     */
    @Override
    public String getSessionLabel() {
        return null;
    }

    @Override
    public List<Gateway> getGateways() {
        return null;
    }

    @Override
    public URI getRemoteUri() {
        return null;
    }

    @Override
    public String getSummary() {
        return "";
    }

    @Override
    public String getSessionName() {
        return null;
    }
}
