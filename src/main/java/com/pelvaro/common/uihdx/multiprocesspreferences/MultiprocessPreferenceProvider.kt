/*
 * Exposes SharedPreferences files to other processes through content URIs. Query URIs read one
 * typed value, test whether a key exists, or return a whole file. Insert writes a batch of values,
 * and delete clears a file. Path segment 0 names the operation and segment 1 the preference file.
 * The shared URI_MATCHER is filled in onCreate from the manifest authority, so no operation is
 * recognised before that.
 */
package com.pelvaro.common.uihdx.multiprocesspreferences

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils

class MultiprocessPreferenceProvider : ContentProvider() {
    /**
     * Set in onCreate. While it is null, every operation quietly returns null or 0.
     */
    private var context: Context? = null
    private var authority: String? = null

    override fun onCreate(): Boolean {
        context = super.getContext()
        registerUris()
        return true
    }

    /**
     * If no authority is found, nothing is registered and every query, insert or delete throws for
     * the unmatched URI. The two query patterns differ in segment count, so they cannot match the
     * same URI.
     */
    fun registerUris() {
        authority = MultiprocessPreferenceHelper.getAuthority(context)
        if (!TextUtils.isEmpty(authority)) {
            URI_MATCHER.addURI(authority, "query/*/*/*", URI_GET)
            URI_MATCHER.addURI(authority, "update/*", URI_INSERT)
            URI_MATCHER.addURI(authority, "contains/*/*", URI_CONTAINS)
            URI_MATCHER.addURI(authority, "query/*", URI_GET_ALL)
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        when (URI_MATCHER.match(uri)) {
            URI_GET -> {
                // Segments follow the order buildUri appends them: 1 is the file name, 2 the key,
                // 3 the type name.
                var prefFileName = uri.pathSegments[1]
                var key = uri.pathSegments[2]
                var type = uri.pathSegments[3]
                val pref = context?.getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
                pref?.let {
                    // A single column is named after the key. It is returned with no rows when the
                    // key is absent, so the helper's moveToFirst fails and the caller's default is
                    // used.
                    val cursor = MatrixCursor(arrayOf(key))
                    if (!pref.contains(key)) {
                        return cursor
                    }
                    val builder = cursor.newRow()

                    // Booleans go out as 1 or 0 to match the helper's "> 0" check. An unknown type
                    // name throws even when the key exists.
                    val value = when (type) {
                        "string" -> pref.getString(key, null)
                        "boolean" -> {
                            if (pref.getBoolean(key, false)) {
                                1
                            } else {
                                0
                            }
                        }
                        "long" -> pref.getLong(key, 0)
                        "integer" -> pref.getInt(key, 0)
                        "float" -> pref.getFloat(key, 0f)
                        else -> throw IllegalArgumentException("Unsupported type $uri")
                    }
                    // A stored null string leaves the already created row's column empty, and the
                    // helper then falls back to its default.
                    if(value != null ) builder.add(value)
                    return cursor
                }
            }

            // The one-row true cursor is returned only when the key exists. Otherwise execution
            // falls through to the final return null.
            URI_CONTAINS -> {
                val prefFileName = uri.pathSegments[1]
                val key = uri.pathSegments[2]
                val pref = context?.getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
                pref?.let {
                    if (pref.contains(key)) {
                        val cursor = MatrixCursor(arrayOf(key))
                        cursor.newRow().add(true)
                        return cursor
                    }
                }
            }

            // The values travel in the cursor's extras Bundle, not in rows, so the cursor has no
            // columns. An empty file returns null. A stored value of any type not listed, such as
            // a string set, throws.
            URI_GET_ALL -> {
                val prefFileName = uri.pathSegments[1]
                val pref = context?.getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
                pref?.let {
                    val map = pref.all
                    if (!map.isNullOrEmpty()) {
                        val cursor = MatrixCursor(emptyArray())
                        val bundle = Bundle()
                        for (entry in map.entries) {
                            val value = entry.value
                            val key = entry.key
                            when (value) {
                                is String -> bundle.putString(key, value)
                                is Boolean -> bundle.putBoolean(key, value)
                                is Long -> bundle.putLong(key, value)
                                is Int -> bundle.putInt(key, value)
                                is Float -> bundle.putFloat(key, value)
                                else -> throw IllegalArgumentException("Unsupported type found for : ${entry.key}")
                            }
                        }
                        cursor.setExtras(bundle)
                        return cursor
                    }
                }
            }
            else -> throw IllegalArgumentException("Unsupported uri $uri")
        }
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {

        when (URI_MATCHER.match(uri)) {
            URI_INSERT -> {
                val prefFileName = uri.pathSegments[1]
                val pref = context?.getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
                pref?.let {
                    val editor = pref.edit()
                    values?.let {
                        for (entry in values.valueSet()) {
                            val key = entry.key
                            val value = entry.value
                            when(value) {
                                null -> editor.remove(key)
                                is String -> editor.putString(key, value)
                                is Boolean -> editor.putBoolean(key, value)
                                is Long -> editor.putLong(key, value)
                                is Int -> editor.putInt(key, value)
                                is Float -> editor.putFloat(key, value)
                                else -> throw IllegalArgumentException("Unsupported type $uri")
                            }
                        }
                        // commit writes synchronously. The returned URI carries the value count,
                        // so two values give uri/2. A failed commit or null values yields null.
                        if (editor.commit()) {
                            return ContentUris.withAppendedId(uri, values.size().toLong())
                        }
                    }
                }
            }
            else -> throw IllegalArgumentException("Unsupported uri $uri")
        }
        return null
    }

    /**
     * All writes go through insert instead.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException("Update operation is not supported. Please use insert to update values")
    }

    /**
     * Every URI gets the same item MIME type built from the authority.
     */
    override fun getType(uri: Uri): String {
        return "vnd.android.cursor.item/vnd.$authority.item"
    }

    override fun delete(uri: Uri, s: String?, strings: Array<String>?): Int {
        when (URI_MATCHER.match(uri)) {
            URI_INSERT -> {
                val prefFileName = uri.pathSegments[1]
                val pref = context?.getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
                pref?.let {
                    val editor = pref.edit()
                    editor.clear()
                    editor.apply()
                }
            }
            else -> throw IllegalArgumentException("Unsupported uri $uri")
        }
        return 0
    }

    companion object {
        /**
         * The codes only need to differ from each other and from NO_MATCH.
         */
        private const val URI_GET = 0x10000
        private const val URI_INSERT = 0x20000
        private const val URI_CONTAINS = 0x30000
        private const val URI_GET_ALL = 0x40000
        /**
         * Shared by every provider instance, and each onCreate adds its patterns to it.
         */
        private val URI_MATCHER = UriMatcher(UriMatcher.NO_MATCH)
    }
}
