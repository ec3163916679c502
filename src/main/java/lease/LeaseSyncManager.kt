/*
 * Schedules one store's lease sync as unique WorkManager work, named and tagged CLSync- plus the
 * store id, keeps LeaseSyncStatus's pending flag in step with it, and deletes the store's folder
 * under ConnectionLeases in the app's files directory.
 */
package lease

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import com.pelvaro.client.Receiver.repository.android.AppContextHolder
import com.pelvaro.client.Receiver.shield.clsync.ConnectionLeaseWorker
import com.pelvaro.client.Receiver.util.AppLog
import sync.LeaseSyncStatus

/**
 * Starts and stops the connection-lease sync (ConnectionLeaseWorker) of a store, and removes the
 * store's lease files.
 */
object LeaseSyncManager {
    private const val TAG = "Shield:LeaseSyncManager"

    private fun workName(storeId: String) = "CLSync-$storeId"

    /** Queues one sync run of the store, replacing a run that is still waiting. */
    @JvmStatic
    fun runSync(storeId: String) {
        // The worker receives the store id under STORE_ID and runs only while a network is
        // connected.
        val request = OneTimeWorkRequestBuilder<ConnectionLeaseWorker>()
            .setInputData(workDataOf("STORE_ID" to storeId))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .addTag(workName(storeId))
            .build()
        // Marked pending before the work is queued; stopSyncWorkers clears the flag again.
        LeaseSyncStatus.setPending(storeId, true)
        WorkManager.getInstance(AppContextHolder.getAppContext())
            .enqueueUniqueWork(workName(storeId), androidx.work.ExistingWorkPolicy.REPLACE, request)
        AppLog.debug(TAG, "CLSync queued for $storeId")
    }

    @JvmStatic
    fun stopSyncWorkers(storeId: String) {
        // Cancels by tag rather than by unique name, so every request that runSync built for this
        // store is cancelled.
        WorkManager.getInstance(AppContextHolder.getAppContext()).cancelAllWorkByTag(workName(storeId))
        LeaseSyncStatus.setPending(storeId, false)
    }

    @JvmStatic
    fun stopLeaseSync(storeId: String) = stopSyncWorkers(storeId)

    @JvmStatic
    fun deleteLeaseFiles(storeId: String) {
        val folder = File(File(AppContextHolder.getAppContext().filesDir, "ConnectionLeases"), storeId)
        // The logged result is false when some file or folder inside could not be deleted.
        AppLog.info(TAG, "delete the lease files of $storeId: " + folder.deleteRecursively())
    }
}
