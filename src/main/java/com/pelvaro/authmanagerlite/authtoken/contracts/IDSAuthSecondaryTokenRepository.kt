/*
 * Declares how callers get service tokens for a request, as RxJava Observables.
 */
package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import io.reactivex.Observable

/** Service (secondary) tokens for requests to a store's resources. */
interface IDSAuthSecondaryTokenRepository {
    /**
     * forceRefresh defaults to true only for Kotlin callers; Java callers must pass it.
     */
    fun getTokenForRequest(tokenRequest: TokenRequestParams, forceRefresh: Boolean = true): Observable<Result<RequestTokenResponse>>
    fun getTokenForRequestWithSanitizedAuthChallenge(tokenRequest: TokenRequestParams): Observable<Result<RequestTokenResponse>>
}
