/*
 * Schedules and runs a one-off background job that loads a store's auth token data and stores it
 * as the primary token for that store's address. scheduleJob puts the store id into the job
 * extras, and the system later calls onStartJob, which reads the id back and runs saveToken on an
 * RxJava IO thread. Whether that Completable completes or fails decides the jobFinished call:
 * success ends the job, and failure asks for a retry.
 */
package com.pelvaro.client.Receiver.repository.storage

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import io.reactivex.CompletableEmitter
import io.reactivex.Completable
import com.pelvaro.client.Receiver.injection.DependencyFactory
import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils
import com.pelvaro.client.Receiver.repository.authMan.AuthManService
import com.pelvaro.client.Receiver.util.AppLog
import io.reactivex.observers.DisposableCompletableObserver
import io.reactivex.schedulers.Schedulers

class AMLSSOTokenService : JobService() {
    companion object Scheduler {
        /**
         * Resolved once, when the companion is first used; both the job component and the system
         * JobScheduler are looked up through this context.
         */
        private val appContext: Context = CitrixApplication.getApplication()

        fun scheduleJob(storeId: String) {
            if (!AuthManUtils.isAmlEnabledForStore(storeId)) {
                AppLog.info("SSOService", "!@ AML not supported for store...")
                return
            }

            val bundle = PersistableBundle()
            bundle.putString("storeId", storeId)

            val name = ComponentName(appContext, AMLSSOTokenService::class.java)
            // The job id is fixed at 1, so scheduling again, even for another store, replaces any
            // pending job with that id instead of queueing a second one.
            val builder = JobInfo.Builder(1, name)
            builder.apply {
                // A failed run is retried after at least 30 s, because onError in saveTokenAsync
                // asks for a reschedule.
                setBackoffCriteria(30000L, 0)
                setExtras(bundle)
                setOverrideDeadline(0L)
                setMinimumLatency(3000L)
            }
            val jobScheduler = appContext.getSystemService("jobscheduler") as JobScheduler
            val result = jobScheduler.schedule(builder.build())
            AppLog.info("SSOService", "!@ scheduled service ? $result")
        }

        // Loads the token data of the store and stores it as the primary token for the store address.
        private fun saveToken(storeId: String, it: CompletableEmitter) {
            val storeRepository = DependencyFactory.createStoreRepository()
            val storeInput = storeRepository.getStoreInput(storeId)

            val authManService: AuthManService = ServiceLocator.getAuthRepository()
            val amLoginOptions = AMParams.AMLoginOptions()
            amLoginOptions.setStoreId(storeId)
            val tokenData = authManService.loadTokenData(storeId)

            if (tokenData == null) {
                it.onError(Exception("No data"))
                return
            }

            val storeAddress = storeInput?.store?.address
            AppLog.debug("SSOService", "!@ storeAddress $storeAddress")

            // If the store has no saved input or address, !! throws here; Completable.create
            // routes that exception to onError, so the job is rescheduled just as it is for
            // missing token data.
            PrimaryTokenDataSource().addPrimaryTokenForStore(storeAddress!!, tokenData)

            it.onComplete()
        }
    }

    /**
     * Returning true tells the system that work continues on another thread and that jobFinished
     * will be called; with no store id in the extras there is nothing to do, so false ends the job
     * at once.
     */
    override fun onStartJob(jobParameters: JobParameters?): Boolean {
        val bundle = jobParameters?.extras
        val storeId = bundle?.getString("storeId")
        if (storeId != null) {
            saveTokenAsync(jobParameters, storeId)
            return true
        }

        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // True asks the system to reschedule the job if it is stopped before jobFinished is
        // called.
        return true
    }

    private fun saveTokenAsync(jobParameters: JobParameters?, storeId: String) {
        Completable.create { saveToken(storeId, it) }
            .subscribeOn(Schedulers.io())
            .subscribe(object : DisposableCompletableObserver() {
                override fun onError(e: Throwable) {
                    AppLog.error("SSOService", "!@ data save failed... $e")
                    jobFinished(jobParameters, true)
                }

                override fun onComplete() {
                    AppLog.info("SSOService", "!@ data save complete...")
                    jobFinished(jobParameters, false)
                }
            })
    }
}
