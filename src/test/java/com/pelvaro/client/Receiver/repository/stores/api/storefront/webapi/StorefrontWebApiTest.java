package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;

import kotlin.Triple;

// The store content that the web UI dispatches: its apps and desktops become shortcuts.
public class StorefrontWebApiTest {

    @Test
    public void resourcesAreSortedByTheirTypeAsTheAppReadsTypes() {
        Triple<ArrayList<StorefrontWebApi.StoreAppInfo>, ArrayList<StorefrontWebApi.StoreResourceInfo>, ArrayList<Object>> content =
                StorefrontWebApi.parse("{\"resources\":["
                        + "{\"id\":\"Farm.Notepad\",\"name\":\"Notepad\",\"type\":\"Citrix.MPS.Application\",\"iconurl\":\"Resources/Icon/abc-def.png\"},"
                        + "{\"id\":\"Farm.Desk\",\"name\":\"Desk\",\"type\":\"Citrix.MPS.Desktop\"},"
                        + "{\"id\":\"Doc\",\"name\":\"Doc\",\"type\":\"Citrix.MPS.Document\"}]}");
        assertEquals("Resources/Icon/abc-def.png", content.getFirst().get(0).getIconUrl());
        assertEquals("Farm.Desk", content.getSecond().get(0).getId());
        assertEquals(1, content.getThird().size());
    }
}
