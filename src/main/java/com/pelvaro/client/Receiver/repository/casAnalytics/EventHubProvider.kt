/*
 * Exposes the EventHubData table through a ContentProvider. onCreate registers that one path under
 * the provider authority, and insert, query and update each check the incoming URI against its
 * match code before touching the database. The database helper comes from StoreDatabaseHelper's
 * shared instance and is cached in dbHelper on first use. Query returns either every row or only
 * the rows whose StoreId equals the bound argument, update applies the caller's own where clause,
 * and delete and getType do nothing.
 */
package com.pelvaro.client.Receiver.repository.casAnalytics

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.pelvaro.client.Receiver.repository.storage.StoreDatabaseHelper
import com.pelvaro.client.Receiver.util.AppLog

/**
 * EventHubProvider implements a ContentProvider to handle queries, inserts, and updates
 * for the EventHubData table.
 */
open class EventHubProvider: ContentProvider() {

    private val tag = "EventHubProvider"

    private val storeIdColumn = "StoreId"

    /**
     * Stays null until getDatabaseHelper first runs, which happens on the insert, query and update
     * paths.
     */
    private var dbHelper: SQLiteOpenHelper? = null
    /**
     * Code that uriMatcher returns for the EventHubData path; any other URI yields
     * UriMatcher.NO_MATCH.
     */
    private val eventHubCode = 1
    private var uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

    /**
     * Later calls return the same cached reference without calling getInstance again.
     */
    fun getDatabaseHelper(): SQLiteOpenHelper? {
        if (dbHelper == null) {
            dbHelper = StoreDatabaseHelper.getInstance() // Initialize the SQLite database helper
        }
        return dbHelper
    }

    override fun onCreate(): Boolean {
        try {
            uriMatcher.addURI(
                "com.pelvaro.client.Receiver.repository.casAnalytics.EventHubProvider",
                "EventHubData",  // Table name that the content provider refers to
                eventHubCode
            )
        } catch (e: Exception) {
            AppLog.error(tag, "Failed to create CasEventHubProvider, exception: $e")
            // Returning false tells the framework that the provider failed to start.
            return false
        }
        return true
    }

    /**
     * Returns null for an unmatched URI, for a missing database or when the insert fails.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        dbHelper = getDatabaseHelper()
        if (uriMatcher.match(uri) == eventHubCode) {
            val db = dbHelper?.writableDatabase
            if (db != null) {
                // SQLiteDatabase.insert returns the new row id, or -1 on error, so a result above
                // zero means a row was written.
                if (db.insert("EventHubData", "", values) > 0) {
                    // The returned URI keeps only the scheme, authority and path of the request,
                    // with no row id appended and no query string.
                    return Uri.Builder().scheme(uri.scheme).authority(uri.authority).path(uri.path).build()
                } else {
                    AppLog.error(tag, "Insert failed for $uri")
                }
            }
        } else {
            AppLog.error(tag, "Insert not supported for $uri")
        }
        return null
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        // Both values must be non-null even when selection is empty; otherwise null is returned
        // and nothing is logged.
        if (selection != null && selectionArgs != null){
            dbHelper = getDatabaseHelper()
            if (uriMatcher.match(uri) == eventHubCode) {
                val db = dbHelper?.readableDatabase
                // An empty selection returns every row; otherwise rows are filtered by store id
                val cursor = if (selection.equals("", ignoreCase = true)) {
                    val getEventHubData = String.format(
                        "SELECT * FROM %s",
                        "EventHubData"
                    )
                    db?.rawQuery(getEventHubData, null)
                } else {
                    // Any non-empty selection text is ignored, and only selectionArgs are bound to
                    // the placeholder; for example, args ["42"] return only the rows where StoreId
                    // is 42.
                    db?.rawQuery("SELECT * FROM EventHubData WHERE " + storeIdColumn + "= ?", selectionArgs)
                }
                if (cursor != null) {
                    AppLog.debug(tag, "Query succeeded for $uri")
                } else {
                    AppLog.error(tag, "Query failed for $uri")
                }
                // The caller owns the returned cursor and must close it.
                return cursor
            }
        }
        return null
    }

    /**
     * Returns the number of rows changed, or 0 when any argument is null, the URI does not match
     * or no database is available.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String?>?): Int {
        if (values != null && selection != null && selectionArgs != null) {
            dbHelper = getDatabaseHelper()
            if (uriMatcher.match(uri) == eventHubCode) {
                val db = dbHelper?.writableDatabase
                if (db != null) {
                    // The caller's selection and arguments are passed through unchanged as the
                    // where clause.
                    return db.update("EventHubData", values, selection, selectionArgs)
                }
            } else {
                AppLog.error(tag, "update not supported for $uri")
            }
        }
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        // Nothing is deleted; the call always reports zero rows.
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }
}
