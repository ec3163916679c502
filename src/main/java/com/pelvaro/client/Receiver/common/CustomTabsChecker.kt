package com.pelvaro.client.Receiver.common

import android.content.Context
import androidx.browser.customtabs.CustomTabsClient

/**
 * Tells whether a Custom Tab can open a link: finds an installed browser that offers the Custom
 * Tabs service (the default browser first).
 */
class CustomTabsChecker {
    /** The package of a browser that can host a Custom Tab, or null when none is installed. */
    fun findCustomTabsPackage(context: Context): String? = CustomTabsClient.getPackageName(context, null)
}
