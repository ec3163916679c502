package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import io.reactivex.Observable
import retrofit2.Response

/**
 * Where primary (store) tokens come from: the Athena and OIDC networks and sibling apps over IPC;
 * each source answers what it can and throws UnsupportedOperationException for the rest.
 */
interface IDSAuthPrimaryTokenDataSource {
    fun getTokenForRequest(requestParamInternal: RequestParamInternal, response: Response<String>): Observable<Result<RequestTokenResponse>>

    fun getTokenForRequest(requestParamInternal: RequestParamInternal, response: Response<String>, accessToken: String): Observable<Result<RequestTokenResponse>>

    fun saveTokenForChallenge(requestParamInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse)

    fun discardTokenForChallenge(requestParamInternal: RequestParamInternal) {
        throw UnsupportedOperationException()
    }

    fun logoutFromServer(requestTokenResponse: RequestTokenResponse, storeUrl: String): Boolean

    fun logoutFromServer(token: String, storeUrl: String): Boolean
}
