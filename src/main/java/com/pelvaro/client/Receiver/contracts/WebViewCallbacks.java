package com.pelvaro.client.Receiver.contracts;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * What the app's web view (CWebView and its clients) asks of the screen that hosts it.
 */
public interface WebViewCallbacks
{
    boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback);

    void onCreateContextMenu(ContextMenu menu, String url);

    void onActionModeStarted(ActionMode actionMode);

    boolean isExternalUri(Uri uri);

    void onWebViewReady(WebView window);

    /** The user's answer to an HTTP authentication challenge of the host; null when there is none. */
    NtlmLoginDetails getCredentials(String url);

    boolean acceptCertificate(String url, SslCertificate certificate);
}
