/*
 * Gets a fresh primary token by making a blocking resolve-bearer call with an existing access
 * token and turning the HTTP reply into a single Rx result. getTokenForRequest wraps renewToken in
 * a cold Observable; renewToken builds the request from the auth challenge and hands the raw
 * response to processResponse. On a valid token, processResponse saves it to the primary database,
 * publishes it to trusted apps, reports an online-auth event, then emits success and completes.
 * Any other outcome ends the stream with one error. Logout here only destroys the token locally
 * through the destroy helper.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.authtoken.DSAuthUtils
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthDbOperationHelper
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthPrimaryTokenDataSource
import com.pelvaro.authmanagerlite.authtoken.contracts.IDestroyTokensUtils
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.TokenExpiredError
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseCode
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.parser.RequestTokenResponseParser
import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import com.pelvaro.authmanagerlite.sso.SaveTokenToTrustedAppsHelper
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named
import retrofit2.Response
import java.net.HttpURLConnection

internal class DSAuthPrimaryOidcNetworkDataSource : AMLKoinComponent , IDSAuthPrimaryTokenDataSource{

    private val TAG = "PrimaryOidcNwDataSource"

    private val logger: ILogger by inject()
    /**
     * The "primaryDBHelper" qualifier selects the primary token store; an unqualified inject could
     * resolve a different helper binding.
     */
    private val dbOperationHelper: IDSAuthDbOperationHelper by inject(
        qualifier = (named(
            "primaryDBHelper"
        ))
    )
    private val dsAuthUtils: DSAuthUtils by inject()
    private val destroyTokensUtils:IDestroyTokensUtils by inject()
    private val networkTokenProvider: AMLNetworkProvider by inject()
    private val saveTokenToTrustedAppsHelper: SaveTokenToTrustedAppsHelper by inject()

    /**
     * Resolved eagerly with get, unlike the lazy injected fields, so the wrapper must already be
     * registered when this class is constructed.
     */
    val amlClientDependency : IAMLClientDependency = get(named("amlClientDependencyWrapper"))

    private fun renewToken(
        requestParamInternal: RequestParamInternal,
        accessToken: String,
        emitter: ObservableEmitter<Result<RequestTokenResponse>>
    ) {
        val challenge: AuthChallenge = requestParamInternal.authChallenge
        logger.log(TAG, "!@ onTokenFetchResponse, resolve for realm  " + challenge.realm + " ")

        val headers = dsAuthUtils.buildResolveBody(challenge)

        logger.log(
            TAG,
            "!@ Sending post resolve bearer request with auth header length " + accessToken.length
        )
        // execute() blocks the subscribing thread until the reply arrives; an IO exception thrown
        // here escapes the create block, and RxJava delivers it to the subscriber as an error.
        val responseBody  = networkTokenProvider.tokenFetchApi.resolveBearerToken(dsAuthUtils.buildAuthHeader(accessToken),challenge.url, headers)
            .execute()
        processResponse(requestParamInternal,responseBody,emitter)
    }

    override fun getTokenForRequest(
        requestParamInternal: RequestParamInternal,
        response: Response<String>
    ): Observable<Result<RequestTokenResponse>> {
       // The two-argument overload cannot work here because a resolve call needs the caller's
       // access token.
       throw UnsupportedOperationException()
    }

    override fun getTokenForRequest(
        requestParamInternal: RequestParamInternal,
        response: Response<String>,
        accessToken: String
    ): Observable<Result<RequestTokenResponse>> {
        // Nothing runs until subscription, and each subscription repeats the network call.
        return Observable.create<Result<RequestTokenResponse>> { emitter ->
            renewToken(
                requestParamInternal,
                accessToken,
                emitter
            )
        }
    }

    override fun saveTokenForChallenge(requestParamInternal: RequestParamInternal,requestTokenResponse: RequestTokenResponse){
        dbOperationHelper.saveTokenForChallenge(requestParamInternal,requestTokenResponse)
    }

    /**
     * Emits exactly one terminal event per call: onNext plus onComplete on success, otherwise a
     * single onError.
     */
    fun processResponse(requestParamInternal: RequestParamInternal, response: Response<String>, emitter: ObservableEmitter<Result<RequestTokenResponse>>){
        val code = response.code()
        logger.log(TAG, "!@ processResponse response code $code")
        val emitError: Throwable
        // Any status other than 200, including other 2xx codes, is treated as a failure and
        // carries the code, for example UnexpectedResponseCode(401).
        if (code != HttpURLConnection.HTTP_OK) {
            logger.log(TAG,"!@ unexpected response code $code")
            emitError = UnexpectedResponseCode(response.code())
        }
        else {
            val data = response.body().toString()
            // The challenge URL is passed to the parser along with the body.
            val requestTokenResponse = RequestTokenResponseParser(data, requestParamInternal.authChallenge.url).parse()
            if (requestTokenResponse.isTokenValid()) {
                // Saving and publishing happen before the success is emitted, so subscribers see a
                // token that is already stored.
                saveTokenForChallenge(requestParamInternal, requestTokenResponse)
                saveTokenToTrustedAppsHelper.publishDSAuthTokenToTrustedApps(requestParamInternal.userId, requestParamInternal.authChallenge, requestParamInternal.storeUrl, requestParamInternal.oldAuthChallenge, requestTokenResponse)
                amlClientDependency.onEvent(EventConstant.ONLINE_AUTH_SUCCEEDED)
                emitter.onNext(Result.Success(requestTokenResponse))
                emitter.onComplete()
                return
            } else {
                // The received token is not valid: discard it and report expiry
                destroyTokensUtils.destroyToken(requestTokenResponse.token, requestParamInternal.storeUrl)
                emitError = TokenExpiredError()
            }
        }
        // Reached by both failure branches, the non-200 status and the invalid token.
        emitter.onError(emitError)
    }

    override fun logoutFromServer(
        requestTokenResponse: RequestTokenResponse,
        storeUrl: String
    ): Boolean {
        throw UnsupportedOperationException()
    }

    override fun logoutFromServer(token: String, storeUrl: String): Boolean {
        val result = destroyTokensUtils.destroyToken(token,storeUrl)
        // destroyToken returns a count; a non-positive value is only left unlogged.
        if(result > 0 ){
            logger.log(TAG,"!@ logout from server ? $result")
        }
        // Returns true whatever destroyToken reported, so callers cannot tell whether anything was
        // removed.
        return true
    }

}
