package com.pelvaro.authmanagerlite.data.model

/**
 * A user's tokens for one store as handed between apps (AuthSDK get/setSSOTokens): the primary
 * token with the challenge it answers, and the OIDC token with its client and scope, each as JSON.
 */
data class SSOTokens(
    val userId: String = "",
    val storeUrl: String = "",
    val authDomain: String = "",
    val serviceUrl: String = "",
    val challenge: String = "",
    val primaryToken: String = "",
    val clientId: String = "",
    val scope: String = "",
    val oauthToken: String = ""
)
