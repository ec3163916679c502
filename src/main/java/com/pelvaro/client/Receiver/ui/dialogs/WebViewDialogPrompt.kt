package com.pelvaro.client.Receiver.ui.dialogs

import android.content.Context
import android.view.LayoutInflater
import app.storeflow.ErrorPromptResponse
import app.storeflow.LabelHolder
import app.storeflow.ViewContext
import com.pelvaro.client.Receiver.contracts.ModelListener
import com.pelvaro.client.Receiver.contracts.PromptContract.RequestType
import com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType
import com.pelvaro.client.Receiver.util.AppLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Prompts user with a WebView Dialog.
 */
class WebViewDialogPrompt (
    private val context: Context,
    private val inflater: LayoutInflater
) {
    private var result: ErrorPromptResponse? = null
    /**
     * This tag value is what log lines from this class are written under.
     */
    private val tag = "NtlmLoginPrompt"
    private fun clearResult() {
        result = null
    }

    /**
     * Synchronously shows a lock or unlock dialog and waits for the user to close it
     *
     * @param type Must be [RequestType.UNLOCK_DIALOG] or [RequestType.LOCK_DIALOG]
     * @param request holds the URL shown in the dialog
     * @return the user's response. For any other [type] the response type is INVALID_REQUEST;
     * if the user does not answer in time it is TIMEOUT_OCCURRED.
     */
    fun promptUser(type: RequestType, request: LabelHolder): ErrorPromptResponse {
        // Rejected up front, before any dialog is created or the caller blocks.
        if (type != RequestType.UNLOCK_DIALOG && type != RequestType.LOCK_DIALOG) {
            return ErrorPromptResponse(
                PromptResponseType.INVALID_REQUEST,
                null
            )
        }
        clearResult()
        // Counted down once when the user closes the dialog; promptUser must not be called on the
        // main thread, which has to show it.
        val latch = CountDownLatch(1)
        val viewContext = ViewContext(
            context, inflater,
            request,
                ModelListener<ErrorPromptResponse> { response -> storeResult(response, latch) }
        )
        // Constructing the handler schedules the dialog immediately.
        val handler = WebViewDialogHandler(viewContext, type)

        var responseType: PromptResponseType?
        var exception: Exception?
        try {
            // Waits at most 300 seconds; a null responseType means the user's stored result is
            // used.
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
            // Always releases the handler, dismissing the dialog on timeout or interruption too.
            handler.release()
        }

        val response:ErrorPromptResponse =
            if (responseType != null) {
                ErrorPromptResponse(responseType, exception)
            } else {
                // Non-null here because the latch opened only after storeResult set result.
                ErrorPromptResponse(
                    result!!.responseType,
                    result!!.exception,
                )
            }

        clearResult()
        return response
    }

    // Stores the user's response and releases the waiting thread
    private fun storeResult(
        response: ErrorPromptResponse,
        latch: CountDownLatch
    ) {
        // Assigned before countDown so the waiting thread sees it after await returns.
        result = response
        latch.countDown()
    }
}
