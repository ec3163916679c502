/*
 * Exposes two store tables, StoreList and DirectICAStoreList, through a ContentProvider whose four
 * URI paths under a fixed authority are registered in onCreate; matching in query and update
 * depends on that having run. Reads return a converted cursor for one table or, for
 * FetchCSTStoreList, a MatrixCursor that merges both tables and adds a store-type column. Values
 * are decrypted with CSTProviderHelper on the way out and encrypted on the way in. Updates take
 * their column, value and store URL from URI query parameters, while insert, delete and getType do
 * nothing and return null or 0.
 */
package com.pelvaro.client.Receiver.repository.storage

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.pelvaro.client.Receiver.repository.cst.CSTProviderHelper
import com.pelvaro.client.Receiver.util.AppLog

open class StoreDataProvider : ContentProvider() {
    private val logTag = "StoreDataProvider"
    /**
     * match returns -1 for URIs that fit none of the registered paths, which makes query return
     * null and update return 0.
     */
    private var uriMatcher = UriMatcher(-1)

    private val addedStoreCode = 0

    private val directIcaStoreCode = 1

    private val fetchStoreListCode = 2

    private val updateAllStoresCode = 3

    private var dbHelper: SQLiteOpenHelper? = null

    /**
     * Caches the StoreDatabaseHelper singleton on first use. Because the method is open, a
     * subclass can supply another helper.
     */
    open fun getDbHelper() : SQLiteOpenHelper? {
        dbHelper = dbHelper ?: StoreDatabaseHelper.getInstance()

        return dbHelper
    }

    /**
     * Scans the whole table, decrypting column 1 of each row and comparing it to storeURL, and
     * returns column 0 of the first match as the id. A null db, an empty table or no match gives
     * -1. Positions 0 and 1 follow the table's declared column order, because all columns are
     * queried.
     */
    fun findStoreId(db: SQLiteDatabase?, storeURL : String?) : Int {
        val cursor = db?.query("DirectICAStoreList", null, null, null, null, null, null)
        cursor?.use {
            if (!it.moveToFirst()) {
                return -1
            }
            do {
                val storeURLDecrypt = CSTProviderHelper.decrypt(it.getString(1))
                if (storeURLDecrypt == storeURL) {
                    return it.getInt(0)
                }
            } while (it.moveToNext())
        }
        return -1
    }

    private fun queryTable(db: SQLiteDatabase?, table: String, columns: Array<out String>?, where: String?, whereArgs: Array<out String>?): Cursor? {
        val cursor = db?.query(table,  columns, where, whereArgs, null, null, null)
        return CSTProviderHelper.convertCursor(cursor)
    }

    private fun appendRows(db: SQLiteDatabase?, table: String, columns: Array<String>?, mc: MatrixCursor) {
        val type = if (table == "StoreList") {
            CSTProviderHelper.StoreType.ADDED_STORE
        } else {
            CSTProviderHelper.StoreType.DIRECT_ICA_STORE
        }

        val cursorAry = db?.query(table,  columns, null, null, null, null, null)
        cursorAry?.use {
            if (!it.moveToFirst() || columns == null) {
                return
            }
            do {
                // Each row has one more slot than there are columns. Slot 0 holds the first
                // column, kept as is when it is URL and decrypted otherwise. Slot 1 holds the
                // store type ordinal, and column i lands in slot i+1 after decryption.
                val ary = arrayOfNulls<String>(columns.size + 1)
                ary[0] = if (it.getColumnName(0) == "URL") it.getString(0) else CSTProviderHelper.decrypt(it.getString(0))
                ary[1] = type.ordinal.toString()
                (1 until columns.size).forEach { index ->
                    ary[index + 1] = CSTProviderHelper.decrypt(it.getString(index))
                }
                mc.addRow(ary)
            } while (it.moveToNext())
        }
    }

