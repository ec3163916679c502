/*
 * Stores WebSaaS policy documents in the WebSaaSPolicy table, one row per policy keyed by store
 * id, with the patterns packed into one string and each browser capability in its own text column.
 * replacePolicies swaps a store's rows, loadPolicy rebuilds a document from them and removePolicy
 * deletes them. Each of these runs inside its own transaction on the helper's writable database.
 * The secure browse address is not kept in the table, so loadPolicy takes it from its caller. The
 * statement from createTableSql must have been run before any of these methods.
 */
package com.pelvaro.client.Receiver.repository.storage

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.repository.stores.documents.BrowserCapabilities
import com.pelvaro.client.Receiver.repository.stores.documents.WebSaaSPolicyDocument
import com.pelvaro.client.Receiver.util.PackageListUtils

/**
 * Class to manage Web SaaS policies in local DB.
 *
 * Note: the WebSaaSPolicy table must exist before use
 */
class WebSaaSPolicyStorage(private val sqLiteOpenHelper: SQLiteOpenHelper) {
    /**
     * Used only as the log tag; the SQL calls use TABLE_NAME.
     */
    private val tableName = "WebSaaSPolicyTable"

    companion object {
        private const val TABLE_NAME = "WebSaaSPolicy"

        private const val STORE_ID = "StoreId"
        private const val POLICY_ID = "PolicyId"
        private const val NAME = "PolicyName"
        private const val PATTERNS = "Patterns"

        private const val BROWSER_V1 = "Browser_v1"
        private const val CLIPBOARD_V1 = "Clipboard_v1"
        private const val PRINTING_V1 = "printing_v1"
        private const val TOOLBAR_V1 = "toolbar_v1"
        private const val DOWNLOAD_V1 = "download_v1"
        private const val WATERMARK_V1 = "watermark_v1"
        private const val PROXYTRAFFIC_V1 = "proxytraffic_v1"
        private const val MOBILE_V1 = "mobile_v1"
        private const val KEYLOGGING_V1 = "keylogging_v1"
        private const val SCREENCAPTURE_V1 = "screencapture_v1"
        private const val UPLOAD_V1 = "upload_v1"



        /**
         * Builds the CREATE TABLE statement for a given schema version. With version 17 the column
         * list ends at screencapture_v1; with 18 or higher it also adds upload_v1. IF NOT EXISTS
         * leaves an existing table untouched, so running this does not add the upload column to a
         * table created without it. StoreId is declared as a foreign key to StoreList with
         * cascading delete.
         */
        fun createTableSql(currentDatabaseVersion: Int) = "CREATE TABLE IF NOT EXISTS " +
                TABLE_NAME + "(" +
            "$STORE_ID STRING, " +
            "$POLICY_ID STRING, " +
            "$NAME STRING, " +
            "$PATTERNS STRING, " +
            "$BROWSER_V1 STRING, " +
            "$CLIPBOARD_V1 STRING, " +
            "$PRINTING_V1 STRING, " +
            "$TOOLBAR_V1 STRING, " +
            "$DOWNLOAD_V1 STRING, " +
            "$WATERMARK_V1 STRING, " +
            "$PROXYTRAFFIC_V1 STRING, " +
            "$MOBILE_V1 STRING, " +
            "$KEYLOGGING_V1 STRING, " +
            "$SCREENCAPTURE_V1 STRING" +
            // The upload column exists from DB version 18 on
            "${if (currentDatabaseVersion >= 18) ", $UPLOAD_V1 STRING" else ""}" +
                ", FOREIGN KEY ($STORE_ID) REFERENCES StoreList($STORE_ID) ON DELETE CASCADE)"
    }

