/*
 * Builds the OIDC sign-in configuration for a store and refreshes user details for the aggregated
 * cloud store. getOIDCConfigurationFromAccounts reads three per-store feature flags, picks a
 * source store and hands its fields to getOIDCConfigurationFromJSON, which parses the JSON with
 * Gson and selects the client entry matching ANDROID_CLIENT_NAME. getUserDetailsForCloudAccount
 * takes the first aggregated store from the store repository, resets some of its state, and
 * fetches user details asynchronously on the RxJava IO scheduler, writing the results back into
 * the store and the repository.
 */
package com.pelvaro.client.Receiver.repository.android.aml

import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.client.Receiver.fcm.common.AccountRecordsHelper
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl
import com.pelvaro.client.Receiver.repository.stores.api.storefront.UserDetailsService
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLog
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.reactivex.Scheduler
import io.reactivex.observers.DisposableObserver
import java.util.HashMap
import io.reactivex.schedulers.Schedulers
import analytics.AnalyticsTracker
import app.featureflag.FeatureFlags
import sync.LeaseSyncStatus

class AMLClientDependencyHelper {
    private val TAG = "AMLClientDependencyHelper"
    /**
     * Compared with equals against each client entry's name, so the match is exact and
     * case-sensitive.
     */
    private val ANDROID_CLIENT_NAME = "android-apps-athena-client"

    fun getFeatureFlagManager(): FeatureFlags = FeatureFlags.getInstance()
    /**
     * Used for both subscribeOn and observeOn in getUserDetailsForCloudAccount, so the observer
     * callbacks also run on an IO thread, not the main thread.
     */
    fun getIoThread(): Scheduler = Schedulers.io()

    /**
     * Returns null when no configuration can be built, including when any exception is thrown here
     * or in the parsing it calls, since the outer catch logs the message and falls through to the
     * final return.
     */
    fun getOIDCConfigurationFromAccounts(storeWrapper: IStoreRepository.StoreInput): OIDCConfiguration? {
        try {
            val store = storeWrapper.store

            // All three flags are read for this store's storeId before choosing a source, so each
            // branch below uses the same flag values.
            val isOIDCCompressedGroupsSupportEnabled: Boolean =
                getFeatureFlagManager().isFeatureEnabled(
                    R.string.rfandroid_9137_compressed_groups_support,
                    store.storeId
                )
            val isMultiUrlSupportEnabled: Boolean =
                getFeatureFlagManager().isFeatureEnabled(
                    R.string.rfandroid_10594_multi_url_support,
                    store.storeId
                )
            val isSaveOIDCConfigOnCloudEnabled: Boolean =
                getFeatureFlagManager().isFeatureEnabled(
                    R.string.rfandroid_5509_authdomain_change_cloud,
                    store.storeId
                )

            val storeSFT = store as? StoreFrontStore
            // When the cloud-save flag is on and the given store is already a StoreFrontStore, its
            // own fields are used and the account-record lookup is skipped.
            if (isSaveOIDCConfigOnCloudEnabled && storeSFT!= null) {
                AppLog.debug(TAG, "Fetching Oidc configuration from dB")
                //Service suffix should be passed only if isMultiUrlSupportEnable is true
                return getOIDCConfigurationFromJSON(
                    storeSFT.displayAddress,
                    isOIDCCompressedGroupsSupportEnabled,
                    storeSFT.useSecureConnection,
                    if (isMultiUrlSupportEnabled) storeSFT.serviceSuffix else null
                )
            }

            // Fallback path, also taken when the flag is on but the store is not a
            // StoreFrontStore; a null result only logs an error and leads to returning null.
            val storefrontStoreWrapper: StoreFrontStore? = AccountRecordsHelper.fetchAccountStore(storeWrapper)

            if (storefrontStoreWrapper != null) {
                val storefrontStore = storefrontStoreWrapper as StoreFrontStore?
                //Service suffix should be passed only if isMultiUrlSupportEnable is true
                return getOIDCConfigurationFromJSON(
                    storefrontStore!!.displayAddress,
                    isOIDCCompressedGroupsSupportEnabled,
                    storefrontStore.useSecureConnection,
                    if (isMultiUrlSupportEnabled) storefrontStore.serviceSuffix else null
                )
            } else {
                AppLog.error(TAG, "store is null from Accounts Record")
            }
        } catch (e: Exception) {
            AppLog.error(TAG, "" + e.message)
        }
        return null
    }

