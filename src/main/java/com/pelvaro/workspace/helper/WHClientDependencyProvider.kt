/*
 * Supplies the user agent, OkHttp client builder and cookie jar from an IWHClientDependency. That
 * object comes from an IWHGetClientDependency registered in Koin under a named qualifier.
 */
package com.pelvaro.workspace.helper

import com.pelvaro.workspace.helper.model.IWHClientDependency
import com.pelvaro.workspace.helper.model.IWHGetClientDependency
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import org.koin.core.qualifier.named

class WHClientDependencyProvider : KoinAware, IWHClientDependency {

    // Qualifier and scope are resolved right away; only the lookup itself is deferred.
    private val clientDependencyLazy: Lazy<IWHGetClientDependency> = run {
        val dependencyQualifier = named("whGetClientDependencyName")
        val scope = getKoin().rootScope
        lazy { scope.get<IWHGetClientDependency>(IWHGetClientDependency::class, dependencyQualifier, null) }
    }

    /**
     * This runs during construction, after clientDependencyLazy because of declaration order, so
     * the lazy lookup runs at once. Koin must already hold the named definition when an instance
     * is created.
     */
    private val clientDependency: IWHClientDependency = resolveGetClientDependency().getWHGetClientDependency()

    override fun getUserAgent(): String? = clientDependency.userAgent

    override fun getOkHttpClientBuilder(): OkHttpClient.Builder? = clientDependency.okHttpClientBuilder

    override fun getCookieJar(): CookieJar? = clientDependency.cookieJar

    private fun resolveGetClientDependency(): IWHGetClientDependency = clientDependencyLazy.value

}
