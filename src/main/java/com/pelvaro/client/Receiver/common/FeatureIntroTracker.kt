package com.pelvaro.client.Receiver.common

/**
 * Records, per store, that the user has seen a feature's introduction.
 */
interface FeatureIntroTracker {
    fun setSeen(storeId: String, seen: Boolean)
}
