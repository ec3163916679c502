/*
 * Gson-mapped migration entry that pairs a URL with a storeFrontValidUntil value.
 * ConfigurationRecord scans a list of these and takes the first entry with a non-empty url or
 * storeFrontValidUntil.
 */
package com.pelvaro.client.Receiver.util.autoconfig.payload;

import com.google.gson.annotations.SerializedName;

public class MigrationUrlRecord {

    @SerializedName("url")
    private String url;
    /**
     * Kept as a plain string with no parsing, and read only by
     * ConfigurationRecord.getStoreFrontValid.
     */
    @SerializedName("storeFrontValidUntil")
    private String storeFrontValidUntil;

    public String getStoreFrontValidUntil() {
        return storeFrontValidUntil;
    }

    public String getUrl(){
        return url;
    }

    public void setStoreFrontValidUntil(String storeFrontValidUntil) {
        this.storeFrontValidUntil = storeFrontValidUntil;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
