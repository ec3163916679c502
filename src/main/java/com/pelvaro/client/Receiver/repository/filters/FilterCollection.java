package com.pelvaro.client.Receiver.repository.filters;

import com.pelvaro.client.Receiver.repository.stores.Resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * One filter for each FilterType: a resource passes when it matches the type and the search text.
 */
public class FilterCollection {

    private final Map<IResourceFilter.FilterType, IResourceFilter> filters =
            new EnumMap<>(IResourceFilter.FilterType.class);

    public FilterCollection() {
        for (IResourceFilter.FilterType type : IResourceFilter.FilterType.values()) {
            filters.put(type, builder -> {
                List<Resource> result = new ArrayList<>();
                for (Resource resource : builder.getResources()) {
                    if (resource != null && matches(type, resource) && builder.matchesText(resource)) {
                        result.add(resource);
                    }
                }
                return result;
            });
        }
    }

    private static boolean matches(IResourceFilter.FilterType type, Resource resource) {
        switch (type) {
            case FAVORITE:
                // The user's marks (subscriptions); isFavourite() holds the document's <enabled>.
                return resource.isPinned();
            case DESKTOP:
                return resource.matchesType(Resource.ResourceType.DESKTOP);
            case APPLICATION:
                return resource.matchesType(Resource.ResourceType.APPLICATION);
            case ICA_RESOURCE:
                // A resource that names no client type is taken as an ICA one.
                return resource.supportsClientType(Resource.ClientType.ICA)
                        || !resource.supportsClientType(Resource.ClientType.ANDROID)
                        && !resource.supportsClientType(Resource.ClientType.CONTENT)
                        && !resource.supportsClientType(Resource.ClientType.UNKOWN);
            default:
                return true;
        }
    }

    public IResourceFilter getFilter(IResourceFilter.FilterType type) {
        return filters.get(type);
    }
}
