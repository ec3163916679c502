package com.pelvaro.authmanagerlite.customtab

import android.webkit.WebView
import android.webkit.WebViewClient

/** Told when a log-off page has finished loading. */
interface NavigationFinishedCallback {
    fun onNavigationFinished()
}

/** The log-off web view's client: the page finishing is the log-off done. */
class LogoutWebViewClient(private val navigationFinishedCallback: NavigationFinishedCallback) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        navigationFinishedCallback.onNavigationFinished()
    }
}
