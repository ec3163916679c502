/*
 * Callback fired once its session has a USB monitor client registered.
 */
package com.pelvaro.client.module.vd.usb.monitoring.client.events;

public interface CtxUsbFeatureEnabler {

    void onUsbRedirectionFeatureEnabled();
}
