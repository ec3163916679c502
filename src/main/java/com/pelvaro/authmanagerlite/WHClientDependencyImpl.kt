/*
 * A singleton that supplies the workspace helper with its client dependencies. It gives the helper
 * the cookie jar held by a Koin-registered ICookieJarProviderWrapper and returns null for the
 * OkHttp builder and the user agent. Each getWHGetClientDependency call builds a new adapter, but
 * all adapters read the same lazily injected wrapper.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.network.contracts.ICookieJarProviderWrapper
import com.pelvaro.workspace.helper.model.IWHClientDependency
import com.pelvaro.workspace.helper.model.IWHGetClientDependency
import okhttp3.CookieJar
import okhttp3.OkHttpClient

internal object WHClientDependencyImpl : AMLKoinComponent,  IWHGetClientDependency{

    /**
     * This is resolved from the root scope on first access, so Koin must be started with this
     * wrapper declared before any getCookieJar call.
     */
    private val cookieJarProviderWrapper: ICookieJarProviderWrapper by getKoin().rootScope.inject()

    override fun getWHGetClientDependency() : IWHClientDependency{
        return WHClientDependencyAdapter()
    }
    private class WHClientDependencyAdapter() : IWHClientDependency{
        override fun getOkHttpClientBuilder(): OkHttpClient.Builder? {
            return null
        }

        override fun getCookieJar(): CookieJar? {
            // The jar is read on each call rather than captured, so this returns whatever jar the
            // provider holds at that moment.
            return cookieJarProviderWrapper.cookieJarProvider.cookieJar
        }

        override fun getUserAgent(): String? {
            return null
        }
    }
}
