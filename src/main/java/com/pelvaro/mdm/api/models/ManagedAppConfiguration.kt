package com.pelvaro.mdm.api.models

import com.pelvaro.mdm.api.enums.EnrollmentMode

/** The app's managed configuration as the MDM pushed it (see RestrictionsParser). */
data class ManagedAppConfiguration(
    val workspaceStoreUrl: String?,
    val enrollmentMode: EnrollmentMode,
    val ssoRandomKey: String?,
    val restrictionSsoDecryptionKey: String?,
    val mamIdentifier: String?,
    val deviceId: String?,
)
