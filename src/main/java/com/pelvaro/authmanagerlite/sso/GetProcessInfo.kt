/*
 * Finds the name of the current process by matching its pid against the running app processes that
 * ActivityManager reports.
 */
package com.pelvaro.authmanagerlite.sso

import android.app.ActivityManager
import android.content.Context
import android.content.Context.ACTIVITY_SERVICE
import android.os.Process

internal object GetProcessInfo {
    fun getProcessName(context: Context):String {
        try {
            val pid = Process.myPid()
            val activityManager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
            for (processInfo in activityManager.runningAppProcesses) {
                if (processInfo.pid == pid) {
                    return processInfo.processName
                }
            }
        } catch (e: Exception) {
        }
        // Also returned when no entry matches or any exception is thrown, such as for a null
        // process list.
        return ""
    }
}
