/*
 * Logs a user out of one store URL: clears WebView session cookies, revokes stored Athena and OIDC
 * tokens on the server, deletes local user info, and asks each trusted app to delete its data via
 * "v1/logout". Koin injects collaborators lazily, and the base class decides when each hook runs.
 */
package com.pelvaro.authmanagerlite.sso

import android.webkit.CookieManager
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthPrimaryTokenDataSource
import com.pelvaro.authmanagerlite.userinfo.contracts.IUserInfoDbOperationHelperImpl
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named as qualifier

internal open class LogoutService : CallSelfAndTrustedAppsService() {
    private val ssoUtils: SSOUtils by inject()
    private val trustedAppsProvider: TrustedAppsProvider by inject()
    /**
     * Both network sources share one interface, so only the qualifier name decides which token
     * type each one revokes.
     */
    private val dsAuthNetwork: IDSAuthPrimaryTokenDataSource by inject(
        qualifier("primaryTokenAthenaNwkDataSourceName")
    )
    private val oidcNetwork: IDSAuthPrimaryTokenDataSource by inject(
        qualifier("primaryTokenOidcNwkDataSourceName")
    )
    private val userInfoDbOperationHelper: IUserInfoDbOperationHelperImpl by inject(
        qualifier("userInfoDBHelperName")
    )

    /**
     * A null callback means the call reports nothing back when the cookies are gone.
     */
    override fun actionBeforeServer(data: String) {
        // Clear all session cookies
        CookieManager.getInstance().removeSessionCookies(null)
    }

    /**
     * Starts at true, so a URL with no stored tokens counts as success; Athena's result is then
     * ANDed with OIDC's.
     */
    override fun actionServer(storeUrl: String): Boolean {
        // Server related things go here.
        var result = true

        // Revoke the Athena token
        userInfoDbOperationHelper.getRequestTokenResponse(storeUrl)?.let { token ->
            result = dsAuthNetwork.logoutFromServer(token, storeUrl)
        }

        // Revoke the OIDC token
        val injector: IAMLClientDependency = get(qualifier("amlClientDependencyWrapper"))
        // OIDC revocation sits left of && so it still runs after an Athena failure; Athena false
        // and OIDC true gives true && false = false.
        injector.getOIDCConfiguration(storeUrl)?.let { config ->
            userInfoDbOperationHelper.getOidcToken(
                storeUrl,
                config.athenaClientID,
                config.scope
            )?.let { token ->
                result = oidcNetwork.logoutFromServer(token, storeUrl) && result
            }
        }

        return result
    }

    override fun actionSelf(storeUrl: String) {
        // Local things go here.
        val deleted = userInfoDbOperationHelper.deleteUserInfo(storeUrl)
        logger.log(TAG, "!@ deleted $deleted for self")
    }

    override fun actionTrustedApps(storeUrl: String) {
        // Call all trusted apps
        val trustedApps = trustedAppsProvider.getTrustedAppsList(appContext)
        // An empty list sends no requests.
        trustedApps.forEach { packageName ->
            val deleted = ssoUtils.deleteForApp(packageName, "v1/logout", storeUrl)
            logger.log(TAG, "!@ deleted $deleted for app $packageName")
        }
    }

    companion object : AMLKoinComponent {
        const val TAG = "LogoutService"

        /**
         * Enqueues a job to call both logout and trusted apps
         */
        fun enqueue(storeUrl: String): Int {
            return enqueue(storeUrl, 1, LogoutService::class.java.name)
        }
    }
}
