/*
 * Joins and splits comma-separated package lists, and checks the running app's package name
 * against a fixed two-entry allowlist.
 */
package com.pelvaro.client.Receiver.util

import android.content.Context

class PackageListUtils {

    companion object PackageListCompanion {
        private val packageWhitelist = setOf("com.pelvaro.Receiver", "com.pelvaro.Receiver.chrome.kioskmode")
        private const val separator = ","

        fun getSeparator(): String {
            return separator
        }

        fun getPackageWhitelist(): Set<String> {
            return packageWhitelist
        }

        /**
         * ["a", "b"] becomes "a,b" and an empty list gives ""; entries are not escaped, so a name
         * containing a comma splits apart again.
         */
        fun joinPackages(packages: ArrayList<String>): String {
            var first = true
            val sb = StringBuffer()
            if (packages.size != 0) {
                for (package_ in packages) {
                    if (first) {
                        first = false
                    } else {
                        sb.append(separator)
                    }
                    sb.append(package_)
                }
            }
            return sb.toString()
        }

        /**
         * Each piece is trimmed, so "a, b" gives ["a", "b"]; "a,,b" keeps an empty middle entry;
         * null or "" gives an empty list.
         */
        fun splitPackages(packages: String?): ArrayList<String> {
            val list = ArrayList<String>()
            if (packages != null && packages.length > 0) {
                val packageNames: List<String> = packages.split(separator)
                for (packageName in packageNames) {
                    list.add(packageName.trim())
                }
            }
            return list
        }

        fun isNotWhitelisted(context: Context): Boolean {
            val packageName = context.packageName
            // This is an exact, case-sensitive match on context.packageName.
            return !getPackageWhitelist().contains(packageName)
        }

        /** The About screen's brand logo marks the builds published under another package name. */
        fun shouldShowBrandLogo(context: Context): Boolean {
            return isNotWhitelisted(context)
        }
    }

}
