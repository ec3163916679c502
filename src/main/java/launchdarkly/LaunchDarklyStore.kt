/*
 * Contract for per-store enable flags, with a default key builder that implementations share.
 */
package launchdarkly

import android.content.Context
import app.url.StoreEncoderProvider

interface LaunchDarklyStore {
    fun shouldTurnOnForStore(storeUrlKey: String, ctx: Context): Boolean
    fun removeStoreSetting(ctx: Context, storeUrlKey: String): Boolean
    fun storeSetting(storeUrlKey: String, enabled: Boolean, ctx: Context): Boolean
    fun shouldTurnOn(ctx: Context): Boolean

    /**
     * The key is a fixed prefix plus the encoded store URL key, so each store gets its own entry.
     */
    fun launchDarklyKey(storeUrlKey: String): String {
        return "enableLaunchDarkly-" + StoreEncoderProvider.encoder.encode(storeUrlKey)
    }
}
