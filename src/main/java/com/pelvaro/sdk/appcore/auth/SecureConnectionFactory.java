package com.pelvaro.sdk.appcore.auth;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import com.pelvaro.sdk.appcore.gateway.UserAgent;

public class SecureConnectionFactory {

    /**
     * Open a secure (https) connection.
     *
     * @param url url to connect to
     * @return HttpsURLConnection
     * @throws IOException any IO exception on connect
     */
    static HttpsURLConnection openSecureConnection(URL url) throws IOException {
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        // Redirects are turned off so that callers can read a 302 Location header and its
        // Set-Cookie headers themselves.
        urlConnection.setInstanceFollowRedirects(false);
        urlConnection.setRequestProperty("User-Agent", UserAgent.getUserAgent());
        // Every connection uses the default SSL socket factory.
        urlConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        return urlConnection;
    }

}
