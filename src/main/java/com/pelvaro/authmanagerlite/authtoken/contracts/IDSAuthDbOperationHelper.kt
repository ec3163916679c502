package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import io.reactivex.Observable

/** The token chain's view of the token DB: tokens for challenges and challenges for urls. */
interface IDSAuthDbOperationHelper {
    fun getTokenForChallenge(requestParamInternal: RequestParamInternal): Observable<Result<RequestTokenResponse>>
    fun resolveAuthChallengeForUrl(serviceUrl: String): Observable<AuthChallenge>
    fun saveTokenForChallenge(requestParamInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse)
    fun saveChallengeForUrl(urlChallengeParamInternal: UrlChallengeParamInternal)
    fun discardTokenForChallenge(requestParamInternal: RequestParamInternal)

    /** Keeps a challenge still to be answered under its token service url, for a later retry. */
    fun saveRequestParams(requestParamInternal: RequestParamInternal) {
        saveChallengeForUrl(UrlChallengeParamInternal(requestParamInternal.authChallenge.serviceUrl,
                requestParamInternal.authChallenge))
    }
}
