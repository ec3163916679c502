/*
 * Keeps per-store service endpoint URLs in StoreFrontServiceEndpointsTable, keyed by store id and
 * service name. Each URL is encrypted through EncryptionHelper with the supplied Encryption on
 * write and decrypted on read. Reads return either every endpoint of a store as a name-to-URL map
 * or a single URL by name. Writes insert-or-replace a whole map inside one transaction, and
 * removal deletes a chosen set of names for one store.
 */
package com.pelvaro.client.Receiver.repository.storage

import android.content.ContentValues
import android.database.SQLException
import com.pelvaro.client.Receiver.repository.keystore.Encryption
import com.pelvaro.client.Receiver.repository.keystore.EncryptionHelper
import com.pelvaro.client.Receiver.util.AppLog

class ServiceEndpointsDao(
    private val mSQLiteOpenHelper : StoreDatabaseHelper,
    private val mEncryption : Encryption) {

    private val tableName = "StoreFrontServiceEndpointsTable"

    companion object {
        private const val STOREID_KEY = "StoreId"
    }

    /**
     * Walks every row for the store and maps serviceName to the decrypted serviceUrl. No rows give
     * an empty map, and if either column index is missing from the cursor no entries are added.
     */
    fun getServiceEndpointUrl(storeId : String): HashMap<String, String> {
        AppLog.debug(tableName, "getServiceEndpointUrl for store $storeId")

        val writableDatabase = mSQLiteOpenHelper.writableDatabase

        val cursor = writableDatabase.query(
            tableName,
            arrayOf("serviceName", "serviceUrl"),
            "$STOREID_KEY=?",
            arrayOf(storeId),
            null,
            null,
            null)

        val result = HashMap<String, String>(cursor.count)

        if (cursor.count > 0) {
            cursor.moveToFirst()
            val keyIdx = cursor.getColumnIndex("serviceName")
            val valueIdx = cursor.getColumnIndex("serviceUrl")

            do {
                val header: String
                if (keyIdx >= 0 && valueIdx >= 0) {
                    val key = cursor.getString(keyIdx)
                    val value = cursor.getString(valueIdx)
                    header = key
                    result[header] = EncryptionHelper.decrypt(mEncryption, value).toString()
                }
            } while (cursor.moveToNext())
        }

        cursor.close()
        return result
    }

    /**
     * Returns the decrypted URL from the first matching row, or null when no row matches or the
     * serviceUrl column is absent.
     */
    fun getServiceEndpointByName(storeId: String, serviceName: String): String? {
        AppLog.debug(tableName, "getServiceEndpointUrlByName for store $storeId with serviceName $serviceName")

        val writableDatabase = mSQLiteOpenHelper.writableDatabase

        val cursor = writableDatabase.query(
            tableName,
            arrayOf("serviceUrl"),
            "$STOREID_KEY=? And serviceName=?",
            arrayOf(storeId, serviceName),
            null,
            null,
            null)

        var result : String? = null

        if (cursor.count > 0) {
            cursor.moveToFirst()
            val valueIdx = cursor.getColumnIndex("serviceUrl")

            if (valueIdx >= 0){
                val valueToSet = cursor.getString(valueIdx)
                result = EncryptionHelper.decrypt(mEncryption, valueToSet)
            }
        }

        cursor.close()
        return result
    }

    /**
     * replace inserts each row or overwrites one that conflicts under the table's constraints. The
     * result becomes false if any single replace returns -1, yet the transaction is still marked
     * successful, so every row that did succeed is committed. An empty map commits nothing and
     * returns true.
     */
    fun insertServiceEndpoints(storeId: String, serviceEndpoints: HashMap<String, String>):Boolean {
        AppLog.debug(tableName, "insertServiceEndpoints for store $storeId")

        var res = true
        val db = mSQLiteOpenHelper.writableDatabase!!

        db.beginTransaction()

        for ((key, value) in serviceEndpoints) {
            val contentValues = ContentValues()
            contentValues.put(STOREID_KEY, storeId)
            contentValues.put("serviceName", key)
            contentValues.put("serviceUrl", EncryptionHelper.encrypt(mEncryption, value))
            if (db.replace(tableName, null, contentValues) == -1L) {
                res = false
            }
        }

        db.setTransactionSuccessful()
        db.endTransaction()

        return res
    }

    fun removeServiceEndpoints(storeId: String, serviceNames: Set<String>):Int {
        var count = 0

        AppLog.debug(tableName, "removeServiceEndpoints")
        // An empty name set returns 0 without opening the database.
        if (serviceNames.isNotEmpty()) {

            val db = mSQLiteOpenHelper.writableDatabase

            db.beginTransaction()

            try {
                // Builds one placeholder per name, so names {"mail","files"} give "StoreId = ? AND
                // serviceName IN (?,?)". storeId is bound at index 1 and the names at 2 and 3, in
                // the set's iteration order, which both loops share.
                val queryString = StringBuilder("$STOREID_KEY = ? AND serviceName IN (")
                var i = 0
                for (element in serviceNames) {
                    i = i.inc()

                    if (i > 1) {
                        queryString.append(",")
                    }
                    queryString.append("?")
                }
                queryString.append(")")

                val deleteHeaders = db.compileStatement("DELETE from $tableName where $queryString")
                var parameterIdx = 1

                deleteHeaders.bindString(parameterIdx, storeId)
                parameterIdx = parameterIdx.inc()
                for (element in serviceNames) {
                    deleteHeaders.bindString(parameterIdx, element)
                    parameterIdx = parameterIdx.inc()
                }
                // use closes the compiled statement after it runs, and the count is the number of
                // rows deleted.
                count = deleteHeaders.use { it.executeUpdateDelete() }
                db.setTransactionSuccessful()
            } catch (e: SQLException) {
                AppLog.error(tableName, "removeServiceEndpoints with Exception: ${AppLog.getStackTrace(e)}")
            } finally {
                db.endTransaction()
            }

        }

        return count
    }
}
