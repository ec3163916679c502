/*
 * Keeps a per-store "true"/"false" flag in a multiprocess preference file and derives one overall
 * on/off answer from it. Keys come from launchDarklyKey, so the same store URL always maps to the
 * same entry. shouldTurnOnForStore first records an enabled flag for a store it has not seen
 * before. Then, like shouldTurnOn, it returns false if any stored value reads "false". Every
 * method is synchronized on this object and turns any exception into a logged default: true for
 * the on/off checks and false for the writes.
 */
package launchdarkly

import android.content.Context
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper
import display.AppLogger

class LaunchDarklyStoreSettings : LaunchDarklyStore {
    @Synchronized
    override fun shouldTurnOnForStore(storeURL: String, ctx: Context): Boolean {
        return try {
            var isSettingForStoreConfigured = false
            val key = launchDarklyKey(storeURL)
            // The key match ignores case; a store that is already present keeps its existing
            // value, whether true or false.
            for (settingKey in MultiprocessPreferenceHelper.getPreferences(ctx, MULTI_PROCESS_PREF_LAUNCHDARKLY_NAME).getAll().keys) {
                if (settingKey.equals(key, ignoreCase = true)) {
                    isSettingForStoreConfigured = true
                    break
                }
            }
            if (!isSettingForStoreConfigured) {
                /* Default to turn on, if not configured in setting cache */
                if (!storeSetting(storeURL, true, ctx)) {
                    // A failed write is only logged; the check below still runs over whatever
                    // entries exist.
                    AppLogger.info(
                            "CtxGdpr",
                            "unable to persist setting for store $storeURL, setting not configured during store addition ")
                }
            }
            // Launch Darkly stays on only if no store has it disabled
            var isLaunchDarklyOn = true
            // Rereads all entries after the possible write; any value whose text is "false", in
            // any case, turns the result off, so entries {a: true, b: false} give false.
            for ((key1, value) in MultiprocessPreferenceHelper.getPreferences(ctx, MULTI_PROCESS_PREF_LAUNCHDARKLY_NAME).getAll().entries) {
                if (value.toString().equals("false", ignoreCase = true)) {
                    AppLogger.warn(
                            "CtxGdpr",
                            "Launch Darkly has been disabled for This Store $key1 Disabling Launch Darkly"
                    )
                    isLaunchDarklyOn = false
                }
            }
            isLaunchDarklyOn
        } catch (e: Exception) {
            AppLogger.info("CtxGdpr", "Exception in shdTurnOnLaunchDarklyForStore = $e ")
            true
        }
    }

    @Synchronized
    override fun removeStoreSetting(ctx: Context, storeURL: String): Boolean {
        return try {
            val key = launchDarklyKey(storeURL)
            // Writes null for this store's key through the helper's putNull; success is reported
            // unless that call throws.
            MultiprocessPreferenceHelper.getPreferences(ctx, MULTI_PROCESS_PREF_LAUNCHDARKLY_NAME).putNull(key)
            true
        } catch (e: Exception) {
            AppLogger.info("CtxGdpr", "Exception in cleanUpSettingOnStoreDeletion = $e ")
            false
        }
    }

    @Synchronized
    override fun storeSetting(storeURL: String, enabled: Boolean, ctx: Context): Boolean {
        return try {
            val key = launchDarklyKey(storeURL)
            // Stored as the text "true" or "false", which is the form both checks compare against.
            MultiprocessPreferenceHelper.getPreferences(ctx, MULTI_PROCESS_PREF_LAUNCHDARKLY_NAME).putString(key, enabled.toString())
            true
        } catch (e: Exception) {
            AppLogger.info("CtxGdpr", "Exception in storeLaunchDarklySettingForStore = $e ")
            false
        }
    }

    @Synchronized
    override fun shouldTurnOn(ctx: Context): Boolean {
        return try {
            val preferences = MultiprocessPreferenceHelper.getPreferences(ctx, MULTI_PROCESS_PREF_LAUNCHDARKLY_NAME)
            val allEntries: Map<String, *> = preferences.getAll()
            // With no entries at all the answer is on; unlike shouldTurnOnForStore, this method
            // never writes.
            if (allEntries.isEmpty()) {
                /* Default to turn on, if nothing is configured in setting cache */
                return true
            }
            var isLaunchDarklyOn = true
            for ((key, value) in allEntries) {
                // Only a value whose text is "false" disables; any other value, including null,
                // which prints as "null", leaves the result on.
                if (value.toString().equals("false", ignoreCase = true)) {
                    AppLogger.warn("CtxGdpr", "Launch Darkly has been disabled for This Store $key Disabling Launch Darkly")
                    isLaunchDarklyOn = false
                }
            }
            isLaunchDarklyOn
        } catch (e: Exception) {
            AppLogger.info("CtxGdpr", "Exception in shdTurnOnLaunchDarkly = $e ")
            true
        }
    }

    private companion object {
        const val MULTI_PROCESS_PREF_LAUNCHDARKLY_NAME = "workspace_launchdarkly_pref"
    }
}
