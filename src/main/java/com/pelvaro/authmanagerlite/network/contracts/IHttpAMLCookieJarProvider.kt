package com.pelvaro.authmanagerlite.network.contracts

import okhttp3.CookieJar
import java.net.CookieManager

/**
 * The cookie store that the auth library's HTTP clients share: as an OkHttp jar and as the
 * java.net manager behind it.
 */
interface IHttpAMLCookieJarProvider {
    fun getCookieJar(): CookieJar?

    fun getCookieManager(): CookieManager
}
