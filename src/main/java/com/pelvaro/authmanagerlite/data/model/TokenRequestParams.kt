package com.pelvaro.authmanagerlite.data.model

import okhttp3.RequestBody
import java.net.URL

/**
 * A request to a store's resource that needs a service token, with the challenge it answered
 * with (null when the resource is still to be asked).
 */
data class TokenRequestParams(
    val url: URL,
    val storeUrl: String,
    val requestType: RequestType,
    val headersMap: HashMap<String, String>?,
    val requestBody: RequestBody?,
    val authChallengeHeaderString: String?,
    val useLikelyToken: Boolean,
    val userId: String,
    val showAuthPrompt: Boolean
) {
    val isPost: Boolean get() = requestType == RequestType.POST

    companion object {
        @JvmField
        val sEmptyTokenRequestParams = TokenRequestParams(URL("http://localhost"), "", RequestType.GET,
                null, null, null, false, "", false)
    }
}
