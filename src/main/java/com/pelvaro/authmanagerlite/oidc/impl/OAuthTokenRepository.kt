/*
 * Resolves an OAuth access token for a token-endpoint query by chaining reactive lookups across
 * three IOAuthTokenDataSource bindings: db, IPC and network. Koin resolves each binding lazily
 * from the root scope by a string qualifier. The query params object is shared mutable state: the
 * lookup writes the found tokens into it, and the later return or refresh step reads them back
 * from there. Saves go only to the db source.
 */
package com.pelvaro.authmanagerlite.oidc.impl

import io.reactivex.Observable
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams
import com.pelvaro.authmanagerlite.oidc.contracts.IOAuthTokenDataSource
import org.koin.core.qualifier.named

internal class OAuthTokenRepository : AMLKoinComponent {

    private val TAG = "RefreshTokenRepository"

    private val loggerScope = getKoin().rootScope
    /**
     * Each lazy delegate resolves its dependency on first access, not at construction, so the Koin
     * definitions need only exist by the first call.
     */
    private val logger: ILogger by lazy { loggerScope.get(ILogger::class, null, null) }

    private val networkQualifier = named("oAuthTokenNetworkDataSourceName")
    private val networkScope = getKoin().rootScope
    /**
     * The qualifier is what tells apart the three bindings of the same interface; a mismatched
     * name would resolve a different source or fail.
     */
    private val networkDataSource: IOAuthTokenDataSource by lazy {
        networkScope.get(IOAuthTokenDataSource::class, networkQualifier, null)
    }

    private val dbQualifier = named("oAuthTokenDbDataSourceName")
    private val dbScope = getKoin().rootScope
    private val dbDataSource: IOAuthTokenDataSource by lazy {
        dbScope.get(IOAuthTokenDataSource::class, dbQualifier, null)
    }

    private val ipcQualifier = named("oAuthTokenIPCDataSourceName")
    private val ipcScope = getKoin().rootScope
    private val ipcDataSource: IOAuthTokenDataSource by lazy {
        ipcScope.get(IOAuthTokenDataSource::class, ipcQualifier, null)
    }

    private val amQualifier = named("amlClientDependencyWrapper")
    private val amScope = getKoin().rootScope
    private val amClientDependency: IAMLClientDependency by lazy {
        amScope.get(IAMLClientDependency::class, amQualifier, null)
    }

    // Looks up the token in the db, then over IPC; refreshes it over the network when it is not valid.
    fun getAccessToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams):
            Observable<String> {

        logger.log(TAG, "!@ getAccessToken...")
        // A local captured by the map and switchMap lambdas below, so each emission's validity
        // travels alongside the Unit that map emits.
        var isValid = false
        // Only a NoDataError from db falls back to IPC; any other db error is logged and ends the
        // chain through the outer handler's else branch.
        return dbDataSource.getOAuthToken(tokenEndpointRefreshQueryParams).onErrorResumeNext { ex: Throwable ->
            if (ex is NoDataError) {
                ipcDataSource.getOAuthToken(tokenEndpointRefreshQueryParams)
            } else {
                logger.log(TAG, "!@ Error from db while getting access token")
                Observable.error(ex)
            }
        }.map { token ->
            tokenEndpointRefreshQueryParams.refreshToken = token.refreshToken
            tokenEndpointRefreshQueryParams.accessToken = token.accessToken
            // The map emits Unit, so the next step gets the tokens only through these params
            // fields.
            isValid = token.isValid()
        }.switchMap {
            // isValid is written by the earlier map step for the token that reached it; when neither
            // db nor IPC yields a token it stays false, so this falls through to a refresh.
            if (!isValid) {
                logger.log(TAG, "!@ oauth token not valid, refreshing")
                // The refresh call receives the params whose refresh token was just written by the
                // map step.
                networkDataSource.refreshAccessToken(tokenEndpointRefreshQueryParams)
            } else {
                val data = tokenEndpointRefreshQueryParams.accessToken
                // Logs only the token's length, not its value.
                logger.log(TAG, "!@ oauth token valid, using it ${data.length}")
                Observable.just(data)
            }
        }.onErrorResumeNext { ex: Throwable ->
            if (ex is NoDataError) {
                networkDataSource.getOAuthToken(tokenEndpointRefreshQueryParams).switchMap { Observable.just(it.accessToken) }
            } else {
                logger.log(TAG, "!@ Error from ipc/refreshing while getting access token")
                Observable.error(ex)
            }
        }
    }

    fun saveOAuthToken(oidcDbParam: OIDCDbDataParams) {
        dbDataSource.saveOAuthToken(oidcDbParam)
    }

    fun isLLTEnabledAndCached(storeUrl: String): Boolean {
        // The && short-circuits, so the db is queried only when an OIDC configuration exists for
        // this store URL.
        return amClientDependency.getOIDCConfiguration(storeUrl) != null && dbDataSource.isTokenCached(storeUrl)
    }
}
