package com.pelvaro.mdm.api.enums

/** How the device or profile the app runs in is managed. */
enum class AndroidEnterpriseProfileMode {
    PERSONAL,
    WORK,
    DEVICE_OWNER,
    DEDICATED_DEVICE,
    LEGACY_DEVICE_ADMIN
}
