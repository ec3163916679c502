/*
 * Three outcomes: setup is met, the profile runs in a mode other than the required enrollment,
 * with both modes kept, or a failure with its exception.
 */
package com.pelvaro.mdm.api

import com.pelvaro.mdm.api.enums.AndroidEnterpriseProfileMode
import com.pelvaro.mdm.api.enums.EnrollmentMode

/** The outcome of MdmUtils.ensureSetupRequirements. */
sealed class SetupRequirementResult {
    object Success : SetupRequirementResult()

    data class EnrollmentModeMismatch(
        val requiredMode: EnrollmentMode,
        val currentMode: AndroidEnterpriseProfileMode
    ) : SetupRequirementResult()

    data class Failure(val exception: Exception) : SetupRequirementResult()
}
