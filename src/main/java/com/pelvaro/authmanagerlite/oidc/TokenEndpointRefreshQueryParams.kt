package com.pelvaro.authmanagerlite.oidc

import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration

/**
 * What an OIDC token lookup or refresh needs: the store, the challenge being answered, the
 * token endpoint; the tokens found in the db or over IPC are copied in before a refresh.
 */
data class TokenEndpointRefreshQueryParams(
    val storeUrl: String,
    val authManagerChallenge: String,
    val endpointUrl: String,
    val requestDetail: String? = null,
    val oidcConfiguration: OIDCConfiguration,
    val promptLogin: Boolean = false
) {
    var refreshToken: String = ""
    var accessToken: String = ""
}
