package com.pelvaro.mdm.api.impl

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.RestrictionsManager
import android.net.Uri
import com.pelvaro.mdm.api.MdmUtils
import com.pelvaro.mdm.api.SetupRequirementResult
import com.pelvaro.mdm.api.enums.AndroidEnterpriseProfileMode
import com.pelvaro.mdm.api.enums.EnrollmentMode
import com.pelvaro.mdm.api.models.AndroidEnterpriseProfile
import com.pelvaro.mdm.api.models.EnrollmentTokens
import com.pelvaro.mdm.api.models.ManagedAppConfiguration
import mdmsdk.MdmSdkLogger as MdmLogger

class MdmUtilsImpl(context: Context, private val logger: MdmLogger) : MdmUtils {

    companion object {
        private val TAG = MdmUtils::class.simpleName ?: "MdmUtils"
        private const val CloudDPC_PKG_NAME = "com.google.android.apps.work.clouddpc"
        private const val SECURE_HUB_PKG_NAME = "com.zenprise"
        private const val EXTRA_CLOUDDPC_LAUNCHED_AS_SETUP_ACTION =
            "com.google.android.apps.work.clouddpc.EXTRA_LAUNCHED_AS_SETUP_ACTION"
        private const val GOOGLE_SETUP_WIZARD_PKG = "com.google.android.gms"
    }
    private val appContext = context.applicationContext

    fun isEnrollmentAllowed(profileMode: AndroidEnterpriseProfileMode, enrollmentMode: EnrollmentMode): Boolean {
        // Enrollment is allowed only when the detected profile matches the configured mode; a
        // personal profile never matches.
        return when (profileMode) {
            AndroidEnterpriseProfileMode.PERSONAL -> false
            AndroidEnterpriseProfileMode.WORK -> enrollmentMode == EnrollmentMode.WORK_PROFILE
            AndroidEnterpriseProfileMode.DEVICE_OWNER -> enrollmentMode == EnrollmentMode.DEVICE_OWNER
            AndroidEnterpriseProfileMode.DEDICATED_DEVICE -> enrollmentMode == EnrollmentMode.DEDICATED_DEVICE
            AndroidEnterpriseProfileMode.LEGACY_DEVICE_ADMIN -> enrollmentMode == EnrollmentMode.LEGACY_DEVICE_ADMIN
        }
    }

    override fun ensureSetupRequirements(): SetupRequirementResult {
        try {
            val restrictions = getMdmManagedAppConfigurations()
            val enrollmentMode = restrictions.enrollmentMode
            // Without a configured mode there is nothing to check against, so setup counts as met.
            if (enrollmentMode == EnrollmentMode.UNDEFINED) {
                logger.i(TAG, "No enrollment profile for user. setup requirement is met.")
                return SetupRequirementResult.Success
            }

            val currentExecutionProfile = getCurrentExecutionProfile()
            return if (isEnrollmentAllowed(currentExecutionProfile.mode, enrollmentMode)) {
                logger.i(TAG, "Enrollment to $enrollmentMode allowed for user.")
                SetupRequirementResult.Success
            } else {
                logger.w(TAG, "Enrollment to $currentExecutionProfile is not allowed for user. Allowed $enrollmentMode")
                SetupRequirementResult.EnrollmentModeMismatch(enrollmentMode, currentExecutionProfile.mode)
            }
        } catch (ex: Exception) {
            logger.e(TAG, "Unexpected exception during setup requirement check", ex)
            return SetupRequirementResult.Failure(ex)
        }
    }

