package com.rsa.securidlib.android.deviceid;

import android.content.Context;
import android.provider.Settings;

import com.rsa.securidlib.android.storage.DeviceIdType;
import com.rsa.securidlib.android.storage.PreferenceStore;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;

import java.util.HashMap;
import java.util.UUID;

/**
 * Reads this device's identifiers: the Android ID, an installation UUID (made once and kept in
 * the library's preferences) and the IMEI cached there by an earlier version.
 */
public class TokenDeviceIdUtilities {
    private final Context context;

    public TokenDeviceIdUtilities(Context context) {
        this.context = context;
    }

    /** The Android ID, or the installation UUID where the device has none. */
    public String getDeviceId() throws DeviceIDInaccessibleException {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null || androidId.length() == 0 ? getUuid() : androidId;
    }

    public String getUuid() throws DeviceIDInaccessibleException {
        if (context == null) {
            throw new DeviceIDInaccessibleException();
        }
        PreferenceStore store = PreferenceStore.getInstance(context);
        String uuid = store.getDeviceId();
        if (uuid.length() == 0) {
            uuid = UUID.randomUUID().toString().toUpperCase();
            store.setDeviceId(uuid);
        }
        return uuid;
    }

    /** The identifiers by DeviceIdType ordinal; an unknown one maps to null. */
    public HashMap getDeviceIdMap() throws DeviceIDInaccessibleException {
        HashMap ids = new HashMap();
        String imei = PreferenceStore.getInstance(context).getCachedValue(DeviceIdType.IMEI);
        ids.put(Integer.valueOf(com.rsa.securidlib.android.deviceid.DeviceIdType.DEVID_IMEI.ordinal()),
                imei.length() == 0 ? null : imei);
        ids.put(Integer.valueOf(com.rsa.securidlib.android.deviceid.DeviceIdType.DEVID_ANDROID_ID.ordinal()),
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        ids.put(Integer.valueOf(com.rsa.securidlib.android.deviceid.DeviceIdType.DEVID_UUID.ordinal()), getUuid());
        return ids;
    }
}
