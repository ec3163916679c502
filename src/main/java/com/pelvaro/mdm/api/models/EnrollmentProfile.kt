package com.pelvaro.mdm.api.models

/** The user's enrollment profile from the management server (MdmSdk.getEnrollmentProfileForUser). */
data class EnrollmentProfile(val androidEnrollmentType: EnrollmentType)
