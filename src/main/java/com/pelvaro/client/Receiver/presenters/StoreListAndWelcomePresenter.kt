/*
 * Picks the primary store out of a store's keyed collection and runs the connection setup for it:
 * an optional validation request, a status lookup shown on either the config view or the store
 * list view, then repository preparation, analytics reporting and the enterprise auth data
 * hand-off. Callers supply a Callback that exposes whichever view is current and is told when the
 * store is ready. Either view may be null, in which case the status display is skipped.
 * connectFirstActiveStore drives the flow, and applyStoreSelection fixes the order of the three
 * follow-up steps.
 */
package com.pelvaro.client.Receiver.presenters

import android.text.TextUtils
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.XMHelper.XMAdapter
import com.pelvaro.client.Receiver.contracts.ConfigView
import com.pelvaro.client.Receiver.contracts.PreferencesContract
import com.pelvaro.client.Receiver.contracts.StoreListView
import com.pelvaro.client.Receiver.injection.DependencyFactory
import com.pelvaro.client.Receiver.injection.ReceiverModule
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.usecases.UseCaseHandler
import com.pelvaro.client.Receiver.util.AppLog
import app.callback.ResponseDispatcher
import analytics.PayloadFormationHelper
import app.featureflag.FeatureFlags
import analytics.AnalyticsTracker

open class StoreListAndWelcomePresenter {
    companion object {
        val TAG = "StoreListAndWelcomePresenterCommon"
    }

    /**
     * Supplies the view to update, and onStoreReady is invoked only on the config-view path.
     */
    interface Callback {
        fun getStoreCallback(): ConfigView?
        fun getItemCallback(): StoreListView?
        fun onStoreReady(currentStore: Store)
    }

    /**
     * Returns true after handling the first store with isPrimary set, in the map's iteration
     * order. It returns false when no store is primary or the map is empty, and any later primary
     * stores are not touched.
     */
    fun connectFirstActiveStore(store: Store, useCaseHandler: UseCaseHandler, userInput: String,
                                configStoreView: Boolean, callback: Callback) : Boolean {

        val repository = DependencyFactory.createStoreRepository()
        val storeMap: Map<String, Store> = store.storesByKey

        // Read once before the loop, this flag decides in prepareStoreRepository whether the
        // selected store is activated or the repository is cleared.
        val isLogonPerformanceEnabled =
                FeatureFlags.getInstance().isFeatureEnabled(R.string.rfandroid_3866_logon_performance,
                        CitrixApplication.getApplication().context.getString(R.string.globalstoreguid))

        for (eachStore in storeMap.values) {
            if (eachStore.isPrimary) {
                AppLog.info(TAG, eachStore.toString())
                // Validation is sent only for a non-aggregated store that has no session name yet
                // but does have a fallback URL, and its outcome is only logged.
                if (TextUtils.isEmpty(eachStore.sessionName) && !eachStore.isAggregated && eachStore.fallbackUrl != null) {
                    validateStore(eachStore, useCaseHandler)
                }

                // The status code is requested before canAccessStore is read for the message
                // below.
                repository.getStoreStatusCode(userInput, eachStore)
                if (configStoreView) {
                    callback.getStoreCallback()?.showMessageStatus(repository.canAccessStore(eachStore), eachStore.title)
                } else {
                    val backgroundCallback = callback.getItemCallback()
                    backgroundCallback?.showStatus(repository.canAccessStore(eachStore), eachStore.title)
                }

                PayloadFormationHelper.getInstance().setStore(eachStore)

                // The outer store, not eachStore, is what gets prepared and reported here, while
                // eachStore only feeds the enterprise auth step.
                applyStoreSelection(isLogonPerformanceEnabled, repository, eachStore, store, configStoreView)
                if (configStoreView) {
                    callback.onStoreReady(store)
                }
                return true
            }
        }
        return false
    }

    /**
     * Does nothing when enabled is false. When it is true, an aggregated StoreFront store is
     * marked active and the repository is kept, while any other store causes the repository's
     * stores to be cleared.
     */
    fun prepareStoreRepository(enabled: Boolean, store: Store, repository: IStoreRepository) {
        if (enabled) {
            if (Store.StoreType.CITRIX_STOREFRONT == store.storeType && store.isAggregated) {
                store.setActive(true)
            } else {
                repository.clearStores()
            }
        }
    }

