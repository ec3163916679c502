/*
 * Obtains a token for an auth challenge by following a chain of nested challenges over the
 * network, using a database helper as a cache at each step. getTokenForChallenge pushes the first
 * request onto authChallengeStack. fetchAuthChallenge then gets a challenge from the cache or from
 * a realm-resolution call, and processResponses branches on the HTTP status. A 401 adds a deeper
 * challenge through handleAuthChallenge. A 200 token is either saved and emitted, or used by
 * popAndResolve to resend the challenge on top of the stack with that token as authorization. A
 * 300 is served from the cache or the primary token repository, gated by a counter shared by all
 * instances. resolveAuthChallengeForRequest is separate: it probes one request and emits the
 * challenge found in a 401.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.authtoken.DSAuthUtils
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthPrimaryTokenRepository
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthDbOperationHelper
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthSecondaryTokenDataSource
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.InvalidTokenType
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedChallengeReason
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponse
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseCode
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseType
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.InternalResponse
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.RequestType
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import com.pelvaro.authmanagerlite.data.parser.AuthChallengeParser
import com.pelvaro.authmanagerlite.data.parser.RequestTokenResponseParser
import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import io.reactivex.Emitter
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import okhttp3.ResponseBody
import org.koin.core.qualifier.named
import retrofit2.Response
import java.net.HttpURLConnection
import java.net.URL
import java.util.Stack
import java.util.concurrent.atomic.AtomicInteger

/**
 * Dependencies are resolved from the Koin root scope through lazy delegates, so nothing is looked
 * up until a member is first used. The stack and composite disposable are per-instance state that
 * every step of one token flow reads and changes.
 */
class SecondaryNetworkTokenSource : IDSAuthSecondaryTokenDataSource, AMLKoinComponent {

    private val logTag = "DSAuthNetworkDataSource"
    /**
     * Read from both 401 paths. If the header is missing, the lookup yields null, and toString()
     * turns it into the text "null" before it reaches the parser.
     */
    private val authenticateHeader = "WWW-Authenticate"

    // Counts pending multiple-choice (300) responses; a cancelled login resets or decrements it.
    companion object SharedCounter {
        /**
         * Only the check-and-branch in the 300 case runs under this lock. The increment before it,
         * and the reset or decrement in handleRedirectResponse, happen without the lock.
         */
        private val lock = Object()
        private val atomicInteger: AtomicInteger = AtomicInteger()
        /**
         * Returns the one companion-held counter, so every instance of this class reads and
         * updates the same value.
         */
        fun sharedCounter(): AtomicInteger {
            return atomicInteger
        }
    }

    private val dsAuthUtils: DSAuthUtils by lazy(AuthTokenManagerFactory(getKoin().rootScope, null, null))
    /**
     * Cache for challenges, tokens and request params, selected by the "secondaryDbHelper"
     * qualifier. Every cache read and write in this class goes through it.
     */
    private val dbOperationHelper: IDSAuthDbOperationHelper by lazy(
        AuthTokenRepositoryFactory(getKoin().rootScope, named("secondaryDbHelper"), null)
    )
    private val networkTokenProvider: AMLNetworkProvider by lazy(NetworkClientFactory(getKoin().rootScope, null, null))
    private val logger: ILogger by lazy(LoggerFactory(getKoin().rootScope, null, null))
    /**
     * Holds requests whose challenge still needs a token. The first request sits at the bottom,
     * and each newly found challenge is pushed on top. Entries are popped as tokens arrive, and
     * the final token is saved and emitted only once the stack is empty.
     */
    private val authChallengeStack: Stack<RequestParamInternal> = Stack()

    /**
     * Returns the live stack rather than a copy, so any change a caller makes affects the running
     * flow.
     */
    fun getAuthChallengeStack(): Stack<RequestParamInternal> {
        return authChallengeStack
    }

    /**
     * Used only to turn the request's oidcConfiguration into the configuration passed to the
     * primary repository in the 300 path.
     */
    private val amClientDependency: IAMLClientDependency by lazy(
        IAMLClientDependencyFactory(getKoin().rootScope, named("amlClientDependencyWrapper"), null)
    )

