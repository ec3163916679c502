/*
 * Holds one process-wide CookieManager that accepts every cookie, plus a JavaNetCookieJar wrapping
 * it. OkHttp clients and any code using the manager directly therefore read and write the same
 * cookies.
 */
package app.auth

import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import okhttp3.CookieJar
import okhttp3.JavaNetCookieJar
import java.net.CookieManager
import java.net.CookiePolicy

object CookieJarProvider : IHttpAMLCookieJarProvider {

    private val cookieManager = CookieManager()

    private val cookieJar : CookieJar

    init {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        cookieJar =  JavaNetCookieJar(cookieManager)
    }

    override fun getCookieJar(): CookieJar {
        return cookieJar
    }

    override fun getCookieManager(): CookieManager {
        return cookieManager
    }
}
