package com.pelvaro.client.Receiver.shield.utils

import com.pelvaro.client.Receiver.repository.stores.Resource
import com.pelvaro.client.Receiver.repository.stores.SfResource
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLog

class LeaseLaunchUtils {
    companion object {
        private val logTag = "Shield:LeaseLaunchUtils"
        /**
         * Matches the marker appended by buildLeaseFallbackParams: such launch parameters name the
         * store and resource ("store@@resource") rather than carrying the resource itself.
         */
        fun isStandardLaunchParams(launchParams: String): Boolean {
            return launchParams.contains("@@LeaseFallbackToIca")
        }
        fun shouldLeaseLaunch(
            resource: Resource,
            store: Store
        ): Boolean {
            // containsMatchIn matches substrings, so any preference containing either word counts.
            // IcaFallbackToLease is excluded here but included in isLeaseSupported.
            val regex = Regex("LeaseOnly|LeaseFallbackToIca")
            // Only StoreFront stores with SfResource carry lease metadata (primaryDocument); any other pairing is false.
            // The inner return exits the function directly.
            return if (store is StoreFrontStore && resource is SfResource) {
                resource.primaryDocument?.let {
                    return (it.leaseSupported && regex.containsMatchIn(it.launchPreference))
                } ?: false
            } else false
        }
        fun isLeaseSupported(
            resource: Resource,
            store: Store
        ) : Boolean {
            val regex = Regex("LeaseOnly|LeaseFallbackToIca|IcaFallbackToLease")
            return if (store is StoreFrontStore && resource is SfResource) {
                resource.primaryDocument?.let {
                    return (it.leaseSupported && regex.containsMatchIn(it.launchPreference))
                } ?: false
            } else false
        }
        /**
         * No-op unless setLaunchPreference saved an original. Throws if primaryDocument was cleared
         * after saving.
         */
        fun resetLaunchPreference(resource: SfResource) {
            if (resource.originLaunchPreference != null) {
                AppLog.debug(logTag, "Reset launch preference to ${resource.originLaunchPreference}")
                resource.primaryDocument = resource.primaryDocument!!.copy(launchPreference = resource.originLaunchPreference!!)
                resource.originLaunchPreference = null
            }
        }
        /**
         * Calling this twice before a reset overwrites the saved original with the first override,
         * so the true original is lost.
         */
        fun setLaunchPreference(resource: SfResource, launchPreference: String) {
            if (resource.primaryDocument != null) {
                AppLog.debug(logTag, "Set launch preference to $launchPreference")
                resource.originLaunchPreference = resource.primaryDocument!!.launchPreference
                resource.primaryDocument = resource.primaryDocument!!.copy(launchPreference = launchPreference)
            }
        }
        fun isIcaFallbackToLease(resource: Resource,
                                 store: Store): Boolean {
            val regex = Regex("IcaFallbackToLease")
            return if (store is StoreFrontStore && resource is SfResource) {
                resource.primaryDocument?.let {
                    return (it.leaseSupported && regex.containsMatchIn(it.launchPreference))
                } ?: false
            } else false
        }
        fun buildLeaseFallbackParams(store: StoreFrontStore, sfResource: SfResource): String {
            return store.friendlyName + "@@" + sfResource.resourceId + "@@LeaseFallbackToIca"
        }

        fun getLogTag(): String {
            return logTag
        }
    }
}
