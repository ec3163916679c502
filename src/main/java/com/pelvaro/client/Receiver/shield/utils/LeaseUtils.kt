/*
 * Holds device-level Shield helpers: a persistent per-device UUID, the check that decides whether
 * Shield is active for a store, the shutdown of the background lease workers, and the crypto
 * configuration keyed by the device id. One shared instance is reached through getInstance.
 */
package com.pelvaro.client.Receiver.shield.utils

import android.content.Context
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper
import com.pelvaro.shield.crypto.CtxCryptoConfig
import java.util.UUID
import app.featureflag.FeatureFlags
import lease.LeaseSyncManager

class LeaseUtils {
    private val logTag: String = "Shield:LeaseUtils"

    @Synchronized fun getDeviceUuid(): String {
        val context: Context = CitrixApplication.getAppContext()
        val preference = MultiprocessPreferenceHelper.getPreferences(context, "device")
        val key = "device_id"
        var deviceUuid = ""
        if (preference.contains(key)) {
            deviceUuid = preference.getString(key, "")
            AppLog.debug(logTag, "device uuid already exist: $deviceUuid")
        } else {
            deviceUuid = UUID.randomUUID().toString()
            AppLog.debug(logTag, "Generate device uuid: $deviceUuid")
            preference.putString(key, deviceUuid)
        }

        return deviceUuid
    }

    /**
     * True only when the Shield feature flag for this store's title is on and the store is a
     * StoreFrontStore with isRefreshing set; any other store type gives false whatever the flag
     * says. The == true comparison also treats a null flag result as off.
     */
    fun isShieldEnabled(store: Store): Boolean {
        val shieldFeatureFlagEnabled = FeatureFlags.getInstance().isEnabled(R.string.KVLR_839_Shield, store.title)
        AppLog.debug(logTag, "shield feature flag for store is $shieldFeatureFlagEnabled")
        val advancedWorkSpaceResiliencyEnabled = (store is StoreFrontStore && store.isRefreshing)
        AppLog.debug(logTag, "isAdvancedWorkspaceResiliencyEnabled for store is $advancedWorkSpaceResiliencyEnabled")
        return if (shieldFeatureFlagEnabled == true) advancedWorkSpaceResiliencyEnabled else false
    }

    /**
     * Cancels the properties worker, then the call-home worker, then the lease sync for storeId.
     * The two workers come from ServiceLocator and are not given storeId here.
     */
    fun stopLeaseWorkflow(storeId: String) {
        val leasePropertiesWorker = ServiceLocator.getShieldInitHelper()
        val leaseCallHomeWorker = ServiceLocator.getShieldInit()
        leasePropertiesWorker.cancel()
        leaseCallHomeWorker.cancelWorker()
        LeaseSyncManager.stopLeaseSync(storeId)
        AppLog.debug(logTag, "stop lease workflow success - Stopped LeaseProperties,CallHome, CLSYNC Workers")

    }

    /** The settings the Shield crypto starts with: this device's id as the lease endpoint. */
    fun getCryptoConfig(): CtxCryptoConfig = CtxCryptoConfig(getDeviceUuid())

    companion object {
        @JvmStatic
        fun getInstance(): LeaseUtils = Holder.instance
    }

    // Creates the singleton on first use.
    private object Holder {
        val instance = LeaseUtils()
    }
}
