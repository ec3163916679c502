package com.pelvaro.hdx.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made on the device's first ask and kept in the app's private preferences, so that it
 * stays the same across runs.
 */
public final class DeviceIdentity {

    private static final String PREFERENCES = "DeviceIdentity";
    private static final String KEY_UUID = "deviceUuid";

    private DeviceIdentity() {
    }

    public static synchronized String getDeviceUuid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String uuid = preferences.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }
}
