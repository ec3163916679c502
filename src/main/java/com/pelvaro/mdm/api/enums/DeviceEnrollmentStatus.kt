package com.pelvaro.mdm.api.enums

/** Whether the management server holds this device as enrolled (MdmSdk.getDeviceEnrollmentStatus). */
enum class DeviceEnrollmentStatus {
    ENROLLED,
    NOT_ENROLLED
}
