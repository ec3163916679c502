/*
 * Adapts WebView events into calls on a WebAppHost. Most callbacks pass straight through to the
 * host, while isExternalUri decides whether a URI is handled outside the WebView. That decision
 * keeps one flag across calls, so a non-network link that opened an installed app suppresses the
 * Play Store launch on the very next Play Store URL. Whenever a URI is taken over, the host is
 * reset unless it still has a pending request.
 */
package com.pelvaro.client.Receiver.presenters

import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.view.ActionMode
import android.view.ContextMenu
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebView
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.contracts.NtlmLoginDetails
import com.pelvaro.client.Receiver.contracts.WebAppHost
import com.pelvaro.client.Receiver.contracts.WebViewCallbacks

/**
 * Presenter for [WebViewCallbacks] interface.
 */
class IwsPresenter(private var view: WebAppHost) : WebViewCallbacks {

    private val logTag = "IWSPresenter"
    private val playStoreUrl = "https://play.google.com"
    private val playStorePackage = "com.android.vending"
    /**
     * True only after a non-network URI found an installed app. Any later URI that is blank, a
     * network URL or a Play Store URL clears it.
     */
    private var playStoreRedirectPending: Boolean = false

    override fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>): Boolean {
        return view.onShowFileChooser(filePathCallback)
    }

    override fun onCreateContextMenu(menu: ContextMenu, url: String?) {
        view.onCreateContextMenu(menu, url)
    }

    override fun onActionModeStarted(actionMode: ActionMode) {
        view.onActionModeStarted(actionMode)
    }

    override fun isExternalUri(uri: Uri?): Boolean {
        val url = uri?.toString()
        if (url.isNullOrBlank()) {
            playStoreRedirectPending = false
            return false
        }
        if (url.startsWith(playStoreUrl)) {
            AppLogger.log(logTag, "playstore url encountered")
            // Example: a custom-scheme link opens its app and sets the flag. A Play Store URL
            // arriving next then returns true without launching the store and clears the flag.
            if (!playStoreRedirectPending) {
                AppLogger.log(logTag, "launching playstore")
                view.launchApp(Intent.ACTION_VIEW, uri, playStorePackage)
            }
            playStoreRedirectPending = false
        } else if (!URLUtil.isNetworkUrl(url)) {
            AppLogger.log(logTag, "non network url, checking for corresponding app")
            // If no app handles the URI, the flag stays false and nothing launches, but true is
            // still returned.
            playStoreRedirectPending = view.isAppInstalled(Intent.ACTION_VIEW, uri)
            if (playStoreRedirectPending) {
                view.launchApp(Intent.ACTION_VIEW, uri)
            }
        } else {
            playStoreRedirectPending = false
            return false
        }
        if(!view.hasPendingRequest()) {
            view.reset()
        }
        return true
    }

    override fun onWebViewReady(window: WebView) {
        view.reset()
    }

    override fun getCredentials(url: String): NtlmLoginDetails? {
        return view.getCredentials(url)
    }

    override fun acceptCertificate(url: String, certificate: SslCertificate): Boolean {
        return view.acceptSslCertificate(url, certificate)
    }
}
