/*
 * Turns the managed app restriction bundle into a ManagedAppConfiguration, reading fixed keys and
 * mapping the enrollment mode string to EnrollmentMode.
 */
package com.pelvaro.mdm.api.impl

import android.os.Bundle
import com.pelvaro.mdm.api.enums.EnrollmentMode
import com.pelvaro.mdm.api.models.ManagedAppConfiguration

class RestrictionsParser(private val restrictionConfig: Bundle) {

    companion object

    /**
     * Parses a mode value from a restriction bundle and returns an EnrollmentMode
     *
     * @return EnrollmentMode
     */
    private fun parseEnrollmentMode(): EnrollmentMode {
        // Matches exact, case-sensitive strings; a missing key or any other value such as
        // "workprofile" gives UNDEFINED.
        return when (restrictionConfig.getString("citrix.mdm.enroll.mode")) {
            "LegacyDeviceAdmin" -> EnrollmentMode.LEGACY_DEVICE_ADMIN
            "DeviceOwner" -> EnrollmentMode.DEVICE_OWNER
            "DedicatedDevice" -> EnrollmentMode.DEDICATED_DEVICE
            "WorkProfile" -> EnrollmentMode.WORK_PROFILE
            else -> EnrollmentMode.UNDEFINED
        }
    }

    fun toManagedAppConfiguration() : ManagedAppConfiguration {
       // Each string field comes straight from its key; Bundle.getString gives null for an absent
       // key, so those fields may be null.
       return ManagedAppConfiguration(
            workspaceStoreUrl = restrictionConfig.getString("citrix.mdm.storeurl"),
            enrollmentMode = parseEnrollmentMode(),
            ssoRandomKey = restrictionConfig.getString("citrix.mdm.ssoRandomKey"),
            restrictionSsoDecryptionKey = restrictionConfig.getString("citrix.mdm.ssoDecryptionKey"),
            mamIdentifier = restrictionConfig.getString("citrix.mam.app.identifier"),
            deviceId = restrictionConfig.getString("citrix.mdm.deviceId"),
        )
    }

}
