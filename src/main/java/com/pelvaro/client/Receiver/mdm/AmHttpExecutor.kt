/*
 * Lets the MDM SDK send its HTTP calls through the app's auth repository for one given store. Each
 * call follows one path: the SDK's method, URL, body and headers become an OkHttp request, which
 * runs through executeIwsRequest with login options built from the store. The reply is then turned
 * back into an MdmHttpResponse. Non-2xx replies keep their code and body and also carry an
 * exception, while a thrown exception becomes a response with code -1.
 */
package com.pelvaro.client.Receiver.mdm

import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.RequestMethod
import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.util.HttpRequestBuilders
import com.pelvaro.mdm.api.contracts.HttpMethod
import mdmsdk.MdmHttpClient
import mdmsdk.MdmHttpRequest
import mdmsdk.MdmHttpResponse
import okhttp3.RequestBody

internal class AmHttpExecutor(private val store: Store) : MdmHttpClient {

    companion object {}

    /**
     * Any HttpMethod not matched above, whatever it is, is sent as PATCH.
     */
    private fun toRequestMethod(method: HttpMethod): RequestMethod {
        return when (method) {
            HttpMethod.GET -> RequestMethod.GET
            HttpMethod.POST -> RequestMethod.POST
            HttpMethod.HEAD -> RequestMethod.HEAD
            HttpMethod.PUT -> RequestMethod.PUT
            HttpMethod.DELETE -> RequestMethod.DELETE
            HttpMethod.OPTIONS -> RequestMethod.OPTIONS
            else -> RequestMethod.PATCH
        }
    }

    private fun executeRequest(method: HttpMethod, request: MdmHttpRequest, allowUi: Boolean): MdmHttpResponse {
        val am = ServiceLocator.getAuthRepository()
        val params = AMParams.AMLoginOptions()
        params.setStoreId(store.title)
        params.setAddress(store.location)
        params.setAllowUi(allowUi)
        // The body bytes go out with a null media type, and a null body yields no request body at
        // all.
        val requestBody = if (request.body != null) RequestBody.create(null, request.body) else null
        val okReq = HttpRequestBuilders().buildRequest(
            toRequestMethod(method),
            request.url.toString(),
            requestBody
        )
        // The caller's headers are copied onto the builder first, so they are already on it when
        // addStandardHeaders runs below.
        request.headers?.forEach { (key, value) ->
            okReq.addHeader(key, value)
        }

        return try {
            val res = am.executeIwsRequest(
                params, HttpRequestBuilders().addStandardHeaders(
                    request.url.toString(), null, okReq
                ).build())
            val headers = mutableMapOf<String, String>()
            // Only the first value of a repeated header is kept, so two Set-Cookie values leave
            // just the first.
            res.headers.toMultimap().forEach { (name, values) ->
                headers[name] = values.first()
            }
            MdmHttpResponse(
                res.code, res.message,
                headers,
                res.body?.bytes(),
                if (res.isSuccessful) {
                    null
                } else {
                    Exception("Status ${res.code} ${res.message}")
                }
            )
        } catch (e: Exception) {
            // Any exception thrown while building, sending or reading becomes code -1, with the
            // exception's message, no headers and no body.
            MdmHttpResponse(-1, e.localizedMessage, mapOf(), null, e)
        }
    }

    /**
     * No dispatcher switch happens here, so the request blocks whatever thread the calling
     * coroutine runs on.
     */
    override suspend fun execute(method: HttpMethod, request: MdmHttpRequest, allowUi: Boolean): MdmHttpResponse {
        return executeRequest(method, request, allowUi)
    }
}
