/*
 * Answers HTTP auth challenges and SSL errors by asking the presenter, and when a feature flag is
 * on lets the presenter decide which navigations stay out of the web view. The auth and SSL paths
 * both wrap the presenter call in a Completable run on the injected IO scheduler, so the presenter
 * may block, for example while prompting, without stalling the UI thread. The handler is answered
 * inside that action, and only the completion and error callbacks come back on the main-thread
 * scheduler. Both schedulers are lazy Koin injections, resolved on first use.
 */
package com.pelvaro.client.Receiver.repository.android.webview

import android.annotation.SuppressLint
import android.net.http.SslError
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import browser.BrowserWebViewClient
import browser.WebViewCallback
import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.Scheduler
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.contracts.WebViewCallbacks
import com.pelvaro.client.Receiver.util.UrlUtils
import app.featureflag.FeatureFlags
import io.reactivex.disposables.Disposable
import kotlin.jvm.internal.Ref
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * Client Web View implementation
 */
class CWebViewClient(private val presenter: WebViewCallbacks, browserCallback: WebViewCallback) : BrowserWebViewClient(browserCallback),
        KoinComponent {

    private val logTag = "CWebViewClient"

    private val ioScheduler: Scheduler by inject(named("defaultIOScheduler"))

    private val mainThreadScheduler: Scheduler by inject(named("defaultAndroidMainThread"))

    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
        AppLogger.debug("${logTag}_onReceivedHttpAuthRequest", "h = $host r = $realm")
        Completable.fromAction {
            val loginDetails = presenter.getCredentials(host)
            // An empty or null username cancels the challenge rather than sending blank
            // credentials.
            if (loginDetails.username.isNullOrEmpty()) {
                handler.cancel()
            } else {
                handler.proceed(loginDetails.username, loginDetails.password)
            }
        }
            .subscribeOn(ioScheduler)
            .observeOn(mainThreadScheduler)
            .subscribe(object : CompletableObserver {
                // A failure in getCredentials lands here, is only logged, and leaves the handler
                // neither proceeded nor cancelled.
                override fun onError(e: Throwable) {
                    AppLogger.error(logTag, "error while prompting user : ${e.message}")
                }

                override fun onComplete() {
                    AppLogger.info(logTag, "onComplete authRequest")
                }

                override fun onSubscribe(d: Disposable) {
                }
            })
    }


    @SuppressLint("MissingSuperCall")
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, sslError: SslError?) {
        handleSSLError(false)
        super.onReceivedSslError(view, handler, sslError)
        AppLogger.info(logTag, "onReceivedSslError:$sslError")
        // A null error is logged after the base handling has already run, and no prompt follows.
        if (sslError == null) {
            AppLogger.error(logTag, "sslError is empty")
            return
        }

        val url = UrlUtils.toUrl(sslError.url)
        if (url == null) {
            AppLogger.warn(logTag, "URL is null:$sslError")
            return
        }
        val sslCertificate = sslError.certificate
        AppLogger.debug(logTag, "Error: " + sslError.primaryError)
        // Written inside the background action and read in onComplete, which Rx runs only after
        // the action has finished.
        val isActionCancelled = Ref.BooleanRef()
        Completable.fromAction {
            // The presenter judges the certificate for the failing URL's host; a null certificate
            // makes the !! throw, which goes to onError instead of either answer.
            if (presenter.acceptCertificate(url.host, sslCertificate!!)) {
                handler?.proceed()
            } else {
                isActionCancelled.element = true
                handler?.cancel()
            }
        }
            .subscribeOn(ioScheduler)
            .observeOn(mainThreadScheduler)
            .subscribe(object : CompletableObserver {
                override fun onError(e: Throwable) {
                    AppLogger.error(logTag, "error while prompting user : ${e.message}")
                }

                override fun onComplete() {
                    AppLogger.info(logTag, "onComplete ssl error")
                    // A rejection clears the web view's remembered SSL decisions, so the same
                    // certificate is asked about again on a later load.
                    if (isActionCancelled.element) {
                        view!!.clearSslPreferences()
                        // Reload only when the failing page is the current one or nothing is loaded yet
                        if (url.toString() == view.url || view.url.isNullOrEmpty()) {
                            // Example: a rejected certificate on an image from another host leaves
                            // the current page alone, while a rejected main page hands the view
                            // back to the presenter.
                            presenter.onWebViewReady(view)
                        }
                    }
                }

                override fun onSubscribe(d: Disposable) {
                }
            })
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (FeatureFlags.getInstance().isEnabled(R.string.rfandroid_7715_edit_office365)) {
            AppLogger.debug(logTag, "shouldOverrideUrlLoading called")
            // Returning true stops the web view from loading the request, so any URI the presenter
            // calls external is kept out of it.
            return presenter.isExternalUri(request?.url)
        }
        return super.shouldOverrideUrlLoading(view, request)
    }
}
