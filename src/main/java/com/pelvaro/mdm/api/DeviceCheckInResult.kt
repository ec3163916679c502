/*
 * Either a bare success or a failure carrying its exception.
 */
package com.pelvaro.mdm.api

/** The outcome of MdmSdk.deviceCheckIn. */
sealed class DeviceCheckInResult {
    object Success : DeviceCheckInResult()

    data class Failure(val exception: Exception) : DeviceCheckInResult()
}
