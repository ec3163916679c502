package com.pelvaro.authmanagerlite.network.contracts;

import java.net.CookieManager;

import okhttp3.CookieJar;

/**
 * The cookie store that the auth library's HTTP clients share: as an OkHttp jar and as the
 * java.net manager behind it.
 */
public interface IHttpAMLCookieJarProvider {
    CookieJar getCookieJar();

    CookieManager getCookieManager();
}
