package com.pelvaro.client.Receiver.fcm.sdk.infrastructure

import app.auth.CachedOkHttpClientProvider
import com.pelvaro.client.Receiver.fcm.BooleanAdapter
import com.pelvaro.client.Receiver.util.HttpRequestBuilders
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Locale

/**
 * Base of the REST clients: sends a RequestConfig to baseUrl with the store's own OkHttp client
 * (its trust manager and identity headers), JSON bodies through Moshi, and sorts the answer by its
 * status class.
 */
open class ApiClient(basePath: String, storeId: String) {

    var baseUrl: String = basePath

    /** Sent as Citrix-Locale on each request. */
    val locale: String = getLocale()

    protected val TAG: String = javaClass.simpleName

    @PublishedApi
    internal val client: OkHttpClient = CachedOkHttpClientProvider.getClient(storeId)

    protected inline fun <reified T : Any> request(config: RequestConfig, body: Any? = null): ApiResponse<T?> =
        execute(config, body, T::class.java)

    @PublishedApi
    internal fun <T : Any> execute(config: RequestConfig, body: Any?, type: Class<T>): ApiResponse<T?> {
        // The de-registration endpoint is given whole, so its path is not added a second time.
        val base = baseUrl.trimEnd('/')
        val urlBuilder = (if (base.endsWith(config.path)) base else base + config.path).toHttpUrl().newBuilder()
        config.query.forEach { (name, values) -> values.forEach { urlBuilder.addQueryParameter(name, it) } }
        val url = urlBuilder.build().toString()

        val requestBody = body?.let { moshi.adapter(it.javaClass).toJson(it).toRequestBody(JSON) }
        val builders = HttpRequestBuilders()
        val builder = builders.addStandardHeaders(url, config.headers["Citrix-TransactionId"],
            builders.buildRequest(config.method, url, requestBody))
        config.headers.forEach { (name, value) -> builder.header(name, value) }

        client.newCall(builder.build()).execute().use { response ->
            val headers = response.headers.toMultimap()
            val code = response.code
            return when {
                code in 200..299 -> {
                    val text = response.body?.string()
                    val data = if (type == Unit::class.java || text.isNullOrBlank()) null else moshi.adapter(type).fromJson(text)
                    Success(data, code, headers)
                }
                code in 400..499 -> ClientError(response.message, response.body?.string(), code, headers)
                code >= 500 -> ServerError(response.message, response.body?.string(), code, headers)
                code < 200 -> ApiResponse(ResponseType.Informational, code, headers)
                else -> ApiResponse(ResponseType.Redirection, code, headers)
            }
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        private val moshi: Moshi = Moshi.Builder().add(BooleanAdapter).add(KotlinJsonAdapterFactory()).build()

        /** The device's language tag, e.g. en-US. */
        fun getLocale(): String = Locale.getDefault().toLanguageTag()
    }
}
