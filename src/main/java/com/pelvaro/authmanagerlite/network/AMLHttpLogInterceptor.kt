/*
 * Logs each HTTP exchange at debug level: first a request line with method, URL and protocol, then
 * the response status, elapsed time and headers. intercept times chain.proceed and passes the
 * response to logResponse. logResponse masks Authorization, Set-Cookie and Cookie values. It
 * prints the body only when the body is unencoded, the status is not 200 and a prefix sniff finds
 * text. The response is returned unchanged.
 */
package com.pelvaro.authmanagerlite.network

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import org.koin.core.inject
import java.io.EOFException
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

internal class AMLHttpLogInterceptor : Interceptor, AMLKoinComponent {
    /**
     * Resolved lazily through Koin on first use, so the ILogger binding must exist before the
     * first intercepted call.
     */
    private val logger : ILogger by inject()
    private val TAG = "AMLHttpLogInterceptor"
    private val UTF8 = Charset.forName("UTF-8")
    private val AUTHORIZATION_HEADER_NAME = "Authorization"
    private val SET_COOKIE_HEADER_NAME = "Set-Cookie"
    private val COOKIE_HEADER_NAME = "Cookie"

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        logRequestProperty(request, chain)
        // Timing covers only chain.proceed, which is the rest of the chain plus the network round
        // trip.
        val startNs = System.nanoTime()
        val response = chain.proceed(request)
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
        logResponse(response, tookMs)
        return response
    }

    private fun logRequestProperty(request: Request, chain: Interceptor.Chain) {
        val connection = chain.connection()
        // chain.connection() is null when no connection is attached, as for OkHttp application
        // interceptors; the protocol suffix is then dropped.
        var requestStartMessage = "--> ${request.method} ${request.url}" + (if (connection != null) " " + connection.protocol() else "")
        logger.debug(TAG, requestStartMessage)
        logger.debug(TAG, "--> END ${request.method}")
    }


    private fun logResponse(
        response: Response,
        tookMs: Long
    ) {
        val body = response.body
        if (body != null) {
            val contentLength = body.contentLength()
            // For example, a contentLength of 512 gives "512-byte", and -1, OkHttp's value for an
            // unknown length, gives "unknown-length".
            val bodySize = if (contentLength != -1L) "$contentLength-byte" else "unknown-length"
            logger.debug(TAG, "<-- ${response.code}${response.message.let { if (it.isEmpty()) "" else " $it" }} ${response.request.url} (${tookMs}ms" + " $bodySize body)")
            logResponseHeader(response)

            val headers: Headers = response.headers
            if (!bodyEncoded(headers)) {
                if (response.code == 200) {
                    logger.debug(TAG, "<-- END HTTP (body omitted)")
                    return
                }
                logResponseBody(body)
            } else {
                logger.debug(TAG, "<-- END HTTP (encoded body omitted)")
            }
        }
    }

    private fun logResponseHeader(response: Response) {
        var headers = response.headers
        for (i in 0 until headers.size) {
            var name = headers.name(i)
            logger.debug(
                TAG, "$name: ${if (shouldObfuscateHeaderValue(name)) "***" + headers.value(
                    i
                ).length + "***" else headers.value(i)}"
            )
        }
    }

    @Throws(IOException::class)
    private fun logResponseBody(responseBody:ResponseBody) {
        val contentLength = responseBody.contentLength()
        val source = responseBody.source()
        // The body is loaded into the source's buffer without being consumed, and a clone is
        // printed, so whoever reads the response next still gets the full body.
        source.request(Long.MAX_VALUE) // Buffer the entire body.
        val buffer = source.buffer()
        var charset: Charset? = UTF8
        val contentType = responseBody.contentType()
        if (contentType != null) {
            charset = contentType.charset(UTF8)
        }
        if (!isPlaintext(buffer)) {
            logger.debug(TAG, "")
            logger.debug(TAG, "<-- END HTTP (binary ${buffer.size}-byte body omitted)")

            return
        }
        // A declared length of zero skips printing, while an unknown length of -1 still prints the
        // buffered text.
        if (contentLength != 0L) {
            logger.debug(TAG, "")
            logger.debug(TAG, buffer.clone().readString(charset!!))
        }
        logger.debug(TAG, "<-- END HTTP (${buffer.size}-byte body)" )
    }

    private fun shouldObfuscateHeaderValue(headerName: String): Boolean {
        return AUTHORIZATION_HEADER_NAME.equals(headerName, true) || // case-insensitive comparison
                SET_COOKIE_HEADER_NAME.equals(headerName, true) || // case-insensitive comparison
                COOKIE_HEADER_NAME.equals(headerName, true) // case-insensitive comparison
    }

    private fun bodyEncoded(headers: Headers): Boolean {
        val contentEncoding = headers["Content-Encoding"]
        // An absent header or "identity" in any case means the body is unencoded; gzip or any
        // other value counts as encoded.
        return contentEncoding != null && !contentEncoding.equals("identity", true) // case-insensitive comparison
    }

    private fun isPlaintext(buffer: Buffer): Boolean {
        try {
            val prefix = Buffer()
            // Copies at most the first 64 bytes and decodes at most 16 code points from them, so
            // large bodies are sniffed cheaply.
            val byteCount = if (buffer.size < 64) buffer.size else 64L
            buffer.copyTo(prefix, 0, byteCount)
            for (i in 0..15) {
                if (prefix.exhausted()) {
                    break
                }
                val codePoint = prefix.readUtf8CodePoint()

                // Tab, newline and other whitespace controls pass; any other ISO control character
                // marks the body as binary.
                if ((Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint))) {
                    return false
                }
            }
            return true
        } catch (e: EOFException) {
            return false // Truncated UTF-8 sequence.
        }
    }
}
