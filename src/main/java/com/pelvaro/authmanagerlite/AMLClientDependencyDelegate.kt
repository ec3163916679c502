/*
 * Wraps the Koin-registered client dependency so callers can use it without resolving it
 * themselves. The root scope is captured when the delegate is built, so Koin must already be
 * started by then. The target is only looked up on the first forwarded call, so its binding just
 * has to exist by that point.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import okhttp3.OkHttpClient
import org.koin.core.qualifier.named

/*
* Forwards every IAMLClientDependency call to the implementation registered in Koin
* under the "amlClientDependency" qualifier, resolved lazily on first use.
*/
internal class AMLClientDependencyDelegate : IAMLClientDependency, AMLKoinComponent {

    private val qualifier = named("amlClientDependency")
    private val scope = getKoin().rootScope
    /**
     * Lazy lookup with the default synchronized mode, so concurrent first calls resolve the target
     * once; a missing binding surfaces as a Koin exception on that first call, not at
     * construction.
     */
    private val amClientDependency: IAMLClientDependency by lazy {
        scope.get<IAMLClientDependency>(qualifier = qualifier)
    }

    override fun getActiveStoreUrl(): String? {
        return amClientDependency.activeStoreUrl
    }

    override fun getOIDCConfiguration(storeUrl: String): OIDCConfiguration? {
        return amClientDependency.getOIDCConfiguration(storeUrl)
    }

    override fun getOkHttpClientBuilder(): OkHttpClient.Builder? {
        return amClientDependency.okHttpClientBuilder
    }

    override fun getOkHttpCookieJarProvider(): IHttpAMLCookieJarProvider? {
        return amClientDependency.okHttpCookieJarProvider
    }

    override fun getUserAgent(): String? {
        return amClientDependency.userAgent
    }

    override fun leverageWebViewForAuthLogin(): Boolean? {
        // Null from the target becomes false, so this delegate never returns null: null gives
        // false, true stays true.
        return amClientDependency.leverageWebViewForAuthLogin() ?: false
    }

    override fun onEvent(event: String) {
        return amClientDependency.onEvent(event)
    }

    override fun onLoggedOut(storeUrl: String?) {
        return amClientDependency.onLoggedOut(storeUrl)
    }
}
