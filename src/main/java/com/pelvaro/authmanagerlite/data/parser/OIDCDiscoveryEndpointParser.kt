/*
 * Reads an OpenID Connect discovery document with Gson and checks that the provider offers what
 * this code needs: an authorization and a token endpoint, S256 PKCE challenges, the offline_access
 * scope, and both the authorization_code and refresh_token grants. The input is checked for null
 * or empty before Gson runs. Each failed check raises OIDCDiscoveryEndpointParseException with its
 * own message, except the two grant checks, which share one.
 */
package com.pelvaro.authmanagerlite.data.parser

import com.pelvaro.authmanagerlite.common.exceptions.OIDCDiscoveryEndpointParseException
import com.pelvaro.authmanagerlite.data.model.OIDCDiscoveryEndPoint

internal class OIDCDiscoveryEndpointParser(private val input: String?) :
    JsonParserBase<OIDCDiscoveryEndPoint>() {

    private val sha256Challenge: String = "S256"
    private val offlineAccessScope: String = "offline_access"
    private val refreshTypeGrant: String = "refresh_token"
    private val authorizationCodeGrant: String = "authorization_code"

    override fun parseInternal(): OIDCDiscoveryEndPoint {
        // Gson returns null for an empty string instead of failing, so blank input is rejected
        // here first.
        if (input.isNullOrEmpty()) {
            throw OIDCDiscoveryEndpointParseException("OIDC discovery body is empty or null")
        }
        return this.gson.fromJson(input, OIDCDiscoveryEndPoint::class.java)
    }

    override fun validate(oidcDiscoveryEndPoint: OIDCDiscoveryEndPoint) {
        if (oidcDiscoveryEndPoint.authorizationEndpoint.isNullOrEmpty()) {
            throw OIDCDiscoveryEndpointParseException("Authorization end point is empty or null")
        }
        if (oidcDiscoveryEndPoint.tokenEndpoint.isNullOrEmpty()) {
            throw OIDCDiscoveryEndpointParseException("token end point is empty or null")
        }
        // Matching is exact and case-sensitive, so a list holding only "s256" or "plain" fails.
        if (!oidcDiscoveryEndPoint.codeChallengeSupportedMethodsList.contains(
                sha256Challenge
            )
        ) {
            throw OIDCDiscoveryEndpointParseException("Code challenge method not supported")
        }
        if (!oidcDiscoveryEndPoint.scopesSupportedList.contains(offlineAccessScope)) {
            throw OIDCDiscoveryEndpointParseException("Unsupported scope")
        }
        if (!oidcDiscoveryEndPoint.grantTypesSupported.contains(refreshTypeGrant)) {
            throw OIDCDiscoveryEndpointParseException("Unsupported grant type")
        }
        if (!oidcDiscoveryEndPoint.grantTypesSupported.contains(
                authorizationCodeGrant
            )
        ) {
            throw OIDCDiscoveryEndpointParseException("Unsupported grant type")
        }
    }
}
