package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import okhttp3.OkHttpClient

/**
 * What the app hands the auth manager: its active store, HTTP setup, OIDC client settings, and
 * where events and logouts are reported. Any answer may be null.
 */
interface IAMLClientDependency {
    fun getActiveStoreUrl(): String?
    fun getOkHttpClientBuilder(): OkHttpClient.Builder?
    fun onLoggedOut(uid: String?)
    fun onEvent(uid: String)
    fun getOIDCConfiguration(authConfigUrl: String): OIDCConfiguration?
    fun leverageWebViewForAuthLogin(): Boolean?
    fun getUserAgent(): String?
    fun getOkHttpCookieJarProvider(): IHttpAMLCookieJarProvider?
}
