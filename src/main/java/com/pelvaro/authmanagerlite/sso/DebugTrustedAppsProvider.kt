package com.pelvaro.authmanagerlite.sso

/**
 * The sibling apps a debug build shares tokens with, by package name. The tree names none, so
 * the list is empty: a debug build shares with no other app.
 */
class DebugTrustedAppsProvider {
    fun getTrustedAppsList(): HashSet<String> = HashSet()
}
