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
         * Matches the marker appended by buildLeaseFallbackParams.
         */
        fun isLeaseFallbackToIca(launchParams: String): Boolean {
            return launchParams.contains("@@LeaseFallbackToIca")
        }
        fun isLeaseOnlyOrFallbackToIca(
            resource: Resource,
            store: Store
        ): Boolean {
            // containsMatchIn matches substrings, so any preference containing either word counts.
            // IcaFallbackToLease is excluded here but included in isLeaseLaunchPreference.
            val regex = Regex("LeaseOnly|LeaseFallbackToIca")
            // Only StoreFront stores with SfResource carry clMetadata; any other pairing is false.
            // The inner return exits the function directly.
            return if (store is StoreFrontStore && resource is SfResource) {
                resource.clMetadata?.let {
                    return (it.leaseSupported && regex.containsMatchIn(it.launchPreference))
                } ?: false
            } else false
        }
        fun isLeaseLaunchPreference(
            resource: Resource,
            store: Store
        ) : Boolean {
            val regex = Regex("LeaseOnly|LeaseFallbackToIca|IcaFallbackToLease")
            return if (store is StoreFrontStore && resource is SfResource) {
                resource.clMetadata?.let {
                    return (it.leaseSupported && regex.containsMatchIn(it.launchPreference))
                } ?: false
            } else false
        }
        /**
         * No-op unless setLaunchPreference saved an original. Throws if clMetadata was cleared
         * after saving.
         */
        fun resetLaunchPreference(resource: SfResource) {
            if (resource.originLaunchPreference != null) {
                AppLog.debug(logTag, "Reset launch preference to ${resource.originLaunchPreference}")
                resource.clMetadata = resource.clMetadata!!.copy(launchPreference = resource.originLaunchPreference!!)
                resource.originLaunchPreference = null
            }
        }
        /**
         * Calling this twice before a reset overwrites the saved original with the first override,
         * so the true original is lost.
         */
        fun setLaunchPreference(resource: SfResource, launchPreference: String) {
            if (resource.clMetadata != null) {
                AppLog.debug(logTag, "Set launch preference to $launchPreference")
                resource.originLaunchPreference = resource.clMetadata!!.launchPreference
                resource.clMetadata = resource.clMetadata!!.copy(launchPreference = launchPreference)
            }
        }
        fun isIcaFallbackToLease(resource: Resource,
                                 store: Store): Boolean {
            val regex = Regex("IcaFallbackToLease")
            return if (store is StoreFrontStore && resource is SfResource) {
                resource.clMetadata?.let {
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