    override fun onCreate() : Boolean{
        try {
            uriMatcher.addURI("com.pelvaro.client.Receiver.repository.storage.StoreDataProvider", "AddedStore", this.addedStoreCode)
            uriMatcher.addURI("com.pelvaro.client.Receiver.repository.storage.StoreDataProvider", "DirectICAStore", this.directIcaStoreCode)
            uriMatcher.addURI("com.pelvaro.client.Receiver.repository.storage.StoreDataProvider", "FetchCSTStoreList", this.fetchStoreListCode)
            uriMatcher.addURI("com.pelvaro.client.Receiver.repository.storage.StoreDataProvider", "UpdateAllStores", this.updateAllStoresCode)
            return true
        } catch (exception: Exception){
            AppLog.error(logTag, "Failed to create StoreDataProvider, exception")
        }
        return false
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) : Cursor? {
        val db = getDbHelper()?.readableDatabase

        var cursor: Cursor? = null
        when (uriMatcher.match(uri)) {
            this.addedStoreCode -> {
                cursor = queryTable(db,"StoreList", projection, "URL=?", selectionArgs)
            }
            this.directIcaStoreCode -> {
                // Uses selectionArgs[0] as the store URL and ignores selection. An unknown URL
                // yields the filter _id= -1.
                val whereStr = "_id= " + findStoreId(db, selectionArgs?.get(0))
                cursor = queryTable(db,"DirectICAStoreList", projection, whereStr, null)
            }
            this.fetchStoreListCode -> {
                // For projection [Name] this gives storeCol [URL, Name], directCol
                // [DirectICAStore, Name] and the merged header [DirectICAStore, StoreType, Name].
                // As a result, StoreList URLs also appear under the DirectICAStore column.
                val tempCol = projection?.toMutableList()
                tempCol?.add(0, "URL")
                val storeCol = tempCol?.toTypedArray()
                tempCol?.removeAt(0)
                tempCol?.add(0, "DirectICAStore")
                val directCol = tempCol?.toTypedArray()
                tempCol?.add(1, "StoreType")
                val newCol = tempCol?.toTypedArray()

                val mc = MatrixCursor(newCol)
                appendRows(db, "StoreList", storeCol, mc)
                appendRows(db, "DirectICAStoreList", directCol, mc)

                cursor = mc
            }
        }

        if (cursor != null) {
            AppLog.debug(logTag, "Query succeeded for " + uri)
        } else {
            AppLog.error(logTag, "Query failed for " + uri)
        }

        return cursor
    }

    override fun getType(uri: Uri): Nothing? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val db = getDbHelper()?.writableDatabase

        // This code ignores the SQL queries, just uses the URI parameters instead
        val storeURL = uri.getQueryParameter("StoreParameter")
        val value = ContentValues()
        val column = uri.getQueryParameter("CSTColumnParameter") ?: return 0
        // The column name is wrapped in double quotes with any embedded quotes doubled, so a"b
        // becomes "a""b" and is treated as one identifier. The new value is encrypted before it is
        // stored.
        value.put("\"" + column.replace("\"", "\"\"") + "\"", CSTProviderHelper.encrypt(uri.getQueryParameter("CSTValueParameter")))

        var ret: Int? = 0
        when (uriMatcher.match(uri)) {
            this.addedStoreCode -> {
                ret = db?.update("StoreList", value, "URL=?", arrayOf(storeURL))
            }
            this.directIcaStoreCode -> {
                val storeId = findStoreId(db, storeURL)
                // An unknown store URL inserts a new row carrying the encrypted URL. In that case
                // the returned value is the new row id rather than a count of changed rows.
                if (storeId == -1){
                    value.put("DirectICAStore", CSTProviderHelper.encrypt(storeURL))
                    ret = db?.insert("DirectICAStoreList", null, value)?.toInt()
                } else {
                    ret = db?.update("DirectICAStoreList", value, "_id=?", arrayOf(storeId.toString()))
                }
            }
            this.updateAllStoresCode -> {
                // Both tables get the same column value, but only the DirectICAStoreList row count
                // is returned.
                db?.update("StoreList", value, null, null)
                ret = db?.update("DirectICAStoreList", value, null, null)
            }
        }

        return ret ?: 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }
}
