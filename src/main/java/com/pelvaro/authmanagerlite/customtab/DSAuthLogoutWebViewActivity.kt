/*
 * Loads a logout URL, passed as an intent extra, in a WebView with JavaScript enabled. The
 * activity finishes when LogoutWebViewClient calls back through onNavigationFinished. Callers
 * should build the intent with getLogoutWebViewIntent so that the extra key matches the one
 * onCreate reads. The action bar's up button also closes the activity.
 */
package com.pelvaro.authmanagerlite.customtab

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import org.koin.core.inject

internal class DSAuthLogoutWebViewActivity : AppCompatActivity(), AMLKoinComponent, NavigationFinishedCallback {
    private val TAG = "WebViewLogout"
    private val logger: ILogger by inject()
    /**
     * This client is built with this activity as its NavigationFinishedCallback, and onCreate
     * attaches the same instance to the WebView.
     */
    val webViewClient: WebViewClient = LogoutWebViewClient(this)

    override fun onNavigationFinished() {
        finish()
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.dsauth_logout_activity)

        // This is null when the extra is missing, and the value is passed unchanged to loadUrl.
        val logoutUrl = this.intent.getStringExtra(
            EXTRA_LAUNCH_URL
        )
        val webView = findViewById<View>(R.id.webview) as WebView
        val settings = webView.getSettings()
        settings.setJavaScriptEnabled(true)
        webView.webViewClient = this.webViewClient

        val supportActionBar = this.supportActionBar
        // The up arrow sends android.R.id.home, which onOptionsItemSelected handles by finishing
        // the activity.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        logger.info(TAG, "!@ loading logout url.. ")
        webView.loadUrl(logoutUrl)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Any other item, or a null item, is passed to the superclass.
        if (item != null && item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * The same key is used by getLogoutWebViewIntent to write the URL and by onCreate to read
         * it.
         */
        const val EXTRA_LAUNCH_URL = "extra_launch_url"

        fun getLogoutWebViewIntent(context: Context, launchUrl: String): Intent {
            return Intent(context, DSAuthLogoutWebViewActivity::class.java).putExtra(EXTRA_LAUNCH_URL, launchUrl)
        }
    }
}
