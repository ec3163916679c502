package com.pelvaro.authmanagerlite

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import com.pelvaro.authmanagerlite.authtoken.DSAuthUtils
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthSecondaryTokenRepository
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenResponseCallback
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.oidc.impl.OAuthTokenRepository
import com.pelvaro.authmanagerlite.sso.AuthDomainChangedService
import com.pelvaro.authmanagerlite.sso.CleanDatabaseService
import com.pelvaro.authmanagerlite.sso.LogoutService
import com.pelvaro.authmanagerlite.sso.OfflineLogoutService
import com.pelvaro.authmanagerlite.userinfo.contracts.ActiveStoreCallback
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoRepository
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback
import org.koin.core.inject
import org.koin.core.qualifier.named
import java.net.MalformedURLException
import java.net.URL

/**
 * TokenProviderController gives access to the AuthManagerLite features like LLT tokens,
 * the active store, SSO tokens, logout etc.
 */

internal class TokenProviderController: AMLKoinComponent {
    private val scheduler: Scheduler by inject(named("schedulerIO"))
    private val dsAuthUtils: DSAuthUtils by inject()
    private val secondaryTokenRepository : IDSAuthSecondaryTokenRepository by inject()
    private val userInfoRepository: UserInfoRepository by inject(named("userInfoRepositoryName"))
    private val ctxStoreSdkHelper: CtxStoreSdkHelper by inject()

    // Only sets the base url the first time; later calls keep the stored value.
    private fun setRetrofitBaseUrl(url : URL?) {
        // The base url is a shared Koin property, so whichever store url arrives first fixes it
        // for every later request, logout and token call in this component.
        if (getKoin().getProperty<String>("retrofitBaseUrl") == null) {
            // The non-null assertion throws when the url is null and no base url is stored yet;
            // once a base url exists, a null url is never dereferenced.
            getKoin().setProperty("retrofitBaseUrl", dsAuthUtils.getBaseUrl(url!!))
        }
    }

    // Falls back to a fixed url when the store url cannot be parsed.
    private fun setRetrofitBaseUrl(storeUrl : String) {
        try {
            setRetrofitBaseUrl(URL(storeUrl))
        } catch (ex: MalformedURLException) {
            // Only a MalformedURLException triggers the fallback; it is still written only when no
            // base url has been stored before.
            setRetrofitBaseUrl(URL("https://www.fallback.example"))
        }
    }

    /**
     * Fetches the secondary (LLT) token for the request url, blocking until the result is available.
     *
     * @param tokenRequest request params
     * @return the token response result
     */
    fun getTokenForRequestSync(tokenRequest: TokenRequestParams): Result<RequestTokenResponse>? {
        // The base url must be in place before the repository call, because the repository builds
        // its requests from this property.
        setRetrofitBaseUrl(tokenRequest.url)
        // Blocks the calling thread until the token result arrives, so this must not run on the
        // main thread.
        return secondaryTokenRepository.getTokenForRequest(tokenRequest).blockingFirst()
    }

    /**
     * Returns the active store url, blocking until it is available.
     */
    fun getActiveStoreUrlSync(): String? {
        // Blocks the calling thread until the repository emits the store url.
        return userInfoRepository.getActiveStoreUrl().blockingGet()
    }

    /**
     * Fetches the secondary (LLT) token for the request url and reports it to the callback.
     *
     * @param tokenRequest request params
     * @param tokenResponseCallback receives the result or the error
     * @param forceRefresh passed on to the token repository
     */
    fun getTokenForRequestAsync(tokenRequest: TokenRequestParams, tokenResponseCallback: TokenResponseCallback, forceRefresh: Boolean = true) {
        setRetrofitBaseUrl(tokenRequest.url)
        // Work runs on the IO scheduler, and the callback is invoked from that scheduler's thread
        // rather than the caller's.
        secondaryTokenRepository.getTokenForRequest(tokenRequest, forceRefresh).
                subscribeOn(scheduler).
                subscribe(TokenSuccessConsumer(tokenResponseCallback),
                        TokenErrorConsumer(tokenResponseCallback))
    }

    /**
     * Reports the active store url to the callback.
     *
     * @param activeStoreCallback receives the store url or the error
     */
    fun getActiveStoreUrlAsync(activeStoreCallback: ActiveStoreCallback) {
        userInfoRepository.getActiveStoreUrl().
                subscribeOn(scheduler).
                subscribe(StoreUrlSuccessConsumer(activeStoreCallback),
                        StoreUrlErrorConsumer(activeStoreCallback))
    }

    /**
     * Logs out of the given store.
     *
     * @param storeUrl store to log out from.
     */
    fun logout(storeUrl: String) {
        // Logout requests also need the base url, so it is set before the service starts.
        setRetrofitBaseUrl(storeUrl)
        LogoutService.enqueue(storeUrl)
    }

    fun getAuthTypeForStoreUrlAsync(url: String, ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback) {
        ctxStoreSdkHelper.getAuthTypeForStoreUrlAsync(url, ctxStoreAuthTypeCallback)
    }

    fun getTokenForRequestWithSanitizedAuthChallengeSync(tokenRequest: TokenRequestParams): Result<RequestTokenResponse>? {
        setRetrofitBaseUrl(tokenRequest.url)
        // Blocks the calling thread like the plain token request, and also sets the base url
        // first.
        return secondaryTokenRepository.getTokenForRequestWithSanitizedAuthChallenge(tokenRequest).blockingFirst()
    }

    fun offlineLogout(storeUrl: String) {
        // The base url is set even for an offline logout, in the same order as the online logout.
        setRetrofitBaseUrl(storeUrl)
        OfflineLogoutService.enqueue(storeUrl)
    }

    fun getActiveStoreInfoFromCWALegacy(): StoreInfo? {
        return userInfoRepository.getActiveStoreInfoFromCwa()
    }

    fun getActiveStoreInfo(): Observable<StoreInfo?> {
        return userInfoRepository.getActiveStoreInfo().toObservable()
    }

    fun onAuthDomainChanged(oldAuthDomain: String) {
        AuthDomainChangedService.enqueue(oldAuthDomain)
    }

    fun cleanDatabase() {
        CleanDatabaseService.enqueue()
    }

    fun setActiveStoreUrlAsync(storeUrl: String) {
        // The write is deferred and subscribed on the IO scheduler; there is no completion or
        // error callback, so the caller cannot tell when or whether it finished.
        Completable.create {
            userInfoRepository.setActiveStoreUrl(storeUrl)
        }.subscribeOn(scheduler).subscribe()
    }

    fun isAuthTypeSupported(type: String): Boolean {
        return ctxStoreSdkHelper.isAuthTypeSupported(type)
    }

    fun getAuthTypeForStoreUrl(url: String): String {
        return ctxStoreSdkHelper.getAuthTypeForStoreUrl(url)
    }

    fun getSSOTokens(storeUrl: String): String? {
        return userInfoRepository.getSsoTokens(storeUrl)
    }

    fun setSSOTokens(ssoTokens: String): Boolean {
        return userInfoRepository.setSsoTokens(ssoTokens)
    }

    /**
     * Injected lazily, so the repository is only resolved on the first LLT check.
     */
    private val oAuthTokenRepository: OAuthTokenRepository by inject()
    fun isLLTEnabledAndCached(storeUrl: String): Boolean {
        return oAuthTokenRepository.isLLTEnabledAndCached(storeUrl)
    }
}
