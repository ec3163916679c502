/*
 * Forwards lease-node storage calls to the StoreDatabaseHelper singleton, scoping each call by a
 * store id. Each method passes its arguments to one helper call and returns that call's result
 * unchanged, except getNodes, which narrows the parent id to Int and casts the returned list to
 * LeaseNodeClient entries.
 */
package app.storage

import lease.LeaseNode
import com.pelvaro.client.Receiver.repository.storage.StoreDatabaseHelper

internal object LeaseRepository
{
    // Fetched once, when the object is first used, and shared by every method.
    private val mSQLLiteDBWrapper: StoreDatabaseHelper = StoreDatabaseHelper.getInstance()

    // The helper's result is not returned, so callers get nothing back from this call.
    fun countEntries(storeId: String, domain: String) {
        mSQLLiteDBWrapper.countEntries(storeId, domain)
    }

    fun insertNode(storeId: String, name: String, parentNodeName: String): Int {
        return mSQLLiteDBWrapper.insertEntry(storeId, name, parentNodeName)
    }

    // Looks up the parent node id of nodeId.
    fun getParentNodeId(storeId: String, nodeId: Long): Long {
        return mSQLLiteDBWrapper.findLongProperty(storeId, nodeId)
    }

    fun saveNode(storeId: String, responseObj: LeaseNode, defaultValue: Long): Long {
        return mSQLLiteDBWrapper.getLongPropertyOrDefault(storeId, responseObj, defaultValue)
    }

    fun deleteNodesById(storeId: String, list: HashSet<Long>) {
        mSQLLiteDBWrapper.setEntryIds(storeId, list)
    }

    fun deleteNodesByStore(storeId: String) {
        mSQLLiteDBWrapper.removeEntry(storeId)
    }

    fun updateNode(storeId: String, responseObj: LeaseNode, minValue: Long, maxValue: Long): Long {
        return mSQLLiteDBWrapper.getLongPropertyInRange(storeId, responseObj, minValue, maxValue)
    }

    fun clearEntries(storeId: String) {
        mSQLLiteDBWrapper.clearEntries(storeId)
    }

    fun deleteNodes(storeId: String, list: List<Long>) {
        mSQLLiteDBWrapper.deleteEntries(storeId, list)
    }

    fun getNodes(storeId: String, parentId: Long): MutableList<LeaseNodeClient> {
        // toInt keeps only the low 32 bits, e.g. 4294967297L becomes 1; because of generic
        // erasure, the cast does not check element types.
        return mSQLLiteDBWrapper.getEntries(storeId, parentId.toInt()) as MutableList<LeaseNodeClient>
    }

    // Returns null when the helper finds no entry for the name.
    fun getNode(storeId: String, name: String): LeaseNodeClient? {
        return mSQLLiteDBWrapper.getEntry(storeId, name)
    }
}
