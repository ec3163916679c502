/*
 * Routes each message from the CLM service, by its message code, to a call on the owning
 * CLMClient's leaseLaunchHandler, running on the supplied Looper. For launch failure and launch
 * success messages, each field is checked in turn, and a missing required field stops processing
 * and reports a parameter-missing launch error. GA and CAS event messages are forwarded only when
 * the client is in telemetry launch mode; CLXMTP events are forwarded in either mode. Most
 * branches unbind the service before handing off, so one terminal message ends the client's
 * binding; the CLXMTP branch leaves the binding in place.
 */
package lease.launch

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import com.pelvaro.client.Receiver.shield.launch.CLMClient
import com.pelvaro.client.Receiver.shield.launch.LeaseLaunchErrorType
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.clmsdk.CLMService

/**
 * @Title CLMClientHandler
 * @Description Handler between Client and CLMService
 *
 */
class CLMClientHandler(looper: Looper, private val clmClient: CLMClient) : Handler(looper) {
    private val logTag = "Shield:CLMClientHandler"
    /**
     * Reported as the transaction id when the real one cannot be read, either because the message
     * lacks it or because the message code is unrecognized.
     */
    private val transactionIdMissedTag = "TransactionIDMissed"

    /**
     * Logs the absent key, unbinds, then raises a launch error that always carries the
     * parameter-missing code; every missing-field path shares this and differs only in the
     * transaction id passed.
     */
    private fun reportMissingParameter(transactionId: String, parameterName: String) {
        AppLog.error(logTag, "$parameterName is null from CLM Service")
        clmClient.unbindService()
        clmClient.leaseLaunchHandler.handleLaunchError(
            clmClient.presenter,
            transactionId,
            LeaseLaunchErrorType.CLMSERVICE_ERROR_PARAMETER_MISSED_FROM_MSG.code
        )
    }

