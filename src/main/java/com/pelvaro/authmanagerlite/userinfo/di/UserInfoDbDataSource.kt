/*
 * Serves the active store's URL, auth domain and SSO tokens from a Koin-injected database helper,
 * wrapping the lookups in RxJava Singles. getActiveStoreInfo chains on getActiveStoreUrl, so a
 * missing URL fails the whole chain with NoDataError before the auth domain is read.
 */
package com.pelvaro.authmanagerlite.userinfo.di

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.pelvaro.authmanagerlite.userinfo.contracts.IUserInfoDataSource
import com.pelvaro.authmanagerlite.userinfo.contracts.IUserInfoDbOperationHelperImpl
import io.reactivex.Single
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class UserInfoDbDataSource : IUserInfoDataSource, AMLKoinComponent {
    private val userInfoDbHelper by inject<IUserInfoDbOperationHelperImpl>(named("userInfoDBHelperName"))
    private val logger by inject<ILogger>()
    private val tag = "UserInfoDbSource"

    /**
     * A null or empty URL counts as absent and signals NoDataError, so subscribers never receive
     * null despite the nullable type.
     */
    override fun getActiveStoreUrl(): Single<String?> = Single.create {
        val activeStoreUrlFromDb = userInfoDbHelper.getActiveStoreUrl()
        if (activeStoreUrlFromDb.isNullOrEmpty()) {
            logger.error(tag, "!@ No active store in db ...")
            it.onError(NoDataError())
        } else {
            logger.debug(tag, "!@ Found active store in db ...")
            it.onSuccess(activeStoreUrlFromDb)
        }
    }

    override fun setActiveStoreUrl(url: String) {
        userInfoDbHelper.setActiveStoreUrl(url)
    }

    /**
     * The auth domain query runs only after a URL was found; an empty-string domain still succeeds
     * because only null is rejected.
     */
    override fun getActiveStoreInfo(): Single<StoreInfo?> = getActiveStoreUrl().flatMap { activeStoreUrl ->
        Single.create<StoreInfo?> {
            val activeStoreAuthDomainFromDb = userInfoDbHelper.getAuthDomain(activeStoreUrl)
            if (activeStoreAuthDomainFromDb != null) {
                it.onSuccess(StoreInfo(activeStoreUrl, activeStoreAuthDomainFromDb))
            } else {
                logger.error(tag, "!@ No active store with auth domain in db ...")
                it.onError(NoDataError())
            }
        }
    }
    /**
     * Returns the helper's result directly, with no Rx wrapping or logging.
     */
    override fun getSsoTokens(storeUrl: String) = userInfoDbHelper.getSSOTokens(storeUrl)

    override fun getActiveStoreInfoFromCwa(): StoreInfo? {
        throw UnsupportedOperationException("Not supported...")
    }
}
