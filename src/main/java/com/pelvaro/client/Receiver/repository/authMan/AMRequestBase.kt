/*
 * Wraps creation and execution of an auth request so that auth library failures come out as
 * AMException tagged by the stage that failed.
 */
package com.pelvaro.client.Receiver.repository.authMan

import app.auth.RequestExecutor
import app.cookie.HttpGetRequest
import app.cookie.HttpPostRequest
import com.pelvaro.auth.AuthManDelegate
import com.pelvaro.auth.exceptions.AuthManException
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams

abstract class AMRequestBase<T, U>(val wrapper: AuthManDelegate, val params: AMParams.AMLoginOptions, val input: T, private val createRequestError: ErrorType, val executeRequestError: ErrorType) {
    @Throws(AMException::class)
    fun execute(): U? {
        var result: U? = null
        var errorType = createRequestError
        try {
            val request = createRequest()
            // Switching after createRequest returns tags a failure while building with
            // createRequestError and one while running with executeRequestError.
            errorType = executeRequestError
            result = request.execute()
        } catch (e: AuthManException) {
            handleException(e, AMException(errorType, e))
        } catch (e: AMLException) {
            handleException(e, AMException(errorType, e))
        }

        // handleException always throws, so this returns the request's own result; other exception
        // types pass through unwrapped.
        return result
    }

    abstract fun createRequest(): RequestExecutor<U>

    private fun handleException(e: Exception, resultEx: Exception) {
        e.printStackTrace()
        // Only GET and POST inputs are logged; any other input skips straight to logging the
        // params.
        when (input) {
            is HttpGetRequest -> AuthManUtils.logRequest(input)
            is HttpPostRequest -> AuthManUtils.logResponse(input)
        }
        AuthManUtils.logParams(params)
        throw resultEx
    }
}
