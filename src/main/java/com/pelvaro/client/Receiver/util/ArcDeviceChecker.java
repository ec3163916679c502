/*
 * Reports whether the package manager advertises the ARC device-management system feature,
 * querying again on every call and keeping the latest answer in a static field.
 */
package com.pelvaro.client.Receiver.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class ArcDeviceChecker {

    private static boolean arcDevice;

    public static boolean isArcDevice(Context applicationContext) {
        PackageManager packageManager = applicationContext.getPackageManager();
        
        arcDevice = packageManager.hasSystemFeature("org.chromium.arc.device_management");

        return arcDevice;
    }
}
