/*
 * Holds the details of a connection-leasing launch and reports them as analytics events, with
 * getInstance handing out one lazily created shared tracker. parseShieldInfo reads a JSON string,
 * requires twelve fields to be non-empty and copies them into the held LeaseLaunchInfo. It then
 * marks the launch as a lease launch and at once sends the CL_Clxmtp_Pass event. The getters and
 * the other report methods read whatever the last successful parse stored, so they reflect a
 * launch only after that call.
 */
package connection.lease

import analytics.AnalyticsTracker
import com.pelvaro.hdx.client.HdxUtil
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

class LeaseLaunchTracker {
    /**
     * This is the only state: every parse overwrites its fields, and every getter and report reads
     * them.
     */
    private val leaseLaunchInfo = LeaseLaunchInfo()

    companion object {
        // InstanceHolder is initialised on first access, and JVM class initialisation runs once,
        // so the shared tracker is created lazily a single time.
        @JvmStatic
        fun getInstance(): LeaseLaunchTracker = InstanceHolder.instance

        // getString throws JSONException when the key is missing. check throws
        // IllegalStateException when the value is null or empty, and parseShieldInfo does not
        // catch that one.
        private fun getRequiredShieldValue(shieldInfoObj: JSONObject, key: String): String {
            val value = shieldInfoObj.getString(key)
            check(!HdxUtil.isNullOrEmpty(value)) { "Value of $key is empty in shieldInfo" }
            return value
        }

        // Calls the supplied lookup only for its side effect and discards the returned value, so a
        // key passes as long as the lookup does not throw.
        private fun validateKey(checkValue: (String) -> String, key: String) {
            checkValue(key)
        }
    }

    private object InstanceHolder {
        val instance = LeaseLaunchTracker()
    }

    fun getEndpointPublicKey(): String = leaseLaunchInfo.endpointPublicKey

    fun getGatewayConnectionTicket(): String? = leaseLaunchInfo.gatewayConnectionTicket

    /**
     * Gives "Launch Mode:  Connection Leasing" once a parse has set the lease flag, and otherwise
     * "Launch Mode:  ICA".
     */
    fun getLaunchMode(): String {
        return buildString {
            append("Launch Mode:  ")
            append(if (isLeaseLaunch) "Connection Leasing" else "ICA")
        }
    }

    fun getLaunchType(): String = leaseLaunchInfo.launchType

    fun getResolutionType(): String = leaseLaunchInfo.resolutionType

    fun getTransactionId(): String = leaseLaunchInfo.transactionId

    val isLeaseLaunch: Boolean
        get() = leaseLaunchInfo.leaseLaunch

    /**
     * Splits milliseconds into minute, second and millisecond parts, e.g. 125042 gives
     * 02m:05s:042ms. Minutes wrap at 60, so 3725000 also shows as 02m:05s:000ms.
     */
    private fun formatDuration(durationMs: Long): String {
        val milliseconds = durationMs % 1000
        val seconds = (durationMs / 1000) % 60
        val minutes = ((durationMs / 1000) / 60) % 60
        return String.format("%02dm:%02ds:%03dms", minutes, seconds, milliseconds)
    }

    /**
     * clxmtpTime is used as a duration already in milliseconds, whereas parseShieldInfo converts
     * the start time.
     */
    fun reportClxmtpPass() {
        val endProperty: MutableMap<String, String> = HashMap(4)
        val duration = formatDuration(leaseLaunchInfo.clxmtpTime)

        endProperty["transactionId"] = leaseLaunchInfo.transactionId
        endProperty["Operation_Time"] = duration
        endProperty["Connectionlease_Host_Type"] = leaseLaunchInfo.connectionType
        endProperty["Vsr_Status"] = leaseLaunchInfo.vsrStatus
        AnalyticsTracker.getInstance().trackEvent("CL_Clxmtp_Pass", endProperty)
    }

    fun reportLaunch() {
        val endProperty: MutableMap<String, String> = HashMap(6)

        // The stored start time is the received value multiplied by 1000 during the parse, so this
        // difference is the number of milliseconds elapsed since that start.
        val durationMs = TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis()) - leaseLaunchInfo.connLeaseLaunchStartTime
        val duration = formatDuration(durationMs)

