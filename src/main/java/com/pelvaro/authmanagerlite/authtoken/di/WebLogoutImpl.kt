/*
 * Opens a logout URL in a Custom Tab by launching the logout activity from the application
 * context. It does this only when customTabsHelper reports a package that can host the tab.
 * Otherwise nothing is launched and nothing signals the caller.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authtoken.contracts.IWebLogout
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.customtab.CCTabDSAuthLogoutActivity
import com.pelvaro.authmanagerlite.customtab.CustomTabsHelper
import org.koin.core.inject

class WebLogoutImpl : AMLKoinComponent, IWebLogout {

    private val TAG: String = "WebLogoutImpl"

    private val applicationContext: Context by inject()
    private val customTabsHelper: CustomTabsHelper by inject()
    private val logger: ILogger by inject()

    override fun logoutSession(logoutUrl: String) {
        val packageName: String? = customTabsHelper.getPackageName(applicationContext)
        logger.debug(TAG, "!@ package name for cc tabs " + packageName)

        // A null or empty package name means no tab host was found, so the logout page is skipped
        // without error.
        if (!packageName.isNullOrEmpty()) {
            val intent = CCTabDSAuthLogoutActivity.createIntent(applicationContext, logoutUrl)
            applicationContext.startActivity(intent)
        }
    }
}
