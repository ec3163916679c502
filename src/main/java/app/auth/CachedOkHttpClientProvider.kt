/*
 * Creates and caches one OkHttpClient per srid for the lifetime of this object. Every client
 * starts from createBuilder, which sets shared settings: timeouts, the TLS spec, redirect
 * handling, an optional cookie jar and a network interceptor that stamps identity headers.
 * createClient then adds TLS trust from the token cache's validator for that srid and a hostname
 * check delegated to CertHostVerifier. getClient is the entry point and builds a client only on
 * first use of an srid.
 */
package app.auth

import app.security2.CertHostVerifier
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory
import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.util.EnforcementUtils
import com.pelvaro.client.Receiver.util.SecurePrefs
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSession

object CachedOkHttpClientProvider : OkHttpClientProvider {

    private val okHttpClientMap = ConcurrentHashMap<String, OkHttpClient>()

    /**
     * header() replaces any same-named header already on the request; the id headers are added
     * only when the secure prefs contain the key.
     */
    private fun getHeaders(chain: Interceptor.Chain): Request {
        val secretPrefs = SecurePrefs.getInstance()

        val requestBuilder = chain.request()
            .newBuilder()

        requestBuilder.header("User-Agent", EnforcementUtils.getUserAgent())
        if (secretPrefs.contains("customerId")) {
            requestBuilder.header("CustomerId", secretPrefs.getString("customerId", "CustomerId"))
        }
        if (secretPrefs.contains("userId")) {
            requestBuilder.header("UserId", secretPrefs.getString("userId", "UserId"))
        }

        return requestBuilder.build()
    }


    /**
     * The trust manager comes from the validator for this srid, so clients for different srids can
     * trust different certificates; each client gets its own CertHostVerifier.
     */
    private fun createClient(s: String) : OkHttpClient {
        val createOkHttpClientBuilder : OkHttpClient.Builder = createBuilder()
        val tokenMan = ServiceLocator.getTokenCache().getValidator(s)

        createOkHttpClientBuilder.sslSocketFactory(CitrixSSLSocketFactory.getSocketFactory(), tokenMan.trustManager)
        val hostVerifier = CertHostVerifier()
        createOkHttpClientBuilder.hostnameVerifier{
            hostname: String?, session: SSLSession? ->
            return@hostnameVerifier verifyHostName(hostVerifier, hostname, session)
        }
        return createOkHttpClientBuilder.build()
    }

    private fun verifyHostName(hostVerifier: CertHostVerifier, hostname: String?, session: SSLSession?): Boolean {
        return hostVerifier.verifySession(hostname, session)
    }

    /**
     * Public and side-effect free: each call returns a new builder with the shared settings but
     * without the per-srid TLS setup.
     */
    fun createBuilder(): OkHttpClient.Builder {
        // Enabling all TLS versions and cipher suites lets the connection use whatever the socket
        // supports rather than only MODERN_TLS's own list.
        val cipherSuites = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .allEnabledTlsVersions()
            .allEnabledCipherSuites()
            .build()

        val okHttpClient = OkHttpClient.Builder()

        okHttpClient.connectTimeout(2, TimeUnit.MINUTES)
        okHttpClient.readTimeout(2, TimeUnit.MINUTES)
        okHttpClient.connectionSpecs(listOf(cipherSuites))
        // Only redirects that switch between http and https are refused; OkHttp still follows
        // same-scheme redirects by default.
        okHttpClient.followSslRedirects(false)
        // Sets the user agent and stored customer/user ids on every outgoing request
        okHttpClient.addNetworkInterceptor { chain ->
            return@addNetworkInterceptor intercept(chain)
        }
        // Without a provided jar the builder keeps OkHttp's default, which stores no cookies.
        CookieJarProvider.getCookieJar()?.let { okHttpClient.cookieJar(it) }

        return okHttpClient;
    }

    /**
     * Run as a network interceptor, so the headers are applied to each network request, including
     * followed redirects.
     */
    private fun intercept(chain: Interceptor.Chain): Response {
       return chain.proceed(getHeaders(chain = chain))
    }

    override fun getClient(srid: String): OkHttpClient {
        // Double-checked creation. The lock ensures each srid gets one client. The first check and
        // the final read touch the concurrent map without the lock.
        if (!okHttpClientMap.containsKey(srid)) {
            synchronized(this) {
                if (!okHttpClientMap.containsKey(srid)) {
                    okHttpClientMap[srid] = createClient(srid)
                }
            }
        }
        // Entries are never removed here, so once the checks pass the key is present and the
        // non-null assertion does not throw.
        return okHttpClientMap[srid]!!
    }
}
