/*
 * Defines how a login page is shown and how its outcome is reported. showPage takes an SSL trust
 * callback, the URL, a key and a success value, and returns a WebViewResult whose type gives
 * success or the kind of failure.
 */
package com.pelvaro.auth.ui;

import android.net.http.SslError;
import android.webkit.WebView;

import com.pelvaro.auth.AMUrl;

import java.security.cert.X509Certificate;

public interface AuthWebViewManager {
    /**
     * Returns whether to accept a certificate that the web view reported with an SSL error.
     */
    interface SslTrustCallback {
        boolean shouldTrustCertificate(WebView webView, SslError sslError, X509Certificate x509Certificate);
    }

    enum WebViewResponseType {
        SUCCESS,
        CANCELLED,
        TIMEOUT_OCCURRED,
        SSL_TRUST_FAILURE,
        CLIENT_CERTIFICATE_REQUESTED,
        APPLICATION_ERROR_OCCURRED,
        HTTP_REQUEST_FAILURE,
        JAVA_SCRIPT_CLOSED_WINDOW
    }

    /**
     * Each constructor fixes the shape: a token gives SUCCESS with the value set, an exception
     * gives APPLICATION_ERROR_OCCURRED, and a bare type leaves both value and exception null.
     */
    class WebViewResult {
        public final AuthWebViewManager.WebViewResponseType responseType;
        public final String value;
        public final Exception exception;

        public WebViewResult(String token) {
            this.responseType = AuthWebViewManager.WebViewResponseType.SUCCESS;
            this.value = token;
            this.exception = null;
        }

        public WebViewResult(Exception exception) {
            this.responseType = AuthWebViewManager.WebViewResponseType.APPLICATION_ERROR_OCCURRED;
            this.value = null;
            this.exception = exception;
        }

        public WebViewResult(AuthWebViewManager.WebViewResponseType responseType) {
            this.responseType = responseType;
            this.value = null;
            this.exception = null;
        }
    }

    AuthWebViewManager.WebViewResult showPage(AuthWebViewManager.SslTrustCallback trustCallback, AMUrl url, String key, String successValue);

    void dispose();
}
