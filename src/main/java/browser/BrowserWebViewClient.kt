/*
 * Forwards WebView page events to a WebViewCallback and decides whether the current page load
 * counts as secure. onPageStarted stores the page URL and reports a secured connection only when
 * the URL is not plain http and its host is not in untrustedHosts. onReceivedSslError adds hosts
 * to that set, so a host that once failed SSL is reported as insecure on every later page start.
 * Resource and HTTP errors reach the callback only when they concern the stored page URL.
 */
package browser

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.callback2.ILogger
import logging4.AndroidLogger
import java.net.MalformedURLException
import java.net.URL

open class BrowserWebViewClient (val browserCallback: WebViewCallback): WebViewClient() {

    /**
     * Compared by full string against each failing request, so errors from subresources with other
     * URLs are not reported as page errors.
     */
    internal var pageUrl: String? = null
        private set
    /**
     * Only ever added to here, so a host stays untrusted for the life of this client.
     */
    var untrustedHosts = HashSet<String>()
    private val logger : ILogger = AndroidLogger();
    private val tag = "BrowserWebViewClient"

    /**
     * When true, an SSL error still lets the load go on through handler.proceed.
     */
    private var handleSSLError = false

    // A null or malformed url yields an empty host name
    private fun getHostnameFromUrl(url: String?): String {
        return try {
            URL(url).host
        } catch (exception: MalformedURLException) {
            ""
        }
    }

    fun handleSSLError(flag: Boolean){
        this.handleSSLError = flag
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        browserCallback.onPageFinished(url)
    }

    override fun onPageStarted(view: WebView?, _pageUrl: String?, favicon: Bitmap?) {
        super.onPageStarted(view, _pageUrl, favicon)
        pageUrl = _pageUrl
        val hostname = getHostnameFromUrl(_pageUrl)
        val isConnectionSecured = !URLUtil.isHttpUrl(pageUrl) && !untrustedHosts.contains(hostname)
        logger.debug(tag, "onPageStarted, isConnectionSecured : $isConnectionSecured")
        browserCallback.onLoadingChanged(isConnectionSecured)
        // Throws if the WebView reports a null page URL.
        browserCallback.onPageStarted(_pageUrl!!)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        logger.error(tag, "onReceivedError, error: ${error?.description}")

        if ((pageUrl != null) and (pageUrl == request?.url?.toString())) {
            browserCallback.onPageError(error?.description.toString())
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, errorResponse)
        logger.error(tag, "onReceivedError, error: ${errorResponse?.statusCode}")

        if ((pageUrl != null) and (pageUrl == request?.url?.toString())) {
            browserCallback.onPageError(errorResponse?.statusCode.toString())
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, sslError: SslError?) {
        if (sslError == null) {
            return
        }

        // Without a URL nothing is marked untrusted and the callback is not told.
        val url = sslError.url ?: return
        val hostname = getHostnameFromUrl(url)

        logger.error(tag, "onReceivedSslError for host : $hostname, handleSSLError : $handleSSLError, primaryError : ${sslError.primaryError}")

        untrustedHosts.add(hostname)
        browserCallback.onLoadingChanged(false)
        browserCallback.onSslError(sslError)
        // Without the flag or a handler, the handler is left untouched.
        if(handleSSLError && handler != null) handler.proceed()
    }
}
