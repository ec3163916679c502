/*
 * Reads per-store lease settings from a JSON document held by LeasePropertiesProvider and answers
 * typed queries about it. Flag and telemetry queries go through getLeaseProperties, which parses
 * the "properties" object again on every call and falls back to defaults per key or as a whole.
 * Sync-frequency queries scan the "policies" array for a matching service name and fall back to
 * fixed minute values. Nothing is cached, so each answer reflects whatever the provider holds at
 * that moment. One shared instance is reached through getInstance.
 */
package com.pelvaro.client.Receiver.shield.utils

import com.pelvaro.client.Receiver.repository.storage.LeasePropertiesProvider
import com.pelvaro.client.Receiver.repository.stores.documents.Properties as StoreProperties
import com.pelvaro.client.Receiver.util.AppLog
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.KoinComponent

class LeasePropertiesUtils : KoinComponent {
    private val logTag = "Shield:LeasePropertiesUtils"
    private val leasingServiceName = "leasingservice"
    private val leasingSyncServiceName = "leasingsyncservice"
    private val propertiesKey = "properties"
    private val policiesKey = "policies"
    private val serviceNameKey = "serviceName"
    private val policyKey = "policy"
    private val frequencyKey = "frequency"
    private val minimumInMinutesKey = "minimumInMinutes"
    private val bypassAuthForCachedResourcesKey = "bypassAuthForCachedResources"
    private val deleteResourceLeasesOnLogOffKey = "deleteResourceLeasesOnLogOff"
    private val resourceLeaseValidityPeriodInDaysKey = "resourceLeaseValidityPeriodInDays"
    private val resourceLeasingEnabledKey = "resourceLeasingEnabled"
    private val alwaysBypassAuthForCachedResourcesKey = "alwaysBypassAuthForCachedResources"
    private val telemetryHeadlessLaunchEnabledKey = "telemetryHeadlessLaunchEnabled"
    private val telemetryLaunchMinTimeIntervalMinsKey = "telemetryLaunchMinTimeIntervalMins"
    private val telemetryLaunchShadowDelayMinsKey = "telemetryLaunchShadowDelayMins"

    // By setting defaultTelemetryMinTimeIntervalMins and defaultTelemetryShadowDelayMins to 0,
    // telemetryLaunch will not be enabled unless user sets it in lease properties.
    private val defaultLeaseProperties = StoreProperties(
        false,
        true,
        0,
        false,
        false,
        false,
        0,
        0
    )
    private val defaultLeaseValidityPeriodInDays = 0
    /**
     * Fallback sync intervals in minutes: 360 (six hours) for the leasing service and 180 (three
     * hours) for the sync service.
     */
    private val defaultServerSyncFrequencyInMinutes = 360
    private val defaultSyncServerSyncFrequencyInMinutes = 180
    private val defaultTelemetryMinTimeIntervalMins = 0
    private val defaultTelemetryShadowDelayMins = 0
    /**
     * Resolved from Koin only on first use, so a LeasePropertiesProvider must be registered before
     * the first query runs, not before this object is built.
     */
    private val storage: LeasePropertiesProvider by lazy {
        getKoin().get()
    }

    fun isBypassAuthForCachedResources(storeId: String): Boolean {
        val leaseProperties = getLeaseProperties(storeId)
        return leaseProperties.bypassAuthForCachedResources
    }

    fun isDeleteResourceLeasesOnLogOff(storeId: String): Boolean {
        val leaseProperties = getLeaseProperties(storeId)
        return leaseProperties.deleteResourceLeasesOnLogOff
    }

    fun isResourceLeasingEnabled(storeId: String): Boolean {
        val leaseProperties = getLeaseProperties(storeId)
        return leaseProperties.resourceLeasingEnabled
    }

    fun isAlwaysBypassAuthForCachedResources(storeId: String): Boolean {
        val leaseProperties = getLeaseProperties(storeId)
        return leaseProperties.alwaysBypassAuthForCachedResources
    }

    fun isTelemetryHeadlessLaunchEnabled(storeId: String): Boolean {
        val leaseProperties = getLeaseProperties(storeId)
        return leaseProperties.telemetryHeadlessLaunchEnabled
    }

    /**
     * Minutes between syncs with the leasing service: the minimumInMinutes of the "leasingservice"
     * policy, or 360 when that value is absent or cannot be parsed.
     */
    fun getLeaseServerSyncFrequency(storeId: String): Int {
        return getServerSyncFrequencyFromPolicies(storeId, leasingServiceName, defaultServerSyncFrequencyInMinutes, "leaseServerSyncFrequency")
    }

    fun getLeaseSyncServerSyncFrequency(storeId: String): Int {
        return getServerSyncFrequencyFromPolicies(storeId, leasingSyncServiceName, defaultSyncServerSyncFrequencyInMinutes, "leaseSyncServerSyncFrequency")
    }

