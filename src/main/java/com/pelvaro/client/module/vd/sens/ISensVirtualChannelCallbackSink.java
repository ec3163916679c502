/*
 * Receives the result of a user permission prompt as a type and status pair.
 */
package com.pelvaro.client.module.vd.sens;

public interface ISensVirtualChannelCallbackSink {
    void onUserPermissions(int permissionType, int permissionStatus);
}
