/*
 * Supplies details about the host device: an ID whose lookup can fail, an attribute map, and the
 * device's name, model and version.
 */
package com.rsa.securidlib;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;

import java.util.HashMap;

public interface DeviceInfoProvider {

    String getDeviceId() throws DeviceIDInaccessibleException;

    HashMap getDeviceAttributes();

    String getDeviceName();

    String getDeviceModel();

    String getDeviceVersion();

}
