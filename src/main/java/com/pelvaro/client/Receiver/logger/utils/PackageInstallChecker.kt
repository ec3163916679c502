/*
 * Reports whether a package is installed by asking the package manager for its info.
 */
package com.pelvaro.client.Receiver.logger.utils

import android.content.Context
import android.content.pm.PackageManager

object PackageInstallChecker {
    fun isPackageInstalled(
        context: Context,
        packageName: String?
    ): Boolean {
        val packageManager = context.packageManager
        var installed = false
        // A null name skips the lookup, so the result is false.
        if (packageName != null) {
            try {
                // An unknown package throws NameNotFoundException, which leaves installed false.
                packageManager.getPackageInfo(packageName, 0)
                installed = true
            } catch (e: PackageManager.NameNotFoundException) {
                installed = false
            }
        }
        return installed
    }
}
