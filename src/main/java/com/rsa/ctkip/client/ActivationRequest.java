package com.rsa.ctkip.client;

import com.rsa.ctkip.crypto.CtKipConstants;
import com.rsa.securidlib.DeviceInfoProvider;

/**
 * The client's description of the device a token is provisioned for, sent with the ClientHello.
 */
class ActivationRequest {
    private final DeviceInfoProvider device;

    ActivationRequest(TokenImporter importer, DeviceInfoProvider device) {
        this.device = device;
    }

    private static String attribute(String name, String value) {
        if (value == null) {
            return "";
        }
        String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        return " " + name + "=\"" + escaped + "\"";
    }

    /** The device's identity and description as a TokenPlatformInfo element. */
    @Override
    public String toString() {
        String id;
        try {
            id = device.getDeviceId();
        } catch (Exception e) {
            id = null;
        }
        return "<" + CtKipConstants.tokenPlatformInfo + " xmlns=\"\""
                + attribute("DeviceId", id)
                + attribute("DeviceName", device.getDeviceName())
                + attribute("DeviceModel", device.getDeviceModel())
                + attribute("DeviceVersion", device.getDeviceVersion())
                + "/>";
    }
}
