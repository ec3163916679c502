/*
 * Gets a token from other trusted apps over inter-process communication instead of the network. On
 * subscription, getTokenForRequest asks each app from TrustedAppsProvider through SSOUtils and
 * stops at the first non-null result. It stores that token through the "primaryDBHelper" database
 * helper, then emits it once and completes. If no app returns one, the stream ends with
 * NoDataError. The other contract operations throw UnsupportedOperationException.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthDbOperationHelper
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthPrimaryTokenDataSource
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.sso.SSOUtils
import com.pelvaro.authmanagerlite.sso.TrustedAppsProvider
import io.reactivex.Observable
import org.koin.core.inject
import org.koin.core.qualifier.named
import retrofit2.Response

class DSAuthPrimaryIPCDataSource: IDSAuthPrimaryTokenDataSource, AMLKoinComponent {

    private val TAG = "DSAuthPrimaryIPCDataSource"

    private val trustedAppsProvider: TrustedAppsProvider by inject()
    private val logger: ILogger by inject()
    private val ssoUtils: SSOUtils by inject()
    private val context: Context by inject()

    /**
     * The qualifier picks the primary helper binding, and saveTokenForChallenge writes through it.
     */
    private val dbOperationHelper: IDSAuthDbOperationHelper by inject(named("primaryDBHelper"))

    override fun getTokenForRequest(requestParamInternal: RequestParamInternal, response: Response<String>): Observable<Result<RequestTokenResponse>> {
        logger.log(TAG, "!@ triggering ipc data source...")
        // Nothing runs until subscription, and each new subscription walks the app list again.
        return Observable.create { emitter ->
            var result: Result<RequestTokenResponse>? = null
            // Ask each trusted app in turn until one of them returns a token
            for (app in trustedAppsProvider.getTrustedAppsList(context)) {
                logger.log(TAG, "!@ fetching from app $app")
                // A null result means this app gave no token, so the loop moves on to the next
                // app.
                result = ssoUtils.fetchDSAuthTokenFromApp(requestParamInternal, app, "v1/token")
                if (result != null) {
                    break
                }
            }
            if (result != null) {
                // The token is saved before onNext, so it is already stored when subscribers
                // receive it.
                saveTokenForChallenge(requestParamInternal, (result as Result.Success<RequestTokenResponse>).data)
                emitter.onNext(result)
                emitter.onComplete()
            } else {
                // Also reached when the trusted app list is empty.
                emitter.onError(NoDataError())
            }
        }
    }

    override fun getTokenForRequest(
        requestParamInternal: RequestParamInternal,
        response: Response<String>,
        accessToken: String): Observable<Result<RequestTokenResponse>> {
        // This source serves only the overload without an access token.
        throw UnsupportedOperationException()
    }

    override fun discardTokenForChallenge(requestParamInternal: RequestParamInternal) {
        throw UnsupportedOperationException()
    }

    /**
     * Logout is not offered by this source.
     */
    override fun logoutFromServer(token: String, storeUrl: String): Boolean {
        throw UnsupportedOperationException()
    }

    /**
     * Passes the arguments unchanged to the primary database helper.
     */
    override fun saveTokenForChallenge(requestParamInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse) {
        dbOperationHelper.saveTokenForChallenge(requestParamInternal, requestTokenResponse)
    }

    override fun logoutFromServer(requestTokenResponse: RequestTokenResponse, storeUrl: String): Boolean {
        throw UnsupportedOperationException()
    }

}
