/*
 * Keeps a static map from platform name to implementation class. initializeRegistry fills it and
 * tryResolveUsbImplInstance looks names up, so initialization must run first. Both names map to
 * CtxUsb itself.
 */
package com.pelvaro.client.module.vd.usb.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a platform name ("android", "chrome") to the USB implementation class CtxUsbContext
 * instantiates for it.
 */
public final class CtxImplRegistry {
    private static final Map<String, Class<? extends CtxUsb>> USB_IMPLS = new HashMap<>();

    private CtxImplRegistry() {
    }

    /**
     * Calling it again just overwrites the same two entries.
     */
    public static synchronized void initializeRegistry() {
        USB_IMPLS.put("android", CtxUsb.class);
        USB_IMPLS.put("chrome", CtxUsb.class);
    }

    public static synchronized Class<? extends CtxUsb> tryResolveUsbImplInstance(String platform) {
        Class<? extends CtxUsb> impl = USB_IMPLS.get(platform);
        // An unknown name, or any name before initializeRegistry has run, throws instead of
        // returning null.
        if (impl == null) {
            throw new IllegalStateException("No USB implementation registered for " + platform);
        }
        return impl;
    }
}
