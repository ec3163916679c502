package com.rsa.securidlib.android.deviceid;

/**
 * The kinds of device identifier a token may be bound to, keying TokenDeviceIdUtilities' map.
 */
public enum DeviceIdType {
    DEVID_IMEI, DEVID_ANDROID_ID, DEVID_UUID;
}
