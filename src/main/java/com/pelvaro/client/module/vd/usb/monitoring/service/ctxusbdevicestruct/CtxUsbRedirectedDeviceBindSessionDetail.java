/*
 * Wraps a concurrent map from session id to binder info and hands it out directly, so callers add
 * and remove entries on the shared map.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct;

import java.util.concurrent.ConcurrentHashMap;

public class CtxUsbRedirectedDeviceBindSessionDetail {
    private ConcurrentHashMap<String, CtxUsbRedirectedDeviceBinderInfo> sessionToBinderMap;

    public CtxUsbRedirectedDeviceBindSessionDetail() {
        sessionToBinderMap = new ConcurrentHashMap<>();
    }

    public ConcurrentHashMap<String, CtxUsbRedirectedDeviceBinderInfo> getSessionToBinderMap() {
        return sessionToBinderMap;
    }
}
