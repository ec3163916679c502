/*
 * Fetches a URL over HTTPS with GET through the given SSL socket factory and turns the response
 * body into a value with a caller-supplied deserializer. httpGet wraps downloadUrl: an IOException
 * becomes a Failure holding that exception, a null result becomes a generic Failure, and any other
 * result becomes Success. The connection is disconnected on every path.
 */
package com.pelvaro.client.Receiver.util.autoconfig.external

import com.pelvaro.client.Receiver.util.autoconfig.Logger
import com.pelvaro.client.Receiver.util.autoconfig.NetworkProvider
import com.pelvaro.client.Receiver.util.autoconfig.utils.Failure
import com.pelvaro.client.Receiver.util.autoconfig.utils.Result
import com.pelvaro.client.Receiver.util.autoconfig.utils.Success
import java.io.IOException
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import kotlin.io.use

class NetworkProviderImpl(
    private val socketFactory: SSLSocketFactory,
    private val logger: Logger
) : NetworkProvider {

    /**
     * An IOException, including the non-200 one below, is rethrown; any other exception is caught
     * and turned into null.
     */
    @Throws(IOException::class)
    fun <T> downloadUrl(url: URL, deserializer: (InputStream) -> T): T? {
        var urlConnection: HttpsURLConnection? = null

        return try {
            urlConnection = url.openConnection() as HttpsURLConnection
            // Both timeouts are in milliseconds, so connecting and each read wait at most ten
            // seconds.
            urlConnection.readTimeout = 10000
            // Must be set before connect so the TLS handshake uses this factory.
            urlConnection.sslSocketFactory = socketFactory
            urlConnection.connectTimeout = 10000
            urlConnection.requestMethod = "GET"
            urlConnection.doInput = true

            // Starts the query
            urlConnection.connect()
            val responseCode = urlConnection.responseCode
            // Any status other than 200, such as 404 or 204, is thrown as an IOException, so
            // httpGet returns a Failure with the code in its message.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                throw IOException("HTTP error code: $responseCode")
            }

            // use closes the stream even if the deserializer throws.
            urlConnection.inputStream.use { deserializer.invoke(it) }
        } catch (e: Exception) {
            if (e is IOException) throw e
            logger.e("DefaultNetwork", "downloadUrl", e)
            null
        } finally {
            // urlConnection is still null here if openConnection itself threw.
            urlConnection?.disconnect()
        }
    }

    override fun <T> httpGet(url: URL, deserializer: (InputStream) -> T): Result<T> {
        return try {
            val result = downloadUrl(url, deserializer)
            if (result != null) {
                Success(result)
            } else {
                // A null result covers both non-IO errors and a deserializer returning null, as
                // the two cannot be told apart here.
                Failure(Exception("Couldn't deserialize the result."))
            }
        } catch (e: IOException) {
            logger.e("DefaultNetwork", "fetchConfigurationRecord: " + e.localizedMessage)
            Failure(e)
        }
    }

}