    /**
     * Collects the subscriptions to the cache lookups. It is cleared on success and on abort.
     */
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * Consulted only when a 300 response finds no cached token.
     */
    private val dsAuthPrimaryTokenRepository: IDSAuthPrimaryTokenRepository by lazy(
        TokenProviderFactory(getKoin().rootScope, null, null)
    )

    /**
     * Copies the status, headers, raw response, body and error body, so callers can report either
     * body.
     */
    private fun Response<ResponseBody>.toInternalResponse(): InternalResponse {
        return InternalResponse(
            code(), headers(), raw(),
            body(),
            errorBody()
        )
    }

    /**
     * Whenever there is a resolved challenge, we pop one off the stack and resolve it, this methods does a resolution.
     *
     */
    private fun popAndResolve(
        emitter: Emitter<Result<RequestTokenResponse>>,
        requestTokenResponse: RequestTokenResponse
    ) {
        // Requires a non-empty stack, because Stack.pop throws EmptyStackException on an empty
        // one. The popped entry is the most recently pushed challenge still waiting.
        val sortedRequestParamInternal = authChallengeStack.pop()
        // The token just obtained becomes the Authorization for the popped challenge. The result
        // returns to processResponses and can continue the chain.
        exchangeChallengeToken(sortedRequestParamInternal, emitter, requestTokenResponse)
    }

    private fun abortWithError(
        emitter: Emitter<Result<RequestTokenResponse>>,
        throwable: Throwable
    ) {
        // The stack is cleared so that a later call on this instance does not resolve leftover
        // challenges. The CompositeDisposable is cleared rather than disposed, so later
        // subscriptions on this instance can still be added.
        authChallengeStack.clear()
        compositeDisposable.clear()
        emitter.onError(throwable)
    }


    /**
     * Runs the request synchronously when subscribed. It emits exactly one challenge and completes
     * only for a 401. Any other status fails with UnexpectedResponse, carrying the raw response,
     * body and error body.
     */
    override fun resolveAuthChallengeForRequest(tokenRequest: TokenRequestParams): Observable<AuthChallenge> {

        return Observable.create { emitter ->
            try {
                val internalResponse = executeRequest(tokenRequest)
                if (internalResponse.code == 401) {
                    logger.debug(logTag, "!@ Auth Challenge found from network")
                    val authChallenge: AuthChallengeParser = AuthChallengeParser()
                    // A missing header reaches the parser as the text "null". The request URL is
                    // given as the fallback location.
                    val headerValue = internalResponse.headers[authenticateHeader].toString()
                    val urlLocation = tokenRequest.url.toString()
                    emitter.onNext(authChallenge.parseWithFallback(headerValue, urlLocation))
                    emitter.onComplete()
                } else {
                    logger.debug(
                        logTag,
                        "!@ Error getting Auth Challenge from network, unexpected response"
                    )
                    // tryOnError does not throw, and does not send the error to the global
                    // handler, if the downstream has already been disposed.
                    emitter.tryOnError(
                        UnexpectedResponse(
                            internalResponse.raw,
                            internalResponse.response,
                            internalResponse.errorResponseData
                        )
                    )
                }
            } catch (e: Exception) {
                logger.debug(logTag, "!@ Error getting Auth Challenge from network")
                emitter.tryOnError(e)
            }
        }
    }


