/*
 * Declares the callbacks a WebView owner gets for URL loads, loading state, progress, page errors,
 * page start and finish, and SSL errors.
 */
package browser;

import android.net.http.SslError;
import android.webkit.WebView;

public interface WebViewCallback {
    void onUrlLoading(String url);
    void onLoadingChanged(boolean loading);
    void onProgressChanged(WebView view,int value);
    void onPageError(String message);
    void onPageStarted(String url);
    void onPageFinished(String url);
    void onSslError(SslError sslError);
}
