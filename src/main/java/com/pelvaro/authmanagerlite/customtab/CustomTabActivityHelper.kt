package com.pelvaro.authmanagerlite.customtab

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import com.pelvaro.authmanagerlite.data.model.AuthType

/** Told when the custom tabs service binds and unbinds. */
interface ConnectionCallback {
    fun onCustomTabsConnected()
    fun onCustomTabsDisconnected()
}

/** Opens a sign-in page some other way when no browser can show a custom tab. */
interface CustomTabFallback {
    fun openUri(context: Context, uri: Uri, authType: AuthType, storeUrl: String)
}

/** Binds the browser's custom tabs service and opens pages in a custom tab, or in the fallback. */
class CustomTabActivityHelper {
    private var connectionCallback: ConnectionCallback? = null
    private var connection: CustomTabsServiceConnection? = null
    private var client: CustomTabsClient? = null

    fun setConnectionCallback(connectionCallback: ConnectionCallback?) {
        this.connectionCallback = connectionCallback
    }

    fun bindCustomTabsService(context: Context, packageName: String): Boolean {
        if (connection != null) return true
        val newConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                client.warmup(0L)
                this@CustomTabActivityHelper.client = client
                connectionCallback?.onCustomTabsConnected()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                connection = null
                client = null
                connectionCallback?.onCustomTabsDisconnected()
            }
        }
        connection = newConnection
        return CustomTabsClient.bindCustomTabsService(context, packageName, newConnection)
    }

    fun unbindCustomTabsService(context: Context) {
        connection?.let { context.unbindService(it) }
        connection = null
        client = null
    }

    /** A session whose navigation events go to callback; null until the service is bound. */
    fun newSession(callback: CustomTabsCallback?): CustomTabsSession? = client?.newSession(callback)

    /** A null package means no browser supports custom tabs: the fallback opens the page. */
    fun openCustomTab(activity: Activity, packageName: String?, uri: Uri, authType: AuthType, storeUrl: String,
                      fallback: CustomTabFallback) {
        if (packageName == null) {
            fallback.openUri(activity, uri, authType, storeUrl)
        } else {
            val customTabsIntent = CustomTabsIntent.Builder().build()
            customTabsIntent.intent.setPackage(packageName)
            customTabsIntent.launchUrl(activity, uri)
        }
    }
}
