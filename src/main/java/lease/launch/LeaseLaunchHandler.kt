package lease.launch

import analytics.AppLaunchEvent
import analytics.CasEventHandler
import com.pelvaro.client.Receiver.presenters.BrowserPresenter
import com.pelvaro.client.Receiver.repository.stores.Resource
import com.pelvaro.client.Receiver.repository.stores.SfResource
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.shield.launch.LeaseLaunchErrorType
import com.pelvaro.client.Receiver.shield.utils.LeaseLaunchUtils
import com.pelvaro.client.Receiver.shield.utils.TelemetryLaunchUtils
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.common.uihdx.constants.Constants
import analytics.AnalyticsTracker

/**
 * @Title LeaseLaunchHandler
 * @Description Handle results for lease launch and telemetry launch
 *
 */
class LeaseLaunchHandler(private val resource: Resource, private val store: StoreFrontStore, private val callBackId: String) {
    /**
     * Turns CLM results into GA and CAS analytics and into view updates for the resource and store
     * it was built with.
     */
    private val logTag = "Shield:LeaseLaunchHandler"

    /**
     * Telemetry launch feature for Shield Cloud. Used to send GA event
     * for telemetry launch result.
     * @param launchResultLabel the telemetry launch result label
     * @param dimension the dimensions of this event
     */
    fun sendGaEvent(launchResultLabel: String, dimension: HashMap<String, String>) {
        AppLog.debug(logTag, "Send GA event for telemetry: $launchResultLabel, $dimension")
        val parameters = TelemetryLaunchUtils.extractTelemetryDimensions(dimension)
        // When extractTelemetryDimensions returns null, no GA event is sent at all.
        if (parameters != null) {
            // Send Telemetry Launch Event to GA.
            if (launchResultLabel.equals("succeeded", ignoreCase = true)) {
                AnalyticsTracker.getInstance()
                    .trackEvent("CL_Telemetry_Launch_Succeeded", parameters)
            } else {
                AnalyticsTracker.getInstance().trackEvent("CL_Telemetry_Launch_Failed", parameters)
            }
            AppLog.debug(logTag, "Send GA event for telemetry successfully.")
        }
    }

    /**
     * Telemetry launch feature for Shield Cloud. Used to send CAS event
     * for telemetry launch result.
     * @param launchResultLabel the telemetry launch result label
     * @param dimension the dimensions of this event
     */
    fun sendCasEvent(launchResultLabel: String, dimension: HashMap<String, String>) {
        AppLog.debug(logTag, "Send CAS event for telemetry: $launchResultLabel, $dimension")

        // transactionId is mandatory to create CAS event.
        if (!dimension.containsKey("transactionId")) {
            AppLog.error(logTag, "transactionId missed from the CLM ")
            return
        }

        val resourceName = resource.title

        // APPLICATION is tried first, then DESKTOP. When neither matches, sessionType is null.
        val type: Resource.ResourceType? = resolveResourceType(resource)

        val sessionType = type?.name

        val failureReason =
            if (dimension.containsKey("failureCode")) {
                dimension["failureCode"]
            } else null
        val casEvent = AppLaunchEvent(
            launchResultLabel, dimension["transactionId"]!!,
            resourceName, sessionType, failureReason
        )
        CasEventHandler.sendTelemetryLaunch(store.title, casEvent)

        AppLog.debug(logTag, "Send CAS event for telemetry successfully.")
    }

