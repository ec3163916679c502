/*
 * Sends an HTTP request through an auth SDK token exchange and leaves the request building,
 * sending and response reading to subclasses through the hooks at the bottom. The type parameters
 * are the request body T, the response U and the input V. execute builds an AuthRequest and may
 * ask AuthSDK for a token. Depending on the result status, it sends the request with the token,
 * transforms a failure response, throws, or sends the request without a token. A 401 reply
 * triggers a new token request, recursively, for a bounded number of rounds. Store URLs are looked
 * up per account name and cached in a map that every instance shares.
 */
package com.pelvaro.client.Receiver.repository.authMan

import auth.AuthInteractor
import app.auth.RequestExecutor
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.client.Receiver.common.Logger
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.sdk.auth.api.AuthSDK
import com.pelvaro.sdk.auth.model.AuthRequest
import com.pelvaro.sdk.auth.model.AuthResult
import java.io.IOException
import java.net.URL
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * body is a var because resolveAuthChallenge replaces it with a copy carrying the Authorization
 * header, so later sends and retries reuse that header.
 */
abstract class AMLWrapperRequestBase<T, U, V>(private val input: V, private var body: T, private val amlParams: AMParams.AMLoginOptions, private val executeError: ErrorType, private val interactor: AuthInteractor) : RequestExecutor<U> {

    private val logTag = "AMLWrapperRequestBase"
    private val logger: Logger = interactor.logger
    private val authHeaderName = "WWW-Authenticate"

    // Only store URLs that have a path are cached
    private fun getStoreUrl(accountName: String): String? {
        // Returns null when nothing is found or the lookup throws, and execute then falls back to
        // the raw storeId.
        var result: String?
        if (storeUrlCache.containsKey(accountName)) {
            result = storeUrlCache[accountName]
        } else {
            result = null
            try {
                val account = interactor.storeRepository.getStoreInput(accountName)
                val url = account?.store?.url
                if (url != null) {
                    val address = url.toString()
                    result = address
                    val path = url.path
                    if (!path.isNullOrEmpty() && url.path != "/") {
                        storeUrlCache[accountName] = address
                    }
                }
            } catch (ex: Exception) {
                logger.error(logTag, "!@ exception in getStoreUrl $ex")
            }

        }
        return result
    }

    override fun execute(): U {
        val headers = buildHeaders(body)
        val requestType = getRequestType(body)
        val storeId = amlParams.storeId
        val allowCancel = amlParams.allowCancel
        // The result is used both as the store URL string and, in the fallback case, as the plain
        // id.
        val storeUrl = getStoreUrl(storeId) ?: storeId
        val featureFlags = interactor.featureFlags
        val useLikelyTokenEnabled = featureFlags.isEnabled(R.string.authman_198_use_likely_token_aml, storeId)
        val avoidUnAuthenticatedRequestsOverAML = featureFlags.isEnabled(R.string.rfandroid_6220_avoid_unauthenticated_requests_to_go_over_aml, storeId) // Setting to true doesn't make a request go over aml unless allowUI is set

        val authRequest = AuthRequest.builder()
                .endpointURL(getEndpointUrl(body))
                .requestType(requestType)
                .storeURLString(storeUrl)
                .headersMap(headers)
                .authChallengeHeaderString(null) //since this is the first try
                .body(buildRequestBody(body))
                .useLikelyToken(useLikelyTokenEnabled)
                .userID("")
                .showAuthPrompt(allowCancel)
                .build()
        // When the flag is on and UI is not allowed, the SDK is skipped entirely and control falls
        // through to the direct send below.
        if (avoidUnAuthenticatedRequestsOverAML && !amlParams.allowUi) {
            logger.info(logTag, "!@ Unauthenticated request, executing directly without aml response")
        } else { // send request to AML
            val authResult = requestToken(authRequest)
            // A null result or an unlisted status matches the empty else branch, so the request is
            // then sent without any token.
            when (authResult?.status) {
                AuthResult.AuthResultStatus.SUCCESS -> {
                    logger.info(logTag, "!@ got valid data from aml, executing to get response...")
                    // The count starts at 0. Each 401 retry increments it until the cap in
                    // resolveAuthChallenge.
                    return resolveAuthChallenge(authResult!!, authRequest, 0)
                }
                AuthResult.AuthResultStatus.FAILURE_RESPONSE -> {
                    val response = authResult!!.failureResponse
                    logger.info(logTag, "!@ got failure response with code ${response?.code} transforming response...")
                    return transformFailureResponse(input, authResult.failureResponse!!, authResult.failureResponseBody)
                }
                AuthResult.AuthResultStatus.FAILURE -> {
                    logger.error(logTag, "!@ got failure from AML ${authResult!!.exception.cause}")
                    // The exception's cause is assumed to be non-null here, and the same holds in
                    // the cancelled branch.
                    throw AMException(executeError, AMException(executeError, AMLException(authResult.exception.cause!!)))
                }
                AuthResult.AuthResultStatus.CANCELLED, AuthResult.AuthResultStatus.CANCELLED_APP_IN_BACKGROUND -> { // login cancelled by user
                    throw AMException(ErrorType.ERROR_AUTHMAN_CANCELLED_BY_USER, AMLException(LoginCancelledByUser(authResult!!.exception.cause!!)))
                }
                else -> {
                }
            }
        }

        try {
            return sendRequest(input, body)
        } catch (e: IOException) {
            throw AMException(executeError, AMException(executeError, AMLException(e)))
        }

    }

