package com.pelvaro.authmanagerlite.data.model

import java.net.URL

/**
 * One token request inside the chain: the url whose challenge is answered, the store and user
 * it is for, the challenge (and the one before it), and what the network chain carries along.
 */
class RequestParamInternal(
    val serviceUrl: URL,
    val storeUrl: String = "",
    val authChallenge: AuthChallenge,
    val userId: String = "",
    val oldAuthChallenge: AuthChallenge? = null,
    tokenType: TokenType? = null,
    val showAuthPrompt: Boolean = false,
    val oidcConfiguration: String = storeUrl,
    val tokenRequest: TokenRequestParams? = null,
    val tokenResponse: RequestTokenResponse? = null,
    val resetAttempts: Boolean = false
) {
    var tokenType: TokenType = tokenType ?: TokenType.SECONDARY

    val url: URL get() = serviceUrl
    val storeURL: String get() = storeUrl
    val requestParam: AuthChallenge get() = authChallenge
    val userInfo: String get() = userId

    constructor(url: URL, storeURL: String, authChallenge: AuthChallenge, userId: String, showAuthPrompt: Boolean) :
            this(url, storeURL, authChallenge, userId, null, null, showAuthPrompt)
}
