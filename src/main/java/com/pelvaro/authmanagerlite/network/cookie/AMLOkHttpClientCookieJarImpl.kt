package com.pelvaro.authmanagerlite.network.cookie

import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import java.net.CookieManager
import java.net.CookiePolicy
import okhttp3.CookieJar
import okhttp3.JavaNetCookieJar

/** The auth manager's own cookie store, used when the app gives none: one per Koin (a single). */
internal class AMLOkHttpClientCookieJarImpl : IHttpAMLCookieJarProvider {
    private val cookieManager = CookieManager(null, CookiePolicy.ACCEPT_ALL)
    private val cookieJar: CookieJar = JavaNetCookieJar(cookieManager)

    override fun getCookieJar(): CookieJar = cookieJar

    override fun getCookieManager(): CookieManager = cookieManager
}
