/*
 * Declares what a service-token source offers: a token for a challenge, the challenge a url or a
 * whole request needs, and saving or discarding tokens and challenges. Lookups come back as RxJava
 * Observables; saves and discards return nothing.
 */
package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import io.reactivex.Observable

/** Where service tokens and the challenges they answer come from: the network or the DB. */
interface IDSAuthSecondaryTokenDataSource {
    fun getTokenForChallenge(requestParamsInternal: RequestParamInternal): Observable<Result<RequestTokenResponse>>
    fun resolveAuthChallengeForUrl(serviceUrl: String): Observable<AuthChallenge>
    fun resolveAuthChallengeForRequest(tokenRequest: TokenRequestParams): Observable<AuthChallenge>
    fun saveTokenForChallenge(requestParamsInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse)
    fun saveChallengeForUrl(urlChallengeParamInternal: UrlChallengeParamInternal)
    fun discardTokenForChallenge(requestParamsInternal: RequestParamInternal)
    /**
     * Works on a whole store by url, rather than on one challenge's token like
     * discardTokenForChallenge.
     */
    fun discardTokensForStore(storeUrl: String)
}
