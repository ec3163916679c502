/*
 * Shows the sign-in page in an in-app web view with JavaScript on and checks each url the page
 * navigates to. The first url that starts with the redirect scheme is published as the sign-in's
 * success and ends the activity. The scheme depends on the auth type: OAUTH asks for one per
 * store, while DSAUTH uses a single scheme. If the activity is destroyed before that redirect, it
 * publishes a LoginCancelledByUser failure.
 */
package com.pelvaro.authmanagerlite.customtab

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.authmanagerlite.data.model.AuthType
import org.koin.core.inject

/**
 * The sign-in page in an in-app web view, for when no custom tab can be used; the page's redirect
 * to the sign-in scheme ends it and goes out on the RxBus, as back does with a cancel.
 */
internal class WebViewActivity : AppCompatActivity(), AMLKoinComponent {
    private val schemeProvider: CitrixAuthWebViewSchemeProvider by inject()
    private var authType = AuthType.DSAUTH
    /**
     * Set once the redirect is seen, so onDestroy does not also publish a cancel.
     */
    private var done = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or unreadable extra falls back to DSAUTH.
        authType = intent.getSerializableExtra("auth_type") as? AuthType ?: AuthType.DSAUTH
        val storeUrl = intent.getStringExtra("extra_store_url") ?: ""
        // For example, OAUTH with a store url asks the provider for that store's scheme, while
        // DSAUTH ignores the store url.
        val redirect = if (authType == AuthType.OAUTH) schemeProvider.getCitrixOAuthWebViewScheme(storeUrl)
                       else schemeProvider.getCitrixDSAuthWebViewScheme()
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Any other url returns false, so the web view loads it itself.
                if (!url.startsWith(redirect)) return false
                done = true
                AuthLoginEvents.publishSuccess(authType, url)
                // finish leads to onDestroy, which sees done set and publishes nothing more.
                finish()
                return true
            }
        }
        setContentView(webView)
        // Without a url extra the view loads a blank page.
        webView.loadUrl(intent.getStringExtra("web_view_url") ?: "about:blank")
    }

    override fun onDestroy() {
        // Covers back and any other end that comes before the redirect.
        if (!done) AuthLoginEvents.publishFailure(authType, LoginCancelledByUser("Sign-in page closed"))
        super.onDestroy()
    }
}
