/*
 * Holds one process-wide device identifier in a lazily created singleton. The identifier stays an
 * empty string until initDeviceId runs. With a context it becomes "roid" followed by the
 * DeviceIdentity UUID, and without one it becomes a fixed emulator label.
 */
package com.pelvaro.hdx.client;

import android.content.Context;

public final class DeviceIdHolder {
  private static DeviceIdHolder instance;
  private String deviceId = "";

  private DeviceIdHolder() {}

    public static DeviceIdHolder getInstance() {
        if (instance == null) {
            instance = new DeviceIdHolder();
        }
        return instance;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int hashCode2() {
        return getDeviceId().hashCode();
    }

    public void initDeviceId(Context context) {
        if (context != null) {
            deviceId = "roid" + DeviceIdentity.getDeviceUuid(context);
        } else {
            deviceId = "android-emulator";
        }
  }
}
