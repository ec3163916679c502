package com.pelvaro.mdm.api

import android.app.Activity
import android.content.Intent
import com.pelvaro.mdm.api.models.AndroidEnterpriseProfile
import com.pelvaro.mdm.api.models.EnrollmentTokens
import com.pelvaro.mdm.api.models.ManagedAppConfiguration

/**
 * The device's management state as the app sees it: the Android Enterprise profile it runs in and
 * the managed configuration the MDM pushed. MdmUtilsImpl implements it; MdmSdkFactory makes one.
 */
interface MdmUtils {
    fun ensureSetupRequirements(): SetupRequirementResult

    fun getCurrentExecutionProfile(): AndroidEnterpriseProfile

    fun getMdmManagedAppConfigurations(): ManagedAppConfiguration

    fun isCloudDPCPackageName(packageName: String): Boolean

    fun isMamSetupApp(): Boolean

    fun isSecureHubPackageName(packageName: String): Boolean

    fun isSetupApp(intent: Intent): Boolean

    fun launchAndroidEnrollment(activity: Activity, enrollmentTokens: EnrollmentTokens)
}
