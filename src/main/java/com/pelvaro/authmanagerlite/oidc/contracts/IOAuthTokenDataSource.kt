package com.pelvaro.authmanagerlite.oidc.contracts

import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams
import io.reactivex.Observable

/** Where OAuth tokens come from: the db, sibling apps over IPC, or the token endpoint (OAuthModule names each). */
interface IOAuthTokenDataSource {
    fun getOAuthToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken>

    fun refreshAccessToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<String>

    fun saveOAuthToken(oidcDbParam: OIDCDbDataParams)

    fun deleteToken(storeUrl: String)

    fun isTokenCached(storeUrl: String): Boolean
}
