package com.pelvaro.client.Receiver.common

/**
 * The stores whose feature introduction has been seen, bound in Koin as "pendoFeatureIntro"; the
 * store repository clears it when the stores are reset.
 */
open class PendoFeatureCache : FeatureIntroTracker {
    private val seenStores = mutableSetOf<String>()

    @Synchronized
    override fun setSeen(storeId: String, seen: Boolean) {
        if (seen) seenStores.add(storeId) else seenStores.remove(storeId)
    }

    @Synchronized
    fun isSeen(storeId: String): Boolean = storeId in seenStores

    @Synchronized
    fun clear() {
        seenStores.clear()
    }
}
