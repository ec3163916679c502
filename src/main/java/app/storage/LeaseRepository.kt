package app.storage

import lease.LeaseNode
import com.pelvaro.client.Receiver.repository.storage.StoreDatabaseHelper

internal object LeaseRepository
{
    // Every call below goes to the shared StoreDatabaseHelper instance, scoped by storeId.
    private val mSQLLiteDBWrapper: StoreDatabaseHelper = StoreDatabaseHelper.getInstance()

    // The count is discarded, so this only runs the query.
    fun countEntries(storeId: String, domain: String) {
        mSQLLiteDBWrapper.countEntries(storeId, domain)
    }

    fun insertEntry(storeId: String, name: String, parentNodeName: String): Int {
        return mSQLLiteDBWrapper.insertEntry(storeId, name, parentNodeName)
    }

    // Looks up the parent node id of nodeId.
    fun findLongProperty(storeId: String, nodeId: Long): Long {
        return mSQLLiteDBWrapper.findLongProperty(storeId, nodeId)
    }

    fun getLongPropertyOrDefault(storeId: String, responseObj: LeaseNode, defaultValue: Long): Long {
        return mSQLLiteDBWrapper.getLongPropertyOrDefault(storeId, responseObj, defaultValue)
    }

    fun setEntryIds(storeId: String, list: HashSet<Long>) {
        mSQLLiteDBWrapper.setEntryIds(storeId, list)
    }

    fun removeEntry(storeId: String) {
        mSQLLiteDBWrapper.removeEntry(storeId)
    }

    fun getLongPropertyInRange(storeId: String, responseObj: LeaseNode, minValue: Long, maxValue: Long): Long {
        return mSQLLiteDBWrapper.getLongPropertyInRange(storeId, responseObj, minValue, maxValue)
    }

    fun clearEntries(storeId: String) {
        mSQLLiteDBWrapper.clearEntries(storeId)
    }

    fun deleteEntries(storeId: String, list: List<Long>) {
        mSQLLiteDBWrapper.deleteEntries(storeId, list)
    }

    fun getEntries(storeId: String, parentId: Int): MutableList<LeaseNodeClient> {
        // This is an unchecked cast; a wrong element type fails only when an element is read.
        return mSQLLiteDBWrapper.getEntries(storeId, parentId) as MutableList<LeaseNodeClient>
    }

    // Returns null when no entry has that name.
    fun getEntry(storeId: String, name: String): LeaseNodeClient? {
        return mSQLLiteDBWrapper.getEntry(storeId, name)
    }
}