    /**
     * Sends one Store_Type event chosen by storeType. For a StoreFront store, being aggregated
     * takes priority over having a session name or gateways, and a store with neither is counted
     * as anonymous. A store of any type not listed sends no type event.
     */
    fun reportStoreType(store: Store, configStoreView: Boolean) {
        val usageStatisticsPreference = ReceiverModule.createPreferencesPresenter().getIntSetting(PreferencesContract.SettingType.UsageStats)
        // only report to analytics if enabled
        if (usageStatisticsPreference == 1) {
            if (Store.StoreType.CITRIX_STOREFRONT == store.storeType) {
                val sessionName = store.sessionName
                if (store.isAggregated) {
                    AnalyticsTracker.getInstance().trackEvent("Citrix_Stores", "Store_Type", "CLOUD_STORE")
                    if (configStoreView) {
                        AnalyticsTracker.getInstance().trackEvent("StoreFront_vs_WorkSpace", "Store_Type", "Workspace")
                    }
                } else if (!sessionName.isNullOrEmpty() || store.gateways != null) {
                    AnalyticsTracker.getInstance().trackEvent("Citrix_Stores", "Store_Type", "STOREFRONT")
                    if (configStoreView) {
                        AnalyticsTracker.getInstance().trackEvent("StoreFront_vs_WorkSpace", "Store_Type", "Storefront")
                    }
                } else {
                    AnalyticsTracker.getInstance().trackEvent("Citrix_Stores", "Store_Type", "ANONYMOUS")
                }
            } else if (Store.StoreType.CITRIX_PNA == store.storeType) {
                AnalyticsTracker.getInstance().trackEvent("Citrix_Stores", "Store_Type", "PNA")
            } else if (Store.StoreType.CITRIX_SERVER == store.storeType) {
                AnalyticsTracker.getInstance().trackEvent("Citrix_Stores", "Store_Type", "CITRIX_SERVER")
            } else if (Store.StoreType.CITRIX_WI_STORE == store.storeType) {
                AnalyticsTracker.getInstance().trackEvent("Citrix_Stores", "Store_Type", "WI_STORE")
            }
            // The gateway event is also sent for non-StoreFront types, as long as the call comes
            // from the config view and the store is not aggregated.
            if (configStoreView && !store.isAggregated) {
                AnalyticsTracker.getInstance().trackEvent("Gateway_Connection", "Gateway_Used", if (store.isMandatory) "Yes" else "No")
            }
        }
    }

    /**
     * The token sync starts before the null check, so it runs even when store is null. Only a
     * StoreFrontStore passes auth data on, using the shared secret or, when that is null and a
     * resource document exists, the CAS host. Nothing is stored if both are missing or if the
     * enterprise flag is on for the store's title.
     */
    fun updateEnterpriseStore(store: Store?, currentStore: Store, ffManager: FeatureFlags) {
        SsoStoreTokenSync().syncSharefileTokensAsync(TAG, currentStore)

        if (store == null) {
            return
        }

        if (store is StoreFrontStore) {
            var secretKey = store.sharedSecret
            if (secretKey == null && store.hasResourceDocument()) {
                secretKey = store.casHost
            }
            val sessionLabel = store.sessionLabel
            val storeAlias: String? = store.domain
            val enterpriseFeatureEnabled = ffManager.isFeatureEnabled(
                    R.string.rfandroid_7624_android_enterprise, store.getTitle())
            if (secretKey != null && !enterpriseFeatureEnabled) {
                XMAdapter.getInstance().storeAuthData(
                        secretKey, sessionLabel ?: "", storeAlias ?: "")
            }
        }
    }

    private fun applyStoreSelection(isLogonPerformanceOptimizationEnabled: Boolean,
                                    storeRepository: IStoreRepository,
                                    eachStore: Store,
                                    selectedStore: Store,
                                    configStoreView: Boolean) {
        prepareStoreRepository(isLogonPerformanceOptimizationEnabled, selectedStore, storeRepository)
        reportStoreType(selectedStore, configStoreView)
        updateEnterpriseStore(eachStore, selectedStore, FeatureFlags.getInstance())
    }

    /**
     * Builds the auth use case and its task input from the store address, and clears any cancel
     * state before executing. The result goes to StoreValidateCallback, which only logs it.
     */
    fun validateStore(store: Store, useCaseHandler: UseCaseHandler) {
        val storeValidate = DependencyFactory.createStoreFrontAuthUseCase()
        val storeValidateInput = DependencyFactory.createStoreTask(storeValidate, store.address, store)
        storeValidate.clearCancel()
        useCaseHandler.execute(storeValidate, storeValidateInput, ResponseDispatcher(StoreValidateCallback()))
    }
}
