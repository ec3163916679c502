/*
 * Gets OIDC tokens from the provider in two ways. getOAuthToken runs a PKCE authorization-code
 * sign-in: it resets the per-call fields, makes a verifier, looks up the authorization endpoint
 * through discovery, starts the base's token renewal and blocks on its latch. getAuthUrl builds
 * the sign-in page address from those fields, and the redirect and error callbacks fill token or
 * failure before calling onFinish. refreshAccessToken makes a single blocking refresh-token call.
 * Both paths parse and save through saveToken, which reads params, so params is always set first.
 */
package com.pelvaro.authmanagerlite.oidc.impl

import android.net.Uri
import android.util.Base64
import com.pelvaro.authmanagerlite.authtoken.TokenNetworkDataSourceBase
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.contracts.IRXEvent
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.customtab.OAuthLoginFailure
import com.pelvaro.authmanagerlite.customtab.OAuthLoginSuccess
import com.pelvaro.authmanagerlite.data.model.AuthType
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.OIDCEndpointParams
import com.pelvaro.authmanagerlite.data.parser.OAuthTokenParser
import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams
import com.pelvaro.authmanagerlite.oidc.contracts.IOAuthTokenDataSource
import io.reactivex.Observable
import java.security.MessageDigest
import java.security.SecureRandom
import org.koin.core.inject
import retrofit2.Response

/**
 * OIDC tokens from the provider: sign-in with the authorization code flow in a sign-in page, and
 * refresh with the refresh token; each new token is saved here and shared with trusted apps.
 */
internal class OAuthTokenNetworkDataSource : TokenNetworkDataSourceBase(), IOAuthTokenDataSource {
    private val tag = "OAuthTokenNwDataSource"
    private val logger: ILogger by inject()
    private val networkProvider: AMLNetworkProvider by inject()
    private val discoveryRepository: OIDCDiscoveryEndpointRepository by inject()

    /**
     * These fields hold one sign-in's state. Each getOAuthToken call resets them, and getAuthUrl,
     * onFetchedFromWebView and saveToken read them.
     */
    private lateinit var params: TokenEndpointRefreshQueryParams
    private var authorizationEndpoint = ""
    /** PKCE (S256, which the discovery document must offer): the verifier sent with the code. */
    private var codeVerifier = ""
    private var token: OAuthToken? = null
    private var failure: Throwable? = null

