/*
 * Implements the database-operation helper by forwarding every call, unchanged, to a secondary
 * token data source resolved through Koin. The helper keeps no state of its own beyond that lazily
 * injected dependency. Reads return the source's Observables as they are, and the save and discard
 * calls return nothing to the caller.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import io.reactivex.Observable
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthDbOperationHelper
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthSecondaryTokenDataSource
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * Open, so a subclass can override any of the forwarding methods.
 */
internal open class DSAuthSecTokenDbOperationHelperImpl : AMLKoinComponent, IDSAuthDbOperationHelper {
    /**
     * Resolved on first use from the definition named secondaryDbDataSourceName; if no such
     * definition is registered, that first access throws.
     */
    private val dbDataSourceSecondary: IDSAuthSecondaryTokenDataSource by inject(named("secondaryDbDataSourceName"))

    override fun getTokenForChallenge(requestParamInternal: RequestParamInternal): Observable<Result<RequestTokenResponse>> {
        return dbDataSourceSecondary.getTokenForChallenge(requestParamInternal)
    }

    override fun resolveAuthChallengeForUrl(serviceUrl: String): Observable<AuthChallenge> {
        return dbDataSourceSecondary.resolveAuthChallengeForUrl(serviceUrl)
    }

    /**
     * Returns Unit, so any failure inside the data source is not reported through this method's
     * result.
     */
    override fun saveTokenForChallenge(
        requestParamInternal: RequestParamInternal,
        requestTokenResponse: RequestTokenResponse
    ) {
        dbDataSourceSecondary.saveTokenForChallenge(requestParamInternal, requestTokenResponse)
    }

    override fun saveChallengeForUrl(urlChallengeParamInternal: UrlChallengeParamInternal) {
        dbDataSourceSecondary.saveChallengeForUrl(urlChallengeParamInternal)
    }

    override fun discardTokenForChallenge(requestParamInternal: RequestParamInternal) {
        dbDataSourceSecondary.discardTokenForChallenge(requestParamInternal)
    }
}
