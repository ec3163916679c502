package com.pelvaro.browserview.ui

import android.content.Context
import android.net.http.SslError
import android.util.AttributeSet
import android.view.Gravity
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import browser.NavigationListener
import browser.WebViewCallback

/**
 * Frames the [BrowserWebView] that the layout gives as its child: a progress bar while a page
 * loads, and a [BrowserErrorView] in place of a page that failed to load, whose retry reloads it.
 * It is the [WebViewCallback] that the web view's clients report to.
 */
class BrowserView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), WebViewCallback, BrowserErrorView.ErrorViewCallback {

    lateinit var webView: BrowserWebView
        private set

    /** Told of each page that starts and finishes loading. */
    var navigationListener: NavigationListener? = null

    /** False once the current page came over plain http or from a host whose certificate failed. */
    var isConnectionSecure = true
        private set

    private val errorView = BrowserErrorView(context)
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)

    override fun onFinishInflate() {
        super.onFinishInflate()
        webView = (0 until childCount).map { getChildAt(it) }.filterIsInstance<BrowserWebView>().first()
        errorView.visibility = GONE
        errorView.setCallback(this)
        addView(errorView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        progressBar.max = 100
        progressBar.visibility = GONE
        addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
    }

    /** Whether a page is still loading. */
    val isLoading: Boolean
        get() = progressBar.visibility == VISIBLE

    override fun onUrlLoading(url: String) {
        navigationListener?.onPageStartUrl(url)
    }

    override fun onLoadingChanged(secure: Boolean) {
        isConnectionSecure = secure
    }

    override fun onProgressChanged(view: WebView?, value: Int) {
        progressBar.progress = value
        progressBar.visibility = if (value < 100) VISIBLE else GONE
    }

    override fun onPageError(message: String) {
        errorView.setErrorView(message)
        errorView.visibility = VISIBLE
        webView.visibility = INVISIBLE
    }

    override fun onPageStarted(url: String) {
        errorView.visibility = GONE
        webView.visibility = VISIBLE
        progressBar.visibility = VISIBLE
        onUrlLoading(url)
    }

    override fun onPageFinished(url: String?) {
        progressBar.visibility = GONE
        navigationListener?.onPageFinishedUrl(url)
    }

    override fun onSslError(sslError: SslError) {
        isConnectionSecure = false
    }

    override fun onRetry() {
        errorView.visibility = GONE
        webView.visibility = VISIBLE
        webView.reload()
    }
}