    override fun getOAuthToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken> =
        Observable.create { emitter ->
            params = tokenEndpointRefreshQueryParams
            token = null
            failure = null
            // 32 random bytes encode to 43 url-safe characters without padding. The same string is
            // hashed for the challenge and later sent as code_verifier.
            codeVerifier = Base64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }, PKCE_FLAGS)
            // blockingFirst makes the discovery lookup finish before the sign-in starts, since
            // getAuthUrl needs this endpoint.
            authorizationEndpoint = discoveryRepository.getOIDCDiscoveryEndPoints(
                OIDCEndpointParams(params.oidcConfiguration.oauthDiscoveryEndpointUrl)).blockingFirst().authorizationEndpoint
            initiateTokenRenewal(params.storeUrl)
            // token and failure are read only after the wait returns; each callback below sets one
            // of them before calling onFinish. If neither is set, the stream fails with
            // NoDataError.
            initAndAwaitCountDownLatch()
            val result = token
            if (result != null) {
                emitter.onNext(result)
                emitter.onComplete()
            } else {
                emitter.onError(failure ?: NoDataError())
            }
        }

    override fun refreshAccessToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<String> =
        Observable.fromCallable {
            // Set first because saveToken reads params for the store url and configuration.
            params = tokenEndpointRefreshQueryParams
            val response = networkProvider.tokenFetchApi.fetchOAuthToken(params.endpointUrl, mapOf(
                "grant_type" to "refresh_token",
                "refresh_token" to params.refreshToken,
                "client_id" to params.oidcConfiguration.athenaClientID)).execute()
            // A non-2xx response becomes NoDataError, which fromCallable passes to onError.
            if (!response.isSuccessful) throw NoDataError()
            saveToken(response.body() ?: "").accessToken
        }

    private fun saveToken(body: String): OAuthToken {
        // The token is parsed before it is saved, so a parse failure throws before anything is
        // stored. The user id is saved as empty, and the auth domain is the host of the discovery
        // url.
        val oAuthToken = OAuthTokenParser(body).parse()
        val config = params.oidcConfiguration
        OIDCDbOperationHelperImpl().saveOAuthToken(OIDCDbDataParams("", params.storeUrl,
            Uri.parse(config.oauthDiscoveryEndpointUrl).host, config.athenaClientID, config.scope, oAuthToken))
        return oAuthToken
    }

    override fun getAuthUrl(): String {
        val config = params.oidcConfiguration
        // Built from authorizationEndpoint, so this must run after the discovery step in
        // getOAuthToken. code_challenge is the unpadded base64url SHA-256 of codeVerifier; the 32
        // digest bytes give 43 characters.
        val builder = Uri.parse(authorizationEndpoint).buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", config.athenaClientID)
            .appendQueryParameter("redirect_uri", config.oauthRedirectUri)
            .appendQueryParameter("scope", config.scope)
            .appendQueryParameter("code_challenge", Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray()), PKCE_FLAGS))
            .appendQueryParameter("code_challenge_method", "S256")
        // prompt=login is added only when promptLogin is set, and acr_values only when it is
        // configured.
        if (params.promptLogin) builder.appendQueryParameter("prompt", "login")
        config.acrValues?.let { builder.appendQueryParameter("acr_values", it) }
        return builder.build().toString()
    }

    override fun getAuthType(): AuthType = AuthType.OAUTH

    /** The redirect carries the authorization code, which the token endpoint exchanges for tokens. */
    override fun onFetchedFromWebView(data: String) {
        val code = Uri.parse(data).getQueryParameter("code")
        // A redirect without a code ends the wait with NoDataError.
        if (code.isNullOrEmpty()) {
            setTokenFailure(NoDataError())
            onFinish()
            return
        }
        // The code_verifier must be the one whose hash went into the auth url, which is why it is
        // kept as a field between the two steps.
        processResponse(networkProvider.tokenFetchApi.fetchOAuthToken(params.endpointUrl, mapOf(
            "grant_type" to "authorization_code",
            "code" to code,
            "redirect_uri" to params.oidcConfiguration.oauthRedirectUri,
            "client_id" to params.oidcConfiguration.athenaClientID,
            "code_verifier" to codeVerifier)), params.promptLogin)
    }

    override fun onHttp200Response(responseBody: Response<String>, showAuthPrompt: Boolean) {
        try {
            // Any exception from parsing or saving becomes the failure, and onFinish runs either
            // way.
            token = saveToken(responseBody.body() ?: "")
        } catch (e: Exception) {
            logger.error(tag, "!@ token response not usable $e")
            setTokenFailure(e)
        }
        onFinish()
    }

    override fun onErrorFromWebView(error: Throwable) {
        setTokenFailure(error)
        onFinish()
    }

    /**
     * Bus failures end the wait just as page errors do.
     */
    override fun onRxBusFailure(throwable: Throwable) = onErrorFromWebView(throwable)

    override fun setTokenFailure(throwable: Throwable) {
        failure = throwable
    }

    override fun getTokenFetchSuccessClass(): Class<out IRXEvent<String>> = OAuthLoginSuccess::class.java

    override fun getTokenFetchFailureClass(): Class<out IRXEvent<Throwable>> = OAuthLoginFailure::class.java

    override fun saveOAuthToken(oidcDbParam: OIDCDbDataParams) {
        throw UnsupportedOperationException()
    }

    override fun deleteToken(storeUrl: String) {
        throw UnsupportedOperationException()
    }

    override fun isTokenCached(storeUrl: String): Boolean = false

    companion object {
        /**
         * URL_SAFE uses - and _, NO_PADDING drops the = padding, and NO_WRAP drops line breaks,
         * giving the plain strings PKCE needs.
         */
        private const val PKCE_FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    }
}
