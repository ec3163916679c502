/*
 * Sets a fixed User-Agent header on each request before passing it on down the chain.
 */
package com.pelvaro.authmanagerlite.network.cookie

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class UserAgentInterceptor(private val userAgent: String) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()

        // Adding new header to the request
        val requestWithUserAgent: Request = originalRequest.newBuilder()
            .header("User-Agent", userAgent)
            .build()
        // The rebuilt copy is sent on. header() replaces any User-Agent already on the request
        // instead of adding a second one.
        return chain.proceed(requestWithUserAgent)
    }
}
