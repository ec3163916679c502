package com.pelvaro.authmanagerlite.oidc

import com.pelvaro.authmanagerlite.data.model.OAuthToken

/** One OIDC token row: whose it is (user, store, auth domain, client, scope) and the token itself. */
data class OIDCDbDataParams(
    val userId: String?,
    val storeUrl: String?,
    val authDomain: String?,
    val clientId: String?,
    val scope: String?,
    val data: OAuthToken
)
