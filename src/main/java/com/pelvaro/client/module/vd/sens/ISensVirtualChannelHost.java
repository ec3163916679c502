/*
 * Declares what a sensor channel host does for the user: it prompts for permissions by request
 * type and mask, asks for GPS or networks to be enabled, and registers the sink that receives
 * permission results.
 */
package com.pelvaro.client.module.vd.sens;

import android.content.Context;

import com.pelvaro.hdx.client.session.SessionConfig;

public interface ISensVirtualChannelHost {
    void alertUserForRequiredPermissions(int requestType, int permissionMask, SessionConfig config, Context context);

    void alertUserToEnableGpsSettings();

    void alertUserToEnableNetworks();

    void nonCSTFlow();

    void setSensVirtualChannelCallbackSink(ISensVirtualChannelCallbackSink callbackSink);
}
