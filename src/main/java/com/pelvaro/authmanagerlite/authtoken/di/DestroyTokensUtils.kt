/*
 * Sends a token-destroy request to a server in one of two ways and returns the HTTP status code.
 * If a RequestTokenResponse is given, the request goes to its serviceHintUrl, with a body and
 * headers built by dsAuthUtils. If only a token and a store URL are given, the store's OIDC
 * configuration is looked up, its discovery document gives the revocation endpoint, and revoke
 * parameters are posted there. Both paths block the calling thread until the network replies.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.authtoken.DSAuthUtils
import com.pelvaro.authmanagerlite.authtoken.contracts.IDestroyTokensUtils
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.data.model.OIDCDiscoveryEndPoint
import com.pelvaro.authmanagerlite.data.model.OIDCEndpointParams
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import com.pelvaro.authmanagerlite.oidc.impl.OIDCDiscoveryEndpointRepository
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named

class DestroyTokensUtils : AMLKoinComponent, IDestroyTokensUtils {

    private val TAG: String = "DestroyToken"
    private val dsAuthUtils: DSAuthUtils by inject()
    private val networkTokenProvider: AMLNetworkProvider by inject()
    private val logger: ILogger by inject()

    /**
     * Returns the raw status code without judging it, so the caller decides whether, for example,
     * a 4xx code counts as failure.
     */
    override fun destroyToken(requestTokenResponse: RequestTokenResponse): Int {
        val token = requestTokenResponse.token
        logger.debug(TAG, "!@ Sending request to destroy token with length " + token.length)
        // A response without a serviceHintUrl throws a NullPointerException here, before any
        // request is built.
        val serviceHintUrl = requestTokenResponse.serviceHintUrl!!
        val requestBody = dsAuthUtils.createRequestBody(token)
        val response =
            networkTokenProvider.tokenFetchApi.destroyToken(serviceHintUrl,
                requestBody,
                dsAuthUtils.createHeaders(token)).execute()
        logger.debug(TAG, "Destroy Token from server response " + response.code())
        return response.code()
    }

    /**
     * Returns -1 when the store has no OIDC configuration; otherwise returns the revocation
     * endpoint's status code.
     */
    override fun destroyToken(token: String, storeUrl: String): Int {
        logger.debug(TAG, "!@ Sending request to destroy token with length " + token.length)
        val oidcConfiguration =
            get<IAMLClientDependency>(named("amlClientDependencyWrapper")).getOIDCConfiguration(
                storeUrl)
        // -1 signals that no OIDC configuration exists for the store
        var response: Int = -1
        if(oidcConfiguration != null) {
            var oidcDiscovery = getKoin().get<OIDCDiscoveryEndpointRepository>()
            val discoveryResp =
                oidcDiscovery.getOIDCDiscoveryEndPoints(OIDCEndpointParams(oidcConfiguration.oauthDiscoveryEndpointUrl))
            // blockingFirst waits for the first discovery result, and an error from discovery is
            // thrown here, so no revoke request is sent.
            val urlData = discoveryResp.blockingFirst()
            // The revoke parameters pair the token with the configuration's client ID.
            val revokeParams = dsAuthUtils.createRevokeParams(token, oidcConfiguration.athenaClientID)
            response =
                networkTokenProvider.tokenFetchApi.revokeToken(urlData.revocationEndpoint,
                    revokeParams).execute().code()
            logger.debug(TAG, "Destroy Token from server response " + response)
        }
        else {
            logger.debug(TAG, "OIDC Configuration not found while trying to destroy token for store $storeUrl")
        }

        return response
    }
}
