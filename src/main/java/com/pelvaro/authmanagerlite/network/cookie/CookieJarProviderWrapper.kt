/*
 * Resolves which cookie jar provider backs HTTP cookies and deletes the cookies it stores for a
 * URI. The client's provider is used when it is non-null, and the library's own provider
 * otherwise. Removal goes through that same choice, so it acts on the store in use.
 */
package com.pelvaro.authmanagerlite.network.cookie

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.network.contracts.ICookieJarProviderWrapper
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import org.koin.core.inject
import java.net.URI
import org.koin.core.qualifier.named

class CookieJarProviderWrapper : ICookieJarProviderWrapper, AMLKoinComponent {

    private val tag = "CookieJarProviderWrapper"
    private val clientDependency : IAMLClientDependency by inject(qualifier = named("amlClientDependencyWrapper"))
    private val amlCookieJarProvider : IHttpAMLCookieJarProvider by inject()
    private val logger : ILogger by inject()

    // Prefers the client's OkHttp cookie jar provider, falling back to the library's own.
    override fun getCookieJarProvider(): IHttpAMLCookieJarProvider {
        return clientDependency.okHttpCookieJarProvider ?: amlCookieJarProvider
    }

    override fun removeCookieForUri(uri: URI) {
        val cookieManager = getCookieJarProvider().cookieManager
        // Reads the URI's cookie list once, then removes each entry by index. For example, three
        // cookies lead to removals at indices 0, 1 and 2.
        val cookies = cookieManager.cookieStore.get(uri)
        logger.debug(tag, "!@ removing ${cookies.size} cookies...")
        cookies.indices.forEach { index ->
            cookieManager.cookieStore.remove(uri, cookies[index])
        }
    }
}
