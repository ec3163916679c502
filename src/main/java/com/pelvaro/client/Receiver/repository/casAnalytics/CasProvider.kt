/*
 * Serves one table under one content URI. database() gives the shared StoreDatabaseHelper only
 * when the URI matches the path registered in onCreate. For any other URI, insert and query return
 * null, and update and delete return 0. A successful insert notifies that URI, which wakes the
 * observer registered in onCreate; updates and deletes send no notification.
 */
package com.pelvaro.client.Receiver.repository.casAnalytics

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Handler
import android.os.Looper
import analytics.CasChangeObserver
import com.pelvaro.client.Receiver.repository.storage.StoreDatabaseHelper
import com.pelvaro.client.Receiver.util.AppLog

/**
 * CasProvider keeps the analytics events that wait for upload, in the CasEventPayload table:
 * the event writers insert them, the upload reads them all, then deletes or updates each one.
 */
open class CasProvider : ContentProvider() {

    private val tag = "CasProvider"
    private val authority = "com.pelvaro.client.Receiver.repository.casAnalytics.CasProvider"
    private val table = "CasEventPayload"
    private val casEventCode = 1
    private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

    private fun database(uri: Uri): SQLiteOpenHelper? {
        if (uriMatcher.match(uri) != casEventCode) {
            AppLog.error(tag, "Not supported: $uri")
            return null
        }
        return StoreDatabaseHelper.getInstance()
    }

    /** Each stored event wakes the upload of the waiting ones (CasChangeObserver). */
    override fun onCreate(): Boolean {
        // The matcher is filled here, before other calls reach the provider. Only the bare table
        // path matches, so a URI with a row id after it is rejected.
        uriMatcher.addURI(authority, table, casEventCode)
        context?.contentResolver?.registerContentObserver(
            Uri.parse("content://$authority/$table"), true, CasChangeObserver(Handler(Looper.getMainLooper()))
        )
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val db = database(uri)?.writableDatabase ?: return null
        // SQLite's insert gives the new row id, or -1 on failure, so a positive id counts as
        // stored.
        if (db.insert(table, null, values) > 0) {
            context?.contentResolver?.notifyChange(uri, null)
            return uri
        }
        AppLog.error(tag, "Insert failed for $uri")
        return null
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val db = database(uri)?.readableDatabase ?: return null
        // An empty selection or an empty argument array is passed as null, which means no filter.
        return db.query(table, projection, selection?.ifEmpty { null }, selectionArgs?.takeIf { it.isNotEmpty() }, null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String?>?): Int {
        val db = database(uri)?.writableDatabase ?: return 0
        // A null selection updates every row of the table.
        return db.update(table, values, selection, selectionArgs)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        val db = database(uri)?.writableDatabase ?: return 0
        // A null selection deletes every row of the table.
        return db.delete(table, selection, selectionArgs)
    }

    override fun getType(uri: Uri): String? = null
}
