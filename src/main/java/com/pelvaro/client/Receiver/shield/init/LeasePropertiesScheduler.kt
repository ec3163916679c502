/*
 * Keeps one periodic WorkManager job that runs LeasePropertiesWorker with a store id as input. The
 * job runs only while the device has a network connection, first after a 10 minute delay and then
 * at a fixed interval. schedule and cancel both address the job by the same unique work name, so a
 * new schedule replaces the current job and cancel removes it. One shared instance is reached
 * through getInstance.
 */
package com.pelvaro.client.Receiver.shield.init

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.util.AppLog

import java.util.concurrent.TimeUnit

class LeasePropertiesScheduler {
    private val logTag = "Shield:LeasePropertiesWorker"
    /**
     * Key that links schedule and cancel; a job enqueued under a different name would be neither
     * replaced nor canceled by them.
     */
    private val uniqueWorkName = "fetch-lease-properties-periodically-v1"
    private val periodicTag = "fetch_properties_periodic_tag"
    private val storeIdKey = "storeId"
    private val initialDelayMinutes = 10L

    // Repeats every 15 minutes on internalNormal64 builds, every 12 hours otherwise
    private val repeatIntervalValue = if ("normal64".equals("internalNormal64", ignoreCase = true)) 15 else 12
    private val repeatIntervalLong = repeatIntervalValue.toLong()
    /**
     * Chosen by the same test as repeatIntervalValue, so the number and unit always pair up as 15
     * minutes or 12 hours.
     */
    private val repeatTimeUnit: TimeUnit = if ("normal64".equals("internalNormal64", ignoreCase = true)) TimeUnit.MINUTES else TimeUnit.HOURS

    fun cancel() {
        AppLog.debug(logTag, "cancel lease properties worker $uniqueWorkName")
        WorkManager.getInstance(CitrixApplication.getAppContext()).cancelUniqueWork(uniqueWorkName)
    }

    fun schedule(storeId: String) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val inputData = Data.Builder()
            .putString(storeIdKey, storeId)
            .build()

        val periodicWorkRequest = PeriodicWorkRequest.Builder(
            LeasePropertiesWorker::class.java,
            repeatIntervalLong,
            repeatTimeUnit
        )
            .setConstraints(constraints)
            .setInitialDelay(initialDelayMinutes, TimeUnit.MINUTES)
            .setInputData(inputData)
            .addTag(periodicTag)
            .build()
        // REPLACE cancels any job already under this name, so the newest storeId is used and the
        // 10 minute initial delay starts again.
        WorkManager.getInstance(CitrixApplication.getAppContext())
            .enqueueUniquePeriodicWork(uniqueWorkName, ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest)
    }

    companion object {
        private object SingletonHolder {
            val instance = LeasePropertiesScheduler()
        }

        @JvmStatic
        fun getInstance(): LeasePropertiesScheduler {
            return SingletonHolder.instance
        }
    }
}
