/*
 * A base for single-table wrappers that holds an open helper and a table name. deleteRows runs a
 * delete inside a transaction and returns a status code rather than a row count: -1 on exception,
 * 1 when nothing matched, 0 when at least one row was removed. Subclasses reach the helper through
 * getOpenHelper.
 */
package com.pelvaro.client.Receiver.repository.storage

import android.database.sqlite.SQLiteOpenHelper
import com.pelvaro.client.Receiver.util.AppLog

open class StoreTableBase(sqLiteOpenHelper: SQLiteOpenHelper, table: String) {
    private var openHelper:SQLiteOpenHelper = sqLiteOpenHelper
    private val tableName:String = table
    private val logTag = "BaseTable"

    fun deleteRows(where: String, whereArgs: Array<String>): Int {
        var rowsDeleted = 0

        val db = openHelper.writableDatabase
        db.beginTransaction()

        try {
            rowsDeleted = db.delete(tableName, where, whereArgs)
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            AppLog.info(logTag, "deleteTableRow Row Exception: in  table " + tableName + " " + AppLog.getStackTrace(e))
            // The finally block still runs and ends the transaction without the success mark, so
            // the delete is rolled back.
            return -1 // Failed
        }
        finally {
            db.endTransaction()
        }

        if (rowsDeleted == 0)
        {
            AppLog.info(logTag, "deleteTableRow Unable to remove the store, can't find it. in  table " + tableName)
            return 1 // Not found
        }

        AppLog.info(logTag, "deleteTableRow Succeeded. in  table  " + tableName)

        return 0 // Succeeded
    }

    protected fun getOpenHelper():SQLiteOpenHelper{
        return openHelper
    }
}
