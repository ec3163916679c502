package com.pelvaro.authmanagerlite.data.model

import java.io.Serializable
import java.net.URI

/**
 * A CitrixAuth challenge: the realm, the token template the token service is sent, the reason
 * (a code, or the protocol's word for it: 0 no token, 1 the token is rejected, 2 the token family
 * and 3 the credentials' family are void), the token service that issues the token (locations)
 * and the service the token is for (serviceroot-hint).
 */
data class AuthChallenge(
    val realm: String,
    val reqTokenTemplate: String,
    val reason: String,
    val serviceUrl: String,
    val url: String
) : Serializable {
    val hintUrl: String get() = url
    val service: String get() = url
    val isValid: Boolean get() = realm.isNotEmpty() && serviceUrl.isNotEmpty()
    val reasonCode: Int get() = reason.trim().toIntOrNull() ?: REASON_CODES[reason.trim()] ?: -1
    /** The host of the token service: tokens of one sign-in share it. */
    val authDomain: String get() = try { URI(serviceUrl).host ?: serviceUrl } catch (e: Exception) { serviceUrl }

    companion object {
        private val REASON_CODES = mapOf("notoken" to 0) +
                listOf("expired", "notforthisservice", "nottrusted", "invalidtoken", "invalidAudience", "signatureinvalid",
                        "decryptfailed", "tokenSignatureNotVerified").associateWith { 1 } +
                listOf("wrongclaims", "passwordClaimNotFound", "gatewayclaimsinconsistent").associateWith { 2 } +
                listOf("badpassword", "badaccount").associateWith { 3 }
    }
}
