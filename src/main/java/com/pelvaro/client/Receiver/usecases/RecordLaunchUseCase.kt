/*
 * Sends a POST with an empty body to the request's URL for one store through the auth repository,
 * and reports the HTTP status to useCaseCallback. The request is built with standard headers and
 * executed with login options that carry the store id. The response is closed in the finally
 * block.
 */
package com.pelvaro.client.Receiver.usecases

import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.RequestMethod
import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.client.Receiver.util.HttpRequestBuilders
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.ByteString
import app.storeflow.LaunchRecordResponse
import app.storeflow.RecordLaunchParams

class RecordLaunchUseCase: UseCase<RecordLaunchParams, LaunchRecordResponse>() {

    private val TAG = "RecordLaunchUseCase"

    override fun executeUseCase() {
        val url = request.url.toString()
        val authRepository = ServiceLocator.getAuthRepository()
        val options = AMParams.AMLoginOptions()

        options.setStoreId(request.store)

        val requestBody: RequestBody = RequestBody.create(null, ByteString.EMPTY)
        val httpRequest: Request =
            HttpRequestBuilders()
                .addStandardHeaders(url, null, HttpRequestBuilders()
                    .buildRequest(RequestMethod.POST, url, requestBody)).build()

        var response: Response? = null
        try {
            response = authRepository.executeIwsRequest(options, httpRequest)
            val status = response.code
            AppLog.info(TAG, "Record launch request response status code: $status, message: ${response.message}")

            // Only an exact 200 counts as success. For example, a 201 or a 204 goes to onError
            // carrying that status.
            if (200 == status) {
                useCaseCallback.onSuccess(LaunchRecordResponse(status))
            } else {
                useCaseCallback.onError(LaunchRecordResponse(status))
            }
        } catch (exception: AMException) {
            AppLog.error(TAG, "Record launch request failed with error: ${exception.message}")
            // The AMException path reports status 0 together with the exception. Other exception
            // types are not caught here, but finally still closes any response that was received.
            useCaseCallback.onError(LaunchRecordResponse(0, exception))
        } finally {
            response?.close()
        }
    }


}
