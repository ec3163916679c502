/*
 * Persists a per-store tree of lease-node sync metadata in one SQLite table. Each row records a
 * node's name, timestamps, etag and type, plus the _id of its parent row in the same table.
 * Lookups find nodes by name or by parent, inserts and updates copy fields from a remote
 * LeaseNode, and the delete and reset methods remove rows or zero LastModified. Every write runs
 * in its own transaction, committed only if setTransactionSuccessful is reached, while reads use
 * the writable database without a transaction. Rows read back are wrapped as LeaseNodeClient
 * objects carrying the row _id and parent id.
 */
package app.storage.sync

import android.content.ContentValues
import app.storage.LeaseNodeClient
import lease.LeaseNode
import app.storage.type.LeaseNodeType
import com.pelvaro.client.Receiver.repository.keystore.Encryption
import com.pelvaro.client.Receiver.repository.storage.StoreDatabaseHelper
import com.pelvaro.client.Receiver.util.AppLog

/**
 * Every method opens the helper's writable database on each call rather than keeping a handle.
 */
class SyncMetaDataStore (private val mSQLiteOpenHelper: StoreDatabaseHelper, private val mEncryption: Encryption) {
    /**
     * Every query and statement targets this single table, and every filter includes StoreId, so
     * one store's rows are never read or changed through another store's id.
     */
    private val tableName = "CLSyncMetaDataTable"
    /**
     * Returns the ID of the node with given nodeName in store and parent lease node name.
     * If node exists in store, gives the ID of the node, else gives -1 as ID.
     */
    fun findNodeId(storeId: String, nodeName: String, parentNodeName: String): Int {
        val db = mSQLiteOpenHelper.writableDatabase
        // The parent is matched by name within the same store; if the subquery
        // finds several rows, SQLite compares against the first.
        val columns = "select _id from " + this.tableName +
                " where StoreId=? " +
                "And NodeName=? " +
                "And ParentNodeId" +
                "=(select _id" +
                " from " + this.tableName +
                " where NodeName=? And StoreId=?)"
        val cursor = db.rawQuery(columns,
                arrayOf<String?>(storeId, nodeName, parentNodeName, storeId))

        // -1 means not found: a nodeName absent under that parent returns -1. So does a
        // parentNodeName missing from the store, because the subquery yields NULL and ParentNodeId
        // = NULL matches nothing.
        var nodeId = -1

        // If several rows share the name under the same parent, only the first returned row is
        // used.
        if (cursor.count > 0) {
            cursor.moveToFirst()
            nodeId = cursor.getInt(0)
        }

        cursor.close()

        return nodeId
    }