        endProperty["Cloud_Offline"] = leaseLaunchInfo.cloudOffline
        endProperty["Launch_Preference"] = leaseLaunchInfo.launchPreference
        endProperty["transactionId"] = leaseLaunchInfo.transactionId
        endProperty["Connectionlease_Launch"] = leaseLaunchInfo.connLeaseLaunch
        endProperty["Operation_Time"] = duration
        endProperty["Session_Type"] = leaseLaunchInfo.resourceType
        AnalyticsTracker.getInstance().trackEvent("HDX_Session_Launch", endProperty)
    }

    @Suppress("unused")
    fun reportLaunchFailure(errorCode: String) {
        // Unlike the success events, this one sends no Connectionlease_Launch or Session_Type
        // field, and errorCode goes out unchanged as Failure_Reason.
        val endProperty: MutableMap<String, String> = HashMap(4)
        endProperty["Cloud_Offline"] = leaseLaunchInfo.cloudOffline
        endProperty["Launch_Preference"] = leaseLaunchInfo.launchPreference
        endProperty["transactionId"] = leaseLaunchInfo.transactionId
        endProperty["Failure_Reason"] = errorCode
        AnalyticsTracker.getInstance().trackEvent("CL_Hdx_Session_Fail", endProperty)
    }

    /**
     * Sends the same fields as reportLaunch except Operation_Time.
     */
    fun reportLogonPass() {
        val endProperty: MutableMap<String, String> = HashMap(5)
        endProperty["Cloud_Offline"] = leaseLaunchInfo.cloudOffline
        endProperty["Launch_Preference"] = leaseLaunchInfo.launchPreference
        endProperty["transactionId"] = leaseLaunchInfo.transactionId
        endProperty["Connectionlease_Launch"] = leaseLaunchInfo.connLeaseLaunch
        endProperty["Session_Type"] = leaseLaunchInfo.resourceType
        AnalyticsTracker.getInstance().trackEvent("HDX_Session_Launch_Logon_Pass", endProperty)
    }

    fun parseShieldInfo(shieldInfo: String) {
        try {
            val shieldInfoObj = JSONObject(shieldInfo)
            val requiredFields = listOf(
                "EndPointPublicKey",
                "TransactionId",
                "customerId",
                "cloudOffline",
                "resourceType",
                "launchPreference",
                "connLeaseLaunchStartTime",
                "clxmtpTime",
                "connectionType",
                "resolutionType",
                "launchType",
                "vsrStatus"
            )
            val checkValue = { key: String -> getRequiredShieldValue(shieldInfoObj, key) }
            // Every key is validated before any field is written, so a missing or empty value
            // aborts the parse and leaves the previously stored info unchanged.
            requiredFields.stream().forEach { key -> validateKey(checkValue, key) }
            // Both times arrive as strings, and toLong throws NumberFormatException on non-numeric
            // text, which the JSONException handler below does not catch. The start time is
            // multiplied by 1000, e.g. "12" is stored as 12000.
            val parsedStartTime = shieldInfoObj.getString("connLeaseLaunchStartTime").toLong() * 1000
            val parsedClxmtpTime = shieldInfoObj.getString("clxmtpTime").toLong()
            leaseLaunchInfo.endpointPublicKey = shieldInfoObj.getString("EndPointPublicKey")
            leaseLaunchInfo.transactionId = shieldInfoObj.getString("TransactionId")
            leaseLaunchInfo.customerId = shieldInfoObj.getString("customerId")
            leaseLaunchInfo.cloudOffline = shieldInfoObj.getString("cloudOffline")
            leaseLaunchInfo.resourceType = shieldInfoObj.getString("resourceType")
            leaseLaunchInfo.launchPreference = shieldInfoObj.getString("launchPreference")
            leaseLaunchInfo.connLeaseLaunchStartTime = parsedStartTime
            leaseLaunchInfo.clxmtpTime = parsedClxmtpTime
            leaseLaunchInfo.connectionType = shieldInfoObj.getString("connectionType")
            leaseLaunchInfo.resolutionType = shieldInfoObj.getString("resolutionType")
            leaseLaunchInfo.launchType = shieldInfoObj.getString("launchType")
            leaseLaunchInfo.vsrStatus = shieldInfoObj.getString("vsrStatus")
            // connLeaseLaunch records which path follows: a GatewayConnectionTicket selects the
            // NGS value, and its absence selects the connector value.
            if (shieldInfoObj.has("GatewayConnectionTicket")) {
                // When the key is absent, a ticket from an earlier parse is cleared.
                leaseLaunchInfo.gatewayConnectionTicket = shieldInfoObj.getString("GatewayConnectionTicket")
                leaseLaunchInfo.connLeaseLaunch = "ICALaunchWithNgsAfterClxmtp"
            } else {
                leaseLaunchInfo.gatewayConnectionTicket = null
                leaseLaunchInfo.connLeaseLaunch = "ICALaunchWithConnectorAfterClxmtp"
            }
            // The flag is set only after all fields are stored, so isLeaseLaunch becomes true only
            // on a complete parse, and the pass event is then built from the fresh values.
            leaseLaunchInfo.leaseLaunch = true
            reportClxmtpPass()
        } catch (e: JSONException) {
            // Malformed JSON or a missing key surfaces as IllegalStateException, with the JSON
            // error text in its message.
            throw IllegalStateException("Failed to extract shieldInfo json string. Error message : $e")
        }
    }
}
