package com.pelvaro.authmanagerlite.authtoken.di

import io.reactivex.Observable
import io.reactivex.Scheduler
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authtoken.DSAuthUtils
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthSecondaryTokenDataSource
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthSecondaryTokenRepository
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedChallengeReason
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.data.parser.AuthChallengeParser
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named

class DSAuthSecondaryTokenRepository : IDSAuthSecondaryTokenRepository, AMLKoinComponent {
    internal val tag = "DSAuthTokenRepository"

    internal val scheduler: Scheduler by inject(named("schedulerIO"))
    internal val logger: ILogger by inject()
    internal val dsAuthUtils: DSAuthUtils by inject()

    fun resolveAuthChallenge(dbDataSourceSecondary: IDSAuthSecondaryTokenDataSource,
                             networkDataSourceSecondary: IDSAuthSecondaryTokenDataSource,
                             tokenRequest: TokenRequestParams): Observable<AuthChallenge> {
        // A challenge parsed from the request header wins; when parsing fails or yields nothing,
        // DbFallback resolves the challenge from the db and network sources instead.
        return resolveChallengeFromResponse(tokenRequest).onErrorResumeNext(
            DbFallback(
                this,
                dbDataSourceSecondary,
                tokenRequest,
                networkDataSourceSecondary
            )
        )
    }

    /**
     *  Methods for getting a token based on challenge
     */
    fun requestTokenForAuthChallenge(requestParamInternal: RequestParamInternal,
                                         dbDataSourceSecondary: IDSAuthSecondaryTokenDataSource,
                                         networkDataSourceSecondary: IDSAuthSecondaryTokenDataSource,
                                         forceRefresh: Boolean = true): Observable<Result<RequestTokenResponse>> {

        val challenge = requestParamInternal.authChallenge
        logger.debug(    tag, "  requestTokenForAuthChallenge for realm ${challenge.realm} , ${challenge.reason} ")
        // Reason code 0 reads the stored token and only falls back to the network when the db
        // yields no data; codes 1, 2 and 3 discard stored tokens first, and any other code fails
        // with UnexpectedChallengeReason.
        return when (challenge.reasonCode) {
            // look up the stored token in the db first
            0 -> dbDataSourceSecondary.getToken(requestParamInternal)
                .onErrorResumeNext(NoDataFallback(forceRefresh, networkDataSourceSecondary, requestParamInternal))

            1 ->  {
                logger.error(tag,"!@ discarding token...")
                // The discard runs eagerly while the chain is being built, so the token is removed
                // even when forceRefresh is false and the caller only receives the AMLException.
                dbDataSourceSecondary.discardToken(requestParamInternal)
                // if forceRefresh flag switch to network source observable
                if (forceRefresh)
                    networkDataSourceSecondary.getToken(requestParamInternal)
                else
                    Observable.error(AMLException("Discarding token from db"))

            }

            2, 3 -> {
                logger.error(tag,"!@ discarding token family...")
                // Codes 2 and 3 clear every token stored for the store URL, not just the one for
                // this request, so the next lookup for any resource of that store misses the db.
                dbDataSourceSecondary.discardTokenFamily(requestParamInternal.storeURL)

                // if forceRefresh flag switch to network source observable
                if (forceRefresh)
                    networkDataSourceSecondary.getToken(requestParamInternal)
                else
                    Observable.error(AMLException("Discarding token family from db"))

            }

            else -> // unexpected challenge reason
                Observable.error(UnexpectedChallengeReason("Unexpected challenge reason ${challenge.reason}"))
        }
    }

    /**
     *  Parses the auth challenge header of the token request
     */
    fun resolveChallengeFromResponse(tokenRequest: TokenRequestParams): Observable<AuthChallenge> {
            return Observable.create<AuthChallenge> { emitter ->
                try {
                    val authChallenge: AuthChallenge? = tokenRequest.authChallengeHeaderString?.let {
                        AuthChallengeParser().parse(it, tokenRequest.url.toString())
                    }
                    // A parsed challenge that is not valid is treated the same as a missing
                    // header, so both lead to NoDataError and the fallback path.
                    if (authChallenge != null && authChallenge.isValid) {
                        // found valid auth challenge from header
                        logger.debug(tag,"!@ Auth Challenge found from request params")
                        // Emits at most one challenge and then completes, so downstream switching
                        // sees a single value.
                        emitter.onNext(authChallenge)
                        emitter.onComplete()
                    }
                    else {
                        logger.debug(tag,"!@ Could not find valid auth challenge from request params")
                        // not a valid auth challenge or no challenge header
                        emitter.onError(NoDataError())
                    }
                } catch (e: AMLException) {
                    // could not parse the challenge header
                    logger.error(tag, "!@ Error parsing auth challenge $e")

                    // emit the exception to observable
                    emitter.onError(e)
                }
            }
    }

    /**
     * Public API to get a token for request
     */

    override fun getTokenForRequestWithSanitisedAuthChallenge(tokenRequest: TokenRequestParams): Observable<Result<RequestTokenResponse>> {
        // Sources are looked up on every call rather than injected once, so each request gets
        // whatever the named Koin definitions currently provide.
        val networkDataSourceSecondary: IDSAuthSecondaryTokenDataSource = get(named("secondaryTokenNwkDataSourceName"))
        val dbDataSourceSecondary: IDSAuthSecondaryTokenDataSource = get(named("secondaryDbDataSourceName"))
        // secondary token support
        return SanitizingChallengeSwitch(this, tokenRequest, dbDataSourceSecondary, networkDataSourceSecondary).switchChallenges(
            resolveAuthChallenge(dbDataSourceSecondary, networkDataSourceSecondary, tokenRequest)
        ).onErrorResumeNext(UnexpectedResponseMapper).subscribeOn(scheduler)
    }

    override fun getTokenForRequest(tokenRequest: TokenRequestParams,forceRefresh:Boolean): Observable<Result<RequestTokenResponse>> {
        val networkDataSourceSecondary: IDSAuthSecondaryTokenDataSource = get(named("secondaryTokenNwkDataSourceName"))
        val dbDataSourceSecondary: IDSAuthSecondaryTokenDataSource = get(named("secondaryDbDataSourceName"))
        logger.debug(   tag,"!@ requested token for store url ${tokenRequest.storeUrl} for resource  ${tokenRequest.url}")
        // secondary token support
        return  ChallengeSwitch(this, tokenRequest, dbDataSourceSecondary, networkDataSourceSecondary,forceRefresh).switchChallenges(
                resolveAuthChallenge(dbDataSourceSecondary, networkDataSourceSecondary, tokenRequest)
            ).onErrorResumeNext(ErrorResponseMapper).subscribeOn(scheduler)
    }

}
