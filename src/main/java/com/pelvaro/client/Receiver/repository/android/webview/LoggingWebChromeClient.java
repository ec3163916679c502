/*
 * Logs each WebChromeClient callback it overrides through AppLog under one tag, and otherwise
 * leaves the work to the default WebChromeClient behaviour. The StoreBrowserPresenter given to the
 * constructor changes three paths: window creation, window closing and file choosing. Window
 * creation and window closing each ask the presenter isWindowOpenSupported at call time, so a
 * change in its answer between the two calls changes how they pair up. The file-chooser result
 * comes only from the presenter, never from the default.
 */
package com.pelvaro.client.Receiver.repository.android.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelvaro.client.Receiver.contracts.StoreBrowserPresenter;
import com.pelvaro.client.Receiver.util.AppLog;

public class LoggingWebChromeClient extends WebChromeClient {
    /**
     * One tag for every log line in this class; the WebViewClient counterpart uses its own tag, so
     * the two logs can be told apart.
     */
    private static final String TAG = "WebChromeClient";

    /**
     * Says whether windows may open, and takes over new windows and file choosing.
     */
    private final StoreBrowserPresenter delegate;

    /**
     * The presenter is only stored here, not checked; a null presenter fails later with
     * NullPointerException in onCloseWindow, onCreateWindow or onShowFileChooser.
     */
    public LoggingWebChromeClient(StoreBrowserPresenter delegate) {
        this.delegate = delegate;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        AppLog.info(TAG, "getDefaultVideoPoster");
        return super.getDefaultVideoPoster();
    }

    @Override
    public View getVideoLoadingProgressView() {
        AppLog.info(TAG, "getVideoLoadingProgressView");
        return super.getVideoLoadingProgressView();
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        // Arguments logged through toString() throw NullPointerException when null, before the
        // default runs; arguments joined into the string directly are logged as "null" instead.
        AppLog.info(TAG, "getVisitedHistory:" + callback.toString());
        super.getVisitedHistory(callback);
    }

    @Override
    public void onCloseWindow(WebView window) {
        // Window-open support is read before the default close runs.
        boolean windowOpen = delegate.isWindowOpenSupported();
        AppLog.info(TAG, "onCloseWindow:" + window.toString());
        super.onCloseWindow(window);
        // Only where windows may open is the closed window removed from its parent and destroyed.
        if (windowOpen) {
            // A window with no parent fails the instanceof test, so it is not removed but is still
            // destroyed below.
            if (window.getParent() instanceof ViewGroup)
                ((ViewGroup) window.getParent()).removeView(window);
            // Destroy comes after removal from the parent; a destroyed WebView must not be used
            // again.
            window.destroy();
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        AppLog.info(TAG, "onConsoleMessage:" + consoleMessage.toString());
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        boolean windowOpen = delegate.isWindowOpenSupported();
        // resultMsg.toString() runs before the branch, so a null message throws here whichever way
        // the branch would go.
        AppLog.info(TAG, "onCreateWindow:" + view.toString() + " : " + isDialog + " : " + isUserGesture + " : " + resultMsg.toString() + " : " + windowOpen);
        // When windows may open, the delegate receives the transport message and true tells the WebView a
        // window is being provided. The delegate must then complete that message for the new
        // window to load.
        if (windowOpen) {
            delegate.forwardMessage(resultMsg);
            return true;
        }
        // Otherwise the default handling decides whether a window is created.
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        AppLog.info(TAG, "onGeolocationPermissionsHidePrompt");
        super.onGeolocationPermissionsHidePrompt();
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        AppLog.info(TAG, "onGeolocationPermissionsShowPrompt:" + origin + " : " + callback.toString());
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onHideCustomView() {
        AppLog.info(TAG, "onHideCustomView");
        super.onHideCustomView();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        AppLog.info(TAG, "onJsAlert:" + view.toString() + " : " + url + " : " + message + " : " + result.toString());
        // The default's return value is passed back unchanged, so showing and answering the dialog
        // stays with the WebView's own handling.
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        AppLog.info(TAG, "onJsBeforeUnload:" + view.toString() + " : " + url + " : " + message + " : " + result.toString());
        return super.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        AppLog.info(TAG, "onJsConfirm:" + view.toString() + " : " + url + " : " + message + " : " + result.toString());
        return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,JsPromptResult result) {
        // The defaultValue argument is passed on but left out of the log line.
        AppLog.info(TAG, "onJsPrompt:" + view.toString() + " : " + url + " : " + message + " : " + result.toString());
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        AppLog.info(TAG, "onPermissionRequest:" + request.toString());
        super.onPermissionRequest(request);
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        AppLog.info(TAG, "onPermissionRequestCanceled:" + request.toString());
        super.onPermissionRequestCanceled(request);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Called repeatedly during a load with a progress value from 0 to 100, so this logs once
        // per step.
        AppLog.info(TAG, "onProgressChanged:" + view.toString() + " : " + newProgress);
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        // The icon is joined into the string directly, so a null icon is logged as "null" rather
        // than throwing.
        AppLog.info(TAG, "onReceivedIcon:" + view.toString() + " : " + icon);
        super.onReceivedIcon(view, icon);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        AppLog.info(TAG, "onReceivedTitle:" + view.toString() + " : " + title);
        super.onReceivedTitle(view, title);
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        AppLog.info(TAG, "onReceivedTouchIconUrl:" + view.toString() + " : " + url + " : " + precomposed);
        super.onReceivedTouchIconUrl(view, url, precomposed);
    }

    @Override
    public void onRequestFocus(WebView view) {
        AppLog.info(TAG, "onRequestFocus:" + view.toString());
        super.onRequestFocus(view);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // The callback is joined directly, so a null callback is logged rather than throwing; the
        // view is still read with toString().
        AppLog.info(TAG, "onShowCustomView:" + view.toString() + " : " + callback);
        super.onShowCustomView(view, callback);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> uploadFileCallback, FileChooserParams params) {
        AppLog.info(TAG, "onShowFileChooser:" + view.toString() + " : " + uploadFileCallback + " : " + params.toString());
        // The default is never called here, so the presenter's answer is the whole result; when it
        // returns true the WebView waits for uploadFileCallback to be given a value (null to
        // cancel) before another chooser can open.
        return delegate.openFileChooser(uploadFileCallback);
    }
}
