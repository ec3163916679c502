package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

/**
 * What the store's web page reports of the apps and desktops it shows; the store browser turns the
 * first few into launcher shortcuts.
 */
public final class StorefrontWebApi {

    private StorefrontWebApi() {
    }

    /** An app of the store page: its resource id, display name and icon address. */
    public static class StoreAppInfo {
        private final String id;
        private final String name;
        private final String iconUrl;

        public StoreAppInfo(String id, String name, String iconUrl) {
            this.id = id;
            this.name = name;
            this.iconUrl = iconUrl;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getIconUrl() {
            return iconUrl;
        }
    }

    /** A desktop of the store page: its resource id and display name. */
    public static class StoreResourceInfo {
        private final String id;
        private final String name;

        public StoreResourceInfo(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
