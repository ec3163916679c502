/*
 * Asks the user for NTLM credentials and blocks the calling thread until an answer arrives, 300
 * seconds pass, or the wait is interrupted. promptUser builds a ViewContext whose listener stores
 * the response in result and counts down a one-shot latch, hands it to NtlmLoginHandler, and waits
 * on that latch; the handler is released on every path. The result field is cleared before and
 * after each call.
 */
package com.pelvaro.client.Receiver.ui.dialogs

import android.content.Context
import android.view.LayoutInflater
import app.storeflow.HintedPromptResponse
import app.storeflow.ValueParams
import app.storeflow.ViewContext
import com.pelvaro.client.Receiver.contracts.ModelListener
import com.pelvaro.client.Receiver.contracts.PromptContract.RequestType
import com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType
import com.pelvaro.client.Receiver.util.AppLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class NtlmLoginPrompt (
        private val context: Context,
        private val inflater: LayoutInflater
) {
    /**
     * Written by the listener and read by promptUser after the latch opens; countDown
     * happens-before a successful await, so the read sees the write.
     */
    private var result: HintedPromptResponse? = null
    private val tag = "NtlmLoginPrompt"
    private fun clearResult() {
        result = null
    }

    /**
     * Synchronously prompts the user to enter credentials
     *
     * @param type Must be of type [RequestType.NTLM_LOGIN]
     * @param request parameters passed to the login dialog
     * @return the user's response. For any other [type] the response type is INVALID_REQUEST;
     * if the user does not answer in time it is TIMEOUT_OCCURRED.
     */
    fun promptUser(type: RequestType, request: ValueParams): HintedPromptResponse {
        if (type != RequestType.NTLM_LOGIN) {
            return HintedPromptResponse(
                    PromptResponseType.INVALID_REQUEST,
                    null,
                    null,
                    null
            )
        }
        clearResult()
        val latch = CountDownLatch(1)
        val viewContext = ViewContext(
                context, inflater,
                request,
                ModelListener<HintedPromptResponse> { response -> storeResult(response, latch) }
        )
        val handler = NtlmLoginHandler(viewContext)

        // A null responseType after the try means the user answered; a non-null value means a
        // timeout or interrupt decided the outcome.
        var responseType: PromptResponseType?
        var exception: Exception?
        try {
            // Waits up to 300 seconds; for example, an answer after 12 s makes await return true
            // and leaves responseType null, while no answer makes it return false and yields
            // TIMEOUT_OCCURRED.
            responseType = if (latch.await(300L, TimeUnit.SECONDS)) {
                exception = null
                null
            } else {
                val methodName = "Timeout Occurred while getting User response"
                AppLog.info(tag, methodName)
                exception = null
                PromptResponseType.TIMEOUT_OCCURRED // timeout occurred
            }
        } catch (e: InterruptedException) {
            exception = e
            responseType = PromptResponseType.EXCEPTION_THROWN
            AppLog.error(tag, AppLog.getStackTrace(e))
        } finally {
            // Runs for answered, timed-out and interrupted waits alike.
            handler.release()
        }

        val response: HintedPromptResponse =
                if (responseType != null) {
                    HintedPromptResponse(responseType, exception, null, null)
                } else {
                    // Copies the stored fields into a fresh response before result is cleared
                    // below.
                    HintedPromptResponse(
                            result!!.responseType,
                            result!!.exception,
                            result!!.prompt,
                            result!!.hint
                    )
                }
        val methodName = "Setting Response for Ntlm Prompt:" + response.responseType
        AppLog.info(tag, methodName)
        clearResult()
        return response
    }

    // Stores the user's response and releases the waiting thread
    private fun storeResult(
            response: HintedPromptResponse,
            latch: CountDownLatch
    ) {
        result = response
        latch.countDown()
    }
}
