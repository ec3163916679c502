/*
 * Compares the running device's SDK level against fixed Android releases; each check is true at
 * that release and at any later one.
 */
package com.pelvaro.authmanagerlite.common

import android.os.Build

class BuildUtils {

    fun isMarshmallowOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    fun isAndroidPOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    fun isAndroidQOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun isAndroidNOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    // Build type and flavor are fixed when the library is built
    fun isBuildTypeDebug(): Boolean = false

    /**
     * Two differing literals are compared, so this returns false.
     */
    fun isFlavorExternal(): Boolean = "internal" == "external"
}
