/*
 * Small helpers for the caller's package name and the token storage database name.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.Context

internal class DBUtils {
    fun getCallerPackageName(context: Context?): String? {
        // Null if the context or its application context is null.
        return context?.applicationContext?.packageName
    }

    fun getTokenStorageDbName(databaseName: String): String {
        return databaseName
    }
}
