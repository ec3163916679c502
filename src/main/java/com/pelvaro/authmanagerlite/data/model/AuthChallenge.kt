package com.pelvaro.authmanagerlite.data.model

import java.io.Serializable
import java.net.URI

/**
 * A CitrixAuth challenge: the realm, the token template the token service is sent, the reason
 * (0 new, 1 token rejected, 2 and 3 the token family is void), the token service that issues the
 * token (locations) and the service the token is for (serviceroot-hint).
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
    val reasonCode: Int get() = reason.trim().toIntOrNull() ?: -1
    /** The host of the token service: tokens of one sign-in share it. */
    val authDomain: String get() = try { URI(serviceUrl).host ?: serviceUrl } catch (e: Exception) { serviceUrl }
}
