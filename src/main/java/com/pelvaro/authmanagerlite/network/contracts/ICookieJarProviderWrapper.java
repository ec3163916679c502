package com.pelvaro.authmanagerlite.network.contracts;

import java.net.URI;

/** The cookie jar the auth manager's client uses: the app's when it gives one, else the library's. */
public interface ICookieJarProviderWrapper {
    IHttpAMLCookieJarProvider getCookieJarProvider();

    void removeCookieForUri(URI uri);
}
