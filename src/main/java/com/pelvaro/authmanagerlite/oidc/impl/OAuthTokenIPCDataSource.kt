/*
 * Asks trusted sibling apps, one after another, for an OIDC token matching this store, auth
 * domain, client id and scope, and emits the first one found. Every other operation either throws
 * or reports nothing cached.
 */
package com.pelvaro.authmanagerlite.oidc.impl

import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.OIDCRequestParamInternal
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams
import com.pelvaro.authmanagerlite.oidc.contracts.IOAuthTokenDataSource
import com.pelvaro.authmanagerlite.sso.SSOUtils
import com.pelvaro.authmanagerlite.sso.TokenContentProvider
import com.pelvaro.authmanagerlite.sso.TrustedAppsProvider
import io.reactivex.Observable
import java.net.URI
import org.koin.core.inject

/** The OIDC token that a trusted sibling app holds for the store; read only. */
internal class OAuthTokenIPCDataSource : IOAuthTokenDataSource, AMLKoinComponent {
    private val context: Context by inject()
    private val ssoUtils: SSOUtils by inject()
    private val trustedAppsProvider: TrustedAppsProvider by inject()

    override fun getOAuthToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken> =
        Observable.create { emitter ->
            val config = tokenEndpointRefreshQueryParams.oidcConfiguration
            // The auth domain is the host of the discovery endpoint url; a url without a host
            // gives an empty domain.
            val authDomain = URI(config.oauthDiscoveryEndpointUrl).host ?: ""
            val params = OIDCRequestParamInternal(tokenEndpointRefreshQueryParams.storeUrl, null, authDomain,
                config.athenaClientID, config.scope)
            // The sequence is lazy, so apps after the first one that returns a token are not
            // asked. An app that returns null is skipped.
            val token = trustedAppsProvider.getTrustedAppsList(context).asSequence()
                .mapNotNull { ssoUtils.fetchOAuthTokenFromApp(params, it, TokenContentProvider.PATH_OAUTH_TOKEN) }
                .firstOrNull()
            if (token != null) {
                emitter.onNext(token)
                emitter.onComplete()
            } else {
                // When no app had a token, the stream fails with NoDataError, as the DB source
                // does.
                emitter.onError(NoDataError())
            }
        }

    override fun refreshAccessToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<String> {
        throw UnsupportedOperationException()
    }

    override fun saveOAuthToken(oidcDbParam: OIDCDbDataParams) {
        throw UnsupportedOperationException()
    }

    override fun deleteToken(storeUrl: String) {
        throw UnsupportedOperationException()
    }

    /**
     * Returns false whatever the store url.
     */
    override fun isTokenCached(storeUrl: String): Boolean = false
}