    override fun handleMessage(msg: Message) {
        if (msg.what == CLMService.MessageCodes.CL_LAUNCH_FAIL.code) {
            // Get transactionId first
            val transactionId = msg.data.getString(CLMService.KEYS.CL_TRANSACTIONID.key) ?: run {
                // No transaction id was sent, so the placeholder tag stands in for it in the error
                // report.
                reportMissingParameter(transactionIdMissedTag, CLMService.KEYS.CL_TRANSACTIONID.key)
                return
            }

            // Bundle.getInt returns 0 for an absent key, so a 0 here cannot be told apart from a
            // missing code and is handled as missing below.
            val errorCode = msg.data.getInt(CLMService.KEYS.CL_ERROR_CODE.key)

            // errorCode == 0, means error code is missed from error response.
            if (errorCode == 0) {
                AppLog.error(logTag, "Error code missed from error response.")
                reportMissingParameter(transactionId, CLMService.KEYS.CL_ERROR_CODE.key)
                return
            }

            AppLog.debug(
                logTag,
                "on error with transactionId: $transactionId and telemetryLaunch is ${clmClient.isTelemetryLaunch}"
            )

            // In telemetry mode the service is unbound but no launch error is raised; telemetry
            // outcomes are forwarded only through the GA and CAS event branch.
            clmClient.unbindService()
            if (!clmClient.isTelemetryLaunch) {
                clmClient.leaseLaunchHandler.handleLaunchError(clmClient.presenter, transactionId, errorCode)
            }
        } else if (msg.what == CLMService.MessageCodes.CL_LAUNCH_SUCCESS.code) {
            // A success message is not accepted in telemetry mode: the service is unbound and
            // neither success nor error is reported.
            if (clmClient.isTelemetryLaunch) {
                AppLog.error(logTag, "Launch Success message code send from telemetry launch")
                clmClient.unbindService()
                return
            }

            val transactionId = msg.data.getString(CLMService.KEYS.CL_TRANSACTIONID.key) ?: run {
                reportMissingParameter(transactionIdMissedTag, CLMService.KEYS.CL_TRANSACTIONID.key)
                return
            }

            val icaFile = msg.data.getString(CLMService.KEYS.CL_ICA_FILE_CONTENTS.key) ?: run {
                reportMissingParameter(transactionId, CLMService.KEYS.CL_ICA_FILE_CONTENTS.key)
                return
            }
            // Nullable at this point because the token is required only for gateway launches,
            // which is checked further down.
            val gateConnectionTokenBytes: ByteArray? = msg.data.getByteArray(CLMService.KEYS.CL_GCT_TOKEN.key)
            val connectionType = msg.data.getString(CLMService.KEYS.CL_CONNECTION_TYPE.key) ?: run {
                reportMissingParameter(transactionId, CLMService.KEYS.CL_CONNECTION_TYPE.key)
                return
            }
            val resolutionType = msg.data.getString(CLMService.KEYS.CL_RESOLUTION_TYPE.key) ?: run {
                reportMissingParameter(transactionId, CLMService.KEYS.CL_RESOLUTION_TYPE.key)
                return
            }
            val launchType = msg.data.getString(CLMService.KEYS.CL_LAUNCH_TYPE.key) ?: run {
                reportMissingParameter(transactionId, CLMService.KEYS.CL_LAUNCH_TYPE.key)
                return
            }
            val endpointPublicKey = msg.data.getString(CLMService.KEYS.CL_ENDPOINT_PUB_KEY_CONTENTS.key) ?: run {
                reportMissingParameter(transactionId, CLMService.KEYS.CL_ENDPOINT_PUB_KEY_CONTENTS.key)
                return
            }

            val vsr = msg.data.getString(CLMService.KEYS.CL_VSR_STATUS.key) ?: run {
                reportMissingParameter(transactionId, CLMService.KEYS.CL_VSR_STATUS.key)
                return
            }

            // Bundle.getLong returns 0 for an absent key, so missing timestamps pass through as 0
            // instead of failing validation.
            val connLeaseLaunchStartTime = msg.data.getLong(CLMService.KEYS.CL_LAUNCH_START_TIME.key)

            val clxmtpTime = msg.data.getLong(CLMService.KEYS.CL_CLXMTP_TIME.key)

            // Stays null for any launch type other than "Gateway", so handleLaunchSuccess receives
            // a null token; for "GATEWAY" (the match ignores case) the bytes must be present and
            // are sent on as a Base64 string.
            var gateConnectionToken: String? = null
            if (launchType.equals("Gateway", ignoreCase = true)) {
                if (gateConnectionTokenBytes == null) {
                    AppLog.error(logTag, "For gateway launch, gatewayConnectionToken can not be null.")
                    reportMissingParameter(transactionId, CLMService.KEYS.CL_GCT_TOKEN.key)
                    return
                }
                AppLog.debug(logTag, "For gateway launch: $launchType, get gct String.")

                gateConnectionToken = Base64.encodeToString(gateConnectionTokenBytes, Base64.DEFAULT)
            }
            AppLog.debug(
                logTag,
                "on success with transactionId: $transactionId and telemetryLaunch is ${clmClient.isTelemetryLaunch}"
            )

            // Reached only after every field has passed validation; each earlier return has
            // already unbound through reportMissingParameter.
            clmClient.unbindService()

            clmClient.leaseLaunchHandler.handleLaunchSuccess(
                clmClient.presenter, transactionId, icaFile, endpointPublicKey, gateConnectionToken,
                connLeaseLaunchStartTime, clxmtpTime, connectionType, resolutionType, launchType, vsr
            )
        } else if (msg.what == CLMService.MessageCodes.CL_LAUNCH_GA_EVENT.code ||
            msg.what == CLMService.MessageCodes.CL_LAUNCH_CAS_EVENT.code
        ) {
            // We use this event for telemetry launch only, so if it is not that scenario, we need to do nothing here and finish client first.
            if (!clmClient.isTelemetryLaunch) {
                AppLog.error(logTag, "Launch Event message code send from lease launch")
                clmClient.unbindService()
                return
            }

            val eventLabel = msg.data.getString(CLMService.KEYS.CL_EVENT_LABEL.key) ?: run {
                AppLog.error(logTag, "${CLMService.KEYS.CL_EVENT_LABEL.key} is null from CLMService")
                clmClient.unbindService()
                return
            }

            // Only a HashMap passes this check; a missing or differently typed value unbinds and
            // is dropped without raising any launch error.
            val dimension = msg.data.getSerializable(CLMService.KEYS.CL_EVENT_DIMENSION.key)
            if (dimension == null || dimension !is HashMap<*, *>) {
                AppLog.error(logTag, "Dimension is null or is not HashMap")
                clmClient.unbindService()
                return
            }

            // The transaction id logged here comes from the client, because this branch reads none
            // from the message.
            AppLog.debug(logTag, "on event for transactionId: " + clmClient.transactionId + ", " + msg.what)

            // GA and CAS codes share all the validation above and differ only in which handler
            // method receives the event.
            if (msg.what == CLMService.MessageCodes.CL_LAUNCH_GA_EVENT.code) {
                clmClient.leaseLaunchHandler.sendGaEvent(eventLabel, dimension as HashMap<String, String>)
            } else {
                clmClient.leaseLaunchHandler.sendCasEvent(eventLabel, dimension as HashMap<String, String>)
            }
        } else if (msg.what == CLMService.MessageCodes.CCM_EVENT.code) {
            // A CCM event only releases the binding; nothing is forwarded to the launch handler.
            AppLog.debug(logTag, "CCM event received, client cleanup.")
            clmClient.unbindService()
        } else if (msg.what == CLMService.MessageCodes.CL_LAUNCH_CLXMTP_EVENT.code) {
            // Nothing in this branch unbinds; if any of the three strings is absent, the event is
            // logged and dropped.
            val eventType = msg.data.getString(CLMService.KEYS.Clxmtp_Event_Type.key)
            val eventCode = msg.data.getString(CLMService.KEYS.Clxmtp_Event_Code.key)
            val eventMessage = msg.data.getString(CLMService.KEYS.Clxmtp_Event_Message.key)
            if (eventType == null || eventCode == null || eventMessage == null) {
                AppLog.error(logTag, "Invalid CLXMTP CAS event parameters")
                return
            }
            clmClient.leaseLaunchHandler.sendClxmtpEvent(eventType, eventCode, eventMessage)
        } else {
            // An unrecognized code ends the session: the service is unbound and a code-mismatch
            // error is reported under the placeholder transaction id.
            AppLog.error(logTag, "Invalid message code received ${msg.what}")
            clmClient.unbindService()
            clmClient.leaseLaunchHandler.handleLaunchError(
                clmClient.presenter, transactionIdMissedTag,
                LeaseLaunchErrorType.CLMSERVICE_ERROR_MSG_CODE_MISMATCH.code
            )
        }
    }
}
