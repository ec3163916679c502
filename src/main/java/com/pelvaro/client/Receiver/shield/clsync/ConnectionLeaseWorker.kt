/*
 * Mirrors a store's lease tree from a remote endpoint onto device storage and the local node
 * repository, walking it breadth-first through a FIFO queue of paired local and remote nodes.
 * doWork reads the store id and three endpoint URLs, then runSync fetches the root and drains the
 * queue. Nodes with no local record go to processFolderNode, which creates or downloads them;
 * nodes with a local record go to processFileNode, which replaces the file or diffs the folder's
 * children. Failed nodes add lease ids to pendingLeaseIds, which are deleted after the walk.
 * Server, metadata and on-disk counts are then compared, and buildFailureResult decides between
 * retry and failure.
 */
package com.pelvaro.client.Receiver.shield.clsync

import analytics.AnalyticsTracker
import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.pelvaro.client.Receiver.injection.DependencyFactory
import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.repository.storage.KeyValueStore
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.shield.utils.LeaseUtils
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.shield.crypto.CtxShieldCrypto
import java.io.InputStream
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.atomic.AtomicBoolean
import lease.LeaseEndpointClient
import lease.LeaseNode
import org.apache.commons.io.FilenameUtils
import sentinels.SentinelTokens
import app.storage.DeviceStorageHolder
import app.storage.LeaseNodeClient
import app.storage.LeaseRepository
import sync.LeaseSyncStatus
import sync.LeaseType

/**
 * Holds per-run state (queue, pending ids, timing counters, URLs), so each instance serves a
 * single doWork call.
 */
class ConnectionLeaseWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    /**
     * Local root of the mirrored tree, set in runSync; stripping it from a queued filePath gives
     * the server-relative path sent to the endpoint.
     */
    private var rootFilePath = ""
    var rootMetadataUrl = ""
    var childrenMetadataUrl = ""
    var fileUrl = ""
    /**
     * Set from onStopped on another thread and polled before each queue step, hence atomic.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Total milliseconds spent in endpoint calls; divided by apiCallCount for the average reported
     * to analytics.
     */
    private var apiTimeTotal = 0L
    private var apiCallCount = 0
    private var filesDownloaded = 0
    /**
     * FIFO order makes the walk breadth-first: a folder's children are handled only after every
     * node already queued ahead of them.
     */
    private val pendingNodes: Queue<QueueNode> = LinkedList()
    /**
     * A set, so a parent id reached from several failed children is stored once.
     */
    private val pendingLeaseIds: HashSet<Long> = HashSet()

    /**
     * localNode is null when the node has no device record yet; leaseId is the repository id of
     * the parent record (-1 for the root); filePath is the full local path.
     */
    private class QueueNode(
        val localNode: LeaseNodeClient?,
        val remoteNode: LeaseNode,
        val leaseId: Long,
        val filePath: String,
    )

    /**
     * Pairs each remote child with the first local child that LeaseSyncStatus.isMatching accepts
     * and removes both from their lists, so afterwards remoteNodes holds only new nodes and
     * localNodes only nodes gone from the server. A pair whose leaseNode equals the remote node is
     * dropped without being queued, so unchanged subtrees are not walked. Example: local [a, b],
     * remote [b2, c] with b matching b2 but differing: b2 is queued, leaving local [a] and remote
     * [c].
     */
    private fun queueMatchedUpdates(
        queueNode: QueueNode,
        localNodes: MutableList<LeaseNodeClient>?,
        remoteNodes: MutableList<LeaseNode>?,
        leaseId: Long,
    ) {
        val remoteIterator = remoteNodes?.iterator()
        while (remoteIterator?.hasNext()!!) {
            val remoteNode = remoteIterator.next()
            val localIterator = localNodes?.iterator()
            while (localIterator?.hasNext()!!) {
                val localNode = localIterator.next()
                if (LeaseSyncStatus.isMatching(localNode, remoteNode)) {
                    // matching node, clone it and queue it to process its children
                    if (localNode.leaseNode != remoteNode) {
                        // Only the last path segment of the remote name is appended, so the local
                        // path mirrors the queue's parent path rather than the server's.
                        val nodeName: String = FilenameUtils.getName(remoteNode.nodeName)
                        pendingNodes.add(
                            QueueNode(
                                localNode.copy(),
                                remoteNode.copy(),
                                leaseId,
                                queueNode.filePath + "/" + nodeName
                            )
                        )
                    }

                    // remove from both lists so it won't get compared again
                    localIterator.remove()
                    remoteIterator.remove()

                    // done with comparisons for this local remote node
                    break
                }
            }
        }
    }

    /**
     * Queues every remote child left unmatched with a null local node, so the main loop sends it
     * to processFolderNode to be created and recorded.
     */
    private fun queueRemoteOnly(
        queueNode: QueueNode, remoteNodes: List<LeaseNode>?, leaseId: Long,
    ) {
        // remaining remote nodes are new.  Queue them.
        if (remoteNodes != null) {
            for (node in remoteNodes) {
                val nodeName: String = FilenameUtils.getName(node.nodeName)

                pendingNodes.add(
                    QueueNode(
                        null, node.copy(), leaseId,
                        queueNode.filePath + "/" + nodeName
                    )
                )
            }
        }
    }

    /**
     * Collects the given id and at most three ancestors, stopping early at -1. Example: id 12 with
     * parents 7, 3, then -1 adds 12, 7 and 3. A root-level failure (id -1) adds nothing.
     */
    private fun releaseLeases(storeId: String, leaseId: Long) {
        // set this and its parent leaseIds so they are deleted
        // from the master lease table at the end of the job
        var remainingCount = 4
        var lid = leaseId
        // The post-decrement compares before decrementing, so the body runs at most four times.
        while (lid != -1L && remainingCount-- > 0) {
            pendingLeaseIds.add(lid)
            lid = getParentLeaseId(storeId, lid)
        }
    }

    /**
     * Runs one full sync and returns the WorkManager result. The last-sync flag is cleared up
     * front and set back to true only on success or in buildFailureResult, so a run that ends any
     * other way leaves it false and the next run wipes the stored nodes before walking.
     */
    private fun runSync(storeId: String, rootMetadataUrl: String): Result {
        val storeFront: StoreFrontStore = LeaseSyncStatus.getStoreFront(storeId)!!
        val lastsyncStatus: Boolean = LeaseSyncStatus.isLastSyncComplete(storeId)
        LeaseSyncStatus.setLastSyncComplete(storeId, false)
        if (!lastsyncStatus) {
            AppLog.info(
                "Shield:ConnectionLeaseWorker",
                "Resetting metadata for folders -- lastsync status $lastsyncStatus"
            )
            // With the records gone, previously synced nodes have no local counterpart and are
            // handled as new.
            resetSyncMetadata(storeId)
        }
        val starttime: Long = System.currentTimeMillis()
        val deviceId: String = LeaseUtils.getInstance().getDeviceUuid()
        var remoteNode: LeaseNode?
        rootFilePath = LeaseSyncStatus.getRootFilePath(storeFront)
        var oldTime: Long = System.currentTimeMillis()
        remoteNode = getRootMetadata(storeFront, rootMetadataUrl, deviceId)
        if (remoteNode == null) {
            // An unreachable root ends the run before any node is touched.
            return buildFailureResult(storeId, "Got null RootMetadata", runAttemptCount)
        }
        var newTime: Long = System.currentTimeMillis()
        apiTimeTotal += newTime - oldTime
        apiCallCount++ //track the time taken to make the api call

        val localNode: LeaseNodeClient? = LeaseRepository.getNode(storeId, rootFilePath)
        remoteNode.path = rootFilePath
        // The root is seeded with parent id -1; if it has no stored record it is created like any
        // new folder.
        pendingNodes.add(QueueNode(localNode, remoteNode, -1, rootFilePath))

        var queueNode: QueueNode
        while (!pendingNodes.isEmpty() && !cancelled.get()) {
            AppLog.verbose(
                "Shield:ConnectionLeaseWorker",
                "CLSync: while loop - queue size: " + pendingNodes.size
            )
            queueNode = pendingNodes.remove()
            val localNode: LeaseNodeClient? = queueNode.localNode
            remoteNode = queueNode.remoteNode
            // A missing local record means the node is new to the device; otherwise it is compared
            // against its stored record.
            if (localNode == null) {
                processFolderNode(queueNode, storeId, storeFront, remoteNode, deviceId)
            } else {
                processFileNode(storeId, storeFront, queueNode, localNode, remoteNode, deviceId)
            }
        }
        // A cancelled run returns success without setting the last-sync flag or deleting pending
        // ids, so the next run starts with a metadata reset.
        if (cancelled.get()) {
            AppLog.info("Shield:ConnectionLeaseWorker", "CLSync Job is cancelled! ")
            return Result.success()
        }
        val totalOperationTime: Long = System.currentTimeMillis() - starttime

        // delete lease and key info in our master list
        flushLeaseIds(storeId)
        oldTime = System.currentTimeMillis()
        val serverKeysChildrenList: ArrayList<LeaseNode>? = getChildNodes(
            storeFront, childrenMetadataUrl, "keys", deviceId
        )
        // A null child list counts as zero on the server side.
        val serverKeysCount: Int = serverKeysChildrenList?.size ?: 0
        val serverLeasesChildrenList: ArrayList<LeaseNode>? = getChildNodes(
            storeFront, childrenMetadataUrl, "leases", deviceId
        )
        val serverLeasesCount: Int = serverLeasesChildrenList?.size ?: 0
        newTime = System.currentTimeMillis()
        apiTimeTotal += newTime - oldTime
        apiCallCount += 2
        // At least three calls (root plus the two here) have been counted on this path, so the
        // division never divides by zero.
        val averageApiResponseTime = (apiTimeTotal / apiCallCount).toString()
        // compare the keys and leases metadata info in device with server
        val metadatafolderFilePath: String = LeaseSyncStatus.getRootFilePath(storeFront)
        // Device metadata counts come from the repository children under the keys and leases nodes
        // of the metadata root.
        val keysMetadataCount: Int = countNodes(storeId, "keys", metadatafolderFilePath)
        val leasesMetadataCount: Int = countNodes(storeId, "leases", metadatafolderFilePath)

        // compare the keys and leases files info in device with server
        val keysFilescountDevice: Int = DeviceStorageHolder.countFiles(
            applicationContext,
            "$rootFilePath/keys"
        )
        val leasesFilescountDevice: Int = DeviceStorageHolder.countFiles(
            applicationContext,
            "$rootFilePath/leases"
        )
        var leaseSyncResult = true
        AppLog.info(
            "Shield:ConnectionLeaseWorker",
            "CLSync: debug: keys count on server: $serverKeysCount"
        )
        AppLog.info(
            "Shield:ConnectionLeaseWorker",
            "CLSync: debug: leases count on server: $serverLeasesCount"
        )
        AppLog.info(
            "Shield:ConnectionLeaseWorker",
            "CLSync: debug: keys meta count on device: $keysMetadataCount"
        )
        AppLog.info(
            "Shield:ConnectionLeaseWorker",
            "CLSync: debug: leases meta count on device: $leasesMetadataCount"
        )
        AppLog.info(
            "Shield:ConnectionLeaseWorker",
            "CLSync: debug: Files count in Keys folder on Device: $keysFilescountDevice"
        )
        AppLog.info(
            "Shield:ConnectionLeaseWorker",
            "CLSync: debug: Files count in Leases folder on Device: $leasesFilescountDevice"
        )

        // Each of the four device counts must equal its server count; a negative device count
        // skips that check. Example: server keys 5, keys metadata 5, key files 4 fails the run
        // through the files check alone.
        if (keysMetadataCount >= 0 && keysMetadataCount != serverKeysCount) {
            AppLog.error("Shield:ConnectionLeaseWorker", "Keys metadata NOT sync complete to device")
            leaseSyncResult = false
        }

        if (keysFilescountDevice >= 0 && keysFilescountDevice != serverKeysCount) {
            AppLog.error("Shield:ConnectionLeaseWorker", "Keys files NOT sync complete to device")
            leaseSyncResult = false
        }

        if (leasesMetadataCount >= 0 && leasesMetadataCount != serverLeasesCount) {
            AppLog.error("Shield:ConnectionLeaseWorker", "Files metadata NOT sync complete to device")
            leaseSyncResult = false
        }

        if (leasesFilescountDevice >= 0 && leasesFilescountDevice != serverLeasesCount) {
            AppLog.error("Shield:ConnectionLeaseWorker", "Files NOT sync complete to device")
            leaseSyncResult = false
        }

        // The comparison result is stored whether it passed or failed.
        LeaseSyncStatus.setSyncResult(storeId, leaseSyncResult)

        if (leaseSyncResult) {
            AppLog.info("Shield:ConnectionLeaseWorker", "CLSync Work ($id) is successful")
            val analyticsData: Map<String, String> = mapOf(
                "Number_Of_Files_Downloaded_Per_CLSyncop" to filesDownloaded.toString(),
                "Operation_Time" to totalOperationTime.toString(),
                "Avg_CLSyncApi_Response_Time" to averageApiResponseTime
            )
            AnalyticsTracker.getInstance()
                .trackEvent("CL_Clsync_Pass", analyticsData)
            // Only this path marks the sync complete after a successful walk, so the next run
            // keeps the stored metadata.
            LeaseSyncStatus.setLastSyncComplete(storeId, true)
            return Result.success()
        } else {
            return buildFailureResult(storeId, "ClSync files mismatch", runAttemptCount)
        }
    }

    private fun getParentLeaseId(storeId: String, key: Long): Long {
        return LeaseRepository.getParentNodeId(storeId, key)
    }

    /**
     * Handles a node already recorded locally. A remote file is downloaded again and replaces the
     * stored file, then its record is updated in place. A remote folder has its local and remote
     * children diffed: changed matches and new nodes are queued and local-only children are
     * deleted. Failures release the node's parent lease chain instead of updating its record.
     */
    private fun processFileNode(
        storeId: String, storeFront: StoreFrontStore, queueNode: QueueNode,
        localNode: LeaseNodeClient, remoteNode: LeaseNode, deviceId: String,
    ) {
        if (remoteNode.nodeType == LeaseType.getFileType()
        ) {
            // file mismatch - download new file
            val oldTime: Long = System.currentTimeMillis()
            val inputStream: InputStream? = getFileStream(
                storeFront, fileUrl,
                queueNode.filePath.removePrefix(rootFilePath), deviceId
            )
            val newTime: Long = System.currentTimeMillis()
            apiTimeTotal += newTime - oldTime
            apiCallCount++ //track the time taken to make the api call
            filesDownloaded++
            var fileSaveFailed = true
            if (inputStream != null) {
                // A null stream keeps fileSaveFailed true, so a failed request and a failed write
                // are handled the same way.
                fileSaveFailed = !DeviceStorageHolder.replaceFile(
                    applicationContext,
                    inputStream,
                    queueNode.filePath
                )
            }
            if (fileSaveFailed) {
                releaseLeases(storeId, queueNode.leaseId)
            } else {
                LeaseRepository.updateNode(
                    storeId,
                    queueNode.remoteNode,
                    localNode._id.toLong(), queueNode.leaseId
                )
            }
        } else {
            val localChildrenList: MutableList<LeaseNodeClient>? = LeaseRepository.getNodes(
                storeId,
                localNode._id.toLong()
            )
            val remoteChildrenList: ArrayList<LeaseNode>? = getChildNodes(
                storeFront, childrenMetadataUrl,
                queueNode.filePath.removePrefix(rootFilePath), deviceId
            )
            // Returning before updateNode keeps the folder's stored metadata as it was, so the
            // folder is compared again on a later run.
            if (remoteChildrenList == null) {
                releaseLeases(storeId, queueNode.leaseId)
                return
            }

            // update current folder's info
            LeaseRepository.updateNode(
                storeId, queueNode.remoteNode,
                localNode._id.toLong(), queueNode.leaseId
            )

            // queue matched children/updates
            queueMatchedUpdates(queueNode, localChildrenList, remoteChildrenList, localNode._id.toLong())

            // queue new children
            queueRemoteOnly(queueNode, remoteChildrenList, localNode._id.toLong())

            // removeNodesDeletedOnServer
            removeDeletedOnServer(storeId, localChildrenList, queueNode.filePath)
        }
    }

    /**
     * Handles a node with no local record. A file is downloaded and saved through
     * DeviceStorageHolder.saveFile with CtxShieldCrypto.ClSyncHelpers, then recorded under its
     * parent id. A folder is created on disk, recorded, and all of its remote children are queued
     * as new with the id of the new record as their parent.
     */
    private fun processFolderNode(
        queueNode: QueueNode, storeId: String, storeFront: StoreFrontStore,
        remoteNode: LeaseNode, deviceId: String,
    ) {
        // new node
        if (queueNode.remoteNode.nodeType == LeaseType.getFileType()
        ) {
            // download file
            val oldTime: Long = System.currentTimeMillis()
            val inputStream: InputStream? = getFileStream(
                storeFront, fileUrl,
                queueNode.filePath.removePrefix(rootFilePath), deviceId
            )
            val newTime: Long = System.currentTimeMillis()
            apiTimeTotal += newTime - oldTime
            apiCallCount++ //track the time taken to make the api call
            filesDownloaded++

            var fileSaveFailed = true
            if (inputStream != null) {
                fileSaveFailed = !DeviceStorageHolder.saveFile(
                    applicationContext,
                    inputStream,
                    queueNode.filePath,
                    CtxShieldCrypto.ClSyncHelpers
                )
            }
            if (fileSaveFailed) {
                releaseLeases(storeId, queueNode.leaseId)
            } else {
                // file saved; add to db
                LeaseRepository.saveNode(storeId, queueNode.remoteNode, queueNode.leaseId)
            }
        } else {
            AppLog.verbose(
                "Shield:ConnectionLeaseWorker", "CLSync: remote node is FOLDER TYPE "
                        + remoteNode.nodeName
            )
            // create folder locally
            val folderCreationResult: Int =
                DeviceStorageHolder.createFolder(applicationContext, queueNode.filePath)
            // createFolder returning -1 marks failure; nothing is recorded, so the folder stays
            // absent and is seen as new on a later run.
            if (folderCreationResult == -1) {
                releaseLeases(storeId, queueNode.leaseId)
                return
            }

            // folder created; add to db
            val leaseId: Long = LeaseRepository.saveNode(
                storeId, queueNode.remoteNode, queueNode.leaseId
            )

            // get children
            val remoteChildrenList: ArrayList<LeaseNode>? = getChildNodes(
                storeFront, childrenMetadataUrl,
                queueNode.filePath.removePrefix(rootFilePath), deviceId
            )
            AppLog.verbose(
                "Shield:ConnectionLeaseWorker",
                "CLSync: remoteChildrenList :" + remoteChildrenList?.size
            )
            if (remoteChildrenList == null) {
                // The released chain starts from the parent's id, not from the folder record just
                // saved.
                releaseLeases(storeId, queueNode.leaseId)
            } else {
                for (node in remoteChildrenList) {
                    AppLog.verbose(
                        "Shield:ConnectionLeaseWorker", "CLSync: adding to queue :"
                                + node.nodeName
                    )
                    // add remote child to queue (local child is null)
                    val nodeName: String = FilenameUtils.getName(
                        node.nodeName
                    )
                    // A new folder has no local children, so every child is queued with a null
                    // local node without any matching.
                    pendingNodes.add(
                        QueueNode(
                            null, node.copy(),
                            leaseId, queueNode.filePath + "/" + nodeName
                        )
                    )
                }
            }
        }
    }

    /**
     * Deletes from disk and from the repository every local child left unmatched by
     * queueMatchedUpdates. Each file path is rebuilt from the parent path plus the last segment of
     * the stored node name, and the repository ids to delete come from
     * LeaseSyncStatus.getLeaseIdsToDelete for that node.
     */
    private fun removeDeletedOnServer(
        storeId: String,
        nodes: List<LeaseNodeClient>?, filepath: String,
    ) {
        // local nodes are left to be deleted
        AppLog.debug(
            "Shield:ConnectionLeaseWorker",
            "Shield: removeNodesDeletedOnServer list size:" + nodes?.size
        )
        if (nodes != null) {
            for (node in nodes) {
                // delete locally
                DeviceStorageHolder.deleteLocal(
                    applicationContext,
                    "$filepath/" + FilenameUtils.getName(node.leaseNode.nodeName)
                )
                val lst: List<Long> = LeaseSyncStatus.getLeaseIdsToDelete(storeId, node)
                // remove db entries
                LeaseRepository.deleteNodes(storeId, lst)
            }
        }
    }

    /**
     * Deletes every stored node record of the store, so the following walk rebuilds the tree from
     * the server.
     */
    private fun resetSyncMetadata(storeId: String) {
        LeaseRepository.deleteNodesByStore(storeId)
    }

    /**
     * Deletes the collected ids in one repository call, then empties the set.
     */
    private fun flushLeaseIds(storeId: String) {
        if (pendingLeaseIds.size > 0) {
            LeaseRepository.deleteNodesById(storeId, pendingLeaseIds)
            pendingLeaseIds.clear()
        }
    }

    override fun doWork(): Result {
        // Work holding the same lock cannot overlap, so two syncs never walk the same tree at
        // once.
        synchronized(SentinelTokens.syncLock()) {
            AppLog.info(
                "Shield:ConnectionLeaseWorker", "CLSync: doWork invoked with id: "
                        + id
            )
            // networkErrors lives in the companion and is shared by all instances, so it is
            // emptied at the start of each run.
            networkErrors.clear()
            // A missing store id, store front or endpoint URL ends with failure, which WorkManager
            // does not retry; each is reported to analytics.
            val storeId: String = inputData.getString("STORE_ID")
                ?: run {
                    AnalyticsTracker.getInstance().trackEvent(
                        "CL_Clsync_runtime_exception", "Failure_Reason",
                        "Got null store ID"
                    )
                    return Result.failure()
                }
            val store: StoreFrontStore = LeaseSyncStatus.getStoreFront(storeId)
                ?: run {
                    AppLog.debug(
                        "Shield:ConnectionLeaseWorker",
                        "Store is null. Exit CLSYNC worker."
                    )
                    AnalyticsTracker.getInstance().trackEvent(
                        "CL_Clsync_runtime_exception", "Failure_Reason",
                        "Got null store front"
                    )
                    return Result.failure()
                }
            val shieldUtilsHelper = ServiceLocator.getShieldUtilsHelper()
            if (!shieldUtilsHelper.isShieldEnabled(store)) {
                AppLog.debug(
                    "Shield:ConnectionLeaseWorker", "Shield Feature Flag or " +
                            "AdvancedWorkspaceResiliency is disabled! Exiting CLSYNC Worker!"
                )
                // A disabled feature ends with success so the work is not retried.
                return Result.success()
            }
            val leasePropertiesUtils = ServiceLocator.getLeasePropertiesUtils()
            if (!leasePropertiesUtils.isResourceLeasingEnabled(storeId)) {
                AppLog.debug(
                    "Shield:ConnectionLeaseWorker",
                    "Resource Leasing is disabled! Exiting CLSYNC Worker!"
                )
                return Result.success()
            }
            val keyValueStore: KeyValueStore = DependencyFactory.getStorageInstance()
            rootMetadataUrl = keyValueStore.getValue(
                storeId,
                "GetRootMetadata"
            ) ?: run {
                AnalyticsTracker.getInstance().trackEvent(
                    "CL_Clsync_runtime_exception", "Failure_Reason",
                    "Got null RootMetaDataUrl"
                )
                return Result.failure()
            }
            childrenMetadataUrl = keyValueStore.getValue(
                storeId,
                "GetChildrenMetadata"
            ) ?: run {
                AnalyticsTracker.getInstance().trackEvent(
                    "CL_Clsync_runtime_exception", "Failure_Reason",
                    "Got null ChildMetaDataUrl"
                )
                return Result.failure()
            }
            fileUrl = keyValueStore.getValue(
                storeId,
                "GetFile"
            ) ?: run {
                AnalyticsTracker.getInstance().trackEvent(
                    "CL_Clsync_runtime_exception", "Failure_Reason",
                    "Got null FileUrl"
                )
                return Result.failure()
            }
            return runSync(storeId, rootMetadataUrl)
        }
    }

    /**
     * Maps a failed run to a WorkManager result. It sets the last-sync flag to true, so the next
     * run keeps the stored metadata. Work tagged "CLTAGUNIQUE" fails at once. Otherwise run
     * attempts 0 and 1 retry and attempt 2 or later fails. Example: the first run (attempt 0)
     * retries and the third run (attempt 2) fails.
     */
    fun buildFailureResult(storeId: String, reason: String, runAttemptCount: Int): Result {
        // The network error codes are appended in the set's string form to the reported reason.
        val failReason = reason + "-httperror:" + networkErrors
        LeaseSyncStatus.setLastSyncComplete(storeId, true)
        if (tags.contains("CLTAGUNIQUE")) {
            // don't reschedule
            return Result.failure()
        }
        if (runAttemptCount < 2) {
            // retry
            AppLog.info(
                "Shield:ConnectionLeaseWorker",
                "CLSync Work ($id) is failed but retrying with attempt no: $runAttemptCount"
            )
            // On retry, analytics is sent only when network errors were recorded.
            if (networkErrors.size > 0) {
                AnalyticsTracker.getInstance().trackEvent(
                    "CL_Clsync_runtime_exception",
                    "Failure_Reason",
                    "retry:${runAttemptCount}-${failReason}"
                )
            }
            return Result.retry()
        } else {
            // failure
            AppLog.info(
                "Shield:ConnectionLeaseWorker",
                "CLSync Work ($id) is failed after max retries $runAttemptCount"
            )
            // Count mismatches are reported as a sync failure; any other reason is reported as a
            // runtime exception.
            if (reason == "ClSync files mismatch") {
                AnalyticsTracker.getInstance().trackEvent(
                    "CL_Clsync_Fail", "Failure_Reason", failReason
                )
            } else {
                AnalyticsTracker.getInstance().trackEvent(
                    "CL_Clsync_runtime_exception", "Failure_Reason", failReason
                )
            }
            return Result.failure()
        }
    }

    /**
     * Returns the endpoint's file stream for the server-relative path; callers treat null as a
     * failed save.
     */
    fun getFileStream(
        storeFront: StoreFrontStore,
        nodeUrl: String,
        path: String,
        deviceId: String,
    ): InputStream? {
        val filestream: InputStream? = LeaseEndpointClient.getInstance().getFileStream(
            storeFront, nodeUrl, path, deviceId
        )
        return filestream
    }

    /**
     * Returns the endpoint's root node; null makes runSync fail before the walk.
     */
    fun getRootMetadata(
        storeFront: StoreFrontStore,
        nodeUrl: String,
        deviceId: String,
    ): LeaseNode? {
        val rootNode: LeaseNode? =
            LeaseEndpointClient.getInstance().getRootNode(storeFront, nodeUrl, deviceId)
        return rootNode
    }

    /**
     * Marks this work as cancelled so the sync loop stops before processing further nodes.
     */
    override fun onStopped() {
        cancelled.set(true)
    }

    companion object {
        /**
         * Shared by every worker instance in the process; cleared at each doWork start and read
         * only when building a failure reason.
         */
        val networkErrors: HashSet<Int> = HashSet<Int>()

        /**
         * Uses the id returned by LeaseRepository.insertNode for the named node under the parent
         * and counts that node's stored children. An id of -1 or a null child list yields 0, so
         * the result is never negative.
         */
        fun countNodes(storeId: String, name: String, parentNodeName: String): Int {
            val leaseId: Int = LeaseRepository.insertNode(
                storeId, name, parentNodeName
            )
            return if (leaseId != -1) {
                val children: List<LeaseNodeClient>? = LeaseRepository.getNodes(
                    storeId, leaseId.toLong()
                )
                children?.size ?: 0
            } else {
                0
            }
        }

        /**
         * Returns the endpoint's child list as is; null is treated as failure during the walk and
         * as zero in the final count check.
         */
        fun getChildNodes(
            storeFront: StoreFrontStore,
            nodeUrl: String,
            path: String,
            deviceId: String,
        ): ArrayList<LeaseNode>? {
            val nodes: ArrayList<LeaseNode>? =
                LeaseEndpointClient.getInstance().getChildrenNodes(storeFront, nodeUrl, path, deviceId)
            return nodes
        }
    }
}
