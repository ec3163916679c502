/*
 * Builds content URIs for the preference provider and reads single values back out of the cursors
 * it returns. Each reader falls back to the caller's default when the cursor is null or has no
 * rows.
 */
package com.pelvaro.common.uihdx.multiprocesspreferences

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.text.TextUtils
import display.AppLogger

object MultiprocessPreferenceHelper {
    @JvmStatic
    fun getPreferences(context: Context, name : String): MultiprocessPreferences {
        return MultiprocessPreferences(context, name)
    }

    /**
     * Reads column 0 of the first row with method, or gives defaultValue when the cursor has no
     * rows. It closes the cursor in both cases, so callers must not reuse it.
     */
    fun <T> Cursor.getValue(defaultValue: T, method: (Int) -> T): T {
        var result = if (moveToFirst()) method(0) else defaultValue
        close()
        return result
    }

    /**
     * Looks up the authority that the manifest declares for the provider component. Returns null
     * when context is null or the component is not registered; the latter case is logged.
     */
    fun getAuthority(context: Context?): String? {
        context?.let {
            try {
                val componentName = ComponentName(it, MultiprocessPreferenceProvider::class.java)
                return context.packageManager.getProviderInfo(componentName, 0).authority
            } catch (e: PackageManager.NameNotFoundException) {
                AppLogger.error("", "Could not find authority", e)
            }
        }
        return null
    }

    internal fun buildUri(context: Context, operation: String, name: String, key: String?, type: String?) : Uri? {
        val authority = MultiprocessPreferenceHelper.getAuthority(context)
        if (!TextUtils.isEmpty(authority)) {
            val builder = Uri.parse("content://$authority")
                    .buildUpon()
            if (!TextUtils.isEmpty(operation)) {
                builder.appendPath(operation)
            }
            if (!TextUtils.isEmpty(name))
                builder.appendPath(name)
            if (!TextUtils.isEmpty(key))
                builder.appendPath(key)
            if (!TextUtils.isEmpty(type))
                builder.appendPath(type)
            return builder.build()
        }
        return null
    }

    internal fun getStringValue(cursor: Cursor?, def : String) : String {
        var result = def
        cursor?.let {
            // getString can yield null for a null column value, so the elvis restores def.
            result = cursor.getValue(def, cursor::getString) ?: def
        }
        return result
    }

    internal fun getLongValue(cursor: Cursor?, defaultValue : Long) : Long {
        cursor?.let {
            return cursor.getValue(defaultValue, cursor::getLong)
        }
        return defaultValue
    }

    fun getIntValue(cursor: Cursor?, defaultValue: Int): Int {
        cursor?.let {
            return cursor.getValue(defaultValue, cursor::getInt)
        }
        return defaultValue
    }

    internal fun getBooleanValue(cursor: Cursor?, defaultValue : Boolean) : Boolean {
        var result = defaultValue
        cursor?.let {
            // The provider stores booleans as 1 or 0. The default is converted the same way, so an
            // empty cursor returns it unchanged, and any positive value reads as true.
            result = cursor.getValue(if(defaultValue) 1 else 0, cursor::getInt ) > 0
        }
        return result
    }
}
