/*
 * Logs each WebViewClient callback it overrides through AppLog and otherwise leaves the work to
 * the default WebViewClient, except on two paths that involve the StoreBrowserPresenter. Resource
 * loads whose URL matches the ICA launch patterns are also passed to the presenter's loadUrl,
 * while the WebView goes on loading them. SSL errors whose primary error is SSL_UNTRUSTED are
 * decided by the presenter's handleSslError on a new thread, which then calls proceed or cancel on
 * the handler. Other SSL errors go to the default, and errors whose URL cannot be converted are
 * cancelled at once.
 */
package com.pelvaro.client.Receiver.repository.android.webview;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvaro.client.Receiver.contracts.StoreBrowserPresenter;
import com.pelvaro.client.Receiver.util.UrlUtils;
import com.pelvaro.client.Receiver.util.AppLog;

import java.net.URL;

public class LoggingWebViewClient extends WebViewClient {
    private static final String TAG = "WebViewClient";

    /**
     * Used only for ICA launch URLs and for decisions on untrusted certificates.
     */
    private final StoreBrowserPresenter delegate;

    public LoggingWebViewClient(StoreBrowserPresenter delegate) {
        this.delegate = delegate;
    }

    /**
     * Runs on the thread started in onReceivedSslError. The presenter sees only the host, not the
     * path or port, plus the certificate; its boolean picks exactly one of proceed or cancel, so
     * the handler is answered once per call.
     */
    private void verifyCertificate(URL url, SslCertificate cert, final SslErrorHandler handler) {
        if (delegate.handleSslError(url.getHost(), cert))
            handler.proceed();
        else
            handler.cancel();
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        AppLog.info(TAG, "doUpdateVisitedHistory:" + view.toString() + " : " + url + " : " + isReload);
        super.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        AppLog.info(TAG, "onFormResubmission:" + view.toString() + " : " + dontResend.toString() + " : " + resend.toString());
        super.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // This is the only log line here that leaves out its arguments; the URL is not logged.
        AppLog.info(TAG, "onLoadResource() called");
        // ICA launch files are handed to the delegate
        if (url.contains("launch.ica") || url.contains("start.ica") || (url.contains(".ica") && url.contains("/LaunchIca/")))
            delegate.loadUrl(url);
        // The default still runs after the presenter is given an ICA URL, so the WebView's own
        // resource load goes on as well.
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        AppLog.info(TAG, "onPageCommitVisible:" + view.toString() + " : " + url);
        super.onPageCommitVisible(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AppLog.info(TAG, "onPageFinished:" + view.toString() + " : " + url);
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AppLog.info(TAG, "onPageStarted:" + view.toString() + " : " + url);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        AppLog.info(TAG, "onReceivedClientCertRequest:" + view.toString() + " : " + request.toString());
        super.onReceivedClientCertRequest(view, request);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        AppLog.info(TAG, "onReceivedError:" + view.toString() + " : " + request.toString() + " : " + error.toString());
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        AppLog.info(TAG, "onReceivedHttpAuthRequest:" + view.toString() + " : " + handler.toString() + ": " + host + " : " + realm);
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        AppLog.info(TAG, "onReceivedHttpError:" + view.toString() + " : " + request.toString() + " : " + errorResponse.toString());
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        // The args argument is passed on but not logged.
        AppLog.info(TAG, "onReceivedLoginRequest:" + view.toString() + " : " + realm + " : " + account);
        super.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        AppLog.info(TAG, "onReceivedSslError:" + view.toString() + " : " + handler.toString() + " : " + error.toString());
        // Converts the failing URL so its host can be given to the delegate. A null result ends
        // handling here by cancelling the handler, without calling the default.
        final URL url = UrlUtils.toUrl(error.getUrl());
        if (url == null) {
            AppLog.warn(TAG, "URL is null:" + view.toString() + " : " + handler.toString() + " : " + error.toString());
            handler.cancel();
            return;
        }
        final SslCertificate cert = error.getCertificate();
        // Untrusted certificates are checked by the delegate off the UI thread
        if (error.getPrimaryError() == SslError.SSL_UNTRUSTED)
            new Thread(() -> verifyCertificate(url, cert, handler)).start();
        else
            super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        AppLog.info(TAG, "onScaleChanged:" + view.toString() + " : " + oldScale + " : " + newScale);
        super.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        AppLog.info(TAG, "onUnhandledKeyEvent:" + view.toString() + " : " + event.toString());
        super.onUnhandledKeyEvent(view, event);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        AppLog.info(TAG, "shouldInterceptRequest:" + view.toString() + " : " + request.toString());
        // Returning the default's value, which is null, lets the WebView fetch the resource
        // itself.
        return super.shouldInterceptRequest(view,request);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        AppLog.info(TAG, "shouldOverrideKeyEvent:" + view.toString() + " : " + event.toString());
        return super.shouldOverrideKeyEvent(view,event);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        AppLog.info(TAG, "ShouldOverrideUrlLoading:" + view.toString() + " : " + request.toString());
        // Returning the default's value, which is false, lets the WebView load the URL itself.
        return super.shouldOverrideUrlLoading(view,request);
    }
}
