/*
 * Passes each WebView loading progress update, with its view, straight to the WebViewCallback.
 */
package browser

import android.webkit.WebChromeClient
import android.webkit.WebView

open class ProgressChromeClient(private val browserCallback: WebViewCallback) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        browserCallback.onProgressChanged(view, newProgress)
    }
}
