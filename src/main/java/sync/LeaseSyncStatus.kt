package sync

import android.content.Context
import java.io.File
import app.storage.LeaseNodeClient
import app.storage.LeaseRepository
import com.pelvaro.client.Receiver.injection.DependencyFactory
import lease.LeaseNode
import com.pelvaro.client.Receiver.repository.android.AppContextHolder
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore

/**
 * Per-store state of the connection-lease sync (CLSync), kept in the app's preferences: whether a
 * sync is pending, whether the last run finished and whether it succeeded; and where a store's
 * leases lie on the device.
 */
object LeaseSyncStatus {
    private const val PREFS = "LeaseSyncStatus"

    private fun prefs() = AppContextHolder.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @JvmStatic
    fun setPending(storeId: String, pending: Boolean) = prefs().edit().putBoolean("pending_$storeId", pending).apply()

    @JvmStatic
    fun isPending(storeId: String): Boolean = prefs().getBoolean("pending_$storeId", false)

    /** False until a run has finished; a run that dies midway leaves it false. */
    @JvmStatic
    fun isLastSyncComplete(storeId: String): Boolean = prefs().getBoolean("complete_$storeId", false)

    @JvmStatic
    fun setLastSyncComplete(storeId: String, complete: Boolean) = prefs().edit().putBoolean("complete_$storeId", complete).apply()

    @JvmStatic
    fun setSyncResult(storeId: String, success: Boolean) = prefs().edit().putBoolean("result_$storeId", success).apply()

    @JvmStatic
    fun isLastClSyncSuccessful(storeId: String): Boolean = prefs().getBoolean("result_$storeId", false)

    /** The StoreFront store with this id, or null when there is none. */
    @JvmStatic
    fun getStoreFront(storeId: String): StoreFrontStore? =
        DependencyFactory.createStoreRepository().getStoreInput(storeId)?.store as? StoreFrontStore

    /** The store's lease folder, relative to the files directory. */
    @JvmStatic
    fun getRootFilePath(storeFront: StoreFrontStore): String = "ConnectionLeases/" + storeFront.storeId

    /** The store's lease folder as an absolute path, where the lease library reads the leases. */
    @JvmStatic
    fun getSyncFolder(storeFront: StoreFrontStore): String =
        File(AppContextHolder.getAppContext().filesDir, getRootFilePath(storeFront)).absolutePath

    /** A stored node and a node of the server's listing are the same node when their names agree. */
    @JvmStatic
    fun isMatching(localNode: LeaseNodeClient, remoteNode: LeaseNode): Boolean =
        localNode.leaseNode.nodeName == remoteNode.nodeName

    /** The stored node and every node below it, deepest first. */
    @JvmStatic
    fun getLeaseIdsToDelete(storeId: String, node: LeaseNodeClient): List<Long> {
        val ids = ArrayList<Long>()
        for (child in LeaseRepository.getNodes(storeId, node._id.toLong())) {
            ids.addAll(getLeaseIdsToDelete(storeId, child))
        }
        ids.add(node._id.toLong())
        return ids
    }
}