    /**
     * Maps the request type onto the matching API method, sending an empty map when headersMap is
     * null. POST, PUT and PATCH use the body-less overload when requestBody is null. Every branch
     * except HEAD falls through to the shared execute() and conversion after the when.
     */
    private fun executeRequest(params: TokenRequestParams): InternalResponse {
        return when (params.requestType) {
            RequestType.HEAD -> {
                val responseBodyResponse = networkTokenProvider.tokenFetchApi.head(
                    params.url.toString(),
                    params.headersMap ?: hashMapOf()
                ).execute()
                // HEAD executes and returns inside its branch with response set to null. This
                // skips the shared conversion, which would otherwise read body().
                return InternalResponse(
                    code = responseBodyResponse.code(),
                    headers = responseBodyResponse.headers(),
                    raw = responseBodyResponse.raw(),
                    response = null,
                    errorResponseData = responseBodyResponse.errorBody()
                )
            }

            RequestType.GET -> networkTokenProvider.tokenFetchApi.get(
                params.url.toString(),
                params.headersMap ?: hashMapOf()
            )

            // Choosing the overload here means a null body is never passed to the call that takes
            // a body.
            RequestType.POST -> if (params.requestBody == null) {
                networkTokenProvider.tokenFetchApi.post(
                    params.url.toString(), params.headersMap
                        ?: hashMapOf()
                )
            } else {
                networkTokenProvider.tokenFetchApi.post(
                    params.url.toString(), params.headersMap
                        ?: hashMapOf(),
                    body = params.requestBody
                )
            }

            RequestType.PUT -> if (params.requestBody == null) {
                networkTokenProvider.tokenFetchApi.put(
                    params.url.toString(), params.headersMap
                        ?: hashMapOf()
                )
            } else {
                networkTokenProvider.tokenFetchApi.put(
                    params.url.toString(), params.headersMap
                        ?: hashMapOf(),
                    body = params.requestBody
                )
            }

            RequestType.DELETE -> networkTokenProvider.tokenFetchApi.delete(
                params.url.toString(),
                params.headersMap ?: hashMapOf()
            )

            RequestType.OPTIONS -> networkTokenProvider.tokenFetchApi.options(
                params.url.toString(),
                params.headersMap ?: hashMapOf()
            )

            RequestType.PATCH -> if (params.requestBody == null) {
                networkTokenProvider.tokenFetchApi.patch(
                    params.url.toString(), params.headersMap
                        ?: hashMapOf()
                )
            } else {
                networkTokenProvider.tokenFetchApi.patch(
                    params.url.toString(), params.headersMap
                        ?: hashMapOf(),
                    body = params.requestBody
                )
            }

        }.execute().toInternalResponse()
    }

    /**
     * Entry point for the chain. Pushing the original request first makes it the last entry
     * popped, so its params are the ones the final token is saved under.
     */
    override fun getTokenForChallenge(requestParamsInternal: RequestParamInternal):
            Observable<Result<RequestTokenResponse>> {
        return Observable.create { emitter ->
            authChallengeStack.push(requestParamsInternal)
            // Runs on the subscribing thread. Later steps run inside cache subscription callbacks
            // and use the same emitter.
            fetchAuthChallenge(requestParamsInternal, emitter)
        }
    }

    /**
     * Looks for a cached challenge for the service URL first. Any error from that lookup, not only
     * a missing entry, falls back to an unauthenticated realm-resolution call. Its status is then
     * handled by processResponses.
     */
    private fun fetchAuthChallenge(
        requestParamsInternal: RequestParamInternal,
        emitter: Emitter<Result<RequestTokenResponse>>
    ) {

        val authChallenge = requestParamsInternal.authChallenge
        compositeDisposable.add(dbOperationHelper.resolveAuthChallengeForUrl(authChallenge.serviceUrl)
            .subscribe(
                { cachedChallenge ->

                    handleAuthChallenge(requestParamsInternal, cachedChallenge, emitter)

                }, {

                    try {

                        val requestBody = dsAuthUtils.createRequestBody(authChallenge)

                        // execute() blocks the thread of the cache error callback until the
                        // response arrives.
                        val responseBody: Response<String> =
                            networkTokenProvider
                                .tokenFetchApi.resolveRealm(authChallenge.serviceUrl, requestBody)
                                .execute()

                        processResponses(requestParamsInternal, responseBody, emitter)
                    } catch (exc: Exception) {
                        logger.error(logTag, "!@ exception  in execute $exc")
                        // Ends the stream directly through onError, so this path does not clear
                        // the stack or the disposables.
                        emitter.onError(exc)
                    }
                })
        )

    }

