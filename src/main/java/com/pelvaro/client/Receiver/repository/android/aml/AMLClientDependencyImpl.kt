/*
 * Supplies the auth library with what it needs from the app: an HTTP client builder, a cookie jar,
 * the user agent, a choice of web view for login, a per-store OIDC configuration, and callbacks
 * for logout and auth events. Store lookups go through the injected store repository. OIDC
 * configurations are cached per store name, so each store is fetched from Accounts once, under a
 * class-wide lock. The cache and the injected members belong to each instance, but the lock is
 * shared by every instance.
 */
package com.pelvaro.client.Receiver.repository.android.aml

import android.util.Log
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.IdpConfigurationWebViewType
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.EnforcementUtils
import com.pelvaro.client.Receiver.util.FileLoggerService
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.client.Receiver.util.StoreShortcutHelper
import app.featureflag.FeatureFlags
import app.auth.CachedOkHttpClientProvider
import app.auth.CookieJarProvider
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import org.koin.core.KoinComponent
import org.koin.core.inject

class AMLClientDependencyImpl: IAMLClientDependency, KoinComponent {

    private val TAG = "AMLClientDependencyImpl"
    /**
     * Keyed by store name; only non-null configurations are stored, so a failed fetch is retried
     * on the next call.
     */
    private val oidcConfigurationMap = ConcurrentHashMap<String, OIDCConfiguration>()
    companion object {
        private val OAUTH_REDIRECT_URI = "ctxwsoidc://oidc-longlivedtoken/login"
        // Lets callers read the fixed custom-scheme redirect URI without creating an instance.
        fun getOAuthRedirectUri(): String {
            return OAUTH_REDIRECT_URI
        }
    }

    /**
     * Resolved lazily by Koin on first use, so a Koin module must provide it before any method
     * below runs.
     */
    private val storeRepository: IStoreRepository by inject()
    private val featureFlagManager: FeatureFlags by inject()

    override fun getOkHttpCookieJarProvider(): IHttpAMLCookieJarProvider? {
        return CookieJarProvider
    }

    override fun getOkHttpClientBuilder(): OkHttpClient.Builder? {
        return CachedOkHttpClientProvider.createBuilder()
    }

    override fun leverageWebViewForAuthLogin(): Boolean? {
        // Uses the store found by StoreShortcutHelper, not the active store.
        val ftaStore = StoreShortcutHelper.findFtaStore(storeRepository)
        // The result is true only when that store exists and its web view type is WEB_VIEW; with
        // no store it is false.
        val leverageWebViewForAuthLogin = if (ftaStore != null) {
            val webViewType = ftaStore.webViewType
            AppLog.info(TAG, "Web/SaaS apps SSO via 3rd party IDP type : $webViewType")
            webViewType == IdpConfigurationWebViewType.WEB_VIEW
        } else {
            AppLog.error(TAG, "Store is Null. StoreWeb/SaaS apps SSO via 3rd party IDP is false")
            false
        }
        return leverageWebViewForAuthLogin
    }

    override fun getUserAgent(): String? {
        return EnforcementUtils.getUserAgent()
    }

    /**
     * The result is null when the store URL maps to no name or the flag is off for that store;
     * otherwise it is whatever the cache holds, which may still be null.
     */
    override fun getOIDCConfiguration(storeUrl: String): OIDCConfiguration? {
        val storeName = storeRepository.getStoreName(storeUrl)
        if (storeName != null) {
            if (featureFlagManager.isFeatureEnabled(R.string.rfandroid_4214_llt_support,storeName)) {
                val storeWrapper = storeRepository.getStoreInput(storeName)
                if (storeWrapper != null) {
                    // Fetch the configuration from Accounts only once per store
                    if (oidcConfigurationMap.containsKey(storeName) == false) {
                        // The first check skips the lock when the store is already cached. The
                        // second stops two threads that both missed from each fetching from
                        // Accounts.
                        synchronized((AMLClientDependencyImpl::class.java)) {
                            if (oidcConfigurationMap.containsKey(storeName) == false) {

                                val amlClientDependencyHelper = AMLClientDependencyHelper()
                                val oidcConfig = amlClientDependencyHelper.getOIDCConfigurationFromAccounts(storeWrapper)
                                if (oidcConfig != null) {
                                    AppLog.info(TAG, "!@ LLT configuration from Accounts")
                                    oidcConfigurationMap.put(storeName,oidcConfig)

                                } else {
                                    AppLog.error(TAG, "!@ LLT Configuration null from Accounts")
                                }
                            }
                        }
                    }
                } else {
                    AppLog.error(TAG, "!@ StoreWrapper from repository is null")
                }
                // Reached even when the store wrapper is null, so a configuration cached earlier
                // is still returned.
                return oidcConfigurationMap[storeName]
            }
        }
        AppLog.info(TAG, "!@ LD Flag for LLT is off")
        AppLog.info(TAG, "!@ LLT switched off")
        return null
    }

    override fun onLoggedOut(storeUrl: String?) {
        AppLog.info(TAG, "!@ onLoggedOut() called from AML")
        // The same state is passed to handleLogout first and then recorded with setLogoutState.
        val state = IStoreRepository.LogoutState.dontlogOutAML
        storeRepository.handleLogout(state)
        storeRepository.setLogoutState(state)
    }

    override fun onEvent(eventName: String) {
        // Every event is written to the file log, whatever its name.
        FileLoggerService.logEvent(CitrixApplication.getApplication(), eventName)
        AppLog.debug(TAG, "onEvent() called, event name : " + eventName)
        // Only a successful online auth triggers a fetch of the cloud account's user details,
        // through a new helper.
        if (EventConstant.ONLINE_AUTH_SUCCEEDED.equals(eventName)) {
            val amlClientDependencyHelper = AMLClientDependencyHelper()
            amlClientDependencyHelper.getUserDetailsForCloudAccount()
        }
    }

    override fun getActiveStoreUrl() : String? {
        var storeUrl: String? = null
        val activeUserName = storeRepository.activeUserName
        if (activeUserName != null) {
            // The active user name is used as the store key, so a missing user or store gives a
            // null URL.
            val activeStore = storeRepository.getStoreInput(activeUserName)
            if (activeStore != null) {
                // The cast assumes the active store is a StoreFrontStore, whose address is the URL
                // returned.
                val storeFrontStore = activeStore.store as StoreFrontStore
                storeUrl = storeFrontStore.address
                AppLog.println(TAG, ("!@ Active store Url " + storeUrl), Log.INFO)
            }
        }
        return storeUrl
    }

}
