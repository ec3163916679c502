/*
 * Builds one OkHttp client the first time it is asked for and returns that same client on every
 * later call. If the client dependency supplies a builder, that builder is used. Otherwise a
 * default builder is made with TLS settings, timeouts, a user-agent interceptor and a logging
 * interceptor. The injected cookie jar is attached in both cases.
 */
package com.pelvaro.authmanagerlite.network.cookie

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.network.AMLHttpLogInterceptor
import com.pelvaro.authmanagerlite.network.contracts.ICookieJarProviderWrapper
import com.pelvaro.authmanagerlite.network.contracts.IHttpClientProvider
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import org.koin.core.inject
import org.koin.core.qualifier.named
import java.util.concurrent.TimeUnit

internal class AMLOkHttpClientProviderImpl : AMLKoinComponent, IHttpClientProvider {
    @Volatile
    private var okHttpClient: OkHttpClient? = null
    /**
     * This is double-checked locking on a volatile field. The outer check skips the lock once the
     * client exists, and the inner check keeps two threads that both saw null from building twice.
     */
    override fun getHttpClient(): OkHttpClient{
        if (okHttpClient == null) {
            synchronized(lock) {
                if (okHttpClient == null) {
                    okHttpClient = getOkHttpClientInternal()
                }
            }
        }
        return okHttpClient!!
    }

    private val lock = Any()

    private val TAG = "AMLOkHttpClientProvider"

    private val clientDependency: IAMLClientDependency by inject(named("amlClientDependencyWrapper"))
    private val logger: ILogger by inject()
    private val cookieJarProviderWrapper: ICookieJarProviderWrapper by inject()

    private fun getOkHttpClientInternal(): OkHttpClient {
        // A supplied builder is used as it is, so no user-agent or logging interceptor is added to
        // it. The cookie jar below is set on that same builder object.
        val okHttpBuilder = clientDependency.okHttpClientBuilder
            ?: amlOkHttpBuilder().apply {
                val userAgent = clientDependency.userAgent ?: amlUserAgent()
                // A network interceptor runs after OkHttp fills in its default headers, so this
                // value replaces the default User-Agent.
                addNetworkInterceptor(UserAgentInterceptor(userAgent))
                addInterceptor(AMLHttpLogInterceptor())
            }

        okHttpBuilder.cookieJar(cookieJarProviderWrapper.cookieJarProvider.cookieJar)
        return okHttpBuilder.build()
    }

    private fun amlOkHttpBuilder(): OkHttpClient.Builder {
        logger.debug(TAG, "!@ leveraging amlOkHttpBuilder...")

        // This starts from the modern TLS spec but lifts its cipher suite and TLS version limits,
        // so whatever the socket enables is allowed.
        val connectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .allEnabledCipherSuites()
            .allEnabledTlsVersions()
            .build()

        // The connect and read timeouts are two minutes each. Redirects that switch between HTTP
        // and HTTPS are not followed.
        return OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .connectionSpecs(listOf(connectionSpec))
            .followSslRedirects(false)
    }
    private fun amlUserAgent(): String {
        logger.debug(TAG, "!@ leveraging amlUserAgent...")
        return "okhttp3.1"
    }
}