    fun getTelemetryLaunchMinTimeIntervalMins(storeId: String): Int {
        val leaseProperties = getLeaseProperties(storeId)
        return leaseProperties.telemetryLaunchMinTimeIntervalMins
    }

    fun getTelemetryLaunchShadowDelayMins(storeId: String): Int {
        val leaseProperties = getLeaseProperties(storeId)
        return leaseProperties.telemetryLaunchShadowDelayMins
    }

    /**
     * Maps the stored JSON to StoreProperties. If nothing is stored, the "properties" key is
     * missing, or any value has the wrong type, the JSONException is logged and the whole default
     * object is returned, so one bad field discards all the others. A present document that omits
     * keys gets false for booleans and 0 for integers; e.g.
     * {"properties":{"resourceLeasingEnabled":true}} yields leasing enabled and everything else
     * false or 0. The two fallbacks differ in one slot: defaultLeaseProperties passes true where
     * the parser fills deleteResourceLeasesOnLogOff, but an omitted key gives false.
     */
    private fun getLeaseProperties(storeId: String): StoreProperties {
        var leaseProperties = defaultLeaseProperties
        val leasePropertiesJson = storage.getLeaseProperties(storeId)
        if (leasePropertiesJson != null) {
            try {
                val jsonObject = JSONObject(leasePropertiesJson).getJSONObject(propertiesKey)
                // The constructor is positional, so this argument order must match the one used in
                // defaultLeaseProperties; the shadow delay comes before the minimum interval in
                // both.
                leaseProperties = StoreProperties(
                    if (jsonObject.has(bypassAuthForCachedResourcesKey)) jsonObject.getBoolean(bypassAuthForCachedResourcesKey) else false,
                    if (jsonObject.has(deleteResourceLeasesOnLogOffKey)) jsonObject.getBoolean(deleteResourceLeasesOnLogOffKey) else false,
                    if (jsonObject.has(resourceLeaseValidityPeriodInDaysKey)) jsonObject.getInt(resourceLeaseValidityPeriodInDaysKey) else defaultLeaseValidityPeriodInDays,
                    if (jsonObject.has(resourceLeasingEnabledKey)) jsonObject.getBoolean(resourceLeasingEnabledKey) else false,
                    if (jsonObject.has(alwaysBypassAuthForCachedResourcesKey)) jsonObject.getBoolean(alwaysBypassAuthForCachedResourcesKey) else false,
                    if (jsonObject.has(telemetryHeadlessLaunchEnabledKey)) jsonObject.getBoolean(telemetryHeadlessLaunchEnabledKey) else false,
                    if (jsonObject.has(telemetryLaunchShadowDelayMinsKey)) jsonObject.getInt(telemetryLaunchShadowDelayMinsKey) else defaultTelemetryShadowDelayMins,
                    if (jsonObject.has(telemetryLaunchMinTimeIntervalMinsKey)) jsonObject.getInt(telemetryLaunchMinTimeIntervalMinsKey) else defaultTelemetryMinTimeIntervalMins
                )
            } catch (exception: JSONException) {
                AppLog.error(logTag, "Parser lease properties with JSONException")
            }
        }
        return leaseProperties
    }

    /**
     * Looks for policies whose serviceName equals serviceName; the loop never stops early, so when
     * several entries match, the last one wins. A JSONException anywhere aborts the scan, for
     * example a missing policies array, an entry without serviceName, or a match lacking
     * policy.frequency.minimumInMinutes. A value already taken from an earlier match is kept.
     * Example: [{"serviceName":"leasingservice","policy":{"frequency":{"minimumInMinutes":60}}}]
     * gives 60 for the leasing service and the default 180 for the sync service. frequencyName
     * only labels the log message.
     */
    private fun getServerSyncFrequencyFromPolicies(storeId: String, serviceName: String, defaultFrequencyValue: Int, frequencyName: String): Int {
        var leaseSyncFrequency : Int? = null
        val leasePropertiesJson = storage.getLeaseProperties(storeId)
        if (leasePropertiesJson != null) {
            try {
                val policies = JSONObject(leasePropertiesJson).getJSONArray(policiesKey)
                if (policies.length() > 0) {
                    for (index in 0 until policies.length()) {
                        val policy = policies.getJSONObject(index)
                        if (policy.getString(serviceNameKey).equals(serviceName)) {
                            leaseSyncFrequency = policy.getJSONObject(policyKey)
                                .getJSONObject(frequencyKey)
                                .getInt(minimumInMinutesKey)
                        }
                    }
                }
            } catch (exception: JSONException) {
                AppLog.error(logTag, "Parser $frequencyName with JSONException")
            }
        }
        return leaseSyncFrequency ?: defaultFrequencyValue
    }

    companion object {
        @JvmStatic
        fun getInstance(): LeasePropertiesUtils = Holder.instance
    }

    // Creates the singleton on first use.
    private object Holder {
        val instance = LeasePropertiesUtils()
    }
}
