/*
 * Turns a JSON token response into an OAuthToken with an absolute expiry time, and rejects tokens
 * that lack an access token, refresh token, token type or a nonzero lifetime.
 */
package com.pelvaro.authmanagerlite.data.parser

import com.pelvaro.authmanagerlite.common.exceptions.OAuthTokenParseException
import com.pelvaro.authmanagerlite.data.model.OAuthToken

internal class OAuthTokenParser(private val input: String) :
    JsonParserBase<OAuthToken>() {
    override fun parseInternal(): OAuthToken {
        // Fields missing from the JSON stay unset here, so the checks in validate are what catch
        // them.
        val oAuthToken = this.gson.fromJson(this.input, OAuthToken::class.java)
        // expiresIn is given in seconds; store the absolute expiry time in milliseconds
        oAuthToken.expiresAt = System.currentTimeMillis() + oAuthToken.expiresIn * 1000
        return oAuthToken
    }

    /**
     * Each failed check throws OAuthTokenParseException, so only the first missing field is
     * reported.
     */
    override fun validate(oAuthToken: OAuthToken) {
        if (oAuthToken.accessToken.isNullOrEmpty()) {
            throw OAuthTokenParseException("Access token is empty or null")
        }
        if (oAuthToken.refreshToken.isNullOrEmpty()) {
            throw OAuthTokenParseException("Refresh token is empty or null")
        }
        // Zero counts as absent, but a negative value passes this check.
        if (oAuthToken.expiresIn == 0L) {
            throw OAuthTokenParseException("Expiry time is empty or null")
        }
        if (oAuthToken.tokenType.isNullOrEmpty()) {
            throw OAuthTokenParseException("Token type is empty or null")
        }
    }
}
