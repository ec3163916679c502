package com.rsa.securidlib.android.device;

import android.content.Context;
import android.os.Build;

import com.rsa.securidlib.DeviceInfoProvider;
import com.rsa.securidlib.android.deviceid.TokenDeviceIdUtilities;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;

import java.util.HashMap;

/**
 * The library's view of the Android device: its identifiers and its description.
 */
public class AndroidStorage implements DeviceInfoProvider {
    private final TokenDeviceIdUtilities ids;

    public AndroidStorage(Context context) {
        this.ids = new TokenDeviceIdUtilities(context);
    }

    @Override
    public String getDeviceId() throws DeviceIDInaccessibleException {
        return ids.getDeviceId();
    }

    /** Every identifier of the device, keyed by type; the chain hashes of TokenCodec come from these. */
    public HashMap getDeviceIds() throws DeviceIDInaccessibleException {
        return ids.getDeviceIdMap();
    }

    @Override
    public HashMap getDeviceAttributes() {
        HashMap attributes = new HashMap();
        attributes.put("DeviceName", getDeviceName());
        attributes.put("DeviceModel", getDeviceModel());
        attributes.put("DeviceVersion", getDeviceVersion());
        return attributes;
    }

    @Override
    public String getDeviceName() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public String getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }
}
