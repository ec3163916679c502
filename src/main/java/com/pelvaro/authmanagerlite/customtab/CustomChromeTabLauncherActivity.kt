package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.authmanagerlite.data.model.AuthType

/**
 * Opens a sign-in page in a custom tab (or hands it to the web view fallback) and waits for the
 * redirect (OIDCRedirectActivity hands it back here); the redirect url, or a cancel when the user
 * comes back from the tab without one, goes out on the RxBus.
 */
internal class CustomChromeTabLauncherActivity : CCTabsLauncherBaseActivity() {
    private var authType = AuthType.DSAUTH
    private var pageOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (handleRedirect(intent)) return
        val uri = intent.getParcelableExtra<Uri>("extra_auth_uri")
        authType = intent.getSerializableExtra("extra_auth_type") as? AuthType ?: AuthType.DSAUTH
        val storeUrl = intent.getStringExtra("extra_store_url") ?: ""
        if (uri == null) {
            finish()
            return
        }
        val packageName = packageNameToUseForCC
        packageName?.let { customTabActivityHelper.bindCustomTabsService(this, it) }
        customTabActivityHelper.openCustomTab(this, packageName, uri, authType, storeUrl, WebViewFallback())
        // The web view reports its own redirect or cancel; only a custom tab comes back here.
        if (packageName == null) finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { handleRedirect(it) }
    }

    override fun onResume() {
        super.onResume()
        // The first resume is this activity starting; a later one without a redirect means the
        // user closed the page.
        if (pageOpened && !isFinishing) {
            AuthLoginEvents.publishFailure(authType, LoginCancelledByUser("Sign-in page closed"))
            finish()
        }
        pageOpened = true
    }

    override fun onDestroy() {
        customTabActivityHelper.unbindCustomTabsService(this)
        super.onDestroy()
    }

    private fun handleRedirect(intent: Intent): Boolean {
        val data = intent.data ?: return false
        logger.debug("CustomChromeTabLauncher", "!@ sign-in redirect received")
        AuthLoginEvents.publishSuccess(authType, data.toString())
        finish()
        return true
    }

    companion object {
        fun createLaunchIntent(context: Context, data: Uri?): Intent =
            Intent(context, CustomChromeTabLauncherActivity::class.java).setData(data)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
}