    @Suppress("UNCHECKED_CAST")
    private fun resolveAuthChallenge(authResult: AuthResult, request: AuthRequest, tryCount: Int): U {
        var result: U
        val token = authResult.token
        // Each round adds the header again with the newest token, and addHeader decides whether it
        // replaces or appends.
        body = addHeader(body, "Authorization", "CitrixAuth " + token)
        try {
            result = sendRequest(input, body)
        } catch (e: IOException) {
            throw AMException(ErrorType.ERROR_UNKNOWN, AMException(executeError, AMLException(e)))
        }


        // This caps the rounds. Calls with tryCount 0, 1, 2 and 3 can retry on 401, but tryCount 4
        // returns whatever it got, so one chain makes at most five sends.
        if (tryCount > 3) return result

        // Any status other than 200 or 401 is returned to the caller unchanged.
        when (getStatusCode(result)) {
            200 -> {
                logger.debug(logTag, "!@ Resolved request, loopCount $tryCount ")
                return result
            }
            // The challenge from the WWW-Authenticate header is passed back to the SDK, and
            // useLikelyToken is forced to false, so a fresh token is requested rather than a
            // guessed one.
            401 -> try {
                logger.debug(logTag, "!@ cannot resolve request, loopCount $tryCount ")
                val authChallengeHeader = getResponseHeader(result, authHeaderName)
                val newAuthRequest = AuthRequest.builder()
                        .endpointURL(request.endpointURL)
                        .requestType(request.requestType)
                        .storeURLString(request.storeURLString)
                        .headersMap(request.headersMap)
                        .authChallengeHeaderString(authChallengeHeader)
                        .body(buildRequestBody(body))
                        .useLikelyToken(false)
                        .userID("")
                        .showAuthPrompt(request.isShowAuthPrompt)
                        .build()
                val newAuthResponse = requestToken(newAuthRequest)
                // If anything in this block throws, the exception is swallowed and result stays as
                // the last 401 response.
                result = resolveAuthChallenge(newAuthResponse!!, newAuthRequest, tryCount + 1)
            } catch (ignored: Exception) {
            }

        }


        return result


    }

    /**
     * This is open so subclasses can replace the SDK call. Any exception is wrapped as
     * ERROR_AUTHMANLITE, while a null result passes through to execute.
     */
    open fun requestToken(authRequest: AuthRequest): AuthResult? {
        try {
            return AuthSDK.getTokenSync(authRequest)
        } catch (e: Exception) {
            throw AMException(ErrorType.ERROR_AUTHMANLITE, AMException(executeError, AMLException(e)))
        }

    }

    /**
     * This performs the actual network call. It may throw IOException, which the callers wrap in
     * AMException.
     */
    abstract fun sendRequest(input: V, body: T) : U
    abstract fun buildHeaders(body: T): HashMap<String, String>
    abstract fun buildRequestBody(body: T): RequestBody?
    abstract fun getEndpointUrl(body: T): URL
    abstract fun getStatusCode(response: U): Int
    abstract fun getRequestType(body: T): AuthRequest.RequestType
    /**
     * This must return the body to use from now on, because resolveAuthChallenge stores its result
     * back into body.
     */
    abstract fun addHeader(body: T, key: String, value: String): T
    abstract  fun getResponseHeader(response: U, headerName: String) : String
    /**
     * This is used only when the SDK itself returns a failure HTTP response, which it converts
     * into the subclass's response type.
     */
    abstract fun transformFailureResponse(input: V, response: Response, responseBody: ResponseBody?) : U

    /**
     * The cache lives in the companion object, so it is shared by all subclasses and instances for
     * the life of the process. The shown code never evicts entries, and ConcurrentHashMap allows
     * concurrent lookups and inserts.
     */
    companion object {
        /**
         * cache for storeUrl <account name , store url
         */
        private val storeUrlCache = ConcurrentHashMap<String, String>()
    }


}
