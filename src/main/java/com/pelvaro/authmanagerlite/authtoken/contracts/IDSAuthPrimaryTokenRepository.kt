package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import io.reactivex.Observable
import retrofit2.Response

/** The primary (sign-in) token: from the DB, sibling apps, or OIDC sign-in exchanged at the store. */
interface IDSAuthPrimaryTokenRepository {
    fun getTokenForRequest(requestParamInternal: RequestParamInternal, response: Response<String>,
                           configuration: OIDCConfiguration?): Observable<Result<RequestTokenResponse>>
    fun saveTokenForChallenge(requestParamInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse)
}
