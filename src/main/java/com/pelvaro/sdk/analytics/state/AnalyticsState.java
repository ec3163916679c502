package com.pelvaro.sdk.analytics.state;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.pelvaro.sdk.logging.api.Logger;

/**
 * Applications state holder
 *
 * @see AnalyticsState#isEnabled()
 * @see AnalyticsState#setEnabled (boolean)
 */
public class AnalyticsState {
    private static final Logger logger = Logger.getLogger("AnalyticsState");
    /**
     * Process-wide flag guarded by the class lock through isEnabled and setEnabled; starts false
     * until an implementation such as GoogleAnalyticsImpl turns it on.
     */
    private static boolean enabled = false;

    /**
     * Retrieve the version name of the client application
     *
     * @param context The client application context
     * @return String containing the version name or null if the method could not retrieve the version name
     */
    public static String getVersionName(Context context) {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        String versionName = null;
        PackageInfo packageInfo;
        // Flags 0 request no extra package data; only versionName is needed.
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is logged and null is returned, so callers must accept a null
            // version name.
            logger.error("Failed to retrieve package info for " + packageName);
        }
        return versionName;
    }

    /**
     * @return whether analytics is enabled for this process
     */
    public static synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * Set whether analytics is enabled for this process.
     *
     * @param enabled whether analytics should be enabled
     */
    public static synchronized void setEnabled(final boolean enabled) {
        AnalyticsState.enabled = enabled;
    }


    /**
     * Retrieves application label from androidManifest.xml
     *
     * @param context the application context
     * @return appLabel
     */
    public static String getAppLabel(final Context context) {
        PackageManager pkgManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String appLabel = null;
        try {
            // A missing package yields a null label after logging instead of an exception.
            ApplicationInfo applicationInfo = pkgManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            appLabel = pkgManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Failed to retrieve package info for " + packageName);
        }

        return appLabel;

    }

    /**
     * Retrieves package name
     *
     * @param context the application context
     * @return packageName
     */
    public static String getPackageName(final Context context) {
        return context.getPackageName();
    }

    /**
     * Returns whether there is a usable network currently available.
     * You have to have permission to access the device network state (android.permission.ACCESS_NETWORK_STATE) in the AndroidManifest.
     *
     * @param  context the application context
     * @return true if network is available, false otherwise
     */
    public static boolean isNetworkAvailable(final Context context){
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when there is an active network; a missing ConnectivityManager counts as no
        // network. getActiveNetwork needs API level 23 or higher.
        return (cm != null && cm.getActiveNetwork() != null);
    }

}
