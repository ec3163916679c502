/*
 * Chrome client that keeps the progress reporting of its base class and hands file-chooser
 * requests from the page to the presenter.
 */
package com.pelvaro.client.Receiver.repository.android.webview

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import browser.ProgressChromeClient
import browser.WebViewCallback
import com.pelvaro.client.Receiver.contracts.WebViewCallbacks
import com.pelvaro.client.Receiver.util.AppLog
import org.koin.core.KoinComponent

/**
 * Client Web View implementation
 */
class CWebViewChromeClient(private val presenter: WebViewCallbacks, browserCallback: WebViewCallback) : ProgressChromeClient(browserCallback),
        KoinComponent {

    private val logTag = "CWebViewChromeClient"

    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
        AppLog.info(logTag, "onShowFileChooser:$filePathCallback : $fileChooserParams")
        // Per the WebChromeClient contract, returning true means the presenter has taken the
        // callback and must later invoke it, even with null, to end the chooser.
        return presenter.onShowFileChooser(filePathCallback)
    }
}
