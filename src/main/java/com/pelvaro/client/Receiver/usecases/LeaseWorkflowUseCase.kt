/*
 * Runs the lease workflow for one store as a chain of checks and steps. Each failing step reports
 * an ErrorResponse2 through useCaseCallback and ends the run. Endpoints are read per store from
 * storage and saved through the endpoints handler. Then the lease properties are fetched and
 * stored, the properties worker is scheduled, call home is posted, the call-home worker is
 * scheduled and the sync is run. store.isCasValid marks a completed run: once it is set, later
 * runs only re-store the endpoints, rerun the sync and report success. Any Exception is turned
 * into an unexpected-failure error.
 */
package com.pelvaro.client.Receiver.usecases

import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.contracts.PreferencesContract
import com.pelvaro.client.Receiver.injection.DependencyFactory
import com.pelvaro.client.Receiver.injection.ReceiverModule
import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.util.AppLog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.featureflag.FeatureFlags
import lease.LeaseSyncManager
import sentinels.SentinelTokens
import app.storeflow.ErrorResponse2
import app.storeflow.LeaseInitRequest

/**
 * A use case to execute the lease workflow.
 *
 * This class includes the logic for storing endpoints, handling lease properties, and
 * scheduling workers in the lease workflow.
 */
class LeaseWorkflowUseCase: UseCase<LeaseInitRequest, ErrorResponse2>() {
    private val TAG = "Shield:LeaseWorkflow"

    /**
     * All collaborators are fetched once, when the use case is constructed, from DependencyFactory
     * or ServiceLocator, and every executeUseCase call on this instance reuses them.
     */
    private val serviceEndpointsHandler = DependencyFactory.createEndpointsHandler()
    private val propertiesHandler = DependencyFactory.createPropertiesHandler()
    private val leaseWorkerScheduler = ServiceLocator.getShieldInitHelper()
    /**
     * endpointResolver is the storage instance. The four build*Url helpers only read a keyed value
     * from it for a store id, and executeUseCase treats a null result from any of them as a
     * missing endpoint.
     */
    private val endpointResolver = DependencyFactory.getStorageInstance()

    private val callHomeService = DependencyFactory.createCallHomeService()
    private val leasePropertiesUtils = ServiceLocator.getLeasePropertiesUtils()

    private val callHomeScheduler = ServiceLocator.getShieldInit()
    private val accountDocumentRefreshService = ServiceLocator.getAccountDocumentRefreshService()
    private val leaseStateManager = ServiceLocator.getShieldUtilsHelper()

    /**
     * Returns the Call Home Service endpoint
     */
    private fun buildCallHomeUrl(storeId: String): String? {
        return endpointResolver.getValue(storeId, "CallHome")
    }

    /**
     * Returns the lease Service endpoint
     */
    private fun buildLeaseServiceUrl(storeId: String): String? {
        return endpointResolver.getValue(storeId, "leaseService")
    }

    /**
     * Returns the lease Sync Service endpoint
     */
    private fun buildLeaseSyncUrl(storeId: String): String? {
        return endpointResolver.getValue(
            storeId,
            "leaseSyncService"
        )
    }

    /**
     * Returns the lease Properties endpoint
     */
    private fun buildPropertiesUrl(storeId: String): String? {
        return endpointResolver.getValue(storeId, "Properties")
    }


