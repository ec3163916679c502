/*
 * Maps a JSON document with Gson, reading its "menuItems" array into a list of strings that the
 * single getter returns as stored.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Menu items configuration document.
 */
public class MenuItemsConfig {

    @Expose
    @SerializedName("menuItems")
    private List<String> menuItems;

    /**
     * Get menu items
     */
    public List<String> getMenuItems() {
        return menuItems;
    }
}
