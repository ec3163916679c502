package com.pelvaro.client.Receiver.repository.filters;

import com.pelvaro.client.Receiver.repository.stores.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Picks the resources of a store that a list shows.
 */
public interface IResourceFilter {

    enum FilterType {
        ENABLED,
        ICA_RESOURCE,
        FAVORITE,
        DESKTOP,
        APPLICATION,
        SEARCH
    }

    /** The resources of the builder that pass this filter and its search text. */
    List<Resource> filter(ResourceFilterBuilder<?> builder);

    /**
     * Holds the resources to filter and the search text typed by the user.
     */
    class ResourceFilterBuilder<T extends Resource> {
        private final List<T> resources;
        private String searchText;

        public ResourceFilterBuilder(List<T> resources) {
            this.resources = resources == null ? new ArrayList<>() : resources;
        }

        public ResourceFilterBuilder<T> addSearchText(String text) {
            this.searchText = text;
            return this;
        }

        public ResourceFilterBuilder<T> setFilterText(String text) {
            return addSearchText(text);
        }

        /** Takes over the search text of the builder it was made from. */
        public ResourceFilterBuilder<T> apply(String source) {
            return addSearchText(source);
        }

        public String getSource() {
            return searchText;
        }

        public List<Resource> getResources() {
            return new ArrayList<>(resources);
        }

        boolean matchesText(Resource resource) {
            if (searchText == null || searchText.isEmpty()) {
                return true;
            }
            String title = resource.getTitle();
            return title != null
                    && title.toLowerCase(Locale.ROOT).contains(searchText.toLowerCase(Locale.ROOT));
        }
    }
}
