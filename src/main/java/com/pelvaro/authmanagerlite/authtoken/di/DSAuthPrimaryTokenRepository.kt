/*
 * Obtains a primary token for a request by trying a chain of sources in turn, moving to the next
 * whenever the previous Observable errors. The token database is tried first, then IPC. If both
 * fail and an OIDC configuration is given, an access token is fetched and exchanged with the OIDC
 * network source. Otherwise the token comes from the source resolved in
 * renewPrimaryTokenFromAthena. Every dependency is looked up in the Koin root scope, lazily, the
 * first time it is used. Saving a token goes straight to the DB operation helper and does not go
 * through this chain.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import io.reactivex.functions.Function
import io.reactivex.Observable
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthDbOperationHelper
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthPrimaryTokenDataSource
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthPrimaryTokenRepository
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthSecondaryTokenDataSource
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.data.model.OIDCDiscoveryEndPoint
import com.pelvaro.authmanagerlite.data.model.OIDCEndpointParams
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams
import com.pelvaro.authmanagerlite.oidc.impl.OAuthTokenRepository
import com.pelvaro.authmanagerlite.oidc.impl.OIDCDiscoveryEndpointRepository
import retrofit2.Response
import org.koin.core.qualifier.named

internal class DSAuthPrimaryTokenRepository : AMLKoinComponent, IDSAuthPrimaryTokenRepository {

    private val TAG = "PrimaryTokenRepository"

    /**
     * Like the delegates below, this is only resolved on first access, so building the repository
     * does not touch Koin.
     */
    private val logger: ILogger by lazy(CommonServiceLambda(getKoin().rootScope, null, null))

    private val oAuthTokenRepository: OAuthTokenRepository by lazy(DeviceSettingsLambda(getKoin().rootScope, null, null))

    /**
     * The named qualifiers pick which binding of a shared interface each field gets; ipcDataSource
     * and oidcNetworkDataSource share one type and differ only by qualifier.
     */
    private val tokenDbDataSource: IDSAuthSecondaryTokenDataSource by lazy(
        SecondaryDataSourceLambda(getKoin().rootScope, named("primaryDbDataSourceName"), null)
    )

    private val oidcNetworkDataSource: IDSAuthPrimaryTokenDataSource by lazy(
        TokenDataSourceLambda(getKoin().rootScope, named("primaryTokenOidcNwkDataSourceName"), null)
    )

    private val ipcDataSource: IDSAuthPrimaryTokenDataSource by lazy(
        TokenDataSourceAltLambda(getKoin().rootScope, named("primaryTokenIPCDataSourceName"), null)
    )

    private val oidcDiscoveryEndpointRepository: OIDCDiscoveryEndpointRepository by lazy(
        AuthStateLambda(getKoin().rootScope, null, null)
    )

    private val dbOperationHelper: IDSAuthDbOperationHelper by lazy(
        DbOperationHelperLambda(getKoin().rootScope, named("primaryDBHelper"), null)
    )


    fun fetchPrimaryTokenfromAccessToken(
        requestParamInternal: RequestParamInternal,
        response: Response<String>,
        accessToken: String
    ): Observable<Result<RequestTokenResponse>> {
        // The fallback lambda runs only when the network source errors, so a failed exchange of a
        // valid access token still ends at renewPrimaryTokenFromAthena.
        return oidcNetworkDataSource.getTokenForRequest(requestParamInternal, response, accessToken).onErrorResumeNext(Function<Throwable, Observable<Result<RequestTokenResponse>>> {
            logger.error(TAG, "!@ got error from oidcNwDataSource, proceed with athena... $it")
            renewPrimaryTokenFromAthena(requestParamInternal, response)
        })
    }

    // Lookup order: token database, then IPC, then renewal over the network.
    override fun getTokenForRequest(
        requestParamInternal: RequestParamInternal,
        response: Response<String>,
        configuration: OIDCConfiguration?
    ): Observable<Result<RequestTokenResponse>> {
           // With a null configuration, a failure in both the database and IPC leads straight to
           // renewPrimaryTokenFromAthena and skips the access-token step.
           return fetchTokenFromDbDataSource(requestParamInternal, response, configuration)
    }

    override fun saveTokenForChallenge(
        requestParamInternal: RequestParamInternal,
        requestTokenResponse: RequestTokenResponse
    ) {
        // Writes through the helper directly; it does not touch the lookup chain or its data
        // sources.
        dbOperationHelper.saveTokenForChallenge(requestParamInternal, requestTokenResponse)
    }

    // Emits an empty string when no access token could be obtained, except when the user cancelled the login.
    fun getAccessToken(
        requestParamInternal: RequestParamInternal,
        oidcConfiguration: OIDCConfiguration
    ): Observable<String> {
        val oidcEndpointParams = OIDCEndpointParams(oidcConfiguration.oauthDiscoveryEndpointUrl)

        try {
            // A missing token request or challenge header becomes an empty challenge rather than
            // an error.
            val authMgrChallenge = requestParamInternal.tokenRequest?.authChallengeHeaderString ?: ""
            // blockingFirst blocks the calling thread until discovery emits. A discovery error, or
            // a value that is not an OIDCDiscoveryEndPoint, throws here and is handled by the
            // catch below.
            val oidcDiscoveryEndPoint = oidcDiscoveryEndpointRepository
                .getOIDCDiscoveryEndPoints(oidcEndpointParams).blockingFirst() as OIDCDiscoveryEndPoint

            logger.debug(
                TAG,
                "!@ oidcDiscoveryEndpoint url ${oidcConfiguration.oauthDiscoveryEndpointUrl}, " +
                        "clientId: ${oidcConfiguration.athenaClientID}, " +
                        "promptLogin: " + oidcConfiguration.promptLogin
            )

            // The token endpoint comes from discovery, and promptLogin comes from the request
            // rather than from the configuration that is logged above.
            return oAuthTokenRepository.getAccessToken(
                TokenEndpointRefreshQueryParams(
                    storeUrl = requestParamInternal.storeUrl,
                    authManagerChallenge = authMgrChallenge,
                    endpointUrl = oidcDiscoveryEndPoint.tokenEndpoint,
                    requestDetail = requestParamInternal.serviceUrl.toString(),
                    oidcConfiguration = oidcConfiguration,
                    promptLogin = requestParamInternal.showAuthPrompt
                )
            ).onErrorResumeNext(Function<Throwable, Observable<String>> {
                // A user cancellation is passed on as an error; any other failure becomes an empty
                // string, which renewPrimaryTokenFromAccessToken takes as the signal to fall back.
                if (it is LoginCancelledByUser) {
                    Observable.error(it)
                } else {
                    logger.error(TAG, "!@ error getting access data $it")
                    Observable.just("")
                }
            })
        } catch (e: Exception) {
            // Exceptions thrown while the Observable is being built also become an empty string,
            // so a failed discovery lookup looks the same to callers as a failed token fetch.
            logger.error(TAG, "!@ error? $e")
            return Observable.just("")
        }

    }

    fun renewPrimaryTokenFromAccessToken(
        requestParamInternal: RequestParamInternal,
        response: Response<String>,
        oidcConfiguration: OIDCConfiguration
    ): Observable<Result<RequestTokenResponse>> {

        // Each emitted access token is mapped to a token request; errors at any point, including a
        // cancellation passed on by getAccessToken, go to LoginCancelErrorMapper.
        return getAccessToken(requestParamInternal, oidcConfiguration)
            .flatMap {
                if (it.isEmpty()) {
                    logger.debug(TAG, "!@ access data empty, fallback to dsauth...")
                    // Blocks whatever thread flatMap runs on for 400 ms before the fallback
                    // request is subscribed.
                    Thread.sleep(400)
                    renewPrimaryTokenFromAthena(requestParamInternal, response)
                } else {
                    // A non-empty value is passed as the access token to the OIDC network source.
                    fetchPrimaryTokenfromAccessToken(requestParamInternal, response, it)
                }
            }.onErrorResumeNext(LoginCancelErrorMapper)
    }

    fun fetchTokenFromDbDataSource(
        requestParamInternal: RequestParamInternal,
        response: Response<String>,
        oidcConfiguration: OIDCConfiguration?
    ): Observable<Result<RequestTokenResponse>> {
        // Any database error, including a lookup that found nothing and signalled it as an error,
        // moves on to IPC. A successful emission is returned as it is, without checking what it
        // contains.
        return tokenDbDataSource.getTokenForChallenge(requestParamInternal).onErrorResumeNext(Function<Throwable, Observable<Result<RequestTokenResponse>>> {
            fetchTokenFromIPCDataSource(requestParamInternal, response, oidcConfiguration)
        })
    }

    fun fetchTokenFromIPCDataSource(
        requestParamInternal: RequestParamInternal,
        response: Response<String>,
        oidcConfiguration: OIDCConfiguration?
    ): Observable<Result<RequestTokenResponse>> {
        // Failures from IPC pick the next step by configuration: for example, a non-null
        // configuration leads to the access-token path, and null leads to
        // renewPrimaryTokenFromAthena.
        return ipcDataSource.getTokenForRequest(requestParamInternal, response).onErrorResumeNext(Function<Throwable, Observable<Result<RequestTokenResponse>>> {
            logger.error(TAG, "!@ error from ipc data source $it")
            if (oidcConfiguration != null) {
                logger.debug(TAG, "!@ oidc config not null, renew from oidc..")
                renewPrimaryTokenFromAccessToken(requestParamInternal, response, oidcConfiguration)
            } else {
                logger.debug(TAG, "!@ oidc config null, renew from athena...")
                renewPrimaryTokenFromAthena(requestParamInternal, response)
            }
        })
    }

    private fun renewPrimaryTokenFromAthena(
        requestParamInternal: RequestParamInternal,
        response: Response<String>
    ): Observable<Result<RequestTokenResponse>> {
        val athenaDBDataSourceQualifier =
            named("primaryTokenAthenaNwkDataSourceName")
        // Resolved from Koin on every call instead of being held in a field, so each fallback
        // looks the binding up again.
        val athenaDataSource: IDSAuthPrimaryTokenDataSource =
            getKoin().rootScope.get(IDSAuthPrimaryTokenDataSource::class, athenaDBDataSourceQualifier, null)
        // This is the last step in every chain; its errors are not caught here and reach the
        // subscriber, except where LoginCancelErrorMapper handles them on the access-token path.
        return athenaDataSource.getTokenForRequest(requestParamInternal, response)
    }
}