    /**
     * Resets the lastModified timestamp to zero for all resource nodes of the given store.
     */
    fun resetLastModifiedForStore(storeId: String) {
        val db = mSQLiteOpenHelper.writableDatabase
        try {
            db.beginTransaction()
            // Only rows of the RESOURCE node type are zeroed; other node types keep their
            // timestamps. The type value is concatenated into the SQL, while storeId is bound as
            // the only argument.
            val query = "UPDATE " + this.tableName +
                    " SET LastModified = 0" +
                    " WHERE " + " (NodeType = " + LeaseNodeType.RESOURCE.value +
                    " AND StoreId = ?)"
            AppLog.debug(this.tableName, "CLSync:$query")
            db.execSQL(query, arrayOf<Any>(storeId))
            // Without this call, endTransaction in the finally block rolls the update back, so an
            // exception from execSQL leaves no partial change.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns local lease nodes specific to given store id and parent node id.
     */
    fun getLocalChildren(storeId: String, parentNodeId: Int): MutableList<LeaseNodeClient> {
        AppLog.debug(this.tableName, "getLocalChildrenForNode  store: $storeId with _id $parentNodeId")
        val db = mSQLiteOpenHelper.writableDatabase

        val children = ArrayList<LeaseNodeClient>()
        // A null projection returns every column, so the column 0 read below is the table's first
        // column, which this code takes as _id. parentNodeId is passed as its decimal string
        // because selection arguments are strings.
        val cursor = db.query(this.tableName, null,
                "StoreId=? And ParentNodeId=?",
                arrayOf(storeId, "$parentNodeId"), null, null, null)

        // An empty result returns an empty list, not null. A do/while loop is used because
        // moveToFirst has already placed the cursor on the first row.
        if (cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val _id = cursor.getInt(0)
                val parentNodeId = cursor.getInt(cursor.getColumnIndexOrThrow("ParentNodeId"))
                val nodeName = cursor.getString(cursor.getColumnIndexOrThrow("NodeName"))
                val createdTime = cursor.getString(cursor.getColumnIndexOrThrow("CreateTime"))
                val lastModified = cursor.getString(cursor.getColumnIndexOrThrow("LastModified"))
                val eTag = cursor.getString(cursor.getColumnIndexOrThrow("Etag"))
                val nodeType = cursor.getInt(cursor.getColumnIndexOrThrow("NodeType"))
                val leaseNode = LeaseNode(nodeName, createdTime, lastModified, eTag, nodeType)
                val node = LeaseNodeClient(_id, parentNodeId, null, leaseNode)
                children += node
            } while (cursor.moveToNext())
        }

        cursor.close()

        return children
    }

    /**
     * Matches by name within the store only, not by parent. If several rows share the name, the
     * first row returned is used, and the method returns null when none match.
     */
    fun getLocalNodeFromMetaData(storeId: String, name: String): LeaseNodeClient? {
        AppLog.debug(this.tableName, "getLocalNodeFromMetaData for store $storeId with name $name")
        val db = mSQLiteOpenHelper.writableDatabase
        val cursor = db.query(this.tableName, null,
                "StoreId=? And NodeName=?",
                arrayOf(storeId, name), null, null, null)
        var localNode: LeaseNodeClient? = null
        if (cursor.count > 0) {
            cursor.moveToFirst()
            val _id = cursor.getInt(0)
            val parentNodeId = cursor.getInt(cursor.getColumnIndexOrThrow("ParentNodeId"))
            val nodeName = cursor.getString(cursor.getColumnIndexOrThrow("NodeName"))
            val createdTime = cursor.getString(cursor.getColumnIndexOrThrow("CreateTime"))
            val lastModified = cursor.getString(cursor.getColumnIndexOrThrow("LastModified"))
            val eTag = cursor.getString(cursor.getColumnIndexOrThrow("Etag"))
            val nodeType = cursor.getInt(cursor.getColumnIndexOrThrow("NodeType"))
            val leaseNode = LeaseNode(nodeName, createdTime, lastModified, eTag, nodeType)
            localNode = LeaseNodeClient(_id, parentNodeId, null, leaseNode)
        }
        cursor.close()
        return localNode
    }

    fun deleteMetaDataForStore(storeId: String) {
        val db = mSQLiteOpenHelper.writableDatabase
        try {
            db.beginTransaction()
            // Removes every row of the store, whatever its type or parent.
            val stringBuffer = "DELETE FROM $tableName WHERE StoreId = ?"
            AppLog.debug(this.tableName, "CLSync: delete query: $stringBuffer")
            db.execSQL(stringBuffer, arrayOf<Any>(storeId))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Builds an IN list from the ids, so [4, 9] gives "4,9". It deletes those rows only where they
     * also belong to storeId. The numeric ids are inlined, while storeId is bound.
     */
    fun deleteMetaDataByIds(storeId: String, list: MutableList<Long>) {
        if (list.isEmpty()) return
        val stringBuffer = StringBuffer()
        for (_id in list) {
            stringBuffer.append("$_id").append(",")
        }
        // Drops the trailing comma; an empty list has already returned above.
        stringBuffer.deleteCharAt(stringBuffer.lastIndex)
        val db = mSQLiteOpenHelper.writableDatabase
        try {
            db.beginTransaction()
            val query = "DELETE FROM $tableName WHERE " +
                    " (_id IN (" + stringBuffer + ") " +
                    "AND StoreId = ?)"
            AppLog.debug(this.tableName, "CLSync: delete query: $query")
            db.execSQL(query, arrayOf<Any>(storeId))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Stores remoteNode's fields with nodeId as the parent row id and returns the new row's _id.
     * SQLiteDatabase.insert returns -1 on failure, and that value is passed back to the caller
     * rather than thrown.
     */
    fun insertMetaData(storeId: String, remoteNode: LeaseNode, nodeId: Long): Long {
        AppLog.debug(this.tableName,"insertOrUpdateMetaData for node ${remoteNode.nodeName}")
        val values = ContentValues()
        values.put("StoreId", storeId)
        values.put("NodeName", remoteNode.nodeName)
        values.put("ParentNodeId", nodeId)
        values.put("CreateTime", remoteNode.createTime)
        values.put("Etag", remoteNode.etag)
        values.put("LastModified", remoteNode.lastModified)
        values.put("NodeType", remoteNode.nodeType)
        val db = mSQLiteOpenHelper.writableDatabase
        try {
            db.beginTransaction()
            val id = db.insert(tableName, null, values)
            db.setTransactionSuccessful()
            return id
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Overwrites every column of the row with this _id in the store, including its parent link. It
     * returns id unchanged whether or not a row matched, since update's affected-row count is
     * ignored.
     */
    fun updateMetaData(storeId: String, remoteNode: LeaseNode, id: Long, nodeId: Long): Long {
        AppLog.debug(this.tableName,"insertOrUpdateMetaData for node ${remoteNode.nodeName}")
        val values = ContentValues()
        values.put("StoreId", storeId)
        values.put("NodeName", remoteNode.nodeName)
        values.put("ParentNodeId", nodeId)
        values.put("CreateTime", remoteNode.createTime)
        values.put("Etag", remoteNode.etag)
        values.put("LastModified", remoteNode.lastModified)
        values.put("NodeType", remoteNode.nodeType)
        val db = mSQLiteOpenHelper.writableDatabase
        try {
            db.beginTransaction()
            db.update(tableName, values, "StoreId=? And _id=?", arrayOf(storeId, "$id"))
            db.setTransactionSuccessful()
            return id
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns the parent row id of nodeId, or -1 if no such row exists in the store.
     */
    fun getParentNodeId(storeId: String, nodeId: Long): Long {
        val db = mSQLiteOpenHelper.writableDatabase
        val cursor = db.query(this.tableName, arrayOf("ParentNodeId"),
                "StoreId=? And _id=?",
                arrayOf(storeId, "$nodeId"), null, null, null)

        var parentNodeId = -1L

        if (cursor.count > 0) {
            cursor.moveToFirst()
            parentNodeId = cursor.getInt(0).toLong()
        }

        cursor.close()

        return parentNodeId
    }

    /**
     * Zeroes LastModified for the given row ids of the store, so {3, 7} yields the condition _id
     * IN (3,7) AND StoreId = ?. An empty set returns before the database is opened.
     */
    fun resetMetaDataForNodes(storeId: String, list: Set<Long>) {
        AppLog.debug(this.tableName, "resetMetaData for nodes count: " + list.size)
        if (list.isEmpty()) return
        val stringBuffer = StringBuffer()
        for (_id in list) {
            stringBuffer.append("$_id").append(",")
        }

        // Same trailing-comma removal as deleteMetaDataByIds; an empty set has already returned.
        stringBuffer.deleteCharAt(stringBuffer.lastIndex)
        val values = ContentValues()
        values.put("LastModified", 0)
        val db = mSQLiteOpenHelper.writableDatabase
        try {
            db.beginTransaction()
            val query = "UPDATE " + this.tableName +
                    " SET LastModified = 0" +
                    " WHERE " + " (_id IN (" + stringBuffer + ")" +
                    " AND StoreId = ?)"
            AppLog.debug(this.tableName, "CLSync:$query")
            db.execSQL(query, arrayOf<Any>(storeId))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
