/*
 * Handles an auth domain change by deleting the user infos stored for the old domain. It does this
 * in this app's database, then in each trusted app through SSOUtils. The
 * CallSelfAndTrustedAppsService base class drives the hooks. Here the before-server hook does
 * nothing and the server hook returns true without a call, so only the self and trusted-app hooks
 * do work.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.pm.PackageManager
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoDbOperationHelper
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * Clears the userinfos on the internal DB, of the old authdomain user.
 * It also passes the request to trusted apps.
 */
class AuthDomainChangedService : CallSelfAndTrustedAppsService() {


    private val trustedAppsProvider : TrustedAppsProvider by inject()
    private val ssoUtils : SSOUtils by inject()
    private val userInfoDbOperationHelper : UserInfoDbOperationHelper by inject(
        named(
            "userInfoDBHelperName"
        )
    )

    companion object : AMLKoinComponent {
        // Passes the old auth domain and this class's name to the base enqueue, and returns the
        // Int that call yields.
        fun enqueue(oldAuthDomain: String): Int {
            return CallSelfAndTrustedAppsService.enqueue(
                oldAuthDomain, 3, AuthDomainChangedService::class.java.name
            )
        }
    }

    override fun actionBeforeServer(data: String) {
    }

    override fun actionSelf(oldAuthDomain: String) {
        // The count of deleted rows is only used for logging.
        val deletedCount = userInfoDbOperationHelper.deleteByAuthDomain(
            oldAuthDomain
        )

        logger.debug("AuthDomainChangedService", "!@ deleted $deletedCount for self")
    }

    /**
     * If a trusted app can't be resolved, the NameNotFoundException ends the forEach, so the
     * remaining apps are not processed.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    override fun actionTrustedApps(oldAuthDomain: String) {
        trustedAppsProvider.getTrustedAppsList(context).forEach { trustedApp ->
            val deletedCount = ssoUtils.deleteForApp(
                trustedApp,
                "v1/authDomainChanged",
                oldAuthDomain
            )

            logger.debug("AuthDomainChangedService", "!@ deleted $deletedCount for app $trustedApp")
        }
    }

    override fun actionServer(data: String): Boolean {
        // Does not have server call
        return true
    }

}
