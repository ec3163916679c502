/*
 * Picks which installed browser package should host a Custom Tab for a web URL, or returns null so
 * the caller opens it another way. getPackageName finds the default handler of a plain web VIEW
 * intent and collects the handlers that also export a Custom Tabs connection service. It then
 * passes both to getPackageNameToUse, which applies the preference order.
 * hasSpecializedHandlerIntents decides whether the default handler may be preferred. Each call
 * overwrites the chosen name in packageNameToUse.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import androidx.browser.customtabs.CustomTabsService
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import org.koin.core.inject
import org.koin.core.qualifier.named

class CustomTabsHelper: AMLKoinComponent {
    private val TAG = "CustomTabsHelper"
    private val STABLE_PACKAGE = "com.android.chrome"
    private val BETA_PACKAGE = "com.chrome.beta"

    private val CHROMIUM_ARC_BLACKLIST_PACKAGE = "org.chromium.arc.intent_helper"
    private var packageNameToUse: String? = null


    private val logger: ILogger by inject()

    private val amlClientDependency: IAMLClientDependency by inject(named("amlClientDependencyWrapper"))

    fun getPackageName(context: Context): String? {

        // Only an explicit true skips the lookup; a null or false answer lets the browser search
        // run.
        if (amlClientDependency.leverageWebViewForAuthLogin() == true) {
            return null
        }

        //get the default browser package
        val pm: PackageManager = context.getPackageManager()
        // Any plain web URL serves here, because the intent is only resolved to find handlers and
        // is never started.
        val activityIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"))
        // Null when nothing handles web links, which leaves the default package name null.
        val defaultViewHandlerAppInfo = pm.resolveActivity(activityIntent, 0)
        val defaultViewHandlerPackageName = defaultViewHandlerAppInfo?.let { it.activityInfo.packageName }
        // get all activities that can handle the view intent
        val resolvedActivityList = pm.queryIntentActivities(activityIntent, 0)

        //get a list of custom tabs supporting packages
        val packageNames: ArrayList<String> = ArrayList()
        // A handler becomes a candidate only if its package also resolves a service for the Custom
        // Tabs connection action.
        for (info in resolvedActivityList) {
            val serviceIntent = Intent()
            serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
            serviceIntent.setPackage(info.activityInfo.packageName)
            if (pm.resolveService(serviceIntent, 0) != null) {
                packageNames.add(info.activityInfo.packageName)
            }
        }
        // The flag is true only when a non-empty default exists, no handler declares both
        // authorities and paths, and the default itself supports Custom Tabs.
        packageNameToUse = getPackageNameToUse(packageNames, defaultViewHandlerPackageName,
            !TextUtils.isEmpty(defaultViewHandlerPackageName) &&
            !hasSpecializedHandlerIntents(context, activityIntent)
            && packageNames.contains(defaultViewHandlerPackageName))


        logger.debug(
            TAG,
            "!@ package no to be used for cc tab $packageNameToUse"
        )
        //null if no custom tabs supporting package was chosen,
        // then the Uri can be opened with a normal intent
        return packageNameToUse
    }

    /**
     * Rules in order: drop the ARC helper, then no candidates gives null, one candidate wins, a
     * true flag gives the default, then stable Chrome, then beta, else null. This mutates the
     * caller's list. Example: default is the ARC helper and the list is [helper, com.chrome.beta,
     * X]. The helper is removed and the flag cleared, leaving two candidates with no stable
     * Chrome, so the result is com.chrome.beta.
     */
    fun getPackageNameToUse(packageList: ArrayList<String>, defaultViewHandlerPackageName: String?, hasSpecializedHandler: Boolean): String? {
        var hasSpecializedHandler = hasSpecializedHandler
        var defaultViewHandlerPackageName = defaultViewHandlerPackageName
        if (defaultViewHandlerPackageName != null
                && defaultViewHandlerPackageName == CHROMIUM_ARC_BLACKLIST_PACKAGE) {
            logger.debug(
                TAG,
                "!@ removing $CHROMIUM_ARC_BLACKLIST_PACKAGE from defaultViewHandler"
            )
            // Clearing the flag stops the branch below from returning the removed default.
            hasSpecializedHandler = false
            defaultViewHandlerPackageName = null
        }
        if (packageList.contains(CHROMIUM_ARC_BLACKLIST_PACKAGE)) {
            logger.debug(
                TAG,
                "!@ removing $CHROMIUM_ARC_BLACKLIST_PACKAGE from custom tab supporting packages"
            )
            packageList.remove(CHROMIUM_ARC_BLACKLIST_PACKAGE)
        }
        if (packageList.isEmpty()) {
            return null
        } else if (packageList.size == 1) {
            // A single candidate wins even when it is not the default handler.
            return packageList[0]
        } else if (hasSpecializedHandler) {
            return defaultViewHandlerPackageName
        } else if (packageList.contains(STABLE_PACKAGE)) {
            return STABLE_PACKAGE
        } else if (packageList.contains(BETA_PACKAGE)) {
            return BETA_PACKAGE
        }
        // Several candidates, no usable default and neither Chrome build leads here.
        return null
    }


    // true if some handler declares both data authorities and data paths
    fun hasSpecializedHandlerIntents(context: Context, intent: Intent): Boolean {
        try {
            val pm: PackageManager = context.getPackageManager()
            // GET_RESOLVED_FILTER makes each ResolveInfo carry its matched IntentFilter. Without
            // it, filter would be null and every handler would be skipped.
            val handlers = pm.queryIntentActivities(
                intent,
                PackageManager.GET_RESOLVED_FILTER
            )
            if (handlers == null || handlers.size == 0) {
                return false
            }
            for (resolveInfo in handlers) {
                val filter = resolveInfo.filter ?: continue
                if (filter.countDataAuthorities() == 0 || filter.countDataPaths() == 0) continue
                if (resolveInfo.activityInfo == null) continue
                return true
            }
        } catch (e: RuntimeException) {
            // The exception is only logged, so the method falls through and reports false.
            logger.error(
                TAG,
                "Runtime exception while getting specialized handlers"
            )
        }
        return false
    }


}
