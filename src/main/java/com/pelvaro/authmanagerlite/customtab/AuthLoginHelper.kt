/*
 * Opens the login flow by starting CustomChromeTabLauncherActivity. The application Context is
 * resolved from the Koin root scope the first time it is needed, and the activity receives the
 * parsed auth URL, the auth type and the store URL as intent extras.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authtoken.contracts.IAuthLogin
import com.pelvaro.authmanagerlite.data.model.AuthType

class AuthLoginHelper : AMLKoinComponent, IAuthLogin {
    private val scope = getKoin().rootScope
    /**
     * Lazy, so the Context is looked up at the first launch rather than when the helper is
     * created.
     */
    private val applicationContextDelegate = lazy { scope.get<Context>(Context::class, null, null) }
    private val applicationContext: Context by applicationContextDelegate

    override fun openCustomChromeTabsWithWebViewFallbackForAuth(
        authUrl: String,
        authType: AuthType,
        storeUrl: String
    ) {
        with(
            Intent(
                applicationContext,
                com.pelvaro.authmanagerlite.customtab.CustomChromeTabLauncherActivity::class.java
            )
        ) {
            // The start comes from the application Context, not an Activity, so Android requires
            // NEW_TASK here.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("extra_auth_uri", Uri.parse(authUrl));
            putExtra("extra_auth_type", authType);
            putExtra("extra_store_url", storeUrl);
            applicationContext.startActivity(this)
        }
    }
}
