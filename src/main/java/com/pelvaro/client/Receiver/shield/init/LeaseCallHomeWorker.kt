/*
 * Background WorkManager job that posts call-home for the store whose id arrives in its input
 * data. The whole run holds the SentinelTokens lock, including the network post. It reads the
 * stored CallHome URL and the StoreFront for that id, skips with success when shield or resource
 * leasing is off, and otherwise delegates to the call-home service with cancel disallowed. A
 * successful post yields success; a missing URL, a missing store or a failed post yields failure.
 * Retry is never requested.
 */
package com.pelvaro.client.Receiver.shield.init

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.pelvaro.client.Receiver.injection.DependencyFactory
import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLog
import sentinels.SentinelTokens

class LeaseCallHomeWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    private val tag: String = "Shield:LeaseCallHomeWorker"
    /**
     * All three helpers are obtained when the worker is constructed, before doWork runs.
     */
    private val leaseCallHomeService = DependencyFactory.createCallHomeService()
    private val featureFlags = ServiceLocator.getShieldUtilsHelper()
    private val leaseProperties = ServiceLocator.getLeasePropertiesUtils()
    /**
     * The scheduling side must put the store id under this key. doWork asserts that it is present.
     */
    val storeIdKey = "storeId"

    private fun getCallHomeUrl(storeId: String) : String? {
        // Returns null when no CallHome value is stored for this store id.
        return DependencyFactory.getStorageInstance().getValue(storeId, "CallHome")
    }

    private fun getStoreFront(storeId: String) : StoreFrontStore? {
        val storeInput = DependencyFactory.createStoreRepository().getStoreInput(storeId)
        // Returns null when the repository has no input for the id or when its store is not a
        // StoreFrontStore.
        return if (storeInput != null && storeInput.store is StoreFrontStore) storeInput.store as StoreFrontStore
        else null
    }

    override fun doWork(): Result {
        // Any other code synchronising on this lock object waits until the whole job, including
        // the HTTP post, has finished.
        synchronized(SentinelTokens.getLock()) {
            val storeId = inputData.getString(storeIdKey)!!
            val callHomeUrl = getCallHomeUrl(storeId)
            val store = getStoreFront(storeId)

            if (callHomeUrl != null && store != null) {
                // Disabled features end the job as a success, so the run is not recorded as
                // failed.
                if (!featureFlags.isShieldEnabled(store)) {
                    AppLog.debug(tag, "Shield Feature Flag or AdvancedWorkspaceResiliency is disabled! Exiting from Callhome Worker!")
                    return Result.success()
                }
                if (!leaseProperties.isResourceLeasingEnabled(storeId)) {
                    AppLog.debug(tag, "Resource Leasing is disabled! Exiting CallHome Worker!")
                    return Result.success()
                }
                // post callhome request to server
                if (leaseCallHomeService.postCallHome(store, callHomeUrl, false)) {
                    AppLog.debug(tag, "Do work: post call home request success")
                    return Result.success()
                } else {
                    AppLog.error(tag, "Do work: failed to post call home request")
                }
            } else if (callHomeUrl == null) {
                AppLog.error(tag, "Do work: callHome url is null")
            }
            else {
                AppLog.error(tag, "Do work: storefront is null")
            }
            // Reached after a failed post or a missing URL or store.
            return Result.failure()
        }
    }
}
