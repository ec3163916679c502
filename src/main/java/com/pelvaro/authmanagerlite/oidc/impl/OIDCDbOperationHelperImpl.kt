/*
 * Saves and deletes OAuth tokens through a data source taken from the Koin root scope under a
 * named qualifier. After each local save, the same parameters go to a helper that publishes them
 * to trusted apps. Both collaborators are resolved lazily on first use, so building this helper
 * does not need them to be registered yet.
 */
package com.pelvaro.authmanagerlite.oidc.impl

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.oidc.contracts.IOAuthTokenDataSource
import com.pelvaro.authmanagerlite.oidc.contracts.IOIDCDbOperationHelper
import com.pelvaro.authmanagerlite.sso.SaveTokenToTrustedAppsHelper
import org.koin.core.scope.Scope
import org.koin.core.qualifier.named

internal class OIDCDbOperationHelperImpl : AMLKoinComponent, IOIDCDbOperationHelper {

    private val qualifier = named(
        "oAuthTokenDbDataSourceName"
    )
    private val scope: Scope = getKoin().rootScope

    private val dbDataSource: IOAuthTokenDataSource by lazy {
        scope.get<IOAuthTokenDataSource>(
            IOAuthTokenDataSource::class, qualifier, null
        )
    }

    private val saveTokenToTrustedAppsHelper: SaveTokenToTrustedAppsHelper by lazy {
        scope.get<SaveTokenToTrustedAppsHelper>(
            SaveTokenToTrustedAppsHelper::class, null, null
        )
    }

    /**
     * The local save runs first, so if it throws, publishing to trusted apps is skipped.
     */
    override fun saveOAuthToken(oidcDbParam: OIDCDbDataParams) {
        dbDataSource.saveOAuthToken(oidcDbParam)

        saveTokenToTrustedAppsHelper.publishOAuthTokenToTrustedApps(oidcDbParam)
    }

    /**
     * Deletion touches only the local data source; nothing is sent to trusted apps.
     */
    override fun discardOAuthToken(storeUrl: String) {
        dbDataSource.deleteToken(storeUrl)
    }
}