    /**
     * Builds child params from the new challenge and chooses the next step from its reasonCode.
     * For code 0 the cache is tried first. For code 1 the params are saved and the challenge is
     * fetched at once. Any other code fails with UnexpectedChallengeReason.
     */
    private fun handleAuthChallenge(
        requestParamsInternal: RequestParamInternal,
        newAuthChallenge: AuthChallenge,
        emitter: Emitter<Result<RequestTokenResponse>>
    ) {

        // The new params take their service URL from the challenge's own url, and URL() throws if
        // that string is malformed. The store, the token request and resetAttempts carry over from
        // the parent request.
        val requestParamInternal = RequestParamInternal(

            serviceUrl = URL(newAuthChallenge.url),
            storeUrl = requestParamsInternal.storeUrl,
            oidcConfiguration = requestParamsInternal.oidcConfiguration,
            authChallenge = newAuthChallenge,
            tokenRequest = requestParamsInternal.tokenRequest,
            resetAttempts = requestParamsInternal.resetAttempts
        )

        // Example: a 401 whose challenge has reasonCode 1 pushes the child params, saves them, and
        // recurses into fetchAuthChallenge. The stack then holds parent and child, with the child
        // on top.
        when (newAuthChallenge.reasonCode) {

            0 -> {

                // A cached Success result is exchanged with the current top of the stack. The
                // child is not pushed on this path.
                compositeDisposable.add(
                    dbOperationHelper.getTokenForChallenge(requestParamInternal)
                        .subscribe({ requestTokenResponseResult ->

                            if (requestTokenResponseResult is Result.Success<*>) {

                                logger.debug(logTag, "!@ fetched token from cache for realm ${newAuthChallenge.realm} ")

                                popAndResolve(emitter, requestTokenResponseResult.data as RequestTokenResponse)
                            }

                        }, { exception ->

                            if (exception is NoDataError) {

                                // The child is pushed only when the cache reports NoDataError, so
                                // a token found later resolves this child first.
                                authChallengeStack.push(requestParamInternal)

                                fetchAuthChallenge(requestParamInternal, emitter)

                            } else {

                                emitter.onError(exception)
                            }
                        })
                )

            }

            1 -> {

                authChallengeStack.push(requestParamInternal)

                // The params are stored before the network fetch starts, so they are saved even if
                // that fetch fails.
                dbOperationHelper.saveRequestParams(requestParamInternal)

                fetchAuthChallenge(requestParamInternal, emitter)
            }

            else -> {
                // The message uses the challenge's reason text, while the branch was chosen by its
                // reasonCode.
                emitter.onError(UnexpectedChallengeReason("Unexpected challenge reason ${newAuthChallenge.reason}"))
            }
        }
    }

    /**
     * Resends the challenge to its service URL with an Authorization header built from the token.
     * Any exception, including one from building the body or header, ends the stream through
     * onError.
     */
    private fun exchangeChallengeToken(
        requestParamsInternal: RequestParamInternal,
        emitter: Emitter<Result<RequestTokenResponse>>,
        response: RequestTokenResponse
    ) {

        try {

            val authChallenge = requestParamsInternal.authChallenge

            logger.debug(logTag, "!@ onTokenFetchResponse, resolve for realm  ${authChallenge.realm} ")

            val requestBody = dsAuthUtils.createRequestBody(authChallenge)

            // Only the token's length is logged, never the token itself.
            logger.debug(logTag, "!@ Sending DSAuth post resolve request with auth header length ${response.token.length}")

            val responseBody: Response<String> = networkTokenProvider
                .tokenFetchApi
                .resolveRealmWithAuthorization(
                    dsAuthUtils.createAuthorizationHeader(response.token),
                    authChallenge.serviceUrl,
                    requestBody
                )
                .execute()

            processResponses(requestParamsInternal, responseBody, emitter)

        } catch (exc: Exception) {

            emitter.onError(exc)
        }
    }


