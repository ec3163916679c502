/*
 * Holds one configuration URL read from JSON by Gson, with a Builder for making instances in code.
 */
package com.pelvaro.client.Receiver.util.autoconfig.payload;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a workspace's "serviceUrls" list: the URL of a configuration record to fetch.
 */
public class ConfigurationUrl {

    /**
     * Gson fills this field from the JSON key url; a missing key leaves it null.
     */
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "ConfigurationUrl{" +
                "url='" + url + '\'' +
                '}';
    }

    public static class Builder {
        private String url;

        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * Each build call makes a new object with the builder's current url.
         */
        public ConfigurationUrl build() {
            ConfigurationUrl configurationUrl = new ConfigurationUrl();
            configurationUrl.setUrl(url);
            return configurationUrl;
        }
    }
}