    /**
     * Reports a failed lease launch to GA and CAS, then either shows the lease launch error
     * or, when the resource's launch preference allows it, falls back to an ICA launch.
     *
     * @param errorCode error code of lease launch
     */
    fun handleLaunchError(presenter: BrowserPresenter, transactionId: String, errorCode: Int) {
        // Assumes resource is an SfResource with a primaryDocument. Otherwise the cast or !!
        // throws.
        AppLog.debug(logTag, "onError: $transactionId, $errorCode")

        // Trigger CL_Hdx_Session_Fail in GA.
        val sfResource = resource as SfResource

        val eventParams = HashMap<String, String>(5)
        var launchPreference = sfResource.primaryDocument!!.launchPreference
        // An origin preference, when set, takes precedence in the GA report. The fallback decision
        // below still reads the current preference.
        if (sfResource.originLaunchPreference != null) {
            launchPreference = sfResource.originLaunchPreference!!
        }

        val sessionType: Resource.ResourceType? = resolveResourceType(resource)

        eventParams["Launch_Preference"] = launchPreference
        eventParams["Cloud_Offline"] = store.isBypassCache.toString()
        eventParams["transactionId"] = transactionId
        // A null type is reported as the string "null".
        eventParams["Session_Type"] = sessionType.toString()
        eventParams["Failure_Reason"] = errorCode.toString()
        AnalyticsTracker.getInstance().trackEvent("CL_Hdx_Session_Fail", eventParams)

        CasEventHandler.sendPostLaunch(
            store.title, Constants.CasEvents.SESSION_MANAGER_LEASE_RESOLUTION,
            "Error", "SessionManager.LeaseResolution.Failed",
            "Unable to attempt lease launch."
        )

        // Only "LeaseFallbackToIca" retries through ICA. Every other preference resets the
        // preference and shows the mapped error.
        if (sfResource.primaryDocument!!.launchPreference != "LeaseFallbackToIca") {
            AppLog.error(logTag, "Show lease launch error dialog for transactionId $transactionId")
            LeaseLaunchUtils.resetLaunchPreference(sfResource)
            val type = LeaseLaunchErrorType.fromCode(errorCode)
            presenter.getView().updateLaunchState(callBackId, false)
            presenter.getView().notifyLaunchFailure(transactionId, type.code, true)
        } else {
            // Fall back to ICA launch directly here
            LeaseLaunchUtils.setLaunchPreference(sfResource, "IcaOnly")
            val fallbackParams = LeaseLaunchUtils.buildLeaseFallbackParams(store, sfResource)
            AppLog.error(logTag, "Fall back correlationId $transactionId to ICA launch with $fallbackParams")
            presenter.launchResource(fallbackParams, callBackId, true)
        }
    }

    /**
     * Returns APPLICATION, DESKTOP or null, checked in that order.
     */
    private fun resolveResourceType(resource: Resource): Resource.ResourceType? {
        var type: Resource.ResourceType?
        type = Resource.ResourceType.APPLICATION
        if (!resource.matchesType(type)) {
            type = Resource.ResourceType.DESKTOP
            if (!resource.matchesType(type)) {
                type = null
            }
        }
        return type
    }

    /**
     * Send Post Launch event.
     * @param type the Type of post launch event.
     * @param code the Code of event triggered by component.
     * @param message the error message description of the event
     */
    fun sendClxmtpEvent(type: String, code: String, message: String) {
        CasEventHandler.sendPostLaunch(
            store.title,
            Constants.CasEvents.SESSION_MANAGER_CLXMTP, type, code, message
        )
    }

    /**
     * Build LeaseLaunchInfo and pass it to the view
     */
    fun handleLaunchSuccess(
        presenter: BrowserPresenter,
        transactionId: String,
        icaFile: String,
        endpointPublicKey: String,
        gctString: String?,
        connLeaseLaunchStartTime: Long,
        clxmtpTime: Long,
        connectionType: String,
        resolutionType: String,
        launchType: String,
        vsr: String
    ) {
        val sfResource = resource as SfResource
        // Resets first, so the preference recorded in LeaseLaunchInfo below is the one after the
        // reset.
        LeaseLaunchUtils.resetLaunchPreference(sfResource)

        val resourceType: Resource.ResourceType? = resolveResourceType(resource)

        // An unmatched resource type is stored as the string "null".
        val leaseLaunchInfo = LeaseLaunchInfo(
            transactionId, endpointPublicKey, gctString,
            sfResource.primaryDocument!!.launchPreference, store.isBypassCache, store.customerId,
            connLeaseLaunchStartTime, clxmtpTime, resourceType.toString(), connectionType, resolutionType,
            launchType, vsr
        )

        AppLog.debug(logTag, "onSuccess: $transactionId, resourceType: $resourceType")

        CasEventHandler.sendPostLaunch(
            store.title, Constants.CasEvents.SESSION_MANAGER_LEASE_RESOLUTION,
            "End", "SessionManager.LeaseResolution.Success",
            "Successfully resolved lease resource -- will attempt launch."
        )

        presenter.getView().launchLease(callBackId, icaFile, leaseLaunchInfo, resourceType)
    }
}