    /**
     * This override and the four below it all throw UnsupportedOperationException. In this class,
     * storage goes through dbOperationHelper.
     */
    override fun resolveAuthChallengeForUrl(serviceUrl: String): Observable<AuthChallenge> {

        throw UnsupportedOperationException()
    }

    override fun discardTokenForChallenge(requestParamsInternal: RequestParamInternal) {
        throw UnsupportedOperationException()
    }


    override fun saveTokenForChallenge(requestParamsInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse) {
        throw UnsupportedOperationException()
    }

    override fun saveChallengeForUrl(urlChallengeParamInternal: UrlChallengeParamInternal) {
        throw UnsupportedOperationException()
    }

    override fun discardTokensForStore(storeUrl: String) {
        throw UnsupportedOperationException()
    }


    /**
     * Dispatches on the status code. 200 yields a token or pops the stack, 300 goes to the cache
     * or primary path, 401 adds a challenge, and any other code aborts with
     * UnexpectedResponseCode.
     */
    internal fun processResponses(
        requestParamsInternal: RequestParamInternal, response: Response<String>,
        emitter: Emitter<Result<RequestTokenResponse>> ){
        logger.info(logTag, "!@ processResponses : ${response.code()}")


        when (response.code()) {

            HttpURLConnection.HTTP_OK -> handleOkResponse(requestParamsInternal, response, emitter)

            HttpURLConnection.HTTP_MULT_CHOICE -> {

                val counter = sharedCounter()

                // Example: the counter is 0, the increment makes it 1, so the check under the lock
                // passes and the redirect is handled. The cancelled branch runs only if another
                // thread resets or decrements the counter between the increment and the check.
                counter.incrementAndGet()

                synchronized(lock) {

                    if (counter.get() > 0) {

                        handleRedirectResponse(requestParamsInternal, response, emitter)

                    } else {

                        // A cancellation is emitted as a value followed by completion, not as an
                        // error.
                        emitter.onNext(
                            Result.Cancelled(
                                LoginCancelledByUser("Login cancelled by user...")
                            )
                        )

                        emitter.onComplete()
                    }
                }

            }

            HttpURLConnection.HTTP_UNAUTHORIZED -> handleUnauthorizedResponse(requestParamsInternal, response, emitter)

            else -> abortWithError(emitter, UnexpectedResponseCode(response.code()))

        }
    }


    /**
     * Parses the body only when dsAuthUtils accepts the response as a token response. A valid
     * token either finishes the flow or continues it through popAndResolve. Any other outcome
     * aborts, which clears the stack and disposables.
     */
    private fun handleOkResponse(
        requestParamsInternal: RequestParamInternal,
        response: Response<String>,
        emitter: Emitter<Result<RequestTokenResponse>>
    ) {
        val exc: Throwable

        if (dsAuthUtils.isRequestTokenResponse(response)) {
            val parser =
                RequestTokenResponseParser(response.body().toString(), requestParamsInternal.authChallenge.url)

            val requestTokenResponse = parser.parse()

            if (requestTokenResponse.isTokenValid()) {
                // Example: the stack holds [P0, P1]. The first 200 pops P1 and exchanges the
                // token, and the next 200 pops P0. The third 200 finds the stack empty, so the
                // token is saved under P0's params and emitted.
                if (authChallengeStack.isEmpty()) {

                    dbOperationHelper.saveTokenForChallenge(requestParamsInternal, requestTokenResponse)

                    emitter.onNext(Result.Success(requestTokenResponse))
                    emitter.onComplete()
                    // The composite is cleared only after the terminal events. It stays usable for
                    // subscriptions this instance adds later.
                    compositeDisposable.clear()

                } else {
                    popAndResolve(emitter, requestTokenResponse)
                }
                return
            }

            // The params are stored even though the token is rejected. Then the flow aborts with
            // InvalidTokenType.
            dbOperationHelper.saveRequestParams(requestParamsInternal)

            exc = InvalidTokenType("Fetched invalid token...")

        } else {
            // The content-type header is included in the message. If that header is absent, the
            // message shows null.
            exc =
                UnexpectedResponseType("Response is not requesttokenresponse, type is : ${response.headers()["content-type"]}")
        }

        abortWithError(emitter, exc)
    }

