/*
 * Gets a primary token through the store's web sign-in. getTokenForRequest reads the sign-in page
 * and the post back url from the token service's choices and starts the sign-in. It then waits on
 * the base class's latch and emits whatever a callback has stored in result by then.
 * onFetchedFromWebView posts the redirect's query to the post back url, onHttp200Response parses
 * and keeps the token, and the error callbacks store a failure. These steps share the request,
 * urls and result through fields that each new request overwrites.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import android.net.Uri
import com.pelvaro.authmanagerlite.authtoken.TokenNetworkDataSourceBase
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthDbOperationHelper
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthPrimaryTokenDataSource
import com.pelvaro.authmanagerlite.authtoken.contracts.IDestroyTokensUtils
import com.pelvaro.authmanagerlite.authtoken.contracts.IWebLogout
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.contracts.IRXEvent
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.exceptions.TokenExpiredError
import com.pelvaro.authmanagerlite.customtab.CitrixAuthWebViewSchemeProvider
import com.pelvaro.authmanagerlite.customtab.DSAuthLoginFailure
import com.pelvaro.authmanagerlite.customtab.DSAuthLoginSuccess
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthType
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.parser.ExplicitFormsAuthResponseParser
import com.pelvaro.authmanagerlite.data.parser.RequestTokenChoicesParser
import com.pelvaro.authmanagerlite.data.parser.RequestTokenResponseParser
import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import com.pelvaro.authmanagerlite.sso.SaveTokenToTrustedAppsHelper
import io.reactivex.Observable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.koin.core.inject
import org.koin.core.qualifier.named
import retrofit2.Response

/**
 * The primary token from the store's own sign-in (Athena / DS auth): the token service's choices
 * lead to a web sign-in page, which opens in a custom tab or web view; once it redirects back to
 * this app, the form's post back answers with the token, which is kept and shared.
 */
internal class DSAuthPrimaryAthenaNetworkDataSource : TokenNetworkDataSourceBase(), IDSAuthPrimaryTokenDataSource {
    private val tag = "PrimaryAthenaNwDataSource"
    private val logger: ILogger by inject()
    private val networkProvider: AMLNetworkProvider by inject()
    private val schemeProvider: CitrixAuthWebViewSchemeProvider by inject()
    private val destroyTokensUtils: IDestroyTokensUtils by inject()
    private val webLogout: IWebLogout by inject()
    private val saveTokenToTrustedAppsHelper: SaveTokenToTrustedAppsHelper by inject()
    private val dbOperationHelper: IDSAuthDbOperationHelper by inject(named("primaryDBHelper"))

    /**
     * Set by each getTokenForRequest and read by the callbacks; a callback that ran before any
     * request would throw, as the lateinit property is still unset.
     */
    private lateinit var requestParamInternal: RequestParamInternal
    private var loginUrl = ""
    private var postBack = ""
    /**
     * Null until a callback stores the outcome; cleared at the start of each request so a previous
     * request's outcome is not reused.
     */
    private var result: Result<RequestTokenResponse>? = null

    /**
     * The token service's choices (its 300 answer) name the explicit forms start; a form that
     * offers the web view credential gives the sign-in page and where to post back after it.
     */
    private fun readSignInPage(response: Response<String>) {
        // Cleared first, so any failure below leaves it empty, which getTokenForRequest treats as
        // no web sign-in.
        loginUrl = ""
        try {
            // Retrofit puts a non-2xx reply such as the 300 choices into errorBody, so that is
            // read first, then body, then an empty string.
            val choice = RequestTokenChoicesParser(response.errorBody()?.string() ?: response.body() ?: "").parse()
            val form = ExplicitFormsAuthResponseParser(
                networkProvider.tokenFetchApi.getFromUrl(choice.location).execute().body() ?: "").parse()
            // Only a form whose type matches the supported type, ignoring case, sets the sign-in
            // and post back urls.
            if (form.supportedType.equals(form.type, ignoreCase = true)) {
                loginUrl = form.startUrl
                postBack = form.postBack
            }
        } catch (e: Exception) {
            logger.error(tag, "!@ no web sign-in offered $e")
        }
    }

