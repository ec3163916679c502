/*
 * Holds one service token response with its dates, lifetime, expiry instant in UTC milliseconds
 * and optional URLs. Callers use validate to reject responses with a blank required field, and
 * isTokenValid to combine a non-empty token with an expiry check against the device clock. The
 * Koin-injected logger and the tag are marked transient so serializers skip them.
 */
package com.pelvaro.authmanagerlite.data.model

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.RequestTokenResponseException
import org.koin.core.inject

data class RequestTokenResponse(val tokenForService: String, val tokenIssuedDate: String,
                                         val tokenExpiryDate: String, val tokenLifeTime: String, val token: String, val tokenExpiryUTCMillis: Long,
                                         val webLogoffUrl: String? = null, val serviceHintUrl : String? = null) : AMLKoinComponent {
    @Transient
    private val TAG = "RequestTokenResponse"

    @delegate:Transient
    private val logger : ILogger by inject()
    /**
     * Fills every string with empty text and expiry with 0, so such an instance fails validate and
     * isTokenValid returns false.
     */
    constructor(): this("","","","","",0)

    /**
     * Copies every field from the given response except serviceHintUrl, which is replaced.
     */
    constructor(requestTokenResponse: RequestTokenResponse, serviceHintUrl : String): this(
            requestTokenResponse.tokenForService,
            requestTokenResponse.tokenIssuedDate,
            requestTokenResponse.tokenExpiryDate,
            requestTokenResponse.tokenLifeTime,
            requestTokenResponse.token,
            requestTokenResponse.tokenExpiryUTCMillis,
            requestTokenResponse.webLogoffUrl,
            serviceHintUrl
    )

    /**
     * Check if the token is not empty and not expired
     */
    fun isTokenValid(): Boolean {
        // Short-circuit order means an empty token skips the expiry check and its log line.
        return (token.isNotEmpty() && !isTokenExpired())
    }

    /**
     * Validates the response and throws exception if a required value is blank
     */
    internal fun validate() {
        var errorStr = ""

        // Only the first blank field in this order is reported; blank tokenForService and token
        // together give "For service url empty".
        if (tokenForService.isBlank()) { errorStr = "For service url empty" }else if (tokenIssuedDate.isBlank()) {errorStr = "Token issued date empty"}
        else if (tokenExpiryDate.isBlank()) {errorStr = "Token expiry empty"}else if (tokenLifeTime.isBlank()) {errorStr = "Token lifetime empty"}
        else if (token.isBlank()) {errorStr = "Empty Token received"}

        if (errorStr.isNotEmpty()) {
            throw RequestTokenResponseException(errorStr)
        }
    }

    private fun isTokenExpired(): Boolean {
        val curTime = System.currentTimeMillis()
        // Strict comparison: expiry equal to the current millisecond still counts as unexpired.
        val retVal = (tokenExpiryUTCMillis < curTime)
        logger.debug(TAG,"!@ is token expired ? $retVal  ")
        return retVal
    }
}
