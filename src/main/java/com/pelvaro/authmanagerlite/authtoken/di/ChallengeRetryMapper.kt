/*
 * Turns each AuthChallenge into a new token request as an RxJava Function. It rebuilds the request
 * from challengeSwitch with only the challenge swapped, then hands it to challengeSwitch's
 * repository with the switch's data sources and refresh flag.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import io.reactivex.Observable
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import io.reactivex.functions.Function

/**
 * Retry the requestTokenForAuthChallenge with a new challenge, using the same input parameters
 */
internal class ChallengeRetryMapper(private val challengeSwitch: ChallengeSwitch) :
    Function<AuthChallenge, Observable<Result<RequestTokenResponse>>> {

    override fun apply(challenge: AuthChallenge): Observable<Result<RequestTokenResponse>> {
        // The url, store URL, userId and showAuthPrompt values are read from challengeSwitch on
        // every apply call.
        val requestTokenRequest = RequestParamInternal(
            url = challengeSwitch.requestTokenRequest.url,
            storeURL = challengeSwitch.requestTokenRequest.storeUrl,
            authChallenge = challenge, // use new auth challenge
            userId = challengeSwitch.requestTokenRequest.userId,
            showAuthPrompt = challengeSwitch.requestTokenRequest.showAuthPrompt
        )

        // The Observable is returned unsubscribed, so no request runs until a caller subscribes.
        return challengeSwitch.repository.requestTokenForAuthChallenge(
            requestTokenRequest,
            challengeSwitch.dbDataSource,
            challengeSwitch.networkDataSource,
            challengeSwitch.forceRefresh
        )
    }

}
