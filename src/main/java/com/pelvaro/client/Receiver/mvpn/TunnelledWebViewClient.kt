/*
 * Wraps the caller's WebViewClient and passes each overridden callback straight to it, returning
 * its answer unchanged. Only the callbacks overridden here are passed on; any other WebViewClient
 * callback runs the base class's default and does not reach the caller's client.
 */
package com.pelvaro.client.Receiver.mvpn

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The client that [TunnelledWebView] sets in place of the caller's, and hands to the micro-VPN
 * SDK when tunnelling is enabled: every callback goes on to the caller's client.
 */
class TunnelledWebViewClient(private val client: WebViewClient) : WebViewClient() {

    /**
     * The caller's client alone decides whether a navigation is taken over, and its Boolean is
     * returned as is.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        client.shouldOverrideUrlLoading(view, request)

    /**
     * A non-null response from the caller's client replaces the network load; null lets the
     * WebView load the request itself.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
        client.shouldInterceptRequest(view, request)

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) =
        client.onPageStarted(view, url, favicon)

    override fun onPageFinished(view: WebView?, url: String?) = client.onPageFinished(view, url)

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) =
        client.onReceivedError(view, request, error)

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) =
        client.onReceivedHttpError(view, request, errorResponse)

    /**
     * The base method is not called, so proceeding or cancelling the handler is left to the
     * caller's client.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) =
        client.onReceivedSslError(view, handler, error)

    override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) =
        client.onReceivedHttpAuthRequest(view, handler, host, realm)
}
