package com.pelvaro.authmanagerlite.data.model

/** One OIDC token lookup in a sibling app's token provider: the store, the user, and the client and scope the token was issued for. */
data class OIDCRequestParamInternal(
    val storeUrl: String?,
    val userInfo: String?,
    val authDomain: String,
    val clientId: String,
    val scope: String
)
