package com.pelvaro.authmanagerlite.authtoken.di

import cf.h_2
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse

/**
 * Retry the requestTokenForAuthChallenge with a new challenge, using the same input parameters
 */
internal class ChallengeRetryMapper(private val challengeSwitch: ChallengeSwitch) :
    ff.e_2<AuthChallenge, h_2<Result<RequestTokenResponse>>> {

    /**
     * Builds a fresh request with only the challenge replaced; url, store URL, user id and prompt
     * flag come from the original request held by the switch.
     */
    override fun apply(challenge: AuthChallenge): h_2<Result<RequestTokenResponse>> {
        val requestTokenRequest = RequestParamInternal(
            url = challengeSwitch.requestTokenRequest.url,
            storeURL = challengeSwitch.requestTokenRequest.storeUrl,
            authChallenge = challenge, // use new auth challenge
            userId = challengeSwitch.requestTokenRequest.userId,
            showAuthPrompt = challengeSwitch.requestTokenRequest.showAuthPrompt
        )

        // Reuses the switch's sources and forceRefresh, so a retry with a discard reason still
        // skips the network when forceRefresh is false.
        return challengeSwitch.repository.requestTokenForAuthChallenge(
            requestTokenRequest,
            challengeSwitch.dbDataSource,
            challengeSwitch.networkDataSource,
            challengeSwitch.forceRefresh
        )
    }

}