    /**
     * Writes one policy as one row. Capability keys and column names do not match by name:
     * PROXY_TRAFFIC_V1 goes to proxytraffic_v1, LOGGING_V1 to keylogging_v1, SCREEN_CAPTURE_V1 to
     * screencapture_v1 and FILE_UPLOAD_V1 to upload_v1. loadPolicy must read them back with the
     * same pairing.
     */
    private fun insertPolicyEntry(storeId: String, database: SQLiteDatabase, policy: WebSaaSPolicyDocument.Policy) {
        val values = ContentValues()
        val webSaaSPolicy = policy.webSaaSPolicy

        values.put(STORE_ID, storeId)
        values.put(POLICY_ID, policy.id)
        values.put(NAME, policy.name)
        // The pattern list is packed into one string here and unpacked with
        // PackageListUtils.splitPackages in loadPolicy.
        values.put(PATTERNS, PackageListUtils.joinPackages(policy.patterns))

        values.put(BROWSER_V1, webSaaSPolicy.capabilities[BrowserCapabilities.BROWSER_V1])
        values.put(CLIPBOARD_V1, webSaaSPolicy.capabilities[BrowserCapabilities.CLIPBOARD_V1])
        values.put(PRINTING_V1, webSaaSPolicy.capabilities[BrowserCapabilities.PRINTING_V1])
        values.put(TOOLBAR_V1, webSaaSPolicy.capabilities[BrowserCapabilities.TOOLBAR_V1])
        values.put(DOWNLOAD_V1, webSaaSPolicy.capabilities[BrowserCapabilities.DOWNLOAD_V1])
        values.put(WATERMARK_V1, webSaaSPolicy.capabilities[BrowserCapabilities.WATERMARK_V1])
        values.put(PROXYTRAFFIC_V1, webSaaSPolicy.capabilities[BrowserCapabilities.PROXY_TRAFFIC_V1])
        values.put(MOBILE_V1, webSaaSPolicy.capabilities[BrowserCapabilities.MOBILE_V1])
        values.put(KEYLOGGING_V1, webSaaSPolicy.capabilities[BrowserCapabilities.LOGGING_V1])
        values.put(SCREENCAPTURE_V1, webSaaSPolicy.capabilities[BrowserCapabilities.SCREEN_CAPTURE_V1])
        values.put(UPLOAD_V1, webSaaSPolicy.capabilities[BrowserCapabilities.FILE_UPLOAD_V1])

        database.insert(TABLE_NAME, null, values)
    }

