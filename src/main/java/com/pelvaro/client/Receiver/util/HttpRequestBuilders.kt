/*
 * Builds OkHttp request builders for a method and URL, then adds headers with the locale tag, a
 * device id, an HTTPS flag and a transaction id; callers pass the buildRequest result into
 * addStandardHeaders and finish it themselves.
 */
package com.pelvaro.client.Receiver.util

import android.webkit.URLUtil
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.RequestMethod
import app.credential.LocaleInfo
import okhttp3.Request
import okhttp3.RequestBody

class HttpRequestBuilders {
    // Creates a Request.Builder for the given method and url; PATCH, PUT and POST require a body
    fun buildRequest(
        requestMethod: RequestMethod,
        url: String,
        requestBody: RequestBody? = null,
    ): Request.Builder {
        return when (requestMethod) {
            RequestMethod.DELETE -> Request.Builder().url(url).delete()
            // GET is the builder's default method, so only the URL is set.
            RequestMethod.GET -> Request.Builder().url(url)
            RequestMethod.HEAD -> Request.Builder().url(url).head()
            // A null body here throws NullPointerException at the !! operator.
            RequestMethod.PATCH -> Request.Builder().url(url).patch(requestBody!!)
            RequestMethod.PUT -> Request.Builder().url(url).put(requestBody!!)
            RequestMethod.POST -> Request.Builder().url(url).post(requestBody!!)
            RequestMethod.OPTIONS -> Request.Builder().url(url).method("OPTIONS", null)
        }
    }

    // Adds standard headers to fulfill custom http request headers requirement
    fun addStandardHeaders(
        url: String,
        transactionId: String?,
        builder: Request.Builder,
    ): Request.Builder {
        val isUsingHttps = if (URLUtil.isHttpsUrl(url)) "Yes" else "No"
        // A null transactionId gets one generated by DeviceInfo.
        val txId = transactionId ?: DeviceInfo.generateTransactionId()
        return builder.addHeader("Accept-Language", LocaleInfo.getLocaleTag())
            .addHeader("X-Citrix-Device-ID", DeviceInfo.getDeviceId())
            .addHeader("X-Citrix-IsUsingHTTPS", isUsingHttps)
            .addHeader("Citrix-TransactionId", txId)
    }
}
