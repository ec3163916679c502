/*
 * Holds a store's url, its name and whether its web interface is enabled. Instances come from
 * Builder, and the fields are package-private so StorePolicy$$Parcelable can read and write them
 * directly.
 */
package com.pelvaro.client.Receiver.contracts;

public class StorePolicy
{
    String url;
    String name;
    boolean isWebInterfaceEnabled;

    public String getUrl() {
        return url;
    }

    public boolean isWebInterfaceEnabled()
    {
        return isWebInterfaceEnabled;

    }

    public static class Builder
    {
        public Builder(String url)
        {
            this.url = url;
        }

        private String url;
        private String name;

        public Builder setWebInterfaceEnabled(boolean webInterfaceEnabled) {
            this.webInterfaceEnabled = webInterfaceEnabled;
            return this;
        }

        private boolean webInterfaceEnabled;

        /**
         * Each call copies the builder's current values into a new object, so one builder can
         * produce several independent policies.
         */
        public StorePolicy build()
        {
            StorePolicy model = new StorePolicy();
            model.url = url;
            model.name = name;
            model.isWebInterfaceEnabled = webInterfaceEnabled;
            return model;
        }
    }

}