    /**
     * Insert or replace new [WebSaaSPolicyDocument] policies in the local storage and
     * remove old stale policies for the given storeId if db transaction
     * is successful
     *
     * @param storeId: Store id corresponding to which policies need to be cached
     * @param webSaaSPolicyDocument: Policy document containing the new WebSaaS policies
     *                               to cache in local storage
     * @return Number of WebSaaS policies added in local storage
     */
    fun replacePolicies(storeId: String, webSaaSPolicyDocument: WebSaaSPolicyDocument): Int {
        AppLogger.debug(tableName, "addWebSaaSPolicy started for store Id "
            + storeId)
        var noOfAddedPolicies = 0
        val database = sqLiteOpenHelper.writableDatabase
        database.beginTransaction()
        try {
            // Deleting the store's old rows and inserting the new ones share one transaction. If
            // any step throws, endTransaction runs without setTransactionSuccessful and the old
            // rows stay. A document with no policies leaves the store with no rows and returns 0.
            database.delete(TABLE_NAME, "$STORE_ID = ?", arrayOf(storeId))

            for (policy in webSaaSPolicyDocument.policies) {
                insertPolicyEntry(storeId, database, policy)
                // Counts each policy handed to insertPolicyEntry, so a document with three
                // policies returns 3.
                noOfAddedPolicies++
            }

            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        AppLogger.debug(tableName, "addWebSaaSPolicy is successfull")
        return noOfAddedPolicies
    }

    /**
     * Fetch the [WebSaaSPolicyDocument] for given store Id
     *
     * @param storeId: Store id for which the policies to be fetched
     * @param secureBrowseAddress: Secure browse address of the returned document
     * @return Retrieved [WebSaaSPolicyDocument] and null if no policy exist with the
     * provided store id
     */
    fun loadPolicy(storeId: String, secureBrowseAddress: String): WebSaaSPolicyDocument? {
        AppLogger.debug(tableName, "getWebSaaSPolicy started for store Id "
            + storeId)
        var result: WebSaaSPolicyDocument? = null
        // The work is read-only but is still wrapped in a transaction on the writable database.
        val database = sqLiteOpenHelper.writableDatabase
        database.beginTransaction()
        var cursor: Cursor? = null
        try {
            // The projection order fixes the indices read below: 0 is StoreId, 1 the policy id, 2
            // the name, 3 the patterns, 4 to 13 the capability columns in declaration order and 14
            // upload_v1.
            cursor = database.query(TABLE_NAME,
                arrayOf(STORE_ID, POLICY_ID, NAME, PATTERNS, BROWSER_V1, CLIPBOARD_V1,
                        PRINTING_V1, TOOLBAR_V1, DOWNLOAD_V1, WATERMARK_V1, PROXYTRAFFIC_V1,
                        MOBILE_V1, KEYLOGGING_V1, SCREENCAPTURE_V1, UPLOAD_V1),
                "$STORE_ID = ?",
                arrayOf(storeId),
                null,
                null,
                null
            )

            // When no rows match, result stays null, which is how callers learn the store has no
            // cached policies.
            if (cursor != null && cursor.moveToFirst()) {
                // Every rebuilt document gets the caller's secureBrowseAddress, since the table
                // has no column for it.
                val policySystem = WebSaaSPolicyDocument.System(secureBrowseAddress)
                val policies = ArrayList<WebSaaSPolicyDocument.Policy>()

                do {
                    cursor.getString(0)
                    val policyId = cursor.getString(1)
                    val policyName = cursor.getString(2)
                    val patterns = PackageListUtils.splitPackages(cursor.getString(3))

                    // Policy Id and Policy Name are mandatory so ignore fetching of nullables
                    val webSaaSPolicy = WebSaaSPolicyDocument.WebSaaSPolicy()
                    val capabilities = webSaaSPolicy.capabilities
                    // A null column leaves that capability key unset instead of storing null. For
                    // example, a row written without a watermark value comes back with no
                    // WATERMARK_V1 entry.
                    cursor.getString(4)?.run { capabilities[BrowserCapabilities.BROWSER_V1] = this }
                    cursor.getString(5)?.run { capabilities[BrowserCapabilities.CLIPBOARD_V1] = this }
                    cursor.getString(6)?.run { capabilities[BrowserCapabilities.PRINTING_V1] = this }
                    cursor.getString(7)?.run { capabilities[BrowserCapabilities.TOOLBAR_V1] = this }
                    cursor.getString(8)?.run { capabilities[BrowserCapabilities.DOWNLOAD_V1] = this }
                    cursor.getString(9)?.run { capabilities[BrowserCapabilities.WATERMARK_V1] = this }
                    cursor.getString(10)?.run { capabilities[BrowserCapabilities.PROXY_TRAFFIC_V1] = this }
                    cursor.getString(11)?.run { capabilities[BrowserCapabilities.MOBILE_V1] = this }
                    cursor.getString(12)?.run { capabilities[BrowserCapabilities.LOGGING_V1] = this }
                    cursor.getString(13)?.run { capabilities[BrowserCapabilities.SCREEN_CAPTURE_V1] = this }
                    cursor.getString(14)?.run { capabilities[BrowserCapabilities.FILE_UPLOAD_V1] = this }

                    val policy = WebSaaSPolicyDocument.Policy(policyId,
                        policyName, patterns, webSaaSPolicy)
                    policies.add(policy)
                } while (cursor.moveToNext())

                // Policies keep the cursor's row order. The query has no ORDER BY, so that order
                // is whatever SQLite returns.
                result = WebSaaSPolicyDocument(policies, policySystem)
            }

            database.setTransactionSuccessful()
        } finally {
            // The transaction is ended before the cursor is closed. The cursor is null here only
            // if query threw.
            database.endTransaction()
            cursor?.close()
        }

        return result
    }

    /**
     * Delete all [WebSaaSPolicyDocument] policies for given store Id
     *
     * @param storeId: Store id for which the policies to be deleted
     * @return Number of policies that got deleted while removing.
     */
    fun removePolicy(storeId: String): Int {
        AppLogger.debug(tableName, "removeWebSaaSPolicy started for store Id "
            + storeId)
        var rowsAffected = 0
        val database = sqLiteOpenHelper.writableDatabase
        database.beginTransaction()
        try {
            // delete returns the number of removed rows, which is 0 when the store had none. An
            // exception rolls the delete back and propagates instead of returning a count.
            rowsAffected = database.delete(TABLE_NAME, "$STORE_ID = ?", arrayOf(storeId))
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        AppLogger.debug(tableName, "removeWebSaaSPolicy is successfull")
        return rowsAffected
    }
}
