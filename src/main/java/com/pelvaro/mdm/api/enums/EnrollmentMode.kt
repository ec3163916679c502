package com.pelvaro.mdm.api.enums

/** The enrollment the managed configuration asks for ("citrix.mdm.enroll.mode"). */
enum class EnrollmentMode {
    UNDEFINED,
    WORK_PROFILE,
    DEVICE_OWNER,
    DEDICATED_DEVICE,
    LEGACY_DEVICE_ADMIN
}
