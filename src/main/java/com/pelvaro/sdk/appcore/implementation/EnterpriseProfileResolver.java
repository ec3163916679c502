/*
 * Works out the device's management profile by asking DevicePolicyManager about each active admin
 * component. The first admin that is a profile owner gives WORK, one that is a device owner gives
 * DEVICE_OWNER, and a package equal to SECURE_HUB_PKG gives LEGACY_DEVICE_ADMIN. Any other
 * non-empty admin list also ends as LEGACY_DEVICE_ADMIN, while a missing service or no admins
 * gives PERSONAL with an empty package name.
 */
package com.pelvaro.sdk.appcore.implementation;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.pelvaro.sdk.logging.api.Logger;

import java.util.List;

/**
 * Helper class to resolve the device enterprise profile
 */
public class EnterpriseProfileResolver {

    private static final Logger LOG = Logger.getLogger("AndroidEnterpriseProfile");
    private static final String SECURE_HUB_PKG = "com.zenprise";

    /**
     * Resolve the EnterpriseProfile and package name, if one exists
     * @param context Context to pass to DevicePolicyManager
     * @return An instance of EnterpriseProfileInfo
     */
    public static EnterpriseProfileInfo resolveProfile(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) {
            LOG.error("DevicePolicyManager is null");
            return new EnterpriseProfileInfo(ProfileType.PERSONAL, "");
        }

        List<ComponentName> activeAdmins = dpm.getActiveAdmins();
        if (activeAdmins != null && !activeAdmins.isEmpty()) {
            String activeAdminPkgName = "";
            // Admins are checked in list order, so an earlier match wins over a later profile
            // owner; for admins [A, B] where A equals SECURE_HUB_PKG and B is a profile owner, A
            // fails both owner checks, matches the constant and LEGACY_DEVICE_ADMIN is returned
            // for A.
            for (ComponentName c : activeAdmins) {
                activeAdminPkgName = c.getPackageName();
                if (dpm.isProfileOwnerApp(activeAdminPkgName)) {
                    LOG.debug1("Work Profile");
                    return new EnterpriseProfileInfo(ProfileType.WORK, activeAdminPkgName);
                } else if (dpm.isDeviceOwnerApp(activeAdminPkgName)) {
                    LOG.debug1("Device Owner");
                    return new EnterpriseProfileInfo(ProfileType.DEVICE_OWNER, activeAdminPkgName);
                } else if (SECURE_HUB_PKG.equals(activeAdminPkgName)) {
                    LOG.debug1("AndroidEnterpriseProfile", "Secure Hub is the Legacy Device Admin");
                    return new EnterpriseProfileInfo(ProfileType.LEGACY_DEVICE_ADMIN, activeAdminPkgName);
                }
            }
            // Reached only when no admin matched any branch; the reported package is the last one
            // in the list, because the loop overwrites the variable on every pass.
            LOG.debug1(activeAdminPkgName + " is the Legacy Device Admin");
                return new EnterpriseProfileInfo(ProfileType.LEGACY_DEVICE_ADMIN, activeAdminPkgName);
        } else {
            LOG.debug1("No active admins found");
            return new EnterpriseProfileInfo(ProfileType.PERSONAL, "");
        }
    }
}
