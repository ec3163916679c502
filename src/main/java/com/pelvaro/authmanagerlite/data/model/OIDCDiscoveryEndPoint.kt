/*
 * Gson fills these fields from an OpenID Connect discovery document by the SerializedName keys:
 * the authorization, token and revocation endpoint URLs, plus the advertised scopes, response
 * types, grant types and PKCE code challenge methods.
 */
package com.pelvaro.authmanagerlite.data.model

import com.google.gson.annotations.SerializedName

internal data class OIDCDiscoveryEndPoint(
    @SerializedName("authorization_endpoint") val authorizationEndpoint: String,
    @SerializedName("token_endpoint") val tokenEndpoint: String,
    @SerializedName("revocation_endpoint") val revocationEndpoint: String,
    @SerializedName("scopes_supported") val scopesSupportedList: List<String>,
    @SerializedName("response_types_supported") val responseTypesSupportedList: List<String>,
    @SerializedName("grant_types_supported") val grantTypesSupported: List<String>,
    @SerializedName("code_challenge_methods_supported") val codeChallengeSupportedMethodsList: List<String>
)