    override fun getTokenForRequest(requestParamInternal: RequestParamInternal, response: Response<String>): Observable<Result<RequestTokenResponse>> =
        Observable.create { emitter ->
            this.requestParamInternal = requestParamInternal
            result = null
            readSignInPage(response)
            // Without a sign-in page, or when shouldLaunchActivity returns false, the stream fails
            // with NoDataError and no sign-in starts.
            if (loginUrl.isEmpty() || !shouldLaunchActivity()) {
                emitter.onError(NoDataError())
                return@create
            }
            initiateTokenRenewal(requestParamInternal.storeUrl)
            // Blocks this subscription on the base class's latch. After the wait, whatever result
            // holds is emitted, and a Failure with NoDataError if nothing was stored.
            initAndAwaitCountDownLatch()
            emitter.onNext(result ?: Result.Failure(NoDataError()))
            emitter.onComplete()
        }

    override fun getTokenForRequest(requestParamInternal: RequestParamInternal, response: Response<String>, accessToken: String): Observable<Result<RequestTokenResponse>> {
        // This source only serves the variant without an access token.
        throw UnsupportedOperationException()
    }

    override fun getAuthUrl(): String = schemeProvider.getDSAuthWebViewUrlScheme(loginUrl)

    override fun getAuthType(): AuthType = AuthType.DSAUTH

    /** The page is done: its post back, with what the page's redirect carried, answers with the primary token. */
    override fun onFetchedFromWebView(data: String) {
        // The redirect's query is kept in its encoded form because it is sent as a form-urlencoded
        // body; a redirect without a query posts an empty body.
        val query = Uri.parse(data).encodedQuery ?: ""
        processResponse(networkProvider.tokenFetchApi.resolveRealm(postBack,
            query.toRequestBody("application/x-www-form-urlencoded".toMediaType())), requestParamInternal.showAuthPrompt)
    }

    override fun onHttp200Response(responseBody: Response<String>, showAuthPrompt: Boolean) {
        val token = RequestTokenResponseParser(responseBody.body().toString(), requestParamInternal.authChallenge.url).parse()
        if (token.isTokenValid()) {
            saveTokenForChallenge(requestParamInternal, token)
            saveTokenToTrustedAppsHelper.publishDSAuthTokenToTrustedApps(requestParamInternal.userId,
                requestParamInternal.authChallenge, requestParamInternal.storeUrl, requestParamInternal.oldAuthChallenge, token)
            amlClientDependency.onEvent(EventConstant.ONLINE_AUTH_SUCCEEDED)
            result = Result.Success(token)
        } else {
            // A token that isTokenValid rejects is stored as a TokenExpiredError failure.
            setTokenFailure(TokenExpiredError())
        }
        // result is set on both branches before onFinish is called.
        onFinish()
    }

    override fun onErrorFromWebView(error: Throwable) {
        setTokenFailure(error)
        onFinish()
    }

    /**
     * Failures arriving on the RxBus end the same way as web view errors.
     */
    override fun onRxBusFailure(throwable: Throwable) = onErrorFromWebView(throwable)

    /** A sign-in the user closed is a cancel, not a failure. */
    override fun setTokenFailure(throwable: Throwable) {
        logger.error(tag, "!@ primary token not obtained $throwable")
        result = if (throwable is LoginCancelledByUser) Result.Cancelled(throwable) else Result.Failure(throwable)
    }

    override fun getTokenFetchSuccessClass(): Class<out IRXEvent<String>> = DSAuthLoginSuccess::class.java

    override fun getTokenFetchFailureClass(): Class<out IRXEvent<Throwable>> = DSAuthLoginFailure::class.java

    override fun saveTokenForChallenge(requestParamInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse) {
        dbOperationHelper.saveTokenForChallenge(requestParamInternal, requestTokenResponse)
    }

    /** Destroys the token at its token service and ends the web session the sign-in left. */
    override fun logoutFromServer(requestTokenResponse: RequestTokenResponse, storeUrl: String): Boolean {
        val code = destroyTokensUtils.destroyToken(requestTokenResponse)
        // The web log-off page is opened whenever the token has a non-empty web log-off url,
        // whatever the destroy call answered.
        requestTokenResponse.webLogoffUrl?.takeIf { it.isNotEmpty() }?.let { webLogout.logoutSession(it) }
        // Only a 2xx answer counts as logged out: 204 gives true, 401 gives false.
        return code in 200..299
    }

    override fun logoutFromServer(token: String, storeUrl: String): Boolean {
        throw UnsupportedOperationException()
    }
}
