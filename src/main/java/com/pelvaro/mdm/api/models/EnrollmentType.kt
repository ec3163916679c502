/*
 * Holds one enrollment configuration: three flags, an array of EnrollmentMode values and an
 * optional gateway server. A data class compares Array properties by reference, so equals and
 * hashCode are written by hand. With them, two instances built from separate arrays that hold the
 * same modes in the same order count as equal.
 */
package com.pelvaro.mdm.api.models

import com.pelvaro.mdm.api.enums.EnrollmentMode

data class EnrollmentType(
        val enforceWorkspaceApp: Boolean,
        val deviceManagement: Boolean,
        val citrixMamRequired:Boolean,
        val managementType: Array<EnrollmentMode>,
        val gatewayServer: GatewayServer?) {

    // Compares the management types by content rather than by array reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EnrollmentType

        if (enforceWorkspaceApp != other.enforceWorkspaceApp) return false
        if (deviceManagement != other.deviceManagement) return false
        if (citrixMamRequired != other.citrixMamRequired) return false
        if (!managementType.contentEquals(other.managementType)) return false
        if (gatewayServer != other.gatewayServer) return false

        return true
    }

    override fun hashCode(): Int {
        var result = enforceWorkspaceApp.hashCode()
        result = 31 * result + deviceManagement.hashCode()
        result = 31 * result + citrixMamRequired.hashCode()
        // contentHashCode matches the contentEquals check in equals, so instances that compare
        // equal also hash equal, and mode order matters in both.
        result = 31 * result + managementType.contentHashCode()
        result = 31 * result + (gatewayServer?.hashCode() ?: 0)
        return result
    }
}
