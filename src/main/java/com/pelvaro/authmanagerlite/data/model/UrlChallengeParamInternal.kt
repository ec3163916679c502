package com.pelvaro.authmanagerlite.data.model

/** A challenge remembered for the url that answered with it. */
data class UrlChallengeParamInternal(val serviceUrl: String, val challenge: AuthChallenge)
