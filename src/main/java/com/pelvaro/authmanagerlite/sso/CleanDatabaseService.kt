/*
 * Wipes stored user info for this app and for each trusted app, as a background job built on
 * CallSelfAndTrustedAppsService. actionSelf clears the local database through the named helper,
 * and actionTrustedApps sends "v1/cleanDatabase" to each trusted app through SSOUtils. The server
 * hooks do no work.
 */
package com.pelvaro.authmanagerlite.sso

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.userinfo.contracts.IUserInfoDbOperationHelperImpl
import org.koin.core.qualifier.named

class CleanDatabaseService: CallSelfAndTrustedAppsService() {
    private val trustedAppsProvider: TrustedAppsProvider by getKoin().rootScope.inject()
    private val ssoUtils: SSOUtils by getKoin().rootScope.inject()
    private val userInfoDbOperationHelper: IUserInfoDbOperationHelperImpl by getKoin().rootScope.inject(
        named("userInfoDBHelperName")
    )

    override fun actionSelf(data: String) {
        // The returned count is only logged; nothing checks it.
        val deleteCount = userInfoDbOperationHelper.deleteAll()
        logger.debug(TAG, "!@ deleted $deleteCount for self")
    }

    override fun actionTrustedApps(data: String) {
        // An empty list skips the loop, so only the local wipe happens.
        val trustedAppsList = trustedAppsProvider.getTrustedAppsList(context)
        trustedAppsList.forEach {
            val deleteCount = ssoUtils.deleteForApp(it, "v1/cleanDatabase")
            logger.debug(TAG, "!@ deleted $deleteCount for app $it")
        }
    }

    override fun actionBeforeServer(data: String) {
    }

    /**
     * Always returns true without contacting any server.
     */
    override fun actionServer(data: String): Boolean {
        return true
    }

    companion object: AMLKoinComponent {
        private const val JOB_ID = 4
        const val TAG = "CleanDatabaseService"
        /**
         * Returns enqueueWork's result; JOB_ID 4 keys this job.
         */
        fun enqueue(): Int {
            return enqueueWork(
                "data",
                JOB_ID,
                CleanDatabaseService::class.java.name
            )
        }
    }
}
