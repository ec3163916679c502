package com.pelvaro.hdx.client;

import android.content.Context;
import android.content.pm.PackageManager;

// This class provides information on the version number of the client receiver app
public class ClientVersion {
    private static String versionName = "22.12"; // Default, replaced by the installed package's version name
    
    public static String getVersionName() {
        return versionName;
    }

    /**
     * Reads the version of the com.pelvaro.Receiver package. If it is not installed, the previous
     * value, initially the default, is kept.
     */
    public static void loadVersionName(Context userContext) {
        try {
            // obtain actual version number of the installed receiver package
            // it might differ from the default one hardcoded above
            versionName = userContext.getPackageManager().getPackageInfo("com.pelvaro.Receiver", 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }
}
