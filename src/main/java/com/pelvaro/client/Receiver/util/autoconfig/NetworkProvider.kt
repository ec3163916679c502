package com.pelvaro.client.Receiver.util.autoconfig

import com.pelvaro.client.Receiver.util.autoconfig.utils.Result
import java.io.InputStream
import java.net.URL

/**
 * Fetches a URL and turns the response body into T with the given deserializer.
 */
interface NetworkProvider {

    fun <T> httpGet(url: URL, deserializer: (InputStream) -> T): Result<T>
}
