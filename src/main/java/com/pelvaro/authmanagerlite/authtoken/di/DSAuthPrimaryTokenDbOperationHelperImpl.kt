/*
 * Reads and discards challenge tokens through the data source bound under the
 * primaryDbDataSourceName qualifier, but saves through the inherited implementation. Before
 * saving, it tags the request as primary, and afterwards it publishes the token through ssoUtils.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import io.reactivex.Observable
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthSecondaryTokenDataSource
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenType
import com.pelvaro.authmanagerlite.sso.SSOUtils
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class DSAuthPrimaryTokenDbOperationHelperImpl : DSAuthSecTokenDbOperationHelperImpl() {
    private val ssoUtils: SSOUtils by inject()
    /**
     * The named qualifier selects a different binding of the same interface type; `by inject()`
     * resolves it on first use.
     */
    private val dbDataSourcePrimary: IDSAuthSecondaryTokenDataSource by inject(named("primaryDbDataSourceName"))

    override fun getTokenForChallenge(requestParamInternal: RequestParamInternal): Observable<Result<RequestTokenResponse>> {
        return dbDataSourcePrimary.getTokenForChallenge(requestParamInternal)
    }

    // Marks the token as primary, stores it and then publishes it via SSO.
    override fun saveTokenForChallenge(requestParamInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse) {
        // This mutates the caller's object, so the request stays PRIMARY after the call; it must
        // precede super so the inherited save sees that type.
        requestParamInternal.tokenType = TokenType.PRIMARY
        super.saveTokenForChallenge(requestParamInternal, requestTokenResponse)
        // This runs only after super returns, so a throwing save publishes nothing.
        ssoUtils.publishToCWA(requestParamInternal, requestTokenResponse)
    }

    override fun discardTokenForChallenge(requestParamInternal: RequestParamInternal) {
        dbDataSourcePrimary.discardTokenForChallenge(requestParamInternal)
    }
}