    /**
     * Only JsonSyntaxException is caught here; any other failure propagates to the caller.
     */
    fun getOIDCConfigurationFromJSON(oidcConfiguration: String?, isCompressedGroupsSupported: Boolean = false, promptLoginEnabled: Boolean = false, acrValues: String? = null): OIDCConfiguration? {
        val gson = Gson()
        val oidcConfigurationJSON: OIDCConfigurationJSON?
        try {
            oidcConfigurationJSON = gson.fromJson(
                oidcConfiguration,
                OIDCConfigurationJSON::class.java
            )
            AppLog.debug(TAG, "!@ Parsed oidcConfiguration from JSON")
        } catch (e: JsonSyntaxException) {
            AppLog.error(TAG, "!@ JsonSyntaxException in parsing oidcConfiguration from JSON")
            return null
        }
        // The safe calls turn a null parse result or a missing client list into null, which then
        // yields a null clientId and a null return.
        val oidcClients: MutableList<OIDCClientIdJSON>? = oidcConfigurationJSON?.oidcClients?.oidcClientsList

        var oidcClientEntry: OIDCClientIdJSON? = null
        if(oidcClients != null && oidcClients.size > 0) {
            // Picks the first matching entry, so with entries named "web" and the Android name the
            // second is chosen, and with duplicate Android entries the earliest wins.
            oidcClientEntry = oidcClients.firstOrNull { element ->
                ANDROID_CLIENT_NAME.equals(element.getName())
            }
        }
        val clientId = oidcClientEntry?.getId()
        val discoveryUrl = oidcConfigurationJSON?.discoveryEndpoint

        // Both the client id and the discovery endpoint must be present; if either is missing the
        // method returns null.
        if (clientId != null && discoveryUrl != null) {
            // The redirect URI comes from AMLClientDependencyImpl rather than from the parsed
            // JSON.
            val redirectUri: String = AMLClientDependencyImpl.getOAuthRedirectUri()

            return OIDCConfiguration(clientId, redirectUri, discoveryUrl, promptLoginEnabled = promptLoginEnabled, isCompressedGroupsSupported = isCompressedGroupsSupported, acrValues = acrValues)
        }
        return null
    }

    fun getUserDetailService(): UserDetailsService = UserDetailsService()

    fun getStoreRepository(): IStoreRepository = StoreRepositoryImpl.getInstance()

    fun getUserDetailsForCloudAccount() {
        val storeRepo = getStoreRepository()

        val storeRecords: MutableList<IStoreRepository.StoreInput>? = storeRepo.allStoreInputs
        var storeRecord: IStoreRepository.StoreInput? = null
        if(storeRecords != null && storeRecords.size > 0) {
            // Only the first store flagged isAggregated is used; any later aggregated stores are
            // ignored.
            storeRecord = storeRecords.firstOrNull { element ->
                element.store.isAggregated
            }
        }
        val store = storeRecord?.store

        // Requires a StoreFrontStore, because the setters and the user-details request below need
        // that type.
        if(storeRecord == null || store !is StoreFrontStore){
            AppLog.info(TAG, "Store wrapper is null, not getting UserDetails")
            return
        }

        // These resets happen before the request is issued, so they take effect even if the fetch
        // later fails.
        store.setCasValid(false)
        (LeaseSyncStatus).setPending(store.storeId, false)

        // The request runs asynchronously; this method returns without waiting for onNext,
        // onComplete or onError.
        getUserDetailService().observeUserDetails(store)
            .subscribeOn(getIoThread())
            .observeOn(getIoThread()).subscribeWith(object : DisposableObserver<UserDetailsService.UserDetailsResponse>(){
                override fun onNext(userDetails: UserDetailsService.UserDetailsResponse) {
                    AppLog.verbose(TAG, "Successfully got UserDetails")
                    // Account name and domain are updated only when a user name is returned, while
                    // the user login is always overwritten.
                    if (userDetails.userName != null) {
                        store.setAccountName(userDetails.userName)
                        store.setDomain(userDetails.domain)
                    }
                    store.setUserLogin(userDetails.userId)
                    // The status lookup, the settings save and the settings apply run in this
                    // order after the store fields have been updated.
                    storeRepo.getStoreStatusCode(storeRecord.userInput, store)
                    storeRepo.saveStoreSettings(store.storeId, userDetails.domain, userDetails.userName)
                    storeRepo.applySettings(store)
                }

                override fun onComplete() {
                    AppLog.verbose(TAG, "UserDetails fetch completed")
                }

                override fun onError(e: Throwable) {
                    AppLog.errorWithThrowable(TAG, "Got error while getting UserDetails", e)
                }
            })

        // This check runs right after subscribing, so it does not depend on whether the
        // user-details fetch succeeds.
        val storeUrl = store.url.toString()
        if(storeUrl.contains("trial.vendor.example"))
            sendAnalyticseventIfDemoAccount()
    }

    /**
     * Sends one Request_demo_event analytics event whose property map has the single entry
     * Request_demo_accessed set to Yes.
     */
    fun sendAnalyticseventIfDemoAccount(){
                //send an analytic event
                val properties = HashMap<String, String>()
                properties["Request_demo_accessed"] = "Yes"

                AnalyticsTracker.getInstance().trackEvent(
                    "Request_demo_event",
                    properties
                )
    }}
