package com.pelvaro.client.Receiver.shield.init

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.util.AppLog
import java.util.concurrent.TimeUnit

/**
 * Schedules the periodic call-home worker; only one instance exists at a time, under a fixed
 * unique name.
 */
class LeaseCallHomeWorkerService {
    // Tag
    private val tag: String = "Shield:LeaseCallHomeWorkerService"
    // Worker name
    private val workerName: String = "post-call-home-request-periodically-v1"
    private val CALLHOME_TAG: String = "post_call_home_request_tag"
    private val DATA_KEY: String = "storeId"

    private val leasePropertiesUtils = ServiceLocator.getLeasePropertiesUtils()

    /**
     * Minutes before the first run after scheduling.
     */
    private val DEFAULT_INITIAL_DELAY: Long = 10
    // Minimum repeat interval
    private val MIN_INTERVAL_IN_MINUTES: Int = 15

    private fun getLeaseCount(storeId: String): Int{
        return leasePropertiesUtils.getLeaseServerSyncFrequency(storeId)
    }

    /**
     * Cancel a worker scheduled to run
     */
    fun cancelWorker() {
        AppLog.debug(tag, "cancel call home request worker $workerName")
        WorkManager.getInstance(CitrixApplication.getAppContext()).cancelUniqueWork(workerName)
    }

    /**
     * Get the time interval at which a worker has to run/re-scheduled
     *
     * @param storeId to fetch the lease properties
     *
     * @return the interval time used to schedule the worker
     */
    fun getRepeatInterval(storeId: String): Long {
        val leaseCount: Int = getLeaseCount(storeId)
        // This compares two different constant strings, so it is always false and the lease
        // frequency is used.
        val exactInterval: Boolean = "normal64".equals("internalNormal64", ignoreCase = true)
        // Values under 15 are raised to 15; for example a frequency of 5 gives 15, and 60 gives
        // 60.
        return if (leaseCount < MIN_INTERVAL_IN_MINUTES) {
            MIN_INTERVAL_IN_MINUTES.toLong()
        } else {
            if (exactInterval) {
                MIN_INTERVAL_IN_MINUTES.toLong()
            } else {
                leaseCount.toLong()
            }
        }
    }

    /**
     * Schedule the worker at set initial interval
     *
     * @param storeId to fetch the lease properties
     */
    fun scheduleWorker(storeId: String) {
        // Request is set to run only when network is available
        val constraints: Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // send store id as input
        val data = Data.Builder().putString(DATA_KEY, storeId).build()

        // Interval in minutes, read from the store's lease properties each time the worker is
        // scheduled.
        val repeatInterval: Long = getRepeatInterval(storeId)
        AppLog.debug(tag, "scheduleCallHomeRequestWorker: Scheduling to run at $repeatInterval minutes")

        // Creating periodic work request
        val workRequest = PeriodicWorkRequest.Builder(
            LeaseCallHomeWorker::class.java,
            repeatInterval,
            TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .setInitialDelay(DEFAULT_INITIAL_DELAY, TimeUnit.MINUTES)
            .setInputData(data)
            .addTag(CALLHOME_TAG)
            .build()

        // Replacing any existing worker with the same name
        WorkManager
            .getInstance(CitrixApplication.getAppContext())
            .enqueueUniquePeriodicWork(
                workerName,
                ExistingPeriodicWorkPolicy.REPLACE,
                workRequest
            )
    }

    companion object {
        /**
         * Get the instance of LeaseCallHomeWorkerService
         */
        @JvmStatic
        fun getInstance(): LeaseCallHomeWorkerService = SingletonHolder.instance
    }

    private object SingletonHolder {
        val instance: LeaseCallHomeWorkerService = LeaseCallHomeWorkerService()
    }
}
