package com.pelvaro.common.uihdx.multiprocesspreferences

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * class that handles the multiprocess preferences
 * with its content provider
 *
 * @constructor
 *
 * @param context
 * @param name
 */
class MultiprocessPreferences(private val context: Context, private val name: String) {
    /**
     *   queries the content provider and returns a cursor
     *
     *   @param key
     *   @param type
     *   @return Cursor
     */
    private fun queryCursor(key: String, type: String): Cursor? {
        val uri = MultiprocessPreferenceHelper.buildUri(context, "query", name, key, type) ?: return null
        return context.contentResolver?.query(uri, null, null, null, null)
    }

    /**
     * insert the content values in the cotent provider
     *
     * @param values
     * @return Uri
     */
    private fun updateValues(values: ContentValues): Uri? {
        // Writes go through insert on an "update" URI with no key or type, so the key travels
        // inside the ContentValues.
        val uri = MultiprocessPreferenceHelper.buildUri(context, "update", name, null, null) ?: return null
        return context.contentResolver?.insert(uri, values)
    }

    /**
     * checks the content provider for a particular key exists
     *
     * @param key
     * @return Boolean
     */
    fun contains(key : String): Boolean {
        val uri = MultiprocessPreferenceHelper.buildUri(context, "contains", name, key, null) ?: return false
        // The provider signals that the key exists by returning at least one row, so an empty
        // cursor and a null cursor both mean false.
        context.contentResolver?.query(uri, null, null, null, null)?.use { cursor ->
            return cursor.moveToFirst()
        }
        return false
    }

    /**
     * gets all the available data from the content provider
     *
     * @return Map<String, *>
     */
    fun getAll(): Map<String, *> {
        val uri = MultiprocessPreferenceHelper.buildUri(context, "query", name, null, null);
        // Stays empty when the URI cannot be built, so callers get an empty map rather than null.
        val mapValues = mutableMapOf<String, Any>()
        if (uri != null) {
            // Values come back in the cursor's extras Bundle rather than its rows, so a cursor
            // without extras yields an empty map.
            context.contentResolver?.query(uri, null, null, null, null)?.use {
                it.extras?.let {
                    val keys = it.keySet() ?: emptySet()
                    for (key in keys) {
                        // Null entries are dropped, so a key stored through putNull does not
                        // appear in the returned map.
                        it.get(key)?.let {
                            mapValues[key] = it
                        }
                    }
                }
            }
        }
        return mapValues
    }

    /**
     * get boolean value based on the key from the preferences
     *
     * @param key
     * @param defaultValue
     * @return Boolean
     */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        // A null cursor, whether from an unbuilt URI or a failed query, falls back to
        // defaultValue, and use closes the cursor even when the helper throws.
        return queryCursor(key, "boolean")?.use {
            MultiprocessPreferenceHelper.getBooleanValue(it,defaultValue)
        } ?: defaultValue
    }

    /**
     * get int from preferences based on the key
     *
     * @param key
     * @param defaultValue
     * @return Int
     */
    fun getInt(key: String, defaultValue: Int): Int {
        return queryCursor(key, "integer")?.use {
            MultiprocessPreferenceHelper.getIntValue(it,defaultValue)
        } ?: defaultValue
    }

    /**
     * get long value based on the key from preferneces
     *
     * @param key
     * @param defaultValue
     * @return Long
     */
    fun getLong(key: String, defaultValue: Long): Long {
        return queryCursor(key, "long")?.use {
            MultiprocessPreferenceHelper.getLongValue(it,defaultValue)
        } ?: defaultValue
    }

    /**
     * get string value based on the key from preferences
     *
     *
     * @param key
     * @param def
     * @return String
     */
    fun getString(key: String, def: String): String{
        return queryCursor(key, "string")?.use {
            MultiprocessPreferenceHelper.getStringValue(it,def)
        } ?: def
    }

    /**
     * puts boolean values in the preferences
     *
     * @param key
     * @param value
     * @return Uri
     */
    fun putBoolean(key : String?, value: Boolean): Uri? {
        val contentValue = ContentValues()
        // The key may be null, and ContentValues accepts it as it stands, so whatever the provider
        // does with a null key is passed on unchecked.
        contentValue.put(key, value)
        return updateValues(contentValue)
    }

    /**
     * put int value in preferences
     *
     * @param key
     * @param value
     * @return Uri
     */
    fun putInt(key : String?, value: Int): Uri? {
        val contentValue = ContentValues()
        contentValue.put(key, value)
        return updateValues(contentValue)
    }

    /**
     * put long value in preferences
     *
     * @param key
     * @param value
     * @return Uri
     */
    fun putLong(key : String?, value : Long): Uri? {
        val contentValue = ContentValues()
        contentValue.put(key, value)
        return updateValues(contentValue)
    }

    /**
     * put string value in preferences
     *
     * @param key
     * @param value
     * @return Uri
     */
    fun putString(key: String?, value : String): Uri? {
        val contentValue = ContentValues()
        contentValue.put(key, value)
        return updateValues(contentValue)
    }

    /**
     * put null value in the preferences
     *
     * @param key
     * @return Uri?
     */
    fun putNull(key: String?):Uri?{
        val contentValue = ContentValues()
        // Stores an explicit null for the key, which reads back as absent in getAll.
        contentValue.putNull(key)

        // Returns null when the URI cannot be built or the resolver is unavailable, so callers
        // cannot tell that case from a failed insert.
        return updateValues(contentValue)
    }
}
