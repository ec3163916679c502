package com.pelvaro.mdm.api.models

/** What the MDM server hands back to start an Android Enterprise enrollment. */
data class EnrollmentTokens(val enrollmentUrl: String)
