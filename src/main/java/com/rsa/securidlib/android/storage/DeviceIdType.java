package com.rsa.securidlib.android.storage;

/**
 * The types of device ID that may be used to bind a token to a device.
 */
public enum DeviceIdType {
    /**
     * Constant names are kept as they stand, since their names may be stored or compared.
     */
    IMEI, AltIMEI, MAC;
}
