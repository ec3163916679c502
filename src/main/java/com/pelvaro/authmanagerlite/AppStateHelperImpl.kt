/*
 * Treats the app as backgrounded whenever its own process importance is anything but foreground.
 */
package com.pelvaro.authmanagerlite

import android.app.ActivityManager

internal class AppStateHelperImpl : IAppStateHelper, AMLKoinComponent {

    @Suppress("DEPRECATION")
    override fun isAppInBackground(): Boolean {
        val appProcessInfo = ActivityManager.RunningAppProcessInfo()
        // Fills the blank info object in place with this process's current state.
        ActivityManager.getMyMemoryState(appProcessInfo)
        return appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