    /**
     * Tries a cached token for these params first. On NoDataError it asks the primary repository,
     * passing the 300 response and the resolved OIDC configuration. blockingFirst blocks the
     * callback thread until the first result arrives.
     */
    private fun handleRedirectResponse(
        requestParamsInternal: RequestParamInternal,
        response: Response<String>,
        emitter: Emitter<Result<RequestTokenResponse>>
    ) {
        logger.debug(logTag, "!@ onHttp300Response...")

        compositeDisposable.add(dbOperationHelper.getTokenForChallenge(requestParamsInternal).subscribe({ requestTokenResponseResult ->

            if (requestTokenResponseResult is Result.Success<*>) {

                popAndResolve(emitter, requestTokenResponseResult.data as RequestTokenResponse)
            }

        }, { exception ->

            if (exception is NoDataError) {

                try {

                    val result = dsAuthPrimaryTokenRepository.getTokenForRequest(
                        RequestParamInternal(
                            serviceUrl = requestParamsInternal.serviceUrl,
                            storeUrl = requestParamsInternal.storeUrl,
                            oidcConfiguration = requestParamsInternal.oidcConfiguration,
                            authChallenge = authChallengeStack.pop()
                                .authChallenge,
                            tokenRequest = requestParamsInternal.tokenRequest,
                            tokenResponse = requestParamsInternal.tokenResponse,
                            resetAttempts = requestParamsInternal.resetAttempts
                        ),
                        response, amClientDependency.getOIDCConfiguration(requestParamsInternal.oidcConfiguration)
                    ).blockingFirst()

                    when (result) {

                        is Result.Success<*> -> {

                            logger.debug(logTag, "!@ Token Success from primary token service....")

                            popAndResolve(emitter, result.data as RequestTokenResponse)
                        }

                        is Result.Cancelled -> {

                            // With resetAttempts set, the shared counter drops to 0. Otherwise it
                            // is decremented only while positive, so this path never takes it
                            // below zero. For example, 2 becomes 1.
                            if(requestParamsInternal.resetAttempts) {

                                sharedCounter().set(0)

                            } else {
                                if (sharedCounter().get() > 0) {

                                    sharedCounter().decrementAndGet()
                                }
                            }

                            emitter.onNext(result)

                            emitter.onComplete()

                        }

                        else -> {
                            logger.debug(logTag, "!@ Token Failure from primary token service $result")

                            // Results that are neither Success nor Cancelled are emitted as a
                            // value and the stream completes, rather than failing.
                            emitter.onNext(result)

                            emitter.onComplete()
                        }
                    }

                } catch (e: Exception) {

                    emitter.onError(e)
                }

            } else {
                emitter.onError(exception)
            }
        }))
    }

    /**
     * Turns a 401 into a new challenge, using the request's serviceUrl as the fallback. The
     * challenge is cached under its own url before handleAuthChallenge decides the next step.
     */
    private fun handleUnauthorizedResponse(
        requestParamsInternal: RequestParamInternal,
        response: Response<String>,
        emitter: Emitter<Result<RequestTokenResponse>>
    ) {
        val parser = AuthChallengeParser()
        val headerValue = response.headers()[authenticateHeader].toString()
        val serviceUrl = requestParamsInternal.serviceUrl.toString()
        val newAuthChallenge = parser.parseWithFallback(headerValue, serviceUrl)

        // The challenge is saved before the reasonCode is checked, so it is stored even when the
        // reason turns out to be unexpected.
        dbOperationHelper
            .saveChallengeForUrl(UrlChallengeParamInternal(newAuthChallenge.url, newAuthChallenge))

        logger.debug(logTag, "!@ onHttp401Response token challenge reason ? ${newAuthChallenge.reason}")

        handleAuthChallenge(requestParamsInternal, newAuthChallenge, emitter)
    }
}