    /**
     * With no active admins the device is treated as personal, with an empty package name.
     */
    override fun getCurrentExecutionProfile(): AndroidEnterpriseProfile {
        val devicePolicyManager = appContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val list = devicePolicyManager.activeAdmins

        // Determine whether an active admin is the profile owner, the device owner or Secure Hub
        if (!list.isNullOrEmpty()) {
            var muPackageName = ""
            for (admin in list) {
                muPackageName = admin.packageName
                if (devicePolicyManager.isProfileOwnerApp(muPackageName)) {
                    logger.d(TAG, "Work Profile")
                    return AndroidEnterpriseProfile(AndroidEnterpriseProfileMode.WORK, muPackageName)
                } else if (devicePolicyManager.isDeviceOwnerApp(muPackageName)) {
                    logger.d(TAG, "Device Owner")
                    return AndroidEnterpriseProfile(AndroidEnterpriseProfileMode.DEVICE_OWNER, muPackageName)
                } else if ("com.zenprise" == muPackageName) {
                    logger.d(TAG, "Secure Hub is the Legacy Device Admin")
                    return AndroidEnterpriseProfile(AndroidEnterpriseProfileMode.LEGACY_DEVICE_ADMIN, muPackageName)
                }
            }
            // No admin matched: the last active admin is reported as the Legacy Device Admin
            logger.d(TAG, "$muPackageName is the Legacy Device Admin")
            // muPackageName holds the last admin in the list at this point.
            return AndroidEnterpriseProfile(AndroidEnterpriseProfileMode.LEGACY_DEVICE_ADMIN, muPackageName)
        }

        // No management detected
        return AndroidEnterpriseProfile(AndroidEnterpriseProfileMode.PERSONAL, "")
    }

    /**
     * Returns the mdmProperties for the Android Enterprise publishing.
     *
     * @return mdmProperties An object containing the mdm app configuration.
     */
    override fun getMdmManagedAppConfigurations(): ManagedAppConfiguration {
        val restrictionsManager = appContext.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        val restrictions = restrictionsManager.applicationRestrictions
        return RestrictionsParser(restrictions).toManagedAppConfiguration()
    }

    /**
     * Helper to determine if the package name is CloudDPC.
     *
     * @param packageName The package name `ComponentName.getPackageName()`
     * @return `true`, if the package name is CloudDPC, otherwise `false`.
     */
    override fun isCloudDPCPackageName(packageName: String): Boolean {
        return CloudDPC_PKG_NAME == packageName
    }

    /**
     * Checks if a device id is provided in the managed configuration to launch the MAM setup flow
     *
     * @return Returns true if a non-blank device id is configured
     */
    override fun isMamSetupApp(): Boolean {
        // A null, empty or whitespace-only device id gives false.
        return getMdmManagedAppConfigurations().deviceId?.isNotBlank() == true
    }

    /**
     * Helper to determine if the package name is SecureHub.
     *
     * @param packageName The package name `ComponentName.getPackageName()`
     * @return `true`, if the package name is Secure Hub, otherwise `false`.
     */
    override fun isSecureHubPackageName(packageName: String): Boolean {
        return SECURE_HUB_PKG_NAME == packageName
    }

    /**
     * Get the flag whether the app is launched as setup app.
     *
     * @param intent The intent `Activity.getIntent()`
     * @return `true`, if `EXTRA_LAUNCHED_AS_SETUP_ACTION` is present, otherwise `false`.
     */
    override fun isSetupApp(intent: Intent): Boolean {
        // Defaults to false when the extra is missing.
        return intent.getBooleanExtra(EXTRA_CLOUDDPC_LAUNCHED_AS_SETUP_ACTION, false)
    }

    override fun launchAndroidEnrollment(
        activity: Activity,
        enrollmentTokens: EnrollmentTokens,
    ) {
        try {
            logger.i(TAG, "Creating work profile")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(enrollmentTokens.enrollmentUrl))
            // The setup wizard package is tried first; if it cannot handle the URL, the catch
            // retries with no package so any handler can open it.
            intent.setPackage(GOOGLE_SETUP_WIZARD_PKG)
            // A new task is required and the enrollment screen is kept out of recents.
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            activity.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            logger.d(TAG, "No Google play for creating work profile. Invoking implicit intent for work profile creation")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(enrollmentTokens.enrollmentUrl))
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            activity.startActivity(intent)
        }
    }
}
