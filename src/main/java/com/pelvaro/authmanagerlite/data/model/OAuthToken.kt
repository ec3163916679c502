package com.pelvaro.authmanagerlite.data.model

import com.google.gson.annotations.SerializedName

/**
 * The token endpoint's answer in an OIDC sign-in (RFC 6749 names); expiresAt is worked out when
 * it is read, from expiresIn.
 */
data class OAuthToken(
    @SerializedName("access_token") val accessToken: String = "",
    @SerializedName("refresh_token") val refreshToken: String = "",
    @SerializedName("expires_in") val expiresIn: Long = 0L,
    @SerializedName("token_type") val tokenType: String = "",
    var expiresAt: Long = 0L
) {
    /** A token that has an access token and has not reached its expiry. */
    fun isValid(): Boolean = accessToken.isNotEmpty() && System.currentTimeMillis() < expiresAt
}
