package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.pelvaro.client.Receiver.repository.stores.Resource;

import java.util.ArrayList;

import kotlin.Triple;

/**
 * The store content that the store's web UI dispatches to the app (dispatchEventToNative2): a JSON
 * object whose "resources" each carry an id, a name, an icon URL and a type, under the lowercase
 * keys of the web UI's resources (ResourceJsonParser). The type is read as the app reads resource
 * types (Resource.ResourceType): apps and desktops become the app's shortcuts; resources of other
 * types are handed on as their JSON objects.
 */
public final class StorefrontWebApi {

    private StorefrontWebApi() {
    }

    public static Triple<ArrayList<StoreAppInfo>, ArrayList<StoreResourceInfo>, ArrayList<Object>> parse(String content) {
        Gson gson = new Gson();
        ArrayList<StoreAppInfo> apps = new ArrayList<>();
        ArrayList<StoreResourceInfo> desktops = new ArrayList<>();
        ArrayList<Object> others = new ArrayList<>();
        JsonArray resources = JsonParser.parseString(content).getAsJsonObject().getAsJsonArray("resources");
        if (resources != null) {
            for (JsonElement element : resources) {
                JsonObject resource = element.getAsJsonObject();
                String type = resource.has("type") ? resource.get("type").getAsString() : "";
                Resource.ResourceType kind = Resource.ResourceType.fromString(type);
                if (kind == Resource.ResourceType.APPLICATION) {
                    apps.add(gson.fromJson(resource, StoreAppInfo.class));
                } else if (kind == Resource.ResourceType.DESKTOP) {
                    desktops.add(gson.fromJson(resource, StoreResourceInfo.class));
                } else {
                    others.add(resource);
                }
            }
        }
        return new Triple<>(apps, desktops, others);
    }

    /** A desktop of the store. */
    public static class StoreResourceInfo {
        @SerializedName("id")
        private String id;
        @SerializedName("name")
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /** An app of the store, with its icon. */
    public static class StoreAppInfo extends StoreResourceInfo {
        @SerializedName("iconurl")
        private String iconUrl;

        public String getIconUrl() {
            return iconUrl;
        }
    }
}
