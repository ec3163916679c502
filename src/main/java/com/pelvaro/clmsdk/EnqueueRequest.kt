package com.pelvaro.clmsdk

import android.os.Bundle

/**
 * One launch request as CLMClient enqueues it: the store's lease folder, the device, the
 * resource's lease key and launch preference, and for a telemetry launch its settings (JSON).
 */
data class EnqueueRequest(
    val transactionId: String,
    val syncFolder: String,
    val deviceId: String,
    val resourceKey: String,
    val offlineString: String?,
    val launchPreference: String,
    val telemetry: String?
) {
    val isTelemetry: Boolean
        get() = telemetry != null

    companion object {
        /** The request in an ENQUEUE_REQUEST bundle, or null when a required value is missing. */
        fun fromBundle(data: Bundle): EnqueueRequest? {
            fun get(key: CLMService.KEYS) = data.getString(key.key)
            return EnqueueRequest(
                get(CLMService.KEYS.CL_TRANSACTIONID) ?: return null,
                get(CLMService.KEYS.CL_SYNC_FOLDER) ?: return null,
                get(CLMService.KEYS.CL_DEVICEID) ?: return null,
                get(CLMService.KEYS.CL_RESOURCEKEY) ?: return null,
                get(CLMService.KEYS.CL_OFFLINESTRING),
                get(CLMService.KEYS.CL_LAUNCHPREF) ?: return null,
                get(CLMService.KEYS.CL_TELEMETRY)
            )
        }
    }
}
