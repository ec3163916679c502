/*
 * Fetches the user's enrolment profile from the MDM SDK when a store goes online, caches two flags
 * from it in secure preferences and schedules a daily re-sync. setEnrollmentProfileForUser only
 * fetches when the device is in personal profile mode, no enrolment status is cached, an app
 * controller exists and the presenter can go forward. On success it stores the flags, applies
 * enforcement and enqueues the periodic worker. clearCache removes those same two keys and cancels
 * work by the same tag, so the next go-online fetches again. Both branches end by notifying the
 * JavaScript callback.
 */
package com.pelvaro.client.Receiver.mdm

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.injection.UseCaseFactory
import com.pelvaro.client.Receiver.contracts.StoreBrowserPresenter
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.JavaScriptService
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.client.Receiver.util.EnforcementUtils
import com.pelvaro.client.Receiver.util.SecurePrefs
import com.pelvaro.mdm.api.ApiResultFor
import com.pelvaro.mdm.api.enums.AndroidEnterpriseProfileMode
import com.pelvaro.mdm.api.enums.EnrollmentMode
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object MDMHelper {

    /**
     * This method schedules periodic work that fetches the EP properties
     */
    private fun enqueueSyncWork(storeId: String) {

        // The sync only runs while the device has a network connection.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Passes the current store id to the worker under the key "storeId".
        val inputData = Data.Builder()
            .putString("storeId",storeId)
            .build()

        val workRequest = PeriodicWorkRequest.Builder(
            EnrolmentProfileSyncWorker::class.java,
            24L, TimeUnit.HOURS)
            .setConstraints(constraints)
            // the first fetch has already happened, so wait one full interval
            .setInitialDelay(24L, TimeUnit.HOURS)
            .setInputData(inputData)
            .addTag("EP_SYNC_TAG").build()
        // Enqueuing under a unique name with REPLACE swaps out any existing periodic request, so
        // repeated successful fetches leave one scheduled sync, not several. The tag is the one
        // clearCache cancels by.
        WorkManager.getInstance(CitrixApplication.getAppContext()).enqueueUniquePeriodicWork(
            "EP_SYNC_TAG",
            ExistingPeriodicWorkPolicy.REPLACE, workRequest
        )
    }

    /**
     * This method clears the data cached in Secure Prefs and cancels the running sync works
     */
    @JvmStatic
    fun clearCache() {
        AppLog.debug("MDMHelper", "Clearing MWE Cache..")
        // Removing the status key makes isEnforceWorkspaceAppCached return false, which lets the
        // next setEnrollmentProfileForUser call fetch the profile again.
        SecurePrefs.getInstance().remove("isWorkProfileAllowed");
        SecurePrefs.getInstance().remove("enrolmentProfileStatus");
        WorkManager.getInstance(CitrixApplication.getApplication()).cancelAllWorkByTag("EP_SYNC_TAG");
    }

    /**
     * This method checks whether the enrolment status is present in cache
     */
    private fun isEnforceWorkspaceAppCached(mPresenter: StoreBrowserPresenter): Boolean {
        // Reads the same preferences that setEnrollmentProfileForUser writes to, via the
        // presenter's download manager.
        val preferenceHelper: SecurePrefs = mPresenter.downloadManager.preferenceHelper
        AppLog.debug(
            "MDMHelper",
            "EP Status from cache:" + preferenceHelper.contains("enrolmentProfileStatus")
        )
        AppLog.debug(
            "MDMHelper",
            "EP value from cache:" + preferenceHelper.getBoolean(
                "enrolmentProfileStatus",
                false
            )
        )

        /**Report whether EP status is present in cache*/
        return preferenceHelper.contains("enrolmentProfileStatus");
    }

    /**
     * This method checks if device is personal mode or corporate mode
     */
    private fun isPersonalProfileMode(usecaseFactory: UseCaseFactory): Boolean {
        // Any mode other than PERSONAL counts as not personal, so the profile is not fetched for
        // it.
        return usecaseFactory.enterpriseProfileMode == AndroidEnterpriseProfileMode.PERSONAL
    }

    @JvmStatic
    fun setEnrollmentProfileForUser(
        mJsService: JavaScriptService,
        callbackId: String,
        goOnlineResult: String,
        mPresenter: StoreBrowserPresenter
    ) {
        val mdmHelper = MDMHelper //singleton
        // The checks short-circuit left to right. The appController null check must come before
        // the coroutine, which dereferences it without checking.
        if (mdmHelper.isPersonalProfileMode(mPresenter.downloadManager) &&
            !mdmHelper.isEnforceWorkspaceAppCached(mPresenter) &&
            mPresenter.appController != null && mPresenter.canGoForward()
        ) {
            // Runs in GlobalScope on the main dispatcher, so this method returns at once and the
            // callback is delivered later, independent of the presenter's lifecycle.
            GlobalScope.launch(Dispatchers.Main) {
                AppLog.debug("MDMHelper", "Fetching enrolment profile for usr...")
                /**fetch enrollment profile for user*/
                when (val arf = mPresenter.appController.mdmSdk.getEnrollmentProfileForUser()) {
                    is ApiResultFor.Success -> {
                        AppLog.debug(
                            "MDMHelper",
                            "getEnrollmentProfileForUsr() success with value:" + arf.value.androidEnrollmentType.enforceWorkspaceApp
                        )
                        // Example: a profile with enforceWorkspaceApp false still stores the key
                        // with false. Later calls then skip the fetch, because the cache check
                        // tests only that the key is present, not its value.
                        mPresenter.downloadManager.preferenceHelper.putBoolean("enrolmentProfileStatus", arf.value.androidEnrollmentType.enforceWorkspaceApp)
                        // True only when the profile's management types include WORK_PROFILE.
                        mPresenter.downloadManager.preferenceHelper.putBoolean("isWorkProfileAllowed", arf.value.androidEnrollmentType.managementType.contains(EnrollmentMode.WORK_PROFILE))
                        EnforcementUtils.applyEnforcement(arf.value.androidEnrollmentType.enforceWorkspaceApp)
                        // The re-sync is scheduled only after a successful fetch. A failure caches
                        // nothing, so the next go-online attempts the fetch again.
                        mdmHelper.enqueueSyncWork(mPresenter.currentStoreID)
                    }
                    is ApiResultFor.Failure -> {
                        AppLog.debug("MDMHelper", "getEnrollmentProfileForUsr() failed")
                    }
                }
                // Sent after the fetch completes, whether it succeeded or failed, so the page
                // learns the go-online result only once the profile handling is done.
                mJsService.notifyGoOnline(callbackId, goOnlineResult)
            }
        } else {
            // When no fetch is needed, the go-online result is passed straight back.
            mJsService.notifyGoOnline(callbackId, goOnlineResult)
        }
    }
}
