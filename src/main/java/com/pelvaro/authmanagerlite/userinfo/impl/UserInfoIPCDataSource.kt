/*
 * Answers active-store questions by asking the trusted sibling apps instead of the local database.
 * Reads ask each trusted app in turn and emit the first answer. A write is pushed out to those
 * apps. The workspace-app lookup is passed straight to SSOUtils.
 */
package com.pelvaro.authmanagerlite.userinfo.impl

import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.pelvaro.authmanagerlite.sso.SSOUtils
import com.pelvaro.authmanagerlite.sso.SaveTokenToTrustedAppsHelper
import com.pelvaro.authmanagerlite.sso.TokenContentProvider
import com.pelvaro.authmanagerlite.sso.TrustedAppsProvider
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoDataSource
import io.reactivex.Single
import org.koin.core.inject

/** The active store as the trusted sibling apps (and the workspace app) know it. */
internal class UserInfoIPCDataSource : UserInfoDataSource, AMLKoinComponent {
    private val context: Context by inject()
    private val ssoUtils: SSOUtils by inject()
    private val trustedAppsProvider: TrustedAppsProvider by inject()
    private val saveTokenToTrustedAppsHelper: SaveTokenToTrustedAppsHelper by inject()

    /** The first trusted app that answers wins; NoDataError when none does. */
    private fun <T> fromApps(fetch: (String) -> T?): Single<T?> = Single.create { emitter ->
        val found = trustedAppsProvider.getTrustedAppsList(context).asSequence().mapNotNull(fetch).firstOrNull()
        // The sequence is lazy, so apps after the first non-null answer are never asked. An empty
        // app list also ends in NoDataError.
        if (found != null) emitter.onSuccess(found) else emitter.onError(NoDataError())
    }

    override fun getActiveStoreUrl(): Single<String?> =
        fromApps { ssoUtils.fetchActiveStoreFromApp(it, TokenContentProvider.PATH_ACTIVE_STORE) }

    override fun setActiveStoreUrl(url: String) {
        // Only pushes the url to the trusted apps; nothing is stored locally here.
        saveTokenToTrustedAppsHelper.publishUpdateActiveStoreToTrustedApps(url)
    }

    override fun getActiveStoreInfo(): Single<StoreInfo?> =
        fromApps { ssoUtils.fetchActiveStoreInfoFromApp(it, TokenContentProvider.PATH_ACTIVE_STORE) }

    override fun getSsoTokens(storeUrl: String): String? {
        // Tokens are not read through this source; every call throws.
        throw UnsupportedOperationException("Not supported...")
    }

    override fun getActiveStoreInfoFromCwa(): StoreInfo? = ssoUtils.getStoreInfoFromCWA()
}
