/*
 * Keeps one lease-properties string per store id in LeasePropertiesTable, using the helper's
 * writable database for both reads and writes. insertOrUpdateLeaseProperties passes the text
 * through EncryptionHelper.encrypt with mEncryption before writing it with replace.
 * getLeaseProperty reads the matching row back through EncryptionHelper.decrypt with the same
 * mEncryption, so both calls need the same Encryption to get back what was written.
 */
package com.pelvaro.client.Receiver.repository.storage

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.pelvaro.client.Receiver.repository.keystore.EncryptionHelper
import com.pelvaro.client.Receiver.repository.keystore.Encryption
import com.pelvaro.client.Receiver.util.AppLog

class LeasePropertiesDao(private val mSQLiteOpenHelper: StoreDatabaseHelper, private val mEncryption: Encryption) {
    private val tableName = "LeasePropertiesTable"

    fun getLeaseProperty(storeId: String): String? {
        AppLog.debug(tableName, "getLeaseProperty for store " + storeId)
        // Fetches only the leaseProperties column of rows matching the store id; a store with no
        // row gives an empty cursor and a null result.
        val cursor: Cursor =
            mSQLiteOpenHelper.getWritableDatabase().query(
                tableName,
                arrayOf(LEASE_PROPERTIES),
                STORE_ID + "=?",
                arrayOf(storeId),
                null,
                null,
                null
            )
        var valueDecrypted: String? = null
        if (cursor.getCount() > 0) {
            // If several rows share the store id, only the first one is read.
            cursor.moveToFirst()
            val columnIndex: Int = cursor.getColumnIndex(LEASE_PROPERTIES)
            if (columnIndex >= 0) {
                val value: String? = cursor.getString(columnIndex)
                valueDecrypted = EncryptionHelper.decrypt(mEncryption, value)
            }
        } else {
            valueDecrypted = null
        }
        cursor.close()
        return valueDecrypted
    }

    fun insertOrUpdateLeaseProperties(storeId: String, leaseProperties: String): Boolean {
        AppLog.debug(tableName, "insertOrUpdateLeaseProperties for store $storeId")
        val contentValues = ContentValues()

        contentValues.put(STORE_ID, storeId)
        contentValues.put(
            LEASE_PROPERTIES,
            EncryptionHelper.encrypt(mEncryption, leaseProperties)
        )

        var id: Long = -1
        val db: SQLiteDatabase = mSQLiteOpenHelper.getWritableDatabase()
        try {
            db.beginTransaction()
            // replace returns the new row id, or -1 on failure, and the return statement turns -1
            // into false.
            id = db.replace(tableName, null, contentValues)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return id != -1L
    }

    companion object {
        private const val STORE_ID = "StoreId"
        private const val LEASE_PROPERTIES = "leaseProperties"
    }
}