    /**
     * Executes the lease workflow use case.
     *
     * This method stores the Lease service and lease sync service endpoints, handles lease properties,
     * and schedules workers.
     */
    override fun executeUseCase() {
        // The whole run, including every handler call below, holds the monitor of the shared
        // SentinelTokens.tokenD object. Other code that locks the same object waits until this run
        // returns or throws.
        synchronized(SentinelTokens.tokenD) {
            try {
                val store = request.store
                //Checks for Shield Main Feature Flag
                if (!FeatureFlags
                        .getInstance()
                        .isEnabled(R.string.KVLR_839_Shield, store.storeId)
                ) {
                    //Stop Shield Workflow
                    leaseStateManager.stopLeaseWorkflow(store.storeId)
                    // A disabled flag stops the store's lease workflow and reports
                    // LEASE_WORKFLOW_DISABLED with no ErrorType, rather than
                    // LEASE_WORKFLOW_FAILED.
                    AppLog.error(TAG, "Shield Feature flag is disabled. Exiting Workflow!")
                    useCaseCallback.onError(
                        ErrorResponse2(ResponseType.LEASE_WORKFLOW_DISABLED, null)
                    )
                    // Each early return keeps later steps from running after onError has been
                    // called; without it, the callback could also receive onSuccess.
                    return
                }

                //Refreshes Account Document
                if (!accountDocumentRefreshService.refreshAccountDocument(store)) {
                    // A failed refresh reports FAILED but, unlike the disabled cases, does not
                    // call stopLeaseWorkflow.
                    AppLog.error(TAG, "Refresh account service failed. Exiting Workflow!")
                    useCaseCallback.onError(
                        ErrorResponse2(
                            ResponseType.LEASE_WORKFLOW_FAILED,
                            ErrorType.ERROR_LEASE_WORKFLOW_REFRESH_ACCOUNT_DOCUMENT_FAILED
                        )
                    )
                    return
                }

                //Validates advanced workspace resiliency flag
                if (!store.isRefreshing) {
                    //Stop Shield Workflow
                    AppLog.error(TAG, "Advanced workspace resiliency disabled. Exiting Shield Workflow")
                    // A false isRefreshing is handled like a disabled feature flag: the store's
                    // lease workflow is stopped and LEASE_WORKFLOW_DISABLED is reported.
                    leaseStateManager.stopLeaseWorkflow(store.storeId)
                    useCaseCallback.onError(
                        ErrorResponse2(
                            ResponseType.LEASE_WORKFLOW_DISABLED,
                            null
                        )
                    )
                    return
                }

                //Parse lease Service endpoint and lease Sync Service Endpoint
                val storeId = store.storeId
                // Both lease URLs are resolved before either one is stored. If either is missing,
                // this run stores neither endpoint.
                val leaseServiceUrl = buildLeaseServiceUrl(storeId)
                val leaseServiceSyncUrl = buildLeaseSyncUrl(storeId)
                if (leaseServiceUrl == null || leaseServiceSyncUrl == null) {
                    AppLog.error(TAG, "Lease service endpoint or lease sync service endpoint is missing.")
                    useCaseCallback.onError(
                        ErrorResponse2(
                            ResponseType.LEASE_WORKFLOW_FAILED,
                            ErrorType.ERROR_LEASE_SERVER_URL_MISSING
                        )
                    )
                    return
                }

                //Store lease Service endpoint
                if (!serviceEndpointsHandler.storeEndpoints(store, "leaseService", leaseServiceUrl)) {
                    AppLog.error(TAG, "Store endpoints belong to lease server failed.")
                    useCaseCallback.onError(
                        ErrorResponse2(
                            ResponseType.LEASE_WORKFLOW_FAILED,
                            ErrorType.ERROR_LEASE_SERVER_ENDPOINTS_STORE_FAILED
                        )
                    )
                    return
                }

                //Store lease Sync Service endpoint
                if (!serviceEndpointsHandler.storeEndpoints(
                        store,
                        "leaseSyncService",
                        leaseServiceSyncUrl
                    )
                ) {
                    AppLog.error(TAG, "Store endpoints belong to lease sync server failed.")
                    useCaseCallback.onError(
                        ErrorResponse2(
                            ResponseType.LEASE_WORKFLOW_FAILED,
                            ErrorType.ERROR_LEASE_SYNC_SERVER_ENDPOINTS_STORE_FAILED
                        )
                    )
                    return
                }

                //Check if the lease workflow already ran to re-run CLSync job
                if (store.isCasValid) {
                    //Re-Run CLSYNC Job
                    AppLog.debug(TAG, "Re-running CLSync Job")
                    // Example: after a first run has reached the end, isCasValid is true. A later
                    // run then re-stores both lease endpoints, runs the sync once and reports
                    // success. It does not refetch properties, post call home or schedule workers.
                    LeaseSyncManager.runSync(store.storeId)
                    AppLog.debug(
                        TAG,
                        "Lease workflow already run in next store launch. Lease workflow runs successfully."
                    )
                    useCaseCallback.onSuccess(
                        ErrorResponse2(ResponseType.LEASE_WORKFLOW_SUCCESS, null)
                    )
                    return
                }

                //Parse lease Properties endpoint
                val propertiesUrl = buildPropertiesUrl(store.storeId)
                // The properties URL is needed only on a full run, so it is looked up after the
                // isCasValid shortcut.
                if (propertiesUrl == null) {
                    AppLog.error(TAG, "Lease properties endpoint is missing.")
                    useCaseCallback.onError(
                        ErrorResponse2(
                            ResponseType.LEASE_WORKFLOW_FAILED,
                            ErrorType.ERROR_LEASE_PROPERTIES_URL_MISSING
                        )
                    )
                    return
                }

                //Fetch and Store lease Properties
                if (!propertiesHandler.storeLeaseProperties(store, propertiesUrl, true)) {
                    AppLog.error(TAG, "Store lease properties failed.")
                    useCaseCallback.onError(
                        ErrorResponse2(
                            ResponseType.LEASE_WORKFLOW_FAILED,
                            ErrorType.ERROR_LEASE_PROPERTIES_STORE_FAILED
                        )
                    )
                    return
                }

                //Schedule lease properties worker
                AppLog.debug(TAG, "Start periodic lease properties worker.")
                // The properties worker is scheduled before the bypass check below, so it stays
                // scheduled even when the run then ends as DISABLED.
                leaseWorkerScheduler.schedule(store.storeId)

                //Lease workflow is canceled if resource leasing is disabled
                if (!leasePropertiesUtils.isAlwaysBypassAuthForCachedResources(store.storeId)) {
                    // The run goes on to call home only if isAlwaysBypassAuthForCachedResources
                    // returns true. False ends the run as DISABLED, and, unlike the earlier
                    // DISABLED cases, stopLeaseWorkflow is not called.
                    AppLog.error(TAG, "Lease workflow canceled as resource leasing is not enabled.")
                    useCaseCallback.onError(
                        ErrorResponse2(ResponseType.LEASE_WORKFLOW_DISABLED, null)
                    )
                    return
                }

                //Parse Call Home endpoint
                val callHomeUrl = buildCallHomeUrl(store.storeId)
                if (callHomeUrl == null) {
                    AppLog.error(TAG, "Call home endpoint is missing")
                    useCaseCallback.onError(
                        ErrorResponse2(
                            ResponseType.LEASE_WORKFLOW_FAILED,
                            ErrorType.ERROR_LEASE_CALL_HOME_URL_MISSING
                        )
                    )
                    return
                }

                //Post call home request
                if (!callHomeService.postCallHome(store, callHomeUrl, true)) {
                    AppLog.error(TAG, "Post call home request failed.")
                    useCaseCallback.onError(
                        ErrorResponse2(
                            ResponseType.LEASE_WORKFLOW_FAILED,
                            ErrorType.ERROR_LEASE_CALL_HOME_POST_FAILED
                        )
                    )
                    return
                }

                //Start Call Home Job
                AppLog.debug(TAG, "Start periodic lease call home request worker.")
                // This method schedules the periodic call-home worker only after postCallHome has
                // succeeded.
                callHomeScheduler.scheduleWorker(store.storeId)

                //Start CLSYNC Job
                LeaseSyncManager.runSync(store.storeId)
                AppLog.debug(TAG, "Lease workflow runs successfully.")
                // isCasValid is set only after every step above has succeeded, just before
                // onSuccess. Setting it earlier would let a partly failed run take the shortcut on
                // the next run.
                store.isCasValid = true
                useCaseCallback.onSuccess(ErrorResponse2(ResponseType.LEASE_WORKFLOW_SUCCESS, null))
            } catch (ex: Exception) {
                // The integer UsageStats setting decides where a caught exception is reported. The
                // value 1 sends the exception and its message to Firebase Crashlytics; any other
                // value only writes an error log.
                val crashReportingEnabled = ReceiverModule.createPreferencesPresenter().getIntSetting(
                        PreferencesContract.SettingType.UsageStats
                    )

                if (1 == crashReportingEnabled) {
                    val firebaseCrashlytics :FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
                    firebaseCrashlytics.recordException(ex)
                    firebaseCrashlytics.log("Lease workflow runs failed: " + ex.message)
                } else {
                    AppLog.error(TAG, "Lease workflow runs failed: " + ex.message)
                }

                // Whichever reporting path ran, the caller then gets LEASE_WORKFLOW_FAILED with
                // ERROR_LEASE_WORK_FAILED_UNEXPECTED.
                useCaseCallback.onError(
                    ErrorResponse2(
                        ResponseType.LEASE_WORKFLOW_FAILED,
                        ErrorType.ERROR_LEASE_WORK_FAILED_UNEXPECTED
                    )
                )
            }
        }
    }
}
