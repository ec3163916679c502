/*
 * Caches the host app's package name, version name and version code in static fields, read from
 * PackageManager by the first initialize call; later calls return at once. Until initialize runs,
 * getVersionName returns "1.0" and getVersionCode returns 0.
 */
package com.pelvaro.sdk.mamservices;

import android.content.Context;
import android.content.pm.PackageManager;

import lombok.NonNull;

public class AppVersion {
    private static boolean initialized = false;

   private static String packageName;
   private static String versionName = "1.0";
   private static int versionCode;

    /**
     * Synchronized so two threads cannot both pass the initialized check.
     */
    public static synchronized void initialize(@NonNull Context context) {
        if (!initialized) {
            packageName = context.getPackageName();

            try {
                versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
                versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                versionName = "21.11.0";
                versionCode = 1;
            } catch (NullPointerException e) {
                versionName = "0.1";
                versionCode = 1;
            }
            // Set on the fallback paths too, so a failed lookup is never retried.
            initialized = true;
        }
    }

   public static int getVersionCode(){return versionCode;}

    public static String getVersionName() {
        return versionName;
    }
}
