package com.pelvaro.authmanagerlite;

import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration;
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider;

import okhttp3.OkHttpClient;

/**
 * What the app hands the auth manager: its active store, HTTP setup, OIDC client settings, and
 * where events and logouts are reported. Any answer may be null.
 */
public interface IAMLClientDependency {
    String getActiveStoreUrl();

    OkHttpClient.Builder getOkHttpClientBuilder();

    void onLoggedOut(String uid);

    void onEvent(String uid);

    OIDCConfiguration getOIDCConfiguration(String authConfigUrl);

    Boolean leverageWebViewForAuthLogin();

    String getUserAgent();

    IHttpAMLCookieJarProvider getOkHttpCookieJarProvider();
}
