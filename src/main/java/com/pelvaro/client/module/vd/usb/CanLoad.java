/*
 * Decides whether the USB redirection virtual driver loads for a session. The feature flag must be
 * on, and then the driver loads either when the config service is off or when that service enables
 * generic USB redirection.
 */
package com.pelvaro.client.module.vd.usb;

import android.content.Context;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import sessionservice.SessionManager;
import app.logging2.Logger2;

public class CanLoad extends BaseCanLoad {
    @Override // com.pelvaro.client.module.BaseCanLoad
    public boolean shouldLoad(PropertySource propertySource) {
        Context context = SessionManager.getInstance().getContext();
        if (!CtxUsbContext.isUsbFeatureEnabledInFeatureFlag(context)) {
            Logger2.info(CtxUsbConstants.USB_LOGGER_TAG, "Feature flag status for USB redirection is Disabled returning false");
            return false;
        } else if (!getCtxSessionInfo().getConfiguration().isConfigServiceEnabled() || CtxUsbContext.isGenericUsbRedirectionEnabled(getCtxSessionInfo().getConfiguration(), context)) {
            Logger2.info(CtxUsbConstants.USB_LOGGER_TAG, "USB Redirection is Enabled Loading USB Virtual Driver.");
            return true;
        } else {
            Logger2.info(CtxUsbConstants.USB_LOGGER_TAG, "USB Redirection is disabled in Config service Disabling USB");
            return false;
        }
    }
}
