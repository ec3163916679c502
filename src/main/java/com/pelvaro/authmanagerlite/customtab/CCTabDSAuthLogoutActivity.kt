/*
 * Logs the user off the store's web page. When a custom tabs browser is known, it binds that
 * browser's service and, once connected, opens the log-off url in a tab whose session reports
 * navigation back here. The activity finishes when that navigation finishes. When no such browser
 * is known, it starts the log-off web view activity and finishes at once.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens the store's web log-off url in a custom tab of the browser the sign-in used (so its
 * cookies go), and closes once the page has settled; without such a browser, in a web view.
 */
internal class CCTabDSAuthLogoutActivity : CCTabsLauncherBaseActivity(), NavigationFinishedCallback {
    /**
     * Keeps the page from opening twice if the service connects more than once.
     */
    private var opened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty url.
        val logoutUrl = intent.getStringExtra(EXTRA_LOGOUT_URL) ?: ""
        val packageName = packageNameToUseForCC
        if (packageName == null) {
            startActivity(DSAuthLogoutWebViewActivity.getLogoutWebViewIntent(this, logoutUrl))
            finish()
        } else if (!customTabActivityHelper.bindCustomTabsService(this, packageName)) {
            finish()
        }
    }

    override fun onCustomTabsConnected() {
        super.onCustomTabsConnected()
        if (opened) return
        opened = true
        val session = customTabActivityHelper.newSession(NavigationCallback(this))
        // newSession is null without a bound client; a plain builder still opens the tab, but then
        // no navigation events reach this activity.
        val customTabsIntent = (if (session != null) CustomTabsIntent.Builder(session) else CustomTabsIntent.Builder()).build()
        customTabsIntent.intent.setPackage(packageNameToUseForCC)
        customTabsIntent.launchUrl(this, Uri.parse(intent.getStringExtra(EXTRA_LOGOUT_URL) ?: ""))
    }

    override fun onNavigationFinished() {
        // Posted with runOnUiThread, so finish runs on the main thread whichever thread calls
        // back.
        runOnUiThread { finish() }
    }

    override fun onDestroy() {
        // Releases the service binding before the activity goes away.
        customTabActivityHelper.unbindCustomTabsService(this)
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_LOGOUT_URL = "extra_logout_url"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it.
         */
        fun createIntent(context: Context, logoutUrl: String): Intent =
            Intent(context, CCTabDSAuthLogoutActivity::class.java).putExtra(EXTRA_LOGOUT_URL, logoutUrl)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
