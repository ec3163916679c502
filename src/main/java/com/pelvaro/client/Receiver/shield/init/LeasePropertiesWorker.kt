/*
 * Runs as a WorkManager job that refreshes the stored lease properties for one store. doWork takes
 * the store ID from the input data and looks up the properties URL and the StoreFrontStore for it.
 * When the shield feature is on, it asks the properties handler to fetch and save the properties.
 * All of this runs while holding the SentinelTokens lock.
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

class LeasePropertiesWorker(context: Context, workerParams: WorkerParameters):
        Worker(context, workerParams){
    private val tag: String = "Shield:LeasePropertiesWorker"

    private val handler = DependencyFactory.createPropertiesHandler()
    private val featureFlags = ServiceLocator.getShieldUtilsHelper()

    private val storeIdKey: String = "storeId"

    private fun getPropertiesUrl(storeId: String): String? {
        return DependencyFactory.getStorageInstance().getValue(storeId, "Properties");
    }

    /**
     * Returns null when no store input exists or its store is not a StoreFrontStore, and doWork
     * then fails.
     */
    private fun getStore(storeId: String): StoreFrontStore? {
        val storeInput = DependencyFactory.createStoreRepository().getStoreInput(storeId)
        if(storeInput?.store is StoreFrontStore) {
            return storeInput.store as StoreFrontStore?
        }
        return null
    }

    fun getStoreIdKey(): String {
        return storeIdKey
    }

    override fun doWork(): Result {
        synchronized(SentinelTokens.getLock()) {
            // The input must hold a string under storeId. Without it, the !! throws instead of
            // returning a failure result.
            val storeId = getInputData().getString(getStoreIdKey())!!
            val propertiesUrl = getPropertiesUrl(storeId)
            val store = getStore(storeId)

            if (propertiesUrl == null) {
                AppLog.error(tag, "Do work: properties url is null")
                return Result.failure()
            }

            if (store == null) {
                AppLog.error(tag, "Do work: storefront is null")
                return Result.failure()
            }

            // A disabled feature ends the work with success, not failure, and nothing is fetched.
            if(!featureFlags.isShieldEnabled(store)){
                AppLog.debug(tag, "Shield Feature Flag or AdvancedWorkspaceResiliency is disabled! Exiting Properties Worker!")
                return Result.success()
            }

            // Passes false as isUiAllowed, which the properties service puts into the login
            // options' allowCancel.
            if (handler.storeLeaseProperties(store, propertiesUrl, false)) {
                AppLog.debug(tag, "Do work: store lease properties success")
                return Result.success()
            } else {
                AppLog.error(tag, "Do work: failed to store lease properties")
                return Result.failure()
            }
        }
    }

}
