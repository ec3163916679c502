/*
 * Decides whether a headless telemetry launch may run for a store, and packages the settings and
 * dimensions that go with it. Settings come from LeasePropertiesUtils through ServiceLocator and
 * are read fresh on each call. buildTelemetryLaunchJson serialises them under "telemetryData".
 * isTelemetryLaunchFeasible combines them with the clock and the last lease sync result.
 * extractTelemetryDimensions renames the snake_case keys of a dimension map to the names used in
 * output. All members live in the companion object, so callers never need an instance.
 */
package com.pelvaro.client.Receiver.shield.utils

import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.util.AppLog
import org.json.JSONObject
import java.util.Date
import java.util.HashMap
import sync.LeaseSyncStatus

class TelemetryLaunchUtils {
    companion object {
        private val logTag = "Shield:TelemetryLaunchUtils"
        private val telemetryDataKey = "telemetryData"
        private val headlessLaunchEnabledKey = "telemetryHeadlessLaunchEnabled"
        private val launchShadowDelayMinsKey = "telemetryLaunchShadowDelayMins"
        private val launchMinTimeIntervalMinsKey = "telemetryLaunchMinTimeIntervalMins"

        fun getLaunchMinTimeIntervalMinsKey() : String {
            return launchMinTimeIntervalMinsKey
        }
        fun getLaunchShadowDelayMinsKey() : String {
            return launchShadowDelayMinsKey
        }
        fun getTelemetryDataKey() : String {
            return telemetryDataKey
        }
        fun getHeadlessLaunchEnabledKey() : String {
            return headlessLaunchEnabledKey
        }

        fun getLogTag() : String {
            return logTag
        }

        /**
         * Whole minutes since the Unix epoch, truncated by integer division; the
         * lastCLLaunchInMinutes passed to isTelemetryLaunchFeasible must use the same unit and
         * origin.
         */
        fun getCurrentTimeInMinutes() : Long {
            return (Date().time / 1000) / 60
        }

        /**
         * Produces, for example,
         * {"telemetryData":{"telemetryHeadlessLaunchEnabled":true,"telemetryLaunchShadowDelayMins":5,"telemetryLaunchMinTimeIntervalMins":60}},
         * though key order may differ. The inner key strings are the same ones
         * LeasePropertiesUtils reads from stored properties.
         */
        fun buildTelemetryLaunchJson(storeId: String): String {
            val leaseProperties = ServiceLocator.getLeasePropertiesUtils()

            val telemetryHeadlessLaunchEnabled =
                leaseProperties.isTelemetryHeadlessLaunchEnabled(storeId)
            val telemetryLaunchMinTimeIntervalMins =
                leaseProperties.getTelemetryLaunchMinTimeIntervalMins(storeId)
            val telemetryLaunchShadowDelayMins =
                leaseProperties.getTelemetryLaunchShadowDelayMins(storeId)

            val telemetryLaunchObj = JSONObject()

            val telemetryLaunchData = JSONObject()
                .put(getHeadlessLaunchEnabledKey(), telemetryHeadlessLaunchEnabled)
                .put(
                    getLaunchShadowDelayMinsKey(), telemetryLaunchShadowDelayMins)
                .put(
                    getLaunchMinTimeIntervalMinsKey(), telemetryLaunchMinTimeIntervalMins)

            telemetryLaunchObj.put(getTelemetryDataKey(), telemetryLaunchData)
            return telemetryLaunchObj.toString()
        }

        /**
         * Each of the three property getters parses the stored document again, so a change to the
         * stored properties between them is seen mid-check.
         */
        fun isTelemetryLaunchFeasible(
            storeId: String,
            lastCLLaunchInMinutes: Long
        ): Boolean {
            val leaseProperties = ServiceLocator.getLeasePropertiesUtils()
            val telemetryHeadlessLaunchEnabled =
                leaseProperties.isTelemetryHeadlessLaunchEnabled(storeId)
            val telemetryLaunchMinTimeIntervalMins =
                leaseProperties.getTelemetryLaunchMinTimeIntervalMins(storeId)
            val telemetryLaunchShadowDelayMins =
                leaseProperties.getTelemetryLaunchShadowDelayMins(storeId)
            val currentTimeInMinutes = getCurrentTimeInMinutes()
            val isLastClSyncSuccess = LeaseSyncStatus.isLastClSyncSuccessful(storeId)

            AppLog.debug(
                logTag, "telemetryHeadlessLaunchEnabled is $telemetryHeadlessLaunchEnabled, " +
                        "telemetryLaunchMinTimeIntervalMins is $telemetryLaunchMinTimeIntervalMins," +
                        "telemetryLaunchShadowDelayMins is $telemetryLaunchShadowDelayMins, " +
                        "currentTime is $currentTimeInMinutes, lastCLLaunchInMinutes is $lastCLLaunchInMinutes, " +
                        "lastCLSync Success is $isLastClSyncSuccess"
            )

            // All five conditions must hold. Because the stored defaults are 0, a missing interval
            // or shadow delay setting makes the result false. The elapsed check is strict: with an
            // interval of 60 and a last launch at minute 1000, minute 1060 gives false and minute
            // 1061 gives true. The shadow delay is only required to be positive here; it plays no
            // part in the timing.
            if (telemetryHeadlessLaunchEnabled &&
                telemetryLaunchMinTimeIntervalMins > 0 && telemetryLaunchShadowDelayMins > 0 &&
                currentTimeInMinutes - lastCLLaunchInMinutes > telemetryLaunchMinTimeIntervalMins &&
                isLastClSyncSuccess
            ) {
                AppLog.debug(logTag, "telemetry launch is feasible.")
                return true
            } else {
                return false
            }
        }

        /**
         * Returns null when transaction_id is absent. Otherwise it copies the transaction id as
         * transactionId, plus whichever of endpoint_device_id, customer_id and
         * telemetry_launch_error_code are present, under new names. For example, {transaction_id:
         * t, customer_id: c} becomes {transactionId: t, Customer_ID: c}. The input map is left
         * unchanged.
         */
        fun extractTelemetryDimensions(customDimension: HashMap<String, String>): HashMap<String, String>? {
            val telemetryDimensions = HashMap<String, String>()
            if (!customDimension.containsKey("transaction_id")) {
                return null
            }
            val transactionId = customDimension["transaction_id"]
            telemetryDimensions["transactionId"] = transactionId!!

            if (customDimension.containsKey("endpoint_device_id")) {
                val endpointDeviceId = customDimension["endpoint_device_id"]
                telemetryDimensions["Endpoint_Device_ID"] = endpointDeviceId!!
            }
            if (customDimension.containsKey("customer_id")) {
                val customerId = customDimension["customer_id"]
                telemetryDimensions["Customer_ID"] = customerId!!
            }

            if (customDimension.containsKey("telemetry_launch_error_code")) {
                val failureReason = customDimension["telemetry_launch_error_code"]
                telemetryDimensions["Failure_Reason"] = failureReason!!
            }

            return telemetryDimensions
        }
    }
}
