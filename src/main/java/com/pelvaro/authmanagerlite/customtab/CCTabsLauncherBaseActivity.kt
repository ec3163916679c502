/*
 * Resolves which package should host Custom Tabs and registers the activity for connection events
 * with an injected helper for the activity's lifetime. onCreate stores the package name, which
 * subclasses can change by overriding initCCTabPackageName, and then sets the activity as the
 * connection callback. onDestroy clears that callback. The connection events are only logged.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import org.koin.core.inject

internal open class CCTabsLauncherBaseActivity : AppCompatActivity(), ConnectionCallback, AMLKoinComponent {
    private val TAG = "CCTabsLauncherBaseActivity"
    protected val customTabActivityHelper: CustomTabActivityHelper by inject()
    protected val logger: ILogger by inject()
    private val customTabsHelper: CustomTabsHelper by inject()
    /**
     * Null until onCreate calls initCCTabPackageName.
     */
    protected var packageNameToUseForCC: String? = null

    override fun onCustomTabsConnected() {
        logger.debug(TAG, " onCustomTabsConnected ")
    }

    override fun onCustomTabsDisconnected() {
        logger.debug(TAG, " onCustomTabsDisconnected ")
    }

    protected open fun initCCTabPackageName() {
        packageNameToUseForCC = customTabsHelper.getPackageName(this)
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.initCCTabPackageName()
        customTabActivityHelper.setConnectionCallback(this)
    }

    protected override fun onDestroy() {
        super.onDestroy()
        // Clearing the callback stops the injected helper from keeping a reference to the
        // destroyed activity.
        customTabActivityHelper.setConnectionCallback(null)
    }

    protected override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Without this, later getIntent calls would still return the intent that first launched
        // the activity, not the newest one.
        this.setIntent(intent)
    }
}
