/*
 * Runs as a background coroutine job that gets a store id from its input data, looks up that store
 * and builds an MDM SDK client against the store's host name. It then fetches the user's enrolment
 * profile. makeApiCall copies two flags from the profile into SecurePrefs and turns the SDK result
 * into the job's success or failure. These are the same keys MDMHelper writes and checks when a
 * store goes online.
 */
package com.pelvaro.client.Receiver.mdm

import android.content.Context
import android.text.TextUtils
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelvaro.client.Receiver.injection.DependencyFactory
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.client.Receiver.util.SecurePrefs
import com.pelvaro.mdm.api.ApiResultFor
import com.pelvaro.mdm.api.MdmSdk
import com.pelvaro.mdm.api.MdmSdkFactory
import com.pelvaro.mdm.api.enums.EnrollmentMode

class EnrolmentProfileSyncWorker(val appContext: Context,workerParams: WorkerParameters) :
    CoroutineWorker(appContext,workerParams) {

    override suspend fun doWork(): Result {

        // The id is put in by MDMHelper.enqueueSyncWork under the same "storeId" key, so the two
        // key strings must stay identical.
        val storeId = inputData.getString("storeId")
        val storeDataAccess = DependencyFactory.createStoreRepository()
        val storeInput = storeDataAccess.getStoreInput(storeId!!)


        if(storeInput == null){
            return Result.failure()
        }


        // The storeName of this store is the host passed to AndroidUtil.toUrl when the SDK is
        // built below.
        val appController = storeInput.store as StoreFrontStore
        val am = AmHttpExecutor(appController)
        // Without an XMS host name (the store's storeName) there is no endpoint to query, so the run fails.
        if (!TextUtils.isEmpty(appController.storeName)) {
            val mdmSdk = MdmSdkFactory().createMdmSdk(appContext, AndroidUtil.toUrl(appController.storeName), am, MdmLogger)
            return makeApiCall(mdmSdk)
        }
        return Result.failure()
    }

    companion object {
        /**
         * Lives in the companion so it can be run with any MdmSdk instance. enrolmentProfileStatus
         * takes enforceWorkspaceApp. isWorkProfileAllowed is true only when managementType
         * contains WORK_PROFILE. A Failure returns failure without touching SecurePrefs, so the
         * last values written stay in place.
         */
        suspend fun makeApiCall(sdk: MdmSdk): Result {
            /** get enroll profile details for user */
            return when (val arf = sdk.getEnrollmentProfileForUser()) {
                is ApiResultFor.Success -> {
                    AppLog.debug("EnrolmentProfileSyncWorker", "getEnrollmentProfileForUser() success")
                    SecurePrefs.getInstance().putBoolean("enrolmentProfileStatus", arf.value.androidEnrollmentType.enforceWorkspaceApp)
                    SecurePrefs.getInstance().putBoolean("isWorkProfileAllowed", arf.value.androidEnrollmentType.managementType.contains(EnrollmentMode.WORK_PROFILE))
                    Result.success()
                }
                is ApiResultFor.Failure -> {
                    AppLog.debug("EnrolmentProfileSyncWorker", "getEnrollmentProfileForUser() failed")
                    Result.failure()
                }
            }
        }
    }
}
